package com.midaro;

import com.ibm.eNetwork.ECL.ECLPS;
import com.midaro.DeviceSession.CaptionVariable;
import com.midaro.DeviceSession.FieldCapture;
import com.midaro.DeviceSession.GraphicField;
import com.midaro.DeviceSession.ScreenField;
import com.midaro.DeviceSession.TapSpot;
import com.midaro.ScreenRecognizer2.ScreenReformat;
import com.midaro.ScreenRecognizer2.ScreenReformat.ReformatRule;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenBorder;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenInputField;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenLiteral;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenRegion;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenVariableRef;
import com.midaro.ScreenRecognizer2.ScreenReformat.GuiLabel;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.event.VTCLPSListener;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens for host presentation-space events and keeps the reformatted screen and the device's GUI
 * elements (tap spots, captions, graphic fields, long boxes) in step with the host. In the other
 * direction it turns device input and scripting mnemonics into host input.
 */
public final class ScreenRecognizer implements VTCLPSListener {

    private int columnSpan;
    private TalteLorLogger logger;
    private DeviceSession session;
    private int gotoCount = 0;
    private boolean forcedRecognition;
    private int lastCursorPos = 0;
    private int curLine = 0;
    private int screenSize;
    private int autoResponseCount = 0;
    private ScreenRecognizer2 recognizer = new ScreenRecognizer2(this.logger, this);
    private ScreenReformat activeField = null;
    private long lastInputTime = 0;
    /**
     * Cleared at the end of processInput, even after a caught exception. While it is true,
     * updateCursorFromHost does nothing, so host cursor moves caused by our own input do not move
     * the reformatted cursor.
     */
    private boolean busy = false;
    private boolean reformatCursorOverride = false;
    private boolean deferRecognition = false;
    private boolean firstPass = true;

    // ── Screen & Form Collections ────────────────────────────────────────────
    ArrayList buttons;
    ArrayList captionVariables;
    ArrayList graphicFields;
    ArrayList listLong;
    private ReformatRule currentRule;
    private boolean cleared = false;
    private int eventCount = 0;

	protected void processInput(VTCLPS vtclps, String theVTInput) {
		try {
			StringBuffer alTextBuffer = new StringBuffer();
			boolean inputProcessed = false;
			// Doubled brackets on their own are sent to the host as they are and are not parsed as
			// a mnemonic.
			if (theVTInput.equals("[[") || theVTInput.equals("]]")) {
				logger.send_to_log("reformatProcessInput() is sending VT input '" + theVTInput + "' to host.");
				sendHostInput(vtclps, theVTInput);
				return;
			} else if (theVTInput.length() == 1) {
				alTextBuffer.append(theVTInput);
				if (activeField.getCursorInputField() != null) {
					// An underscore typed while the screen has a cursor input field turns on the
					// cursor position override.
					if (theVTInput.equals("_")) {
						logger.send_to_log("reformatProcessInput() reformatCursorPositionOverride is ON due to VT Undescore input.");
						reformatCursorOverride = true;
					}
				}
			} else {
				for (int f = 0; f < theVTInput.length(); f++) {
					char aChar = theVTInput.charAt(f);
					// ESC first flushes any buffered text and waits for the reformat. Then ESC
					// plus a following '[' are both kept as plain text, so an escape sequence such
					// as ESC[A is never read as a mnemonic.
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
						// A single '[' starts a mnemonic. Buffered text is sent first so that keys
						// and text reach the host in the order they were typed.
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
							// Moves f to the closing ']'. The loop increment then resumes after
							// the mnemonic. For example, "[enter]" found at f=3 gives f=9.
							f = (f + actionMnemonic.length()) - 1;
							logger.send_to_log("reformatProcessInput() is processing mnemonic: " + actionMnemonic);
							// Deferring drops anything buffered and ignores the rest of the input
							// string.
							if (actionMnemonic.equals("[defer_recognition]")) {
								logger.send_to_log("reformatProcessInput() is deferring recognition to next PS Event.");
								deferRecognition = true;
								alTextBuffer.setLength(0);
								break;
							} else if ((actionMnemonic.equals("[force_recognition]")) || (actionMnemonic.equals("[force_reformat]"))) {
								// The 100 ms pause is only needed when earlier parts of this input
								// were already sent. Forced recognition also ends processing of
								// the remaining input.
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
						// Clears aChar so the mnemonic's opening bracket is not appended. This
						// holds even when no mnemonic could be extracted, in which case the
						// bracket is dropped.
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
			// Host keys are passed through as mnemonics. The [pf check accepts at most 6
			// characters, which covers "[pf1]" through "[pf24]".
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
				// Any other mnemonic is treated as text. Session substitutions run first, then
				// recognizer variables, then this class's variables. Host encoding comes last so
				// it applies to the fully expanded text.
				String actionText = FieldTextFormatter.processSubstitutions(
						actionMnemonic, 
						session.getDeviceName().trim(), 
						session.getLanguage(), 
						session.getSystemName(), 
						session.getUserId(), 
						session.getTerminalType(), 
						session.getSessionId(), 
						logger, 
						session.getConfig().getVariables());
				actionText = recognizer.substituteVariables(actionText); 
				actionText = substituteVariables(actionText); 
				actionText = session.encodeForHost(actionText);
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
				int fieldStart = aField.getAlignment();
				// Inside a reformatted field, a backspace at or before the field start is not
				// sent, so the cursor stays inside the field. Outside any field it is always sent.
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
					// The host-side start of the field defaults to the screen's current index. It
					// is replaced by the row/column conversion only when both values are positive.
					int fieldFirst = activeField.getCurrentIndex();
					int fieldLast;
					if (aField.getMaxValue() > 0 && aField.getColumnOffset() > 0) {
						fieldFirst = vtclps.ConvertRowColToPos(aField.getColumnOffset(), aField.getMaxValue());
					}
					// The host range is inclusive. For example, a start of 161 and a length of 10
					// covers 161..170.
					fieldLast = (fieldFirst + aField.getLength()) - 1;
					if (fieldFirst <= hostCursorPos && fieldLast >= hostCursorPos) {
						int fieldStart = aField.getStartPos();
						// The offset into the host field maps to the same offset from the field's
						// reformatted start position.
						int offset = hostCursorPos - fieldFirst;
						this.activeField.setCursorPosition((ECLPS) null, (fieldStart + offset));
						if (aField.isZeroFill()) {
							ScreenField f2 = findFieldAt(aField.getAlignment());
							if (f2 != null) {
								// The zero-fill GUI index is 1-based and wraps to 0 past
								// getMaxIndex. For example, a cursor 4 positions into the field
								// gives index 5. The field is only resent when the index actually
								// changes.
								offset = offset + 1;
								if (offset > f2.getMaxIndex()) {
									offset = 0;
								}
								if (f2.getCurrentIndex() != offset) {
									f2.setCurrentIndex(offset);
									logger.send_to_log("reformatUpdateCursorFromHostEvent: Processing GUI Field Update (VT).");
									session.updateScreenField(f2);
								}
							}
						} else {
							// The device cursor takes 0-based column and row, so the reformatted
							// 1-based values are reduced by one.
							session.moveCursor((activeField.getCursorColumn() - 1), (activeField.getCursorRow() - 1), session.getCursorStyle());
						}
						cursorUpdated = true;
						logger.send_to_log("reformatUpdateCursorFromHostEvent has converted VT Host Cursor Pos " + hostCursorPos + " to Reformatted Cursor Pos " + activeField.getCursorPos());
					} else if (aField.isZeroFill()) {
						ScreenField f3 = findFieldAt(aField.getAlignment());
						if (f3 != null) {
							if (f3.getCurrentIndex() > 0) {
								f3.setCurrentIndex(0);
								session.updateScreenField(f3);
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
						// Only type "2" captures follow the host cursor. Rows are columnSpan
						// apart. For example, a start of 241, length 20 and span 80 checks
						// 241..261, then 321..341, with m counting rows from 1.
						if (aCapture.getType().equals("2")) {
							longStart = vtclps.ConvertRowColToPos(aCapture.getRow(), aCapture.getColumn());
							int fldComplete = aCapture.getLength();
							for (int m = 1; m <= aCapture.getCount(); m++) {
								if (hostCursorPos >= longStart && hostCursorPos <= (longStart + fldComplete)) {
									if (aCapture.getCurrentIndex() != m) {
										aCapture.setCurrentIndex(m);
										session.updateFieldIndex(aCapture.getFieldId(), aCapture.getSlot(), aCapture.getCurrentIndex());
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
			// An empty or reversed range skips all GUI rebuilding. Input fields below are still
			// synced against the cursor.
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
							if (bButton.getPosition() >= startPos && bButton.getPosition() <= endPos) {
								buttons.remove(f3);
								removedList.add(bButton);
							}
						}
					}
					for (int f4 = 0; f4 < this.activeField.getLiteralCount(); f4++) {
						aLiteral = this.activeField.getLiteral(f4);
						if (aLiteral != null) {
							// A literal takes part only when it has a pattern (getColor) and
							// positive getStyle and getFontSize. Those two give its host
							// row/column.
							if (aLiteral.getColor().length() > 0 &&
									aLiteral.getStyle() > 0 &&
									aLiteral.getFontSize() > 0) {
								fieldStart = vtclps.ConvertRowColToPos(aLiteral.getFontSize(), aLiteral.getStyle());
								if (fieldStart >= startPos && fieldStart <= endPos) {
									alTempText = aLiteral.getText();
									alGraphicFont = aLiteral.getFontName();
									// The host screen is read at most once per event, and only
									// when a literal needs it.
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
										// A leading "[rgb ...]" mnemonic is held aside and put
										// back in front of the final caption. Without a ']'
										// indexOf returns -1, so the prefix stays empty and the
										// text is unchanged.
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
										// "[caption n]" or "[caption off,len]" is at least 11
										// characters long. If the numbers cannot be parsed, the
										// length is 0 and the text falls through to the other
										// branches.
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
										// With only a caption mnemonic, the caption is read from
										// the screen after the match. For example, a match ending
										// at 12 with offset -3 and length 8 reads 9..17. A range
										// past the scanned text throws, and the outer handler ends
										// this event.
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
										aButton = session.createTapSpot(aLiteral.getColumn(), aLiteral.getRow(), aLiteral.getWidth(), aLiteral.getHeight(), alTempText, alGraphicFont, fieldStart);
										
										 // Check Button List for Changes
										isNewButton = true;
										isLiteralChanged = false;
										// Buttons are matched by column and row. An existing
										// button is updated in place, and only new or changed
										// buttons are shown again.
										for (int m2n = 0; m2n < buttons.size(); m2n++) {
											bButton = (TapSpot) buttons.get(m2n);
											if (bButton.getColumn() == aButton.getColumn() && bButton.getRow() == aButton.getRow()) {
												isNewButton = false;
												if (! bButton.getText().equals(aButton.getText()) ||
														! bButton.getAction().equals(aButton.getAction())) {
													// Existing Button Has Changed:
													bButton.setText(aButton.getText());
													bButton.setAction(aButton.getAction());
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

											// After the first pass, a button rebuilt at the same
											// spot is taken back off the removed list. It is then
											// updated rather than deleted on the device.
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
						this.session.updateTapSpots(mButtons, removedList, null, null, null);
					}
					if (kButtons.size() > 0) {
						session.showTapSpots(kButtons, true);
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
							// Borders are only rebuilt when their caption's variable overlaps the
							// updated range. The caption value is not host-encoded, but the
							// formatted title is.
							if (recognizer.overlapsVariable(vtclps, startPos, endPos, tempText)) {
								// Capture Caption:
								tempText = recognizer.substituteVariables(tempText);
								tempText = substituteVariables(tempText);
								alCaption = FieldTextFormatter.processSubstitutions(tempText, 
										session.getDeviceName().trim(), 
										session.getLanguage(), 
										session.getSystemName(), 
										session.getUserId(), 
										session.getTerminalType(), 
										session.getSessionId(), 
										logger, 
										session.getConfig().getVariables());
								// Build and Format Title:
								tempText = recognizer.substituteVariables(aBorder.getText());
								tempText = substituteVariables(tempText);
								tempText = FieldTextFormatter.processSubstitutions(tempText, 
										session.getDeviceName().trim(), 
										session.getLanguage(), 
										session.getSystemName(), 
										session.getUserId(), 
										session.getTerminalType(), 
										session.getSessionId(), 
										logger, 
										session.getConfig().getVariables());
								tempText = session.encodeForHost(tempText);
								// Create and update variable list:
								isNewButton = true; isCaptionChanged = false;
								for (int g2 = 0; g2 < captionVariables.size(); g2++) {
									aCaption2 = (CaptionVariable) captionVariables.get(g2);
									if (aCaption2.getRow() == aBorder.getRow() && aCaption2.getColumn() == aBorder.getColumn()) {
										isNewButton = false;
										if (! aCaption2.getValue().equals(alCaption) || (! aCaption2.getFormatted().equals(tempText))) {
											aCaption2.setValue(alCaption);
											aCaption2.setFormatted(tempText);
											isCaptionChanged = true;
										}
										break;
									}
								}
								if (isNewButton == true || isCaptionChanged == true) {
									if (isNewButton == true) {
										captionVariables.add(session.createCaptionVariable(aBorder.getColumn(), aBorder.getRow(), alCaption, tempText));
									}
									session.updateCaption(aBorder.getRow(), aBorder.getColumn(), aBorder.getHeight(), aBorder.getWidth(), aBorder.getOffset(), alCaption, 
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
							// GUI labels are only rebuilt when their text variable overlaps the
							// update. Only the font text goes through session substitutions and
							// host encoding.
							if (recognizer.overlapsVariable(vtclps, startPos, endPos, alCaptionLabel)) {
								alCaptionLabel = recognizer.substituteVariables(alCaptionLabel);
								alCaptionLabel = substituteVariables(alCaptionLabel);
								alGraphicFont = aLabel.getFontName();
								alGraphicFont = recognizer.substituteVariables(alGraphicFont);
								alGraphicFont = substituteVariables(alGraphicFont);
								alGraphicFont = FieldTextFormatter.processSubstitutions(alGraphicFont, 
										session.getDeviceName().trim(), 
										session.getLanguage(), 
										session.getSystemName(), 
										session.getUserId(), 
										session.getTerminalType(), 
										session.getSessionId(), 
										logger, 
										session.getConfig().getVariables());
								alGraphicFont = session.encodeForHost(alGraphicFont);
								aField = session.createGraphicField(aLabel.getRow(), aLabel.getColumn(), aLabel.getWidth(), aLabel.getHeight(), aLabel.getPaddingLeft(), aLabel.getPaddingTop(),
										aLabel.getFontSize(), aLabel.getStyle(), aLabel.getFontFor(session.getSessionId()), alCaptionLabel, alGraphicFont);
								isNewButton = true;
								isLiteralChanged = false;
								for (int i = 0; i < graphicFields.size(); i++) {
									bField = (GraphicField) graphicFields.get(i);
									if (bField.getRow() == aField.getRow() && bField.getColumn() == aField.getColumn()) {
										isNewButton = false;
										if (! bField.getFirstText().equals(aField.getFirstText()) ||
												! bField.getSecondText().equals(alGraphicFont)) {
											// Button Exists And Has Changed:
											bField.setFirstText(aField.getFirstText());
											bField.setSecondText(alGraphicFont);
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
						this.session.showGraphicFields(kButtons, true);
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
						longStart = vtclps.ConvertRowColToPos(aCapture.getRow(), aCapture.getColumn());
						fldComplete = aCapture.getLength();
						for (int m = 0; m < aCapture.getCount(); m++) {
							// A row counts as touched if the update starts in it, ends in it, or
							// spans all of it. Row starts advance by columnSpan.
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
							// Values are pushed only when they differ. The current index is
							// re-derived from the screen and cursor row and is sent only if it
							// moved.
							ArrayList alLongValues = aCapture.extractFrom(hostChars, this.columnSpan);
							if (aCapture.hasChanged(alLongValues) == true) {
								aCapture.setValues(alLongValues);
								session.updateFieldValues(aCapture.getFieldId(), aCapture.getSlot(), aCapture.getValue());
							}
							int alOldIndex = aCapture.getCurrentIndex();
							aCapture.refresh(tempColors, tempChars, vtclps.GetCursorRow(), this.columnSpan);
							if (alOldIndex != aCapture.getCurrentIndex()) {
								session.updateFieldIndex(aCapture.getFieldId(), aCapture.getSlot(), aCapture.getCurrentIndex());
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
					// Any touched region forces a telnet text update. Host-backed regions are also
					// sent line by line.
					if (isRowChanged == true) {
						isTextChanged = true;
						if (aRegion.isHostBacked() == true) {
							sendScreenLines(vtclps, this.activeField.getChars(), aRegion, true);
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
						this.session.sendSmartMenuRequest("29");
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
				// A field is refreshed if the host update overlaps it, or if the cursor moved into
				// it since lastCursorPos.
				if ((endPos >= fieldFirst && startPos <= fieldLast) ||
						(hostCursorPos != this.lastCursorPos && (hostCursorPos >= fieldFirst && hostCursorPos <= fieldLast))) {
					isInList = true;
				}
				if (isInList == true) {
					if (aField.isZeroFill() == true) {
						// Update the GUI field; follow the host cursor if nothing was updated:
						boolean fieldUpdated = updateFields(fieldFirst, hostChars, hostCursorPos);
						// Zero-fill fields go to the GUI field first. Only when nothing was
						// updated is the reformatted cursor synced to the host cursor.
						if (fieldUpdated == false) updateCursorFromHost(vtclps, hostCursorPos);
					} else {
						int fieldStart = aField.getStartPos();
						int fieldEnd = fieldStart + aField.getLength();
						int charPos = aField.getAlignment();
						// Host chars are read 1-based from the alignment position, and fieldEnd is
						// included. For example, a start of 100 and a length of 5 writes positions
						// 100..105.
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

}
