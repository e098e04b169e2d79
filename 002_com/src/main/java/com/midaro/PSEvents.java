package com.midaro;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

	public final class PSEvents implements ECLPSListener {
		private int screenSize;
		private int cursorRow;
		private int cursorCol2;
		private TalteLorLogger logger;
		private EspLinkDevice alarmConfig;
		private DeviceSession session;
		private ECLPS eclPs;
		private EclOiaStatusListener apiRegistry;
		private int retryCount = 0;
		private String messageText = "";
		private boolean atFieldStart = false;
		private boolean fieldsDirty;
		private char attrCode = 128;  //Reset to 128 (0x80) at the start of each transmitted block

		private char defaultChar2 = 128;   //Reset to 128 (0x80) at the start of each transmitted block
		private int lastCursorPos = 0;
		private int colCount;
		private String terminalType = "";

		private Method alarmCheckMethod = null, statusCheckMethod = null;
		private String defaultMessage = "false";
		protected int attrValue = 0x20;
		protected int altAttrMask = 0x80;

		private char defaultChar = (char) 255;
		private boolean cursorVisible = false, cursorHidden = false;
		private boolean dirtyFlag = false;
		private boolean graphicsChanged = false;
		private boolean enhancedRle = false;
		private int blankRun = 0, blankRunTotal = 0;
		private static final char attrReverseMask = (char) 0xFC;
		private boolean sessionTerminated = false;
		private boolean cursorRowOut = false;

		//Support for reformatted fields
		private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(logger, this);
		private ScreenRecognizer2.ScreenReformat currentField = null;
		private int autoResponseCount = 0;
		private long lastEventTime = 0;
		private boolean actionKey = false;
		private boolean cursorOverride = false;
		private boolean autoRecognize = false;
		private boolean acceptUpdates = true;
		private boolean enabled = false;
		private boolean screenDirty = false;
		boolean fieldsLoaded = false;
		int oiaLine = 1;
		private boolean autoUpdate = true; //Determines if GUI tap spots are processed
		private boolean guiFieldsEnabled = true; //Determines if 5250/3270 GUI fields are processed
		private int fieldMode = 0; //Determines if VT GUI fields are processed when > 0
		private boolean debugEnabled = true;
		ArrayList buttonList;
		ArrayList changedFields;
		ArrayList colorList;
		ArrayList fieldItems;
		ArrayList pendingFields;

		private boolean smartMenuPending = false;



		//------- Cursor Support Methods Reformat
		//========================================================================


		private boolean updateFieldsFromHost(int devPos, char[] chars, int cursorPos) {
			// Updates the GUI field whose start equals devPos from the screen text and cursor. The
			// loop stops at the first such field; fields after it are not visited, and fields
			// before it only get their cursor index updated on VT sessions. Returns whether the
			// last field checked holds the cursor past its first cell.
			logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating GUI Field(s).");
			boolean result = false;
			DeviceSession.GuiField curr_field;
			String s;
			int i = 0, k;
			boolean fieldChange;

			while (i < changedFields.size()) {

				curr_field = (DeviceSession.GuiField) changedFields.get(i);

				if (curr_field.getStartPos() != devPos) {
					if (terminalType.startsWith("VT")) {
						if (cursorPos + 1 >= curr_field.getStartPos() && cursorPos + 1 <= curr_field.getStartPos() + curr_field.getLength()) {
							k = cursorPos + 1 - curr_field.getStartPos();
							if (k > curr_field.getLength())
								k = 0;
							if (k != curr_field.getCursorIndex()) {
								curr_field.setCursorIndex(k);
								logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update on Cursor Pos.");
								session.updateGuiField(curr_field);
							}
							//Test for valid cursor position and update GUI field in screen reformat
							result = k > 0;
							if (result)
								currentField.setCursorRowCol(curr_field.getRow() - 1, curr_field.getColumn() + k - 2);
						} else if (curr_field.getCursorIndex() > 0) {
							curr_field.setCursorIndex(0);
							logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update to Remove Cursor.");
							session.updateGuiField(curr_field);
						}
					}
					++i;
					continue;
				}



				// Field start positions are 1-based and the char array is 0-based.
				s = new String(chars, curr_field.getStartPos() - 1, curr_field.getLength());  //Get String from screen
				fieldChange = false;
				if (!s.equals(curr_field.getText())) {
					fieldChange = true;
					curr_field.setText(s);
				}

				k = 0;
				if (cursorPos + 1 >= curr_field.getStartPos() && cursorPos + 1 <= curr_field.getStartPos() + curr_field.getLength()) {
					// k is the cursor's offset in the field, 0 to getLength(); cursorPos is
					// 0-based, hence the +1. E.g. start 161, length 10, cursorPos 163 gives 3, and
					// the reformatted cursor goes to row getRow()-1, column getColumn()+1. k is 0
					// both outside the field and when cursorPos+1 equals the start, so neither
					// counts as a hit.
					k = cursorPos + 1 - curr_field.getStartPos();
				}
				if (k > curr_field.getLength())
					k = 0;
				if (k != curr_field.getCursorIndex()) {
					fieldChange = true;
					curr_field.setCursorIndex(k);
				}

				if (fieldChange) {
					if ((curr_field.getText().trim()).length() == 0 && curr_field.getDefaultText().trim().length() > 0) { //Set initial field default text
						// An empty field with default text shows that text behind a "[ghost]"
						// prefix.
						curr_field.setText("[ghost]" + curr_field.getDefaultText());
					}
					logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update on Host Pos.");
					session.updateGuiField(curr_field);
				}

				//Test for valid cursor position and update GUI field in screen reformat
				result = k > 0;
				if (result)
					currentField.setCursorRowCol(curr_field.getRow() - 1, curr_field.getColumn() + k - 2);
				break;
			}
			return result;

		}


		//------- Session Updating Methods Reformat
		//========================================================================
		public void waitForScreenUpdate() {
			// Blocks until host events have been quiet for over 50 ms. With no event time recorded
			// it gives up after 100 polls of 10 ms, about one second; once one is recorded there
			// is no timeout. lastEventTime is not cleared here, so an old value makes this return
			// on the first check.
			try {
				int count = 0;
				while (true) {
					if (lastEventTime > 0) { //Wait until no more events received for 50ms
						count = 0;
						if ((new Date()).getTime() - lastEventTime > 50) {
							logger.send_to_log("reformatWaitForScreenUpdate() has completed.");
							return;
						}
					} else {
						++count;
						if (count >= 100) { //Give up after 100 waits of 10ms
							logger.send_to_log("reformatWaitForScreenUpdate() has timed out after 1000ms.");
							return;
						}
					}
					waitAwhile4(10);
				}
			} catch (Exception ex) {
				logger.system_out_write("Acme Exception in reformatWaitForScreenUpdate: " + ex);
			}
		}
		//========================================================================
		public void refreshCurrentScreen(ECLPS ps) {
			if (getLastIndex() >= 0)
				setLastKeyIndex(-1);
			// Reformatted screens are redrawn from the reformat data; otherwise the host screen is
			// read plane by plane and handed to displayCurrentScreen.
			if ( hasReformattedFields() ) {
				logger.send_to_log("refreshCurrentScreen: Forwarding request to reformatted screen.");
				setFullRedraw(false);
				deliverReformattedScreen(ps);
				deliverFullScreenUpdate(ps,true);
				return;
			}
			try {
				setScreenIndex(ps.GetSizeRows());
				setKeyIndex(ps.GetSizeCols());
				// If getStartRow() plus the device width passes the host width, the limit becomes
				// host width minus device width, e.g. 132 - 40 = 92.
				if ((getStartRow() + alarmConfig.getDeviceCols()) > getCols())
					setScrollLimit(getCols() - alarmConfig.getDeviceCols());
				// Same cap for rows, e.g. a 24-row host and a 16-row device give 8.
				if ((getStartCol() + alarmConfig.getDeviceRows()) > getEmulationType())
					setScrollOffset(getEmulationType() - alarmConfig.getDeviceRows());
				int imaginarySize = 1;
				int buffSize = getCols() * getEmulationType();
				int cursorRow = ps.GetCursorRow();
				int cursorCol = ps.GetCursorCol();
				int cursorPos = ps.GetCursorPos();
				char[] chars = new char[buffSize + 1];
				ps.GetScreen(chars, buffSize, 1);



				char[] fieldPlane = new char[buffSize + 1];
				// Without a host connection the field plane stays all '\0'.
				if (isHostConnected())
					ps.GetScreen(fieldPlane, buffSize, 4);


				//---- Get the screen attributes and colors
				char[] attrib = new char[buffSize];
				ps.GetScreen(attrib, buffSize, 32);


				char[] colors = new char[buffSize];

				// VT sessions read colors from a different plane than 5250/3270.
				if (terminalType.startsWith("VT"))
					ps.GetScreen(colors, buffSize, 0x200);
				else
					ps.GetScreen(colors, buffSize, 2);

				ECLFieldList fl = ps.GetFieldList();
				logger.send_to_log("refreshCurrentScreen: Calling displayCurrentScreen()");
				displayCurrentScreen(ps, imaginarySize, buffSize, chars, attrib, colors, fl, fieldPlane, cursorRow, cursorCol, cursorPos);
			} catch (Exception e) {
				logger.system_out_write("Acme PSEvents Exception in refreshCurrentScreen: " + e);
			}
		} //ends refreshCurrentScreen(ps)
		//========================================================================


		//------- Method refreshOIALine()
		//========================================================================

		public void refreshOiaLine(final EclOiaStatusListener oia) {
			// The lock keeps OIA and screen event processing from running at once. eclPs must not
			// be null, since this is outside the try.
			synchronized (eclPs) {  //Avoid simultaneous OIA and event processing
				int c;
				try {
					logger.send_to_log("refreshOIALine: running...");
					if (!isSuspended()) {
						logger.send_to_log("refreshOIALine: returning before first screen displayed.");
						return;

					}
					if (oia == null) {
						logger.send_to_log("refreshOIALine: returning because OIA is null.");
						return;
					}
					if (isReadOnly()) {
						logger.send_to_log("refreshOIALine: returning because already disconnected.");
						return;
					}
					if (oia.isHostReady() && !isLocked()) {
						setAutoRefresh(true);
						if ( session.isSharedSession() ) {
							logger.send_to_log("refreshOIALine: detected Disconnected Session, share/monitor session ending.");
							if (session != null)
								session.endSession(true);
							return;
						}
						logger.send_to_log("refreshOIALine: detected Disconnected Session, displaying message.");
						// The notice and the wait run on their own thread, so the eclPs lock is
						// released on return. It polls isReadOnly() once a second for up to 30
						// seconds before ending the session.
						Thread t = new Thread() {
							public void run() {

								int row = getMessageLocation(2);
								if (session.isGuiMode()) {
									session.showMessageBox("SESSION TERMINATED", "This session was ended by the host.", "OK", "[key=003100]", "", "");
								} else {
									session.writeText(0, row, " SESSION TERMINATED", 6);
									session.writeScreen(0, row + 1, " Press any key... ", 6, 0, 0, 3);
								}
								for (int i = 0; i < 30; i++) {
									waitAwhile4(1000);
									if (isReadOnly()) {
										break;
									}
								}
								forceRecognition();
								if (session != null) {
									session.endSession(false);
								}
							};
						};
						t.start();
						return;
					}

					if (isBlinking() && isApiAllowed() && !hasReformattedFields() && !screenRecognizer.matchesScreen(logger)) {
						logger.send_to_log("refreshOIALine: Skipping OIA because recognized screen not shown.");
						autoRecognize = true;
						return;
					}

					if (alarmConfig == null)
						return;

					// fieldsLoaded marks that input was inhibited; the first uninhibited pass
					// clears the OIA line and puts the reformatted cursor back once.
					if (oia.isInhibited())
						fieldsLoaded = true;
					else if (fieldsLoaded) {
						fieldsLoaded = false;
						if (oiaLine > 0) {
							session.clearOiaLine(oiaLine);
						}
						//Restore previous cursor position for reformatted fields
						if (currentField != null) {
							if (!terminalType.startsWith("VT") && currentField.isFormatted()) {
								logger.send_to_log("refreshOIALine: Skipping positioning of reformatted cursor for new reformatted screen.");
								currentField.setFormatted(false);
							} else {
								logger.send_to_log("refreshOIALine: Positioning reformatted cursor based on host cursor position using reformatCursorPositionOverride.");
								actionKey = false;
								// cursorOverride is true only for this call.
								cursorOverride = true;
								updateCursorFromHost(eclPs, eclPs.GetCursorPos());
								cursorOverride = false;
								if (!alarmConfig.isOiaEnabled()) { //Send cursor position if OIA not being used
//Set Screen Cursor Shape and Column Row
									setCursorAttributes(currentField.getCursorRow(), currentField.getCursorColumn(), eclPs.getShowCursor());
									if (currentField.isDirty() || currentField.getInputFields().size() > 0) {
										logger.send_to_log("refreshOIALine: OIA not displayed, updating reformatted cursor position at row " + currentField.getCursorRow() + " and col " + currentField.getCursorColumn() + ".");
										session.sendCursorPosition(getCursorCol(), getCursorRow(), getCursorShape());
									} else {
										logger.send_to_log("refreshOIALine: Reformatted Cursor not needed.");
									}
								}
							}
						}
					}
					// With the OIA off nothing is written; only the inhibit state is noted, as
					// screenDirty for 5250/3270.
					if (!alarmConfig.isOiaEnabled()) {
						if (!terminalType.startsWith("VT")) {
							if (oia.isInhibited()) {
								logger.send_to_log("refreshOIALine: " + terminalType + " Session is Inhibited.");
								screenDirty = true;
							} else
								logger.send_to_log("refreshOIALine: " + terminalType + " Session is not Inhibited.");
						}
						return;
					}

					// Status char: ' ' when the mouse is enabled, '#' when busy, else 'A'.
					c = '#';
					if (isMouseEnabled())
						c = ' ';
					else if (isBusy())
						c = '#';
					else
						c = 'A';

					int cursorC = getStartCol() + 1, cursorR = getStartRow() + 1;
					int destRow = eclPs.GetCursorRow(), destCol = eclPs.GetCursorCol();

					// On a reformatted screen the viewport position shows as 0/0 and the cursor is
					// the reformatted one.
					if ( hasReformattedFields() ) { //Hide the window position on a reformatted screen
						cursorC = 0;
						cursorR = 0;
						destRow = currentField.getCursorRow();
						destCol = currentField.getCursorColumn();
					}

					if ( session.isGuiMode()  &&  debugEnabled  &&  ( !terminalType.startsWith("VT") ||  alarmConfig.isCursorTrackingEnabled()) ) {
						session.sendOiaStatus(oia.isInhibited(), (oia.isUnowned() || oia.isLocked()), oia.isMessageWaiting(), oia.isInsertMode(), (char) c, cursorC, cursorR, destRow, destCol);

					} else {
						// The tracking layout is "[", then for non-VT the four flag cells I, L, M,
						// ^ and the status char, then viewport col/row and cursor row/col, then
						// "]". The other layout is four 5-character cells like
						// "[INH][LCK][MSG][INS]", 20 characters, sent only for 5250/3270.
						StringBuffer oiaCell = new StringBuffer();
						if (alarmConfig.isCursorTrackingEnabled()) {
							oiaCell.append("[");
							if (!terminalType.startsWith("VT")) {
								if (oia.isInhibited())
									oiaCell.append("I");
								else
									oiaCell.append(" ");
								if (oia.isUnowned() || oia.isLocked())
									oiaCell.append("L");
								else
									oiaCell.append(" ");
								if (oia.isMessageWaiting())
									oiaCell.append("M");
								else
									oiaCell.append(" ");
								if (oia.isInsertMode())
									oiaCell.append("^");
								else
									oiaCell.append(" ");
								oiaCell.append((char) c);
							}   //VT
							oiaCell.append(" ");
							oiaCell.append(StringUtil.right("00" + cursorC, 2));
							oiaCell.append("/");
							oiaCell.append(StringUtil.right("000" + cursorR, 3));
							oiaCell.append(" ");
							oiaCell.append(StringUtil.right("00" + destRow, 2));
							oiaCell.append("/");
							oiaCell.append(StringUtil.right("000" + destCol, 3));
							oiaCell.append("]");
						} else {
							if ( terminalType.startsWith("VT") ) //VT terminals done at this point
								return;

							if (oia.isInhibited()) {
								oiaCell.append("[INH]");
								logger.send_to_log("refreshOIALine: [INH] due to " + oia.describeInhibitReason(session.getConnection().getEclSession().GetOIA().InputInhibited()));
							} else {
								oiaCell.append("[   ]");
							}
							if (oia.isUnowned() || oia.isLocked())
								oiaCell.append("[LCK]");
							else
								oiaCell.append("[   ]");
							if (oia.isMessageWaiting())
								oiaCell.append("[MSG]");
							else
								oiaCell.append("[   ]");
							if (oia.isInsertMode())
								oiaCell.append("[INS]");
							else
								oiaCell.append("[   ]");
						}
						// Cut to the device width so the line fits one device row.
						if (oiaCell.length() > alarmConfig.getDeviceCols())
							oiaCell.setLength(alarmConfig.getDeviceCols());

						if (hasReformattedFields()) { //If fields have been reformatted do not send host cursor position
//Set Screen Cursor Shape and Column Row
							setCursorAttributes(currentField.getCursorRow(), currentField.getCursorColumn(), eclPs.getShowCursor());

							logger.send_to_log("refreshOIALine: sending OIA with reformatted cursor position at row " + currentField.getCursorRow() + " and col " + currentField.getCursorColumn() + ".");
							session.writeScreen(0, alarmConfig.getDeviceRows(), oiaCell.toString(), 6, getCursorCol(), getCursorRow(), getCursorShape());
						} else {
//Set Screen Cursor Shape and Column Row
							setCursorAttributes(eclPs.GetCursorRow(), eclPs.GetCursorCol(), eclPs.getShowCursor());

							logger.send_to_log("refreshOIALine: sending OIA with host cursor position at row " + getCursorRow() + " and col " + getCursorCol() + ".");
							session.writeScreen(0, alarmConfig.getDeviceRows(), oiaCell.toString(), 6, getCursorCol(), getCursorRow(), getCursorShape());
						}
					}
				} catch (Exception e) {
					// Exceptions whose message is the text "java.lang.NullPointerException" are
					// not logged; those with no message are.
					if (e.getMessage() == null)
						logger.system_out_write("Acme PSEvents Exception in refreshOIALine: " + e);
					else if (!e.getMessage().equals("java.lang.NullPointerException"))
						logger.system_out_write("Acme PSEvents Exception in refreshOIALine: " + e);
				} finally {
					logger.send_to_log("refreshOIALine: completed.");
				}
			} //synchronized
		} //ends refreshOIALine()
		//========================================================================

		private void refreshOiaCursor(boolean show) {
			// Rewrites only the cursor part of the tracking OIA written by refreshOiaLine.
			int c;
			try {
				logger.send_to_log("refreshOIACursor: running...");
				if (isBlinking() && isApiAllowed() && !hasReformattedFields() && !screenRecognizer.matchesScreen(logger)) {
					logger.send_to_log("refreshOIACursor: Recognized/Reformatted screen not shown.");
					return;
				}


				if (!alarmConfig.isCursorTrackingEnabled())
					return;
				c = '#';
				if (isMouseEnabled())
					c = ' ';
				else if (isBusy())
					c = '#';
				else
					c = 'A';

				int cursorC = getStartCol() + 1, cursorR = getStartRow() + 1;
				int destRow = eclPs.GetCursorRow(), destCol = eclPs.GetCursorCol();

				if ( hasReformattedFields() ) { //Hide the window position on a reformatted screen
					cursorC = 0;
					cursorR = 0;
					destRow = currentField.getCursorRow();
					destCol = currentField.getCursorColumn();
				}

				if ( session.isGuiMode()  &&  debugEnabled ) {
					// Flags come from apiRegistry, not from an OIA passed in.
					session.sendOiaStatus(apiRegistry.isInhibited(), (apiRegistry.isUnowned() || apiRegistry.isLocked()), apiRegistry.isMessageWaiting(), apiRegistry.isInsertMode(), (char) c, cursorC, cursorR, destRow, destCol);
				} else {
					int offSet = 1;
					StringBuffer cursorCell = new StringBuffer();
					if (!terminalType.startsWith("VT")) {
						// Non-VT starts at device column 5, where refreshOiaLine put the status
						// char after "[" and the four flag cells. VT starts at 1, just after "[".
						offSet = 5;
						cursorCell.append((char) c);
					} //VT
					cursorCell.append(" ");
					cursorCell.append(StringUtil.right("00" + cursorC, 2));
					cursorCell.append("/");
					cursorCell.append(StringUtil.right("000" + cursorR, 3));
					cursorCell.append(" ");
					cursorCell.append(StringUtil.right("00" + destRow, 2));
					cursorCell.append("/");
					cursorCell.append(StringUtil.right("000" + destCol, 3));
					// Cut so the text ends within the device width after the offset.
					if (cursorCell.length() > (alarmConfig.getDeviceCols() - offSet))
						cursorCell.setLength(alarmConfig.getDeviceCols() - offSet);

					if (hasReformattedFields()) { //If fields have been reformatted do not send host cursor position
//Set Screen Cursor Shape and Column Row
						setCursorAttributes(currentField.getCursorRow(), currentField.getCursorColumn(), show);

						session.writeScreen(offSet, alarmConfig.getDeviceRows(), cursorCell.toString(), 2, getCursorCol(), getCursorRow(), getCursorShape());
					} else {
//Set Screen Cursor Shape and Column Row
						setCursorAttributes(eclPs.GetCursorRow(), eclPs.GetCursorCol(), show);

						session.writeScreen(offSet, alarmConfig.getDeviceRows(), cursorCell.toString(), 2, getCursorCol(), getCursorRow(), getCursorShape());
					}
				}
			} //try
			catch (Exception e) {
				logger.system_out_write("Acme PSEvents Exception in refreshOIACursor: " + e);
			}
		}
		//========================================================================


		//------- Screen Recognition Support Methods Reformat
		//========================================================================

		private void deliverFullScreenUpdate(ECLPS eclPs,boolean reformatNeeded) {
			ScreenRecognizer2.ScreenReformat myCurrent;
			int cursorRow, cursorCol, cursorPos, fStart, startIndex;
			char[] tmpArray, attribArray, colorArray;
			ScreenRecognizer2.ScreenReformat.ScreenInputField curr_field;
			try {
				myCurrent = currentField;
				// acceptUpdates follows reformatNeeded, and a reformat also clears enabled.
				acceptUpdates = reformatNeeded;
				if (reformatNeeded)
					enabled = false;
				if (myCurrent != null) { //Process Reformatted Fields
					tmpArray = myCurrent.getChars();
					colorArray = myCurrent.getColorAttributes();
					attribArray = myCurrent.getAttributes();
					if (terminalType.startsWith("VT")) {
						cursorPos = eclPs.GetCursorPos();
						curr_field = currentField.findInputFieldAt(cursorPos, cursorPos);
						if (curr_field == null) {
							// A host cursor outside every input field goes to position 0.
							currentField.setCursorPosition(eclPs, 0);
						} else { //Translate the host cursor position into the reformatted field
							fStart = curr_field.getStartPos();
							startIndex = currentField.getCurrentIndex();
							// With a column offset and max value, the field's host start is worked
							// out from them as row and column.
							if (curr_field.getColumnOffset() > 0 && curr_field.getMaxValue() > 0)
								startIndex = eclPs.ConvertRowColToPos(curr_field.getMaxValue(), curr_field.getColumnOffset());
							// The host cursor's offset from the field's host start is added to the
							// reformatted start, e.g. start 200, host start 1000, cursor 1003
							// gives 203.
							cursorPos = fStart + (cursorPos - startIndex);
							currentField.setCursorPosition(eclPs, cursorPos);
						}
					} else if (currentField.getCursorInputField() == null)
						currentField.setCursorPosition(eclPs, 0);


					cursorRow = myCurrent.getCursorRow();
					cursorCol = myCurrent.getCursorColumn();
					sendEntireScreenToDevice(eclPs, myCurrent.getInputFields(), tmpArray, attribArray, colorArray, cursorRow, cursorCol);
				}
			} catch (Exception e) {
				logger.system_out_write("Acme Exception in refreshReformatedScreen: " + e);
			}
		}

		//========================================================================
		protected char swapNibbles(char c) {
			// Swaps the two 4-bit halves of the low byte and drops any higher bits, e.g. 0x2F
			// becomes 0xF2 and 0x12AB becomes 0xBA.
			return((char) (((c & 0x0F) << 4 | c >> 4 & 0x0F) & 0xFF));
		}
		//========================================================================

		private void sendEntireScreenToDevice(ECLPS eclPs, ECLFieldList fl, char[] chars, char[] fieldPlane, char[] attrib, char[] colors, int cursorRow, int cursorCol) {
			try {
				int rows = alarmConfig.getDeviceRows();
				int maxRows = rows;
				int cols = alarmConfig.getDeviceCols();
				int hostRows = getEmulationType();
				int hostCols = getCols();
				StringBuffer sb = new StringBuffer();
				StringBuffer rowBuff = new StringBuffer(); //Staged Row
				int lastRow = -1;
				int firstRow = -1;
				// Taken before processRecognition may replace currentField, so the check below can
				// see a switch from a reformatted screen back to a host screen and drop the GUI
				// lists left from it.
				boolean recognized = currentField != null ? true : false; //Detect previously reformatted fields
				blankRun = 0;
				blankRunTotal = 0;
				int sbPos = 0;
				logger.send_to_log("sendEntireScreenToDevice: running...");
				if (sessionTerminated) { //Session was previously terminated
					logger.send_to_log("sendEntireScreenToDevice: Session has been terminated.");
					return;
				}

				if ( isBlinking() && isApiAllowed() ) {
					// A recognized screen is either not shown at all or has already been sent as a
					// reformatted screen; both cases return before the host screen is drawn.
					if (processRecognition(eclPs, chars, true, 1)) {
						if (!screenRecognizer.matchesScreen(logger)) {
							logger.send_to_log("sendEntireScreenToDevice: Recognized screen not shown.");
							return;
						}
						if (currentField != null) {
							logger.send_to_log("sendEntireScreenToDevice: Reformatted screen processed.");
							return;
						}
					}
					logger.send_to_log("sendEntireScreenToDevice: Setting Screen Recognition to false.");
					setDoScreenRecognition(false);
				}
				if (recognized && currentField == null && screenRecognizer != null) {
					session.clearGuiFields();
					colorList.clear();
					colorList.trimToSize();
					fieldItems.clear();
					fieldItems.trimToSize();
					pendingFields.clear();
					pendingFields.trimToSize();
					if ( correctWindowPosition4(eclPs, eclPs.GetCursorRow(), eclPs.GetCursorCol()) )
						logger.send_to_log("sendEntireScreenToDevice: correctWindowPosition() updated viewport location after reformatted screens.");
				}
				else if ( !isSuspended() ) {
					if ( correctWindowPosition4(eclPs, eclPs.GetCursorRow(), eclPs.GetCursorCol()) )
						logger.send_to_log("sendEntireScreenToDevice: correctWindowPosition() updated viewport location for first displayed screen.");
				}
				// Pending GUI lists go out before the screen text and are emptied after;
				// trimToSize releases their capacity between screens.
				if ( colorList.size() > 0 || fieldItems.size() > 0 || buttonList.size() > 0 || changedFields.size() > 0 || pendingFields.size() > 0) {
					session.sendGuiLists( changedFields, buttonList, colorList, fieldItems, pendingFields );
					colorList.clear();
					colorList.trimToSize();
					fieldItems.clear();
					fieldItems.trimToSize();
					buttonList.clear();
					buttonList.trimToSize();
					changedFields.clear();
					changedFields.trimToSize();
					pendingFields.clear();
					pendingFields.trimToSize();
				}

				if (session.isBackgroundEnabled()) {
					session.sendDeviceCommand(true, 100, 1, 0L, "[update_background]", session.getBackgroundSetting());
				}

				// Every block starts from attribute state 128 with the flags cleared; the same
				// reset follows each block sent in the loops below.
				setTextMode(true);
				fieldsDirty = false;
				attrCode = 128;
				defaultChar2 = 128;
				dirtyFlag = false;
				graphicsChanged = false;

				int startCol = getStartCol();
				int startRow = getStartRow();
				// Host buffer index of the viewport's top-left cell: getStartCol() whole host rows
				// down plus getStartRow() cells across, e.g. 2 * 80 + 10 = 170.
				int cursor = startCol * getCols() + startRow;

				if (rows > getEmulationType())
					rows = getEmulationType(); //Restrict the rows to the host rows

				for (int curRow = 0; curRow < rows; curRow++) {
					for (int col = 0; col < cols; col++) {
						if (firstRow < 0)
							firstRow = curRow;

						if (curRow != lastRow) {
							if (rowBuff.length() > 0) {
								//Keep each transmission under 450 characters
								if (sb.length() - sbPos + rowBuff.length() - blankRunTotal < 450) {
									sb.append(rowBuff);
									sbPos += blankRunTotal;

								} else {
									session.writeScreen(0, firstRow, sb.toString(), 1, 0, 0, 3);
									sb.setLength(0);
									sbPos = 0;
									attrCode = 128;
									defaultChar2 = 128;
									dirtyFlag = false;
									graphicsChanged = false;
									// On overflow the pending block is sent and the attribute
									// state is reset. cursor and curRow then step back one host
									// row, so the row held in rowBuff is built again in this same
									// column pass with the reset state, and firstRow is picked up
									// again at col 1 as that row. E.g. if row 7 does not fit when
									// row 8 starts, row 7 is rebuilt and row 8 follows on the next
									// pass.
									cursor -= getCols();   //Build the staged row again with reset attributes
									curRow--;
									firstRow = -1;
								}
								rowBuff.setLength(0);
								blankRunTotal = 0;

							}
							lastRow = curRow;
						}

						rowBuff.append(getScreenCharacter(fl, chars, fieldPlane, attrib, colors, cursor + col, col == 0, col == cols - 1, col < hostCols));
					}
					cursor += getCols();
				} //Rows
				if (rowBuff.length() > 0) {
					if (sb.length() - sbPos + rowBuff.length() - blankRunTotal < 450) {
						sb.append(rowBuff);
					} else {
						session.writeScreen(0, firstRow, sb.toString(), 1, 0, 0, 3);
						sb.setLength(0);
						sbPos = 0;
						attrCode = 128;
						defaultChar2 = 128;
						dirtyFlag = false;
						graphicsChanged = false;

						//Build the last row again with reset attributes
						int lastBase = cursor - getCols();
						firstRow = rows - 1;
						lastRow = firstRow;
						for (int col = 0; col < cols; col++) {
							sb.append(getScreenCharacter(fl, chars, fieldPlane, attrib, colors, lastBase + col, col == 0, col == cols - 1, col < hostCols));
						}
					}
				}
				// maxRows keeps the device row count. Each device row past the host rows becomes a
				// row of cols spaces, e.g. 30 device rows on a 24-row host adds rows 25 to 30.
				if (maxRows > hostRows) { //Allow the device to display beyond the host rows
					char[] spaces = new char[cols];
					Arrays.fill(spaces, ' ');
					for (int row = getEmulationType() + 1; row <= maxRows; row++) {
						if (sb.length() - sbPos + 2 < 450) {
							sb.append(spaces);
							sbPos += cols;
						} else {
							session.writeScreen(0, firstRow, sb.toString(), 1, 0, 0, 3);
							attrCode = 128;
							defaultChar2 = 128;
							dirtyFlag = false;
							graphicsChanged = false;
							sb.setLength(0);
							sb.append(spaces);
							firstRow = lastRow + 1;
						}
					}
				}
				// Only the last block carries the cursor; earlier blocks go out with 0, 0, 3.
				if (sb.length() > 0) {
//Set Screen Cursor Shape and Column Row
					setCursorAttributes(cursorRow, cursorCol, eclPs.getShowCursor());
//Transmit Screen Cursor Shape and Column Row
					session.writeScreen(0, firstRow, sb.toString(), 1, getCursorCol(), getCursorRow(), getCursorShape());
				}


				// Shared sessions of user id "SLADMIN" get no GUI fields, tap spots or SmartMenu.
				if ( session.isSharedSession() && session.getUserId().equals("SLADMIN") ) {
					// Do Nothing
				} else {
					if ( session.isGuiMode() ) { //Process GUI Fields
						if ( terminalType.equals( "5250" ) || terminalType.equals( "3270" ) ) {
							if ( guiFieldsEnabled )
								processGuiFields5250(1, getEmulationType(), fl, chars, getStartCol(), getStartRow(), rows, cols, hostRows, hostCols, eclPs.GetCursorPos());
						} else if ( fieldMode > 0 ) { //VT Support
							processGuiFieldsVT(1, getEmulationType(), chars, fieldPlane, getStartCol(), getStartRow(), rows, cols, hostRows, hostCols, eclPs.GetCursorPos());
						}

						if (autoUpdate) {
							processGUITapSpots2(1, getEmulationType(), chars, fl, getStartCol(), getStartRow(), rows, cols, hostRows, hostCols);
						}
						// The SmartMenu request stays pending across screens until one has
						// graphical buttons.
						if ( smartMenuPending ) { //Process pending Show SmartMenu API
							if ( buttonList.size() > 0 ) {
								logger.send_to_log("sendEntireScreenToDevice: Processing pending Show SmartMenu Host API");
								session.executeHostApi("29"); //Show SmartMenu
								smartMenuPending = false;
							}
							else {
								logger.send_to_log("sendEntireScreenToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
							}
						}
					}
				}
			} catch (Exception e) {
				logger.system_out_write("Acme Exception in sendEntireScreenToDevice: " + e);
			}
		}

	}
