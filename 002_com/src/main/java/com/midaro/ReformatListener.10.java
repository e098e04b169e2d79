package com.midaro;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Presentation space listener that reformats host screens and routes device input to the host.
 */
public final class ReformatListener
    implements ECLPSListener
{

    // Instance Fields
    private DeviceSession session;
    private TalteLorLogger logger;
    private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(this.logger, this);
    private ScreenRecognizer2.ScreenReformat currentField = null;
    ArrayList pendingFields;
    private long lastEventTime = 0L;
    private int beepCounter = 0;
    private int cursorCol = 0;
    private boolean actionKey = false;
    private boolean cursorOverride = false;
	private boolean deferRecognition = false;
    private boolean acceptUpdates = true;
    private boolean screenDirty = false;
    private String terminalType = "";
    ArrayList buttonList;
    private String messageText = "";
    private int screenSize = 0;
    private char defaultChar = '\u00ff';
	private int lastCursorPos;



    //  Instance Methods

    protected void reformatCopyBlockTapSpots(ECLPS input_ps, char unicodeScreenBuffer[], ScreenRecognizer2.ScreenReformat.ScreenRegion currentCopyBlock, boolean checkForDuplicates)
    {
        // This routine processes tap spot definitions to select and highlight text in a copy block.

        try {

            String rgb = "";
            String newVal = "";
            String newLabel = "";
            int r = 0;
            int rStart = 0;
            int startPos = 0;
            int rEnd = 0;
            int to = 0; // Tap spot width, carried over from the previous match.
            int displayRow;
            String screenLine = ""; //temp string of text
            boolean buttonUpdated;
            ArrayList removeList = new ArrayList();
            ArrayList addOrUpdateList = new ArrayList();

            // Loop through the copy block lines to search for matches to create new tapspots.
            displayRow = currentCopyBlock.getDisplayRow();
            for(int row = currentCopyBlock.getStartRow(); row < currentCopyBlock.getStartRow() + currentCopyBlock.getRowCount(); row++) {
                // Rows and columns are 1-based, so the buffer offset is startPos - 1. For example
                // row 3, width 80 and start column 5 give startPos 165 and offset 164.
                startPos = (row - 1) * session.getRowWidth();
                startPos += currentCopyBlock.getStartCol();
                screenLine = new String(unicodeScreenBuffer, startPos - 1, currentCopyBlock.getWidth());
                if(!acceptUpdates && buttonList.size() > 0) {
                    // Walking backwards keeps the unvisited indexes valid while spots are removed.
                    // Spots in this block's rows and columns are queued for removal and stay
                    // queued unless a pattern finds them again.
                    for(int currentButton = buttonList.size() - 1; currentButton >= 0; currentButton--) {
						DeviceSession.TapSpot screenTapSpot = (DeviceSession.TapSpot)buttonList.get(currentButton);
						// The column range is inclusive, from startCol to startCol + width - 1.
						if(screenTapSpot.getRow() == row && screenTapSpot.getCol() >= currentCopyBlock.getStartCol() && screenTapSpot.getCol() <= currentCopyBlock.getStartCol() + currentCopyBlock.getWidth() - 1) {
							buttonList.remove(currentButton);
							removeList.add(screenTapSpot);
						}
                    }
                }
                if(screenLine.trim().length() > 0) {
					String sourceValue = "";
                    for(int k = 0; k < session.getSettings().getRegexTable().size(); k++) {

						// Support for tap spot row filtering.
						// - (0,0) always runs, any other range only runs for display rows inside it.
						rStart = session.getSettings().getRegexTable().getRangeStart(k);
						rEnd = session.getSettings().getRegexTable().getRangeEnd(k);
						if( rStart != 0 || rEnd != 0 ) { // Range values other than (0,0) have been set.
							if(displayRow < rStart) { continue; }
							if(displayRow > rEnd) { continue; }
						}

						// Execute tap spot logic.
						sourceValue = session.getSettings().getRegexTable().getPattern(k);
						newLabel = session.getSettings().getRegexTable().getReplacement(k);
						if(sourceValue.startsWith("[regex]")) { // [regex] format
							try {
								String captionText = session.getSettings().getRegexTable().getValue(k);

								// [rgb 255,000,255] prefix for changing caption color.
								rgb = "";
								if(captionText.startsWith("[rgb ")) {
									// If no ] follows, indexOf gives -1, so rgb becomes empty and
									// captionText stays whole. For "[rgb 255,000,255]Pick" the ]
									// is at 16, so rgb is the first 17 characters and the caption
									// is "Pick".
									startPos = captionText.indexOf(']', 5);
									if(startPos < captionText.length()) {
										rgb = captionText.substring(0, startPos + 1);
										captionText = captionText.substring(startPos + 1);
									}
								}

								// [caption start,end] or [caption end] reads the caption from the screen line.
								// - Start is an offset from the end of the regex match.
								r = 0; // Start offset (relative to end of the regex match).
								int len = 0; // Caption end position or tap spot width.
								// At least 11 characters are needed: "[caption " is 9, plus one
								// digit and the ]. "[caption 2,10]" sets r = 2 and len = 10, while
								// "[caption 10]" sets only len.
								if(captionText.length() >= 11 && captionText.startsWith("[caption ")) {
									try {
										int pos = captionText.indexOf(']');
										if(pos >= 0) { // ] was found.
											final String parts[] = captionText.substring(9, pos).split(",");
											if(parts.length == 2) {
												r = Integer.parseInt(parts[0].trim());
												len = Integer.parseInt(parts[1].trim());
											} else {
												len = Integer.parseInt(captionText.substring(9, pos));
											}
											captionText = captionText.substring(pos + 1);
										}
									} catch (Exception ex) {
										// On a bad number the [caption ...] prefix is not cut off,
										// so it stays in the caption text.
										len = 0;
									}
								}

								// Regex match the line and update the tap spots in the list.
								final Pattern pattern = Pattern.compile(sourceValue.substring(7)); //7 is "[regex]".length
								final Matcher m = pattern.matcher(screenLine);
								while(m.find()) {
									newVal = session.getSettings().getRegexTable().getReplacement(k); //tap spot's value
									String newCaption = captionText; //tap spot's caption

									// Apply the match's capture groups (like $1) to the value.
									final Matcher m1 = pattern.matcher(screenLine.substring( m.start(), m.end() ) );
									if (m1.find() ) {
										newVal = m1.replaceAll(newVal);
									}

									if(len > 0 && newCaption.length() == 0) { // [caption a] is given with no caption text
										// Here len is an end position in the screen line, not a
										// width, and it also becomes the tap spot width. For
										// example a match ending at 4 with [caption 2,10] reads
										// substring(6, 10). If from ends up past to, substring
										// throws and the catch below logs it and drops the rest of
										// this pattern for this line.
										int from = m.end() + r; // Start where the regex match ends
										to = len;

										if( from < 0 ) {
											logger.send_to_log("reformatProcessCopyBlockGUITapSpots() Caption offset of " + r + " added to the match end position of " + m.end() + " is a negative value. Defaulting caption start to zero.");
											from = 0;
										}

										// The caption end must be within the copyblock's width.
										if( to <= currentCopyBlock.getWidth() )
										{
											newCaption = screenLine.substring(from, to).trim();
										} else {
											logger.send_to_log("reformatProcessCopyBlockGUITapSpots() Caption end postion of " + to + " extends beyond the CopyBlock width. Defaulting to CopyBlock width.");
											newCaption = screenLine.substring(from, currentCopyBlock.getWidth()).trim();
											to = currentCopyBlock.getWidth();
										}
									} else if(newCaption.length() > 0) { // caption text is given
										// Apply the match's capture groups (like $1) to the caption.
										final Matcher m2 = pattern.matcher(screenLine.substring( m.start(), m.end() ) );
										if (m2.find() ) {
											newCaption = m2.replaceAll(newCaption);
										}
										to = m.end() - m.start();
										if( len > 0 ) {
											to = len;
										}
										if(to > currentCopyBlock.getWidth())
											to = currentCopyBlock.getWidth();
									} else { // Nothing for [caption], use the captured regex match instead.
										newCaption = screenLine.substring( m.start(), m.end() );
										to = m.end() - m.start();
									}

									if(newVal.equals("[hide]")) {
										// Hidden spots get column and row one less than the
										// createTapSpot call below.
										session.hideTapSpot(currentCopyBlock.getStartCol() + m.start() - 1, row - 1, StringUtil.repeat(' ', to), 1);
									} else {
										newVal = newVal.replace("[button_row]", Integer.toString((row + 1)));
										DeviceSession.TapSpot scratchButton = session.createTapSpot(currentCopyBlock.getStartCol() + m.start(), row, to, 1, rgb + newCaption, newVal, 0);
										buttonUpdated = false;
										boolean buttonLoaded = true;
										// Compare to the existing button list before adding this one.
										if(checkForDuplicates) {
											for(Object button : buttonList) {
												if(((DeviceSession.TapSpot)button).getRow() == scratchButton.getRow() && ((DeviceSession.TapSpot)button).getCol() == scratchButton.getCol()) {
													buttonLoaded = false;
													// An existing spot at the same place is changed in
													// place. The new copy is still what gets sent to
													// addTapSpots, and unchanged duplicates are not sent
													// at all.
													if(!((DeviceSession.TapSpot)button).getCaption().equals(scratchButton.getCaption()) || !((DeviceSession.TapSpot)button).getValue().equals(scratchButton.getValue())) {
														// Tap spot exists and needs to change.
														((DeviceSession.TapSpot)button).setCaption(scratchButton.getCaption());
														((DeviceSession.TapSpot)button).setValue(scratchButton.getValue());
														buttonUpdated = true;
													}
													break;
												}
											}
										}
										if(buttonLoaded || buttonUpdated) {
											// Add (if it's a new button) to the list of tap spots
											if(buttonLoaded) { buttonList.add(scratchButton); }
											addOrUpdateList.add(scratchButton);
											// A tap spot found again is not removed.
											if(!acceptUpdates) {
												// The break right after remove ends the for-each
												// before it can step over the changed list.
												for(Object button : removeList) {
													// A spot found again is kept only if row, column and
													// width all match, while the duplicate check above
													// compares row and column only.
													if(((DeviceSession.TapSpot)button).getRow() == scratchButton.getRow() && ((DeviceSession.TapSpot)button).getCol() == scratchButton.getCol() && ((DeviceSession.TapSpot)button).getWidth() == scratchButton.getWidth()) {
														removeList.remove(button);
														break;
													}
												}
											}
										}
									}
								}
							} catch (Exception ex) {
								logger.system_out_write("reformatProcessCopyBlockGUITapSpots() Regex Exception: " + ex);
							}
						} else { // Normal indexOf() based matching for tap spot.
							startPos = screenLine.indexOf(sourceValue);
							while(startPos >= 0) {
								newVal = session.getSettings().getRegexTable().getValue(k);
								if(newVal.length() == 0) { newVal = sourceValue; }
								newLabel = newLabel.replace("[button_row]", Integer.toString((row + 1)));
								// In this branch the caption comes from the table value, or from
								// the pattern text when that is empty. The value comes from the
								// replacement, and the width is whatever the last regex match left
								// in to, or 0. Duplicates are not added to buttonList but are
								// still sent.
								DeviceSession.TapSpot newButton = session.createTapSpot(currentCopyBlock.getStartCol() + startPos, row, to, 1, newVal, newLabel, 0);
								boolean buttonLoaded = true;
								// Compare to the existing button list before adding this one.
								if(checkForDuplicates) {
									for(Object button : buttonList) {
										if(((DeviceSession.TapSpot)button).getRow() == newButton.getRow() && ((DeviceSession.TapSpot)button).getCol() == newButton.getCol()) {
											buttonLoaded = false;
											break;
										}
									}
								}
								if(buttonLoaded) { buttonList.add(newButton); }
								addOrUpdateList.add(newButton);
								// Searching from startPos + 1 also finds overlapping occurrences.
								startPos = screenLine.indexOf(sourceValue, startPos + 1);
							}
						}
					}
				}
				// The display row advances for blank lines too, so range filtering stays aligned
				// with the copy block rows.
				displayRow++;
			}

			// Changes go out in one batch each, removals first. An exception before this point
			// skips both calls even though buttonList may already have been changed.
			if(removeList.size() > 0) {
				session.removeTapSpots(null, removeList, null, null, null);
			}
			if(addOrUpdateList.size() > 0) {
				session.addTapSpots(addOrUpdateList, true);
			}

        } catch (Exception ex) {
            logger.system_out_write("reformatProcessCopyBlockGUITapSpots() Exception: " + ex);
        }

    }



    /**
     * currentField is used without a null check. A terminalType starting with "VT" selects VT
     * handling, and anything else is treated as 5250. beepCounter > 0 means pending text goes to
     * the saved row beepCounter and column cursorCol, and both are reset to 0 after each such
     * send.
     */
    protected void processInput(ECLPS input_PS, String inputData)
    {
        // This method processes 5250 and VT keystroke data based on the reformat status
        // (if the field is open to reformat) and the cursor position.
        // - [mnemonic] parsing and processing
        // - 5250 field reformat and non-reformat input

        try {

            ScreenRecognizer2.ScreenReformat.ScreenInputField newFormattedField = null;
            StringBuffer inputBuffer = new StringBuffer();
            boolean recognizeAfterInsert = false; // Set when input filled a formatted field and the cursor moves to the next one.
			boolean sentCharacters = false; // Set once a script has been sent to the host, so a forced recognition waits for it to settle.

            // Support for [[ ]] to send literal [] to the host.
			if(inputData.equals("[[") || inputData.equals("]]")) {
				if(this.terminalType.startsWith("VT")) {
					logger.send_to_log("reformatProcessInput() is sending VT input '" + inputData + "' to host.");
				} else {
					logger.send_to_log("reformatProcessInput() is sending 5250 input '" + inputData + "' to host.");
				}
				input_PS.SendKeys(inputData);
				// Returning here, and on a rejected period, skips the actionKey reset at the end.
				return;
			}

            // Process input data as a single char or as a string with mnemonics.
            if(inputData.length() == 1) {
                // On 5250 a single control character is ignored without any message.
                if(this.terminalType.startsWith("VT") || !Character.isISOControl(inputData.charAt(0))) {
                    if(inputData.equals(".") && currentField.getInputField() != null
						&& currentField.getInputField().getFormat().length() > 0
                        && currentField.getInputField().getDecimalPlaces() == 0) {
                        session.playErrorSound("double");
                        logger.send_to_log("reformatProcessInput() is rejecting period character on formatted input field with zero decimal places.");
                        return;
                    }
					inputBuffer.append(inputData);
					if(currentField.getInputField() != null) {
						// VT underscore input turns on the cursor position override.
						if( terminalType.startsWith("VT") && inputData.equals("_")) {
							logger.send_to_log("reformatProcessInput() reformatCursorPositionOverride is ON due to VT Undescore input.");
							cursorOverride = true;
						}
						if(currentField.getInputField().getFormat().length() > 0) {
							// At the last position the character goes into the key buffer, the
							// finished field's row and column are saved in beepCounter and
							// cursorCol, and moveToField picks the next field. The old field is
							// then set back so getReformatFieldText builds the finished field's
							// text. The switch to newFormattedField happens only after the host
							// answers, in the recognizeAfterInsert block.
							if(currentField.getPosition() == currentField.getInputField().getEndPosition()) {
								// Last position of the formatted field: store the char and advance to the next field.
								inputBuffer = new StringBuffer();
								currentField.getKeys()[currentField.getPosition()] = inputData.charAt(0);
								ScreenRecognizer2.ScreenReformat.ScreenInputField tempCurrentField = currentField.getInputField();
								cursorCol = tempCurrentField.getColumn();
								beepCounter = tempCurrentField.getRow();
								newFormattedField = currentField.moveToField(input_PS, "next");
								currentField.setInputField(tempCurrentField);
								inputBuffer.append(getReformatFieldText(""));
								recognizeAfterInsert = true;
								// The check keeps [enter] from being added twice.
								if(tempCurrentField.isAutoEnter() && inputBuffer.indexOf("[enter]") < 0) {
									inputBuffer.append("[enter]");
								}
							}
						} else if(currentField.getPosition() == currentField.getInputField().getEndPosition()
							&& currentField.getInputField().isAutoEnter()
							&& inputBuffer.indexOf("[enter]") < 0) {
							inputBuffer.append("[enter]");
						}
					}
                }
            } else {
				for(int k = 0; k < inputData.length(); k++) {
					char currentChar = inputData.charAt(k);
					// An ESC in VT mode first flushes pending text, so text sent before it reaches
					// the host ahead of the escape sequence.
					if(currentChar == 27 && this.terminalType.startsWith("VT")) {
						// VT Mode
						if(inputBuffer.length() > 0) {
							String script = EspUtility.convertVtpfMnemonic(logger, inputBuffer.toString());
							logger.send_to_log("reformatProcessInput() is sending VT input '" + script + "' to host.");
							processVTSendKeys2(input_PS, script);
							inputBuffer.setLength(0);
							lastEventTime = 0L;
							waitForScreenUpdate();
							sentCharacters = true;
						}
						// ESC followed by [ is kept as text, so that [ never starts a mnemonic.
						if(k + 1 < inputData.length() && inputData.charAt(k + 1) == '[') {
							//support for escape[ sequences, the [ is then appended as text below.
							inputBuffer.append(currentChar);
							currentChar = '[';
							k++;
						}
					} else if(currentChar == '[' && k + 1 < inputData.length() && inputData.charAt(k + 1) == '[') {
						// [[ is a literal [: copy the first [ here, the second one is appended as text below.
						inputBuffer.append(currentChar);
						k++;
					} else if(currentChar == '[') {
						//start of a [mnemonic], send any pending input first
						if(inputBuffer.length() > 0) {
							if( this.terminalType.startsWith("VT")) {
								String script = EspUtility.convertVtpfMnemonic(logger, inputBuffer.toString());
								logger.send_to_log("reformatProcessInput() is sending VT input '" + script + "' to host.");
								processVTSendKeys2(input_PS, script);
								inputBuffer.setLength(0);
								lastEventTime = 0L;
								waitForScreenUpdate();
								sentCharacters = true;
							} else if(currentField.getInputField() != null) {
								//it's a 5250 mode to process
                                if(beepCounter > 0) {
                                    if(session.getSettings().isClearFieldOnEntry() && !(k == 1 && inputData.endsWith("[eraseeof]"))) {
                                        // prevents a double [eraseeof] when the input is [mnemonic][eraseeof]
                                        logger.send_to_log("reformatProcessInput() is inserting [eraseeof] for Clear Field on Data Entry.");
                                        inputBuffer.insert(0, "[eraseeof]"); //single field, inject erase at the beginning
                                    }
                                    logger.send_to_log("reformatProcessInput() is sending 5250 input '" + inputBuffer.toString() + "' to input location at row " + beepCounter + " and col " + cursorCol);
                                    logger.send_to_log("reformatProcessInput() reformatCursorPositionOverride is ON due to 5250 destructive input with [inputloc].");
                                    cursorOverride = true;
                                    input_PS.SendKeys(inputBuffer.toString(), beepCounter, cursorCol);
                                    beepCounter = 0;
                                    cursorCol = 0;
                                    sentCharacters = true;
                                } else if(currentField.getInputField().getFormat().length() == 0) {
                                    //send the buffer as normal undelete, destructive input
                                    int rowToSend = currentField.getInputField().getRow();
                                    // The column is the field's start column plus the offset typed
                                    // so far, e.g. column 10 with start position 400 and position
                                    // 403 gives column 13.
                                    int colToSend = (currentField.getInputField().getColumn() + (currentField.getPosition() - currentField.getInputField().getStartPosition() ) );
                                    // The position moves by the typed length before any [eraseeof]
                                    // is inserted, so the inserted mnemonic never counts toward
                                    // the field position.
                                    currentField.setPosition(input_PS, currentField.getPosition() + inputBuffer.length());
									if(session.getSettings().isClearFieldOnEntry() && !(k == 1 && inputData.endsWith("[eraseeof]"))) {
										// prevents a double [eraseeof] when the input is [mnemonic][eraseeof]
										logger.send_to_log("reformatProcessInput() is inserting [eraseeof] for Clear Field on Data Entry.");
										inputBuffer.insert(0, "[eraseeof]"); //single field, inject erase at the beginning
									}
                                    logger.send_to_log("reformatProcessInput() is sending 5250 input '" + inputBuffer.toString() + "' to current field at row " + rowToSend + " and col " + colToSend);
                                    logger.send_to_log("reformatProcessInput() reformatCursorPositionOverride is ON due to 5250 destructive input.");
                                    cursorOverride = true;
                                    input_PS.SendKeys(inputBuffer.toString(), rowToSend, colToSend);
                                    sentCharacters = true;
                                } else {
                                    logger.send_to_log("reformatProcessInput() should process 5250 input '" + inputBuffer.toString() + "' into reformatted field before processing the next mnemonic.");
                                }
                                inputBuffer.setLength(0);
                                lastEventTime = 0L;
                                logger.send_to_log("reformatProcessInput() with multi-char text is calling reformatWaitForScreenUpdate()");
                                waitForScreenUpdate();
							}
						}
						// k moves to the mnemonic's last character, since the loop adds one more.
						// For example "[enter]" found at k = 3 leaves k at 9.
						String mnemonic = extractMnemonic(inputData, k);
                        if(mnemonic.length() > 0) {
							k += mnemonic.length() - 1;
							if(currentField.getInputField() != null
								&& currentField.getInputField().getFormat() != null
								&& currentField.getInputField().getFormat().length() > 0) {
                                //send the mnemonic to the formatted field.
                                logger.send_to_log("reformatProcessInput() is processing mnemonic (" + mnemonic + ") into formatted input field: " + mnemonic);
								processMnemonic(input_PS, mnemonic);
							} else {
								logger.send_to_log("reformatProcessInput() is processing mnemonic: " + mnemonic);
								// Both [defer_recognition] and the forcing mnemonics break the
								// loop, so the rest of inputData and any pending buffer are
								// discarded.
								if(mnemonic.equals("[defer_recognition]")) {
									logger.send_to_log("reformatProcessInput() is deferring recognition to next PS Event.");
									deferRecognition = true;
									inputBuffer.setLength(0);
									break;
								}
								if(mnemonic.equals("[force_recognition]") || mnemonic.equals("[force_reformat]")) {
									if(sentCharacters) {
										logger.send_to_log("reformatProcessInput() is waiting 100ms. for previous script to settle.");
										// The pause happens only when this call has already sent
										// something to the host.
										waitAwhile4(100L);
									}
									logger.send_to_log("reformatProcessInput() is forcing screen recognition and ending.");
									processForcedRecognition(mnemonic.equals("[force_reformat]"));
									inputBuffer.setLength(0);
									break;
								}
								reformatProcessMnemonic2(input_PS, mnemonic);
								sentCharacters = true;
							}
							//Reset to ignore extra end character
							currentChar = (char)0;
						}
					}
					if(currentChar != (char)0) {
						if(this.terminalType.startsWith("VT")) {
							inputBuffer.append(currentChar);
						} else {
							//it's text that goes through the reformatted input field
							if(Character.isISOControl(currentChar)) {
								//control characters are ignored
							} else if(currentField.getInputField() != null) {
								if(beepCounter > 0
									|| currentField.getInputField().getFormat().length() == 0) {
									//send the buffer as normal undelete, destructive input
									inputBuffer.append(currentChar);
								} else if(currentField.getFieldAt(input_PS, currentField.getInputField().getRow(), currentField.getInputField().getColumn()).isProtected()) {
									logger.send_to_log("reformatProcessInput() is not processing 5250 input character '" + currentChar + "' into protected reformatted field.");
								} else {
									//it's a character for a normal formatted field
									logger.send_to_log("reformatProcessInput() is processing 5250 input character '" + currentChar + "' into reformatted field.");
									if(currentField.getPosition() == currentField.getInputField().getEndPosition()) {
										inputBuffer = new StringBuffer();
										currentField.getKeys()[currentField.getPosition()] = currentChar;
										ScreenRecognizer2.ScreenReformat.ScreenInputField tempCurrentField = currentField.getInputField();
										cursorCol = tempCurrentField.getColumn();
										beepCounter = tempCurrentField.getRow();
										newFormattedField = currentField.moveToField(input_PS, "next");
										currentField.setInputField(tempCurrentField);
										inputBuffer.append(getReformatFieldText(""));
										recognizeAfterInsert = true;
										// The buffer is fresh here, so no duplicate-[enter] check
										// is needed.
										if(tempCurrentField.isAutoEnter()) {
											inputBuffer.append("[enter]");
										}
										logger.send_to_log("reformatProcessInput() is sending 5250 input '" + inputBuffer.toString() + "' to input location at row " + beepCounter + " and col " + cursorCol);
										input_PS.SendKeys(inputBuffer.toString(), beepCounter, cursorCol);
										beepCounter = 0;
										cursorCol = 0;
										sentCharacters = true;
									} else {
										//store the char in the formatted field and redraw it
										currentField.getKeys()[currentField.getPosition()] = currentChar;
										currentField.setPosition(input_PS, currentField.getPosition()+1);
										char[] keys = currentField.getKeys();
										char[] values = currentField.getValues();
										char[] attributes = currentField.getAttributes();
										int save_r = currentField.getRow();
										int save_c = currentField.getCursorColumn();
										sendFieldToDevice(input_PS, currentField.getRow(), currentField.getFieldColumn(), keys, attributes, values, save_r, save_c);
									}
								}
							} else {
								logger.send_to_log("reformatProcessInput() is sending 5250 input character '" + currentChar + "' to the host without a reformatted input field.");
								input_PS.SendKeys(Character.toString(currentChar));
							}
						}
					}
				}
			}

            if(inputBuffer.length() > 0) {
				if(this.terminalType.startsWith("VT")) {
					String script = EspUtility.convertVtpfMnemonic(logger, inputBuffer.toString());
					logger.send_to_log("reformatProcessInput() is sending VT input '" + script + "' to host.");
					processVTSendKeys2(input_PS, script);
				} else if(beepCounter > 0) {
					logger.send_to_log("reformatProcessInput() is sending 5250 input '" + inputBuffer.toString() + "' to host input location at row " + beepCounter + " and col " + cursorCol);
                    input_PS.SendKeys(inputBuffer.toString(), beepCounter, cursorCol);
                    beepCounter = 0;
                    cursorCol = 0;
                } else if(currentField.getInputField() != null) {
                    if(currentField.getInputField().getFormat().length() == 0) {
                        //send the buffer as normal undelete, destructive input
                        logger.send_to_log("reformatProcessInput() is getting currentField information...");
                        int rowToSend = currentField.getInputField().getRow();
                        int colToSend = (currentField.getInputField().getColumn() + (currentField.getPosition() - currentField.getInputField().getStartPosition() ) );
                        currentField.setPosition(input_PS, currentField.getPosition() + inputBuffer.length());
                        logger.send_to_log("reformatProcessInput() is sending 5250 input '" + inputBuffer.toString() + "' to current field at row " + rowToSend + " and col " + colToSend);
                        input_PS.SendKeys(inputBuffer.toString(), rowToSend, colToSend);
                    } else if(currentField.getFieldAt(input_PS, currentField.getInputField().getRow(), currentField.getInputField().getColumn()).isProtected()) {
                        logger.send_to_log("reformatProcessInput() will not process final remaining 5250 input '" + inputBuffer.toString() + "' into protected reformatted field.");
                    } else {
                        logger.send_to_log("reformatProcessInput() should process final remaining 5250 input '" +inputBuffer.toString() + "' into reformatted field.");
                        if(currentField.getPosition() == currentField.getInputField().getEndPosition()) {
                            StringBuffer buffer = new StringBuffer();
                            // Only the first buffered character is stored in the formatted field.
                            currentField.getKeys()[currentField.getPosition()] = inputBuffer.charAt(0);
                            ScreenRecognizer2.ScreenReformat.ScreenInputField tempCurrentField = currentField.getInputField();
                            cursorCol = tempCurrentField.getColumn();
                            beepCounter = tempCurrentField.getRow();
                            newFormattedField = currentField.moveToField(input_PS, "next");
                            currentField.setInputField(tempCurrentField);
							buffer.append(getReformatFieldText(""));
                            recognizeAfterInsert = true;
                            if(tempCurrentField.isAutoEnter()) {
                                buffer.append("[enter]");
                            }
                            logger.send_to_log("reformatProcessInput() is sending 5250 input '" + buffer.toString() + "' to input location at row " + beepCounter + " and col " + cursorCol);
                            input_PS.SendKeys(buffer.toString(), beepCounter, cursorCol);
                            beepCounter = 0;
                            cursorCol = 0;
                        } else {
                            currentField.getKeys()[currentField.getPosition()] = inputBuffer.charAt(0);
                            currentField.setPosition(input_PS, currentField.getPosition() + 1);
                            char[] keys = currentField.getKeys();
                            char[] values = currentField.getValues();
                            char[] attributes = currentField.getAttributes();
                            // Save position after the input.
                            int save_r = currentField.getRow() -1;
                            int save_c = currentField.getCursorColumn() -1;
							sendFieldToDevice(input_PS, currentField.getRow(), currentField.getFieldColumn(), keys, attributes, values, save_r, save_c);
                        }
                    }
                } else {
                    logger.send_to_log("reformatProcessInput() is sending 5250 input '" + inputBuffer.toString() + "' to the host without a reformatted input field.");
                    input_PS.SendKeys(inputBuffer.toString());
                }
            }
            // After the host answers, the cursor moves to the start of the new field and its state
            // is rebuilt from the screen. The device cursor takes 0-based values, so 1 is taken
            // off the row and column.
            if (recognizeAfterInsert) {
				// Wait for the host, move to the next field and refresh the field state from the screen.
				logger.send_to_log("reformatProcessInput() is calling reformatWaitForScreenUpdate() while repositioning cursor to next field.");
				lastEventTime = 0L;
				waitForScreenUpdate();
				currentField.setInputField(newFormattedField);
				currentField.setPosition(input_PS, newFormattedField.getStartPosition());
				session.setCursorPosition(currentField.getCursorColumn() - 1, currentField.getRow() - 1, session.getAwaitingInputState());
                int length = this.getCols() * getEmulationType();

				//get keys and values
				char[] keys = new char[length];
				char[] values = new char[length];
                // Keys and values come from two different planes. The values plane differs between
                // VT and 5250.
                input_PS.GetScreen(keys, length, 32);
                if(this.terminalType.startsWith("VT")) {
                    input_PS.GetScreen(values, length, 512);
                } else {
                    input_PS.GetScreen(values, length, 2);
                }
				updateFieldState(input_PS.GetFieldList(), keys, values, getHostCursorLocation(input_PS), input_PS.getShowCursor());
			}
        } catch (ECLErr ex) {
            logger.system_out_write("Orbitel ECL Error in reformatProcessInput(" + inputData + "): " + ex.toString());
			// After an ECL error a [reset] is sent to the host. If that also fails, it is only
			// logged.
			try {
				//Try to recover the connection to the host emulator.
				input_PS.SendKeys("[reset]");
				logger.send_to_log("reformatProcessInput() is sending [reset] after ECL Error.");
			} catch (ECLErr ecl2) {
				logger.system_out_write("Orbitel ECL Error in reformatProcessInput() ECL Error Recovery: " + ecl2.toString());
			}
		} catch (Exception e) {
            logger.system_out_write("Orbitel Exception in reformatProcessInput: " + e);
        }
        // actionKey is cleared after every completed or failed pass, but not after the early
        // returns.
        actionKey = false;

    }


}
