package com.taltelor.tess.tekterm.emulators.Tess.Fields;

import com.taltelor.tess.tekterm.emulators.Tess.Tess;
import com.taltelor.tess.tekterm.helpers.ResponseBuilder;
import com.taltelor.tess.tekterm.helpers.Utils;
import com.taltelor.tess.tekterm.views.Screen;

import java.util.Arrays;

/**
 * An editable field. When iSize is below iBufferSize it scrolls, showing an iSize-wide window onto
 * up to iBufferSize characters.
 */
public class EntryField extends BaseField {
	
	// Store the edit mode
	private int mEditMode = 10;
	
	/**
	 * Default Constructor
	 * 
	 * @param parent
	 */
	public EntryField(Tess parent) {
		super(parent);
	}
	
	/**
	 * Clear Focus
	 */
	public void clearFocus() {
		// Only the flag changes. Nothing is redrawn, so the focus look stays until the next
		// onDraw.
		mHasFocus = false;
	}
	
	/**
	 * Draw The Field on the Screen
	 * 
	 * @param mScreen
	 * @param editMode
	 */
	public void onDraw(Screen mScreen, int editMode) {
		// The mode is stored so later redraws through onDraw(Screen), such as from onFocus, lay
		// out the same way. Until a mode arrives it is 10.
		mEditMode = editMode;
		onDraw(mScreen);
	}
	
	@Override
	public void onDraw(Screen mScreen) {
		// Any exception, such as a substring out of range, is logged below and the field is not
		// printed, so the old cells stay on screen.
		try {

			// Do nothing if the field is flagged invisible
			if ((iFlag & 2) != 0)
				return;
			
			String tempString = "";
			String _fieldData = fieldData;
			
			// Set the default Style
			mScreen.setStyle(0);
			
			// Password Field - Replace all Characters with asterix'
			if( (iStyle & 8) == 8) {
				char[] chars = new char[_fieldData.length()];
				Arrays.fill(chars, '*');
				_fieldData = new String(chars); 
				mScreen.setStyle(1);
			}
			
			// Handle Field Size
			if( iSize != 0) {
					
				// Right Align
				if( (iStyle & 0x10) == 0x10) {
					// Right alignment pads on the left and does not scroll, e.g. iSize 6 and "42"
					// give "    42".
					tempString =String.format("%1$" + iSize + "s", _fieldData);
				} else {
					
					// Check for scrolling field
					if ((iSize < iBufferSize) && (_fieldData.length() >= iSize)) {
						
						// Scrolling starts only once the data fills the visible width. Example for
						// modes 10 and 12 with iSize 5, iBufferSize 10 and "ABCDEFG" focused:
						// substring(3) shows "DEFG", leaving the last column free for the cursor.
						// At 10 characters the last 5 are shown with no gap.
						switch (mEditMode) {
						
							case 10:
							case 12:
							
								// If the field has current Focus
								if (mHasFocus && fieldCursorPos > 0){
									
									// Shift the string with cursor pos
									if (_fieldData.length() < iBufferSize) {
										_fieldData = _fieldData.substring(_fieldData.length() - iSize + 1);
									} else {
										_fieldData = _fieldData.substring(_fieldData.length() - iSize);
									}
								} else {
									
									// No Cursor Position, truncate the field
									_fieldData = _fieldData.substring(0, iSize); 
									fieldCursorPos = 0;
								}
								break;
							
							default:
								if (mHasFocus) {
									
									// Check to see if the fielddata is longer than iBufferSize
									if (_fieldData.length() <= iBufferSize) {
									
										// Shift the string with cursor pos
										if ((fieldCursorPos+1) >= iSize) {

											// Shift data if at end of field
											if (((fieldCursorPos+1) == iSize) && (_fieldData.length() == iSize)) {
												_fieldData = _fieldData.substring(_fieldData.length() - iSize);
											} else {
												if (fieldCursorPos == _fieldData.length()) {
													// The cursor is past the last character, so the last
													// iSize-1 characters are shown and the blank column
													// after them holds the cursor.
													_fieldData = _fieldData.substring(_fieldData.length() - iSize + 1);
												} else {
													// Remove Trailing characters
													int startPos = fieldCursorPos - iSize + 1;
													// The window ends at the cursor. With iSize 5 and
													// cursor 6, startPos is 2 and characters 2 to 6 are
													// shown, with the cursor's character in the last
													// column.
													_fieldData = _fieldData.substring(startPos, startPos + iSize);
												}
											}
										} else {
											
											// Cursor still inside the visible part
											_fieldData = _fieldData.substring(0, iSize); 
										}
										
									} else {
										
										// Shift the string with cursor pos
										_fieldData = _fieldData.substring(_fieldData.length() - iSize);
									}
								} else {
									
									// Truncate the string to iSize
									_fieldData = _fieldData.substring(0, iSize); 
								}
								break;
						}
					}
					
					tempString = String.format("%1$-" + iSize + "s", _fieldData);
				}
			}
			
			// Check for Centralize
			if (bCenter) {
				// Centering replaces the text built above but uses the same masked and scrolled
				// _fieldData.
				tempString = Utils.centerString(_fieldData, iSize);
			}

			// Replace the padding with the fill character
			if ((iStyle & 0x10) == 0x10) {
				// Right-aligned text is already padded to iSize, so every space in it becomes the
				// fill character.
				tempString = tempString.replace(' ', getConfig().getFillCharacter());
			} else {
				tempString = Utils.rfill(tempString, _fieldData.length(), getConfig().getFillCharacter()); 
			}

			// Normal Edit Field Colors
			mScreen.setBkColor(getConfig().getEditBackgroundColor());
			// Later settings override earlier ones in this order: edit colours, reverse video,
			// iFGCol and iBGCol (-1 means unset), then the focus highlight.
			mScreen.setColor(getConfig().getEditForegroundColor());
			
			// Set the Video Attributes
			mScreen.setStyle( iVidAttr );
			
			// Handle Reverse Video Attribute for Reverse Colours
			if( ( iVidAttr & 2) != 0 ) { //Reverse Vid flag
				// Bit 2 is removed from the style because reverse video is shown by switching to
				// the reverse colours.
				mScreen.setStyle( iVidAttr & ~2 );
				mScreen.setBkColor(getConfig().getReverseBackgroundColor());
				mScreen.setColor(getConfig().getReverseForegroundColor());
			}

			// Handle Real Time Updated Field Colours (Overwrite)
			if(iFGCol != -1) {
				mScreen.setColor(iFGCol);
			}
		
			// Handle Real Time Updated Field Colours (Overwrite)
			if(iBGCol != -1) {
				mScreen.setBkColor(iBGCol);
			}

			// Check for currently focused Field
			if (mHasFocus) {
				
				// Check if current focus highlighting is enabled
				if ((getConfig().getHilightCurrentFieldEnabled())) {
				
					// Set the currently focused colours
					if ((iVidAttr & 2)==0) {
						mScreen.setBkColor(getConfig().getHighlightCurrentFieldBGColor());
					}
				
					// Check for reverse video
					if ((iVidAttr & 2)!=0) {
						mScreen.setColor(getConfig().getHighlightCurrentFieldBGColor());
					} else {
						mScreen.setColor(getConfig().getHilightCurrentFieldFGColor());
					}
				}
			
				// Adjust the cursor based on Right aligned data
				if( (iStyle & 0x10) == 0x10) {
					
					int rPadding = (iSize - 1);
					int rPos = iCol + rPadding;
					// tPos is how many characters the cursor sits before the end of the data.
					// Example: iCol 10, iSize 8, data "123". Cursor 3 gives column 17, the last
					// one, and cursor 1 gives column 15, under the '1'.
					int tPos = -(fieldCursorPos - fieldData.length());
					
					// Move left by the distance from the end of the data
					rPos -= tPos;
				
					// Set the cursor position
					mScreen.setCursor(iRow, rPos);
					
				} else {
					
					// When the cursor is past the visible width of a scrolling field, modes 10 and
					// 13 pin it to the last visible column. Other modes leave the screen cursor
					// where it was.
					if ((iSize < iBufferSize) && (fieldCursorPos >= iSize)) {

						switch (mEditMode) {
						case 10:
							// Keep the cursor on the last visible column
							mScreen.setCursor(iRow, iCol + iSize - 1);
							break;
						case 13:
							mScreen.setCursor(iRow, iCol + iSize - 1);
							break;
						default:
							break;
						}

					} else {
						mScreen.setCursor(iRow, iCol + fieldCursorPos);
					}
				}
				
				// Turn on the cursor
				mScreen.showCursor(true);
				
			}

			// Dump the Field Properties
			if (mHasFocus) {
			// The byte casts print only the low 8 bits of each value.
			Log.i(
					"SmartTEK-Field",
					(mHasFocus ? "*" : " ") + FTypes[iFieldType] + " "
					+ (String.format("%02d", iFieldNo)) + " Pos:"
					+ (String.format("%02d", iCol)) + ","
					+ (String.format("%02d", iRow)) + " " + "Style:"
					+ (String.format("0x%02x", (byte) iStyle)) + " " + "Flag:"
					+ (String.format("0x%02x", (byte) iFlag)) + " " + "VidAttr:"
					+ (String.format("0x%02x", (byte) iVidAttr)) + " " + "Size:"
					+ (String.format("%02d", iSize)) + " " + "Val:'"
					+ ((iStyle & 8) == 8 ? _fieldData : fieldData) + "'");
			} else {
				Log.d(
						"SmartTEK-Field",
						(mHasFocus ? "*" : " ") + FTypes[iFieldType]
								+ " " + (String.format("%02d", iFieldNo)) + " Pos:"
								+ (String.format("%02d", iCol)) + ","
								+ (String.format("%02d", iRow)) + " " + "Style:"
								+ (String.format("0x%02x", (byte) iStyle)) + " " + "Flag:"
								+ (String.format("0x%02x", (byte) iFlag)) + " " + "VidAttr:"
								+ (String.format("0x%02x", (byte) iVidAttr)) + " " + "Size:"
								+ (String.format("%02d", iSize)) + " " + "Val:'"
								+ ((iStyle & 8) == 8 ? _fieldData : fieldData) + "'");
			}
			
			// Draw the field on the screen
			mScreen.print(iCol, iRow, tempString);
			
		} catch (Exception e) {
			Log.e("SmartTEK-Field","Exception in onDraw() for Field #" + (String.format("%02d", iFieldNo)) + ": " + e);
		}
	}
	
	@Override
	public boolean isTouchable() 
	{
		return true;
	}
	
	/**
	 * A hidden or serial field cannot take focus, though touch is still accepted.
	 */
	@Override
	public boolean isFocusable() {
		
		// Check if the field is visible and is not marked as Serial Field
		if (super.isVisible() && !super.isSerial()) 
			return true;

		// Field is not focusable
		return false;
	}

	@Override
	public boolean isModified() {
		return mModified;
	}

	@Override
	public boolean isSaveModified() {
		return mSaveModified;
	}
	
	@Override
	public boolean onTouched(Screen mScreen, int iOldField) {
		Log.d("SmartTEK-Field","onTouched Field:" + iFieldNo);
		
		// Set the input type for numeric or full entry
		mScreen.setInputType( (isNumeric() ? 4 : 5 ));
		
		// Show Numeric or Full Keyboard as necessary
		if( isNumeric() ) {
			if( mScreen.getShowNumericKeyboard() ) {
				mScreen.showNumberKeys(true);
			}
		} else {
			if( mScreen.getShowQWERTYKeyboard() ) {
				mScreen.showKeyboard(true);
			}
		}

		return true;
	}
	
	/**
	 * mHasFocus is set before onDraw so the redraw uses focus colours and places the cursor.
	 * Right-aligned fields start with the cursor after the last character, others at the first.
	 */
	@Override
	public boolean onFocus(Screen mScreen, int iOldField) {
		Log.d("SmartTEK-Field","onFocus Field:" + iFieldNo);
		
		// Right align field, set the cursor at last position
		if( (iStyle & 0x10) == 0x10) {
			fieldCursorPos = fieldData.length();
		} else {
			fieldCursorPos = 0;
		}

		// Set Focus Flag
		mHasFocus = true;
		
		// Redraw the current field with Focus
		onDraw(mScreen);

		// Set the Input Type based on field characters
		mScreen.setInputType( (isNumeric() ? 4 : 5 ));

		// Force Redraw if field got resized
		mScreen.invalidate();

		return true;
	}

	
	/**
	 * A failed template check keeps focus once and sets matchTestFailedOnce, so a second attempt
	 * leaves the field. Any edit clears the flag, so changed data is checked again.
	 */
	@Override
	public boolean onLostFocus(Screen mScreen, int iNewField) {
		Log.d("SmartTEK-Field","onLostFocus Field:" + iFieldNo);
		
		// Check for Field Template
		if( checkTemplate() || isMatchTestFailedOnce()) {
			
			// Clear Focus Flags
			mHasFocus = false;

			// Redraw the field without it's focus
			onDraw(mScreen);
			
			// Invalidate the screen
			mScreen.invalidate();
			
		} else {

			// Match Test Failed, Set the Flag
			setMatchTestFailedOnce(true);
			
			// Keep the focus on this field
			return false;
		}

		return true;
	}
		
	/**
	 * Decrement the cursor position
	 */
	private void decrementCursor(){
		
		fieldCursorPos--;
		
		// Do not let it go past before first character
		if( fieldCursorPos < 0 )
			fieldCursorPos = 0;
	}
	
	/**
	 * Increment the Cursor position
	 */
	private void incrementCursor() {
		
		// Scrolling left fields stop at iBufferSize-1. Other fields step back to length-1 when
		// passing the width or the data: with iSize 5 and "ABCDE", cursor 4 goes to 5 and back to
		// 4.
		fieldCursorPos++;
		
		// Right-aligned fields
		if( (iStyle & 0x10) == 0x10) {
			if ((fieldCursorPos > this.iSize) || (fieldCursorPos > fieldData.length())){
				
				// Do not let it stay on the end
				fieldCursorPos = (fieldData.length() - 1);
			}
		} else {
			
			// Regular left fields
			if (iSize < iBufferSize) {
				if (fieldCursorPos > (iBufferSize-1)) {
					
					// Do not let the cursor go past bufferSize
					fieldCursorPos = (iBufferSize-1);
				}
			} else {
				if ((fieldCursorPos >= iSize) || (fieldCursorPos > fieldData.length())){
					// do not let it stay at the end
					fieldCursorPos = fieldData.length() - 1;
				}
			}			
		}
		
	}

	/**
	 * Returns 0 when handled, 1 or 2 for navigation (1 also for Tab and auto-tab), and 5 when the
	 * key is refused or does nothing. The old cursor cell is invalidated before fieldCursorPos
	 * changes.
	 */
	@Override
	public int onKeyPress(Screen mScreen, int kbCode, int editMode, boolean invalidateScreen) {

		// Update the edit mode
		this.mEditMode = editMode;
		
		// Tab moves to the next field
		if (kbCode == 9)
			return 1;

		// Right align field invalidate using row/col
		if( (iStyle & 0x10) == 0x10) {
			
			// Adjusting for Right Alignment
			int rPadding = (iSize - 1);
			int rPos = iCol + rPadding;
			int tPos = -(fieldCursorPos - fieldData.length());
			
			// Move left by the distance from the end of the data
			rPos -= tPos;
			
			// Invalidate the Cursor Position
			mScreen.invalidateRC(iRow, rPos);
		} else {
			if (fieldCursorPos > iSize) {
				mScreen.invalidateRC(iRow, iCol + iSize);
			} else {
				mScreen.invalidateRC(iRow, iCol + fieldCursorPos);
			}
		}

		// Special (non-character) keys
		if ((kbCode & 0xA00000) == 0xA00000) {
			// Keys flagged with 0xA00000 have the flag stripped before comparing. Code 7 gives 2
			// in every mode.
			kbCode -= 0xA00000;
			if (kbCode == 7) 
				return 2;
	
			// Navigation keys per edit mode, arrows may act as Enter
			switch (editMode) {
				// Codes 1 and 2 become Enter (10) only with enter-on-arrow configured, style bit 4
				// set and the field modified; otherwise they return 1 or 2. Mode 10 ignores 5 and
				// 6, and mode 12 treats them like 1 and 2. Modes 11 and 13 convert only with
				// enter-on-arrow; without it they end in return 0.
				case 10:
					if ((kbCode == 6) | (kbCode == 5)) {
						return 5;
					}
					if (kbCode == 1) {
						if (!getConfig().getEnterOnArrow() || ((iStyle & 4) == 0) || !mModified) {
							return 1;
						}
						kbCode = 10;
					}
					if (kbCode == 2) {
						if (getConfig().getEnterOnArrow() && ((iStyle & 4) != 0) && mModified) {
							kbCode = 10;
						} else {
							return 2;
						}
					}
					break;
				case 11:
				case 13:
					if (getConfig().getEnterOnArrow()) {
						if (kbCode == 1) {
							if (((iStyle & 4) == 0) || !mModified) {
								return 1;
							}
							kbCode = 10;
						}
						if (kbCode == 2) {
							if (((iStyle & 4) != 0) && mModified) {
								kbCode = 10;
							} else {
								return 2;
							}
						}
					}
					break;
				case 12:
					if (kbCode == 1 || kbCode == 5) {
						if (!getConfig().getEnterOnArrow() || ((iStyle & 4) == 0) || !mModified) {
							return 1;
						}
						kbCode = 10;
					}
					if (kbCode == 2 || kbCode == 6) {
						if (getConfig().getEnterOnArrow() && ((iStyle & 4) != 0) && mModified) {
							kbCode = 10;
						} else {
							return 2;
						}
					}
					break;
				default:
					break;
			}

			// Code 3 needs data. In mode 11 a right-aligned field is cut at the cursor, and others
			// keep the character under it, e.g. cursor 2 on "ABCDEF" leaves "ABC". Mode 13 cuts at
			// the cursor; other modes clear everything.
			if (kbCode == 3) {
				if (fieldData.length() <= 0) {
					return 5;
				}
				
				switch (editMode) {
					case 11:
						if( (iStyle & 0x10) == 0x10) {
							// Cut the data at the cursor
							if (fieldCursorPos < fieldData.length()) {
								fieldData = fieldData.substring(0, fieldCursorPos);
							} else {
								return 5;
							}
						} else {
							if (fieldCursorPos + 1 < iSize && fieldCursorPos < fieldData.length()) {
								fieldData = fieldData.substring(0, fieldCursorPos + 1);
							} else {
								return 5;
							}
						}
						break;
					case 13:
						if( (iStyle & 0x10) == 0x10) {
							decrementCursor();
						}
						
						// Remove everything from the cursor on
						fieldData = fieldData.substring(0, fieldCursorPos);
						break;
					default:
						fieldData = "";
						fieldCursorPos = 0;
						break;
				}
					
				// Any edit clears matchTestFailedOnce, so the new data must pass the template
				// again.
				mModified = true;
				matchTestFailedOnce = false;
	
			} else if (kbCode == 4) {
				// Delete a single character
	
				// Nothing to delete
				if (fieldData.length() <= 0)
					return 5;
	
				// A right-aligned delete removes the character before the cursor and moves the
				// cursor back. At position 0 the first character is removed instead.
				if( (iStyle & 0x10) == 0x10) {
									
					if (fieldCursorPos > fieldData.length()) {
						// we are past fielddata return, must be empty
						return 5;
					}
							
					// End of the field
					if (fieldCursorPos == fieldData.length()) {
						decrementCursor();
						fieldData = fieldData.substring(0, fieldData.length() - 1);
					} else if (fieldCursorPos == 0 ) {
						decrementCursor(); 
						fieldData = fieldData.substring(1);
					} else {
						String data = fieldData.substring(0, fieldCursorPos-1);
							if (fieldData.length() > 0 && fieldData.length() >= fieldCursorPos) {
								data += fieldData.substring(fieldCursorPos);
							}
							fieldData = data;
						decrementCursor();
					}
				} else {
					
					if (fieldCursorPos > fieldData.length()) {
						// we are past fielddata return, must be empty
						return 5;
					}
							
					// In a scrolling field holding more than iSize characters, deleting with the
					// cursor on the last visible column or at the end removes the last character.
					// Elsewhere the character under the cursor goes.
					if ((iBufferSize > iSize) && fieldData.length() > iSize) { //done for scrolling fields
						if (((fieldCursorPos + 1) == iSize) || (fieldCursorPos == fieldData.length())){
							
							// End of the field
							if (fieldCursorPos == fieldData.length()) {						
								decrementCursor();
							}
							
							// Erase the last character
							fieldData = fieldData.substring(0,
								fieldData.length() - 1);
						} else {

							// Remove the character at the cursor
							String data = fieldData.substring(0, fieldCursorPos);
							if (fieldData.length() > 0 && fieldData.length() >= fieldCursorPos) {
								data += fieldData.substring(fieldCursorPos+1);
							}
							fieldData = data;
						}
					} else {
							if (fieldCursorPos == fieldData.length()) {						
								decrementCursor();
								fieldData = fieldData.substring(0,	fieldData.length() - 1);
						   } else if (fieldCursorPos == fieldData.length()-1) {
								
							   // Erase the last character
								fieldData = fieldData.substring(0,
									fieldData.length() - 1);
							} else {
								
								// Remove the character at the cursor
								String data = fieldData.substring(0, fieldCursorPos);
								if (fieldData.length() > 0 && fieldData.length() >= fieldCursorPos) {
									data += fieldData.substring(fieldCursorPos+1);
								}
								fieldData = data;
							}
						}
					}
				mModified = true;
				matchTestFailedOnce = false; // clear if they try again
			} else if ((editMode == 11) || (editMode == 13)) {				
				// In mode 13 a right-aligned cursor stops at 1, because overwrites there write to
				// fieldCursorPos-1.
				if( kbCode == 6 ) {
			
					if( (iStyle & 0x10) == 0x10) {
						
						if (editMode == 11) {
							if (fieldCursorPos <= 0) {
								return 5;
							} else {
								decrementCursor();
							}
						} else {
							if (fieldCursorPos <= 1) {
								return 5;
							} else {
								decrementCursor();
							}
						}
						
					} else {
						
						if (fieldCursorPos <= 0) {
							return 5;
						} else {
							decrementCursor();
						}
					}
				} else if ( kbCode == 5 ) { 
			 			
					if( (iStyle & 0x10) == 0x10) {
						
						if ((iSize < iBufferSize) && (fieldCursorPos < fieldData.length())) {
							incrementCursor();
						} else {
							if (fieldCursorPos >= fieldData.length()) {
								return 5;
							} else {
								incrementCursor();
							}
						}
						
					} else {
						
						if( (fieldCursorPos >= fieldData.length()) ||
							((fieldCursorPos + 1) >= iBufferSize) ) {
							return 5;
						} else {
							incrementCursor();
						}
					}
				}
			}

			// Only continue when an arrow key was turned into Enter
			if (!getConfig().getEnterOnArrow() || kbCode != 10)
				return 0;
		}
		
		//Normal Entry
		if (kbCode >= 28) {
			char cCode = (char) kbCode;
			
			// Outside modes 11 and 13, the first character typed into an unmodified field replaces
			// its data.
			if( editMode != 13 &&
				editMode != 11 &&
				!mModified ) {
				fieldData = "";
				fieldCursorPos = 0;
			}

			// Upper case the character if enforced
			if (getConfig().getPropertyBoolean("caps", true))
				cCode = Character.toUpperCase(cCode);

			// Input is Numberic Character Only allowed
			if (isNumeric() && !mValidNums.contains(String.valueOf(cCode))) 
				return 5;
			
			// Mode 11 inserts at the cursor while the data is shorter than iBufferSize; a full
			// buffer refuses the key.
			if(editMode == 11) {
				
				// Check the buffer field length with size
				if( fieldData.length() < iBufferSize ) {
					
					// Insert the character at the cursor
					String data = fieldData.substring(0, fieldCursorPos);
					data += cCode;
					data += fieldData.substring(fieldCursorPos);
					fieldData = data;
					
					// Need to reset these if user had to come back
					// to the field.
					mModified = true;
					matchTestFailedOnce = false;
					incrementCursor();
					
				} else {
					return 5;
				}			
			} else {
				
				switch( editMode ) {
				
					case 13:
						
						// Mode 13 appends at the end of a scrolling field's data and overwrites
						// when the cursor is inside the data. Otherwise it appends while the
						// cursor is within iSize.
						if( (iSize < iBufferSize) &&
							(fieldCursorPos == fieldData.length()) &&
							(fieldData.length() >= iSize)) {
							
							fieldData += cCode;
							
							mModified = true;
							matchTestFailedOnce = false; //clear if they try again
							incrementCursor();
							
						} else if( (fieldCursorPos < fieldData.length()) && (fieldData.length() > 0) && (fieldCursorPos < iBufferSize)) {
							
							// Overwrite the character at the cursor
							StringBuilder sb = new StringBuilder(fieldData);
							// A right-aligned overwrite replaces index fieldCursorPos-1, which is
							// the character the cursor is drawn on.
							if((iStyle & 0x10) == 0x10) {
								if( fieldCursorPos == fieldData.length() ) {
									sb.append(cCode);
								} else {
									sb.setCharAt(Math.max(fieldCursorPos - 1, 0), cCode);
								}
							} else {
								sb.setCharAt(fieldCursorPos, cCode);
							}
							fieldData = sb.toString();
							
							mModified = true;
							matchTestFailedOnce = false; //clear if they try again
							incrementCursor();
							
						} else {
							
							if( fieldCursorPos < iSize) {
								fieldData += cCode;
								mModified = true;
								matchTestFailedOnce = false; //clear if they try again
								incrementCursor();
							} else if( ((iStyle & 0x10) == 0x10) && (fieldCursorPos == iSize)) {
								// At full right-aligned width the last character is replaced and
								// the cursor stays.
								fieldData = fieldData.substring(0, fieldData.length() - 1);
								fieldData += cCode;
								mModified = true;
								matchTestFailedOnce = false; //clear if they try again
							}
						}
						break;
					default:
						
						if( fieldCursorPos == 0 )
							fieldData = "";
						
						if (fieldData.length() < iBufferSize) {
							fieldData += cCode;
							
							mModified = true;
							matchTestFailedOnce = false; //clear if they try again
							incrementCursor();
							
						} else {
							return 5;
						}
						break;
				}
			}
		}
		
		// Update mScreen to show field change	
		onDraw(mScreen);

		if (invalidateScreen)
			mScreen.invalidate();
		
		// Enter passes once the template matches or has already failed once. With enter_to_f0
		// (default true) the response is R, milestone data, F0, this field's number and all
		// modified fields, then the terminal is locked with 2.
		if ((kbCode == 13) || (kbCode == 10)) {
			if (checkTemplate() || isMatchTestFailedOnce()) {
				if( getConfig().getPropertyBoolean("enter_to_f0", true) ) {
					Log.d("SmartTEK-Field", "onEnterKey Field : " + iFieldNo);

					// Add the Screen-Start response code
					ResponseBuilder response = new ResponseBuilder();
					response.append('R');

					// Prepend the Milestone field data
					response = mTess.prependMilestoneResponse(response);

					// F-Code for Enter Key
					response.append("F0");
					response.append(mTess.encodeTESSNumber(iFieldNo));

					// Append data for all modified fields
					mTess.getModifiedFields(response);

					// Write the Enter Response
					mTess.sendTESSData(response.getBytes());

					// Set the Terminal in Guard Mode.
					mTess.lockTerminal(2);
				} else if( (iStyle & 4) == 4 ) {
						onTxEntry(); 
				} else {
					return 1;
				}
			} else {
				// Match Test Failed, Set the Flag
				setMatchTestFailedOnce(true);
				return 5;
			}
		} else {
			// If field is >= MaxLen & Autoadvance then send Tx
			if (fieldData.length() >= iBufferSize) {
				// A full buffer with style bit 4 sends at once, except when invalidateScreen is
				// false and scanner_append_f0 is set.
				if( (iStyle & 4) == 4 ) {
					if( invalidateScreen || !getConfig().getPropertyBoolean("scanner_append_f0")) {
						onTxEntry(); 
					}
				} else {

					// Without bit 4, auto-tab returns 1 only when the cursor sits on the last
					// buffer slot.
					if (isAutoTab() && (fieldCursorPos == (iBufferSize-1))) {
						
						// return the fake tab so it simulates 
						return 1;
					}
				}
			}
		}

		return 0;
	}
	
    @Override
    public void setValue(String value)
    {
    	super.setValue(value);
        // The value is trimmed after the base class stores it, so length and cursor limits count
        // no leading or trailing blanks.
        fieldData = fieldData.trim();
        matchTestFailedOnce = false; // clear it 
    }
	
    public boolean isNumeric() {
    	if ((iStyle & 0x20) == 0x20)
    		return true;
    	else
    		return false;
    }
	
	/**
	 * The length sent is the byte count in the default charset, which can exceed the character
	 * count for non-ASCII text.
	 */
	@Override
	public void getString( ResponseBuilder response ) {
		
		// F-Code
		response.append("=");
		// F-Num
		response.append(mTess.encodeTESSNumber(iFieldNo));
		// F-Value
		byte [] data = fieldData.getBytes();
		response.append(mTess.encodeTESSSize(data.length));
		response.append(data);
	}

	/**
	 * mModified is cleared after writing, so each change is sent only once.
	 */
	@Override
	public void getModifiedString(ResponseBuilder response) {
		
		// Prevent Empty modified strings
		if (!mModified)
			return;
		
		// F-Code
		response.append("=");
		// F-Num
		response.append(mTess.encodeTESSNumber(iFieldNo));
		// F-Value
		byte [] data = fieldData.getBytes();
		response.append(mTess.encodeTESSSize(data.length));
		response.append(data);
		
		// Prevent duplicate modified fields
		mModified = false;
	}
	
    /**
     * mModified is set first so getModifiedFields includes this field even when it was not edited.
     * '%' takes the place of the F0 used for Enter.
     */
    public void onTxEntry() {

    	// Set the Field as modified
    	mModified = true;

    	// Log Entry
		Log.d("SmartTEK-Field", "TxOnEntry Field : " + iFieldNo);
		
		// Add the Screen-Start response code
		ResponseBuilder response = new ResponseBuilder();
		response.append('R');

		// Prepend the Milestone field data
		response = mTess.prependMilestoneResponse(response);
		
		// F-Code for Auto-Tab Entry
		response.append('%');
		response.append(mTess.encodeTESSNumber(iFieldNo));
		
		// Append data for all modified fields
		mTess.getModifiedFields(response);
		
		// Write the Standard Entry Response
		mTess.sendTESSData(response.getBytes());		
		
		// Set the Terminal in Guard Mode.
		mTess.lockTerminal(2);
    }	
}
