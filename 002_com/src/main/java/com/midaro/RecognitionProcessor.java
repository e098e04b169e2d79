package com.midaro;

import com.taltelor.TCL.TCLField;
import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLPSListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

// Receives presentation-space updates and passes the resulting screen, cursor and field
// changes on to the DeviceSession.
final public class RecognitionProcessor implements TCLPSListener {
	static final String COPYRIGHT = "(c) Copyright 2001-2024 Examplesoft Corporation. All rights reserved.";
	private int startRow;
	private int startCol;
	private int rows;
	private int columns;
	private TalteLorLogger logger;
	private AlarmConfig screenState;
	private DeviceSession session;
	private TCLPS presentationSpace;
	private boolean ignoreScreen = false;
	private int cursorRowOffset = 0;
	private int lineCount = 0;
	private boolean ready = false;
	private boolean pendingRefresh = false;
	private boolean updatePending = false;
	private boolean fieldEntry = false;
	private boolean inReformat = false;
	private boolean inField = false;
	private boolean reformatActive = false;
	private boolean autoRecognize = false;
	private boolean cursorSuppressed;
	private char lastAttribute = '\u0080';
	private char lastHighlight = '\u0080';
	private char lastChar = '\u0080';
	private int lastCursorPos = 0;
	private int cursorX = 0;
	private int cursorRow = 0;
	private int cursorAttr = 0;
	private int fieldIndex = -1;
	private char[] screenBuffer;
	private int screenLength;
	private String lastScreenKey = "";
	private boolean cursorHidden = false;
	private boolean keyLocked = false;
	private boolean autoAdvance = true;
	private String forceFlag = "false";
	private char fillChar = ' ';
	/**
	 * The marker characters are also written as char literals in displayPopupMessage and
	 * getReformattedScreenCharacter, so a change here must be made there too.
	 */
	private static final char fieldStartMark = '\373';
	private static final char fieldEndMark = '\371';
	private boolean emptyScreenPending = false;
	protected int maskA = 1;
	protected int valueA = 1;
	protected int maskB = 2;
	protected int valueB = 2;
	protected int maskC = 4;
	protected int valueC = 4;
	protected int maskD = 8;
	protected int valueD = 8;
	protected int maskE = 128;
	protected int valueE = 128;
	private char defaultAttribute = '\u00ff';
	private TCLField currentField = null;
	private static int maxChunkSize = 450;
	private boolean cursorVisible = false;
	private boolean visibleFlag = false;
	private boolean enterNeeded = true;
	private boolean cursorMoved = false;
	private boolean attrSet = false;
	private boolean allowDuplicates = false;
	private int blankRun = 0;
	private int blankRuns = 0;
	private static final char spaceMarker = '\372';
	private static final char fieldMark = '\375';
	private static final char continueMarker = '\374';
	private boolean sessionTerminated = false;
	private boolean actionPending = false;
	private boolean optionEnabled = false;
	private ArrayList pendingFields;
	/**
	 * This initializer runs before the constructor body, so HostApiList receives the logger field
	 * and this object before either has been set up.
	 */
	private HostApiList recognizer = new HostApiList(logger, this);
	private HostApiList.ReformattedScreen reformattedScreen = null;
	private boolean doScreenRecognition = true;
	private String currentRecognition = "";
	private int autoResponseCount = 0;
	private long lastUpdateTime = 0L;
	private boolean aligned = true;
	private ArrayList displayList;
	private int pendingCount = 0;
	private int nextInputColumn = 0;
	private boolean processing = false;
	private boolean reformatCursorPositionOverride = false;
	private boolean deferRecognition = false;
	private boolean autoRefresh = true;
	private boolean cursorChanged = false;
	private int emptyLines = 0;
	private boolean hasCursor = false;
	private boolean keepFieldPosition = false;
	private String separator = ".";
	boolean showLoadedFlag = false;
	int maxIterations = 1;
	private boolean autoFlag = true;
	private boolean fieldNavigation = true;
	private String lastFieldText = "";
	ArrayList graphicalButtons;
	ArrayList fieldEntries;
	ArrayList backgroundList;
	ArrayList cursorHistory;
	private HostApiList.ReformattedScreen.ReformatWindow lastBackground;
	private boolean pendingSmartMenu = false;

	public RecognitionProcessor(DeviceSession fieldManager, AlarmConfig screenDimensions, TCLPS currentPresentationSpace,
			TalteLorLogger fdebug, String lastScreenKey_p, boolean visibleFlag_p) {
		this.logger = fdebug;
		session = fieldManager;
		screenState = screenDimensions;
		setStartRow(0);
		setStartCol(0);
		setRows(currentPresentationSpace.GetSizeRows());
		setColumns(currentPresentationSpace.GetSizeCols());
		session.setScreenSize(getColumns(), getRows());
		setEnhancedRle(session.getClientVersion() >= 6007);
		// This is the last zero-based offset: 24 rows by 80 columns gives 1919 and a 1920-slot
		// buffer.
		screenLength = getColumns() * getRows() - 1;
		lastScreenKey = lastScreenKey_p;
		setVisibleFlag(visibleFlag_p);
		presentationSpace = currentPresentationSpace;
		screenBuffer = new char[screenLength + 1];
		// The buffer stays all blanks with a trailing NUL and is the baseline for spotting an
		// empty full-screen update.
		Arrays.fill(screenBuffer, ' ');
		screenBuffer[screenLength] = '\0';
		setupRecognition();
		graphicalButtons = new ArrayList();
		fieldEntries = new ArrayList();
		backgroundList = new ArrayList();
		cursorHistory = new ArrayList();
	}

	/**
	 * The window is screenWidth by screenHeight over the presentation space, and the cursor counts
	 * as visible when cursorRow minus startRow is between 1 and screenHeight, and the same for
	 * columns. Returns true when the caller should redraw everything.
	 */
	public boolean correctWindowPosition(TCLPS currentPresentationSpace, int cursorRow, int cursorColumn) {
		int rowShift = 0;
		int columnShift = 0;
		int screenHeight = screenState.getScreenHeight();
		int screenWidth = screenState.getScreenWidth();
		int targetColumn = getTargetColumn();
		int targetRow = getTargetRow();
		int currentRow = getStartRow();
		int currentColumn = getStartCol();
		int presentationSpaceColumns = getColumns();
		int presentationSpaceRows = getRows();
		// The target is clamped so the window fits, and to 0 when the device screen is larger than
		// the presentation space.
		if (isTabbed()) {
			if (targetColumn + screenWidth > presentationSpaceColumns) targetColumn = presentationSpaceColumns - screenWidth;
			if (targetColumn < 0) targetColumn = 0;
			if (targetRow + screenHeight > presentationSpaceRows) targetRow = presentationSpaceRows - screenHeight;
			if (targetRow < 0) targetRow = 0;
		}

		// Before the session is ready, a tabbed window always goes to its target and nothing else
		// is checked.
		if (isTabbed() && !isReady()) {
			boolean moved = false;
			if (currentColumn != targetColumn) {
				moved = true;
				setStartCol(targetColumn);
			}

			if (currentRow != targetRow) {
				moved = true;
				setStartRow(targetRow);
			}

			return moved;
		}

		int cursorRelativeRow = cursorRow - currentRow;
		int cursorRelativeColumn = cursorColumn - currentColumn;
		// A tabbed window that has drifted returns to its target as soon as the cursor lies inside
		// the target area.
		if (isTabbed() && isReady() && (currentColumn != targetColumn || currentRow != targetRow)
				&& cursorRow - 1 >= targetRow
				&& cursorRow <= targetRow + screenHeight
				&& cursorColumn - 1 >= targetColumn
				&& cursorColumn <= targetColumn + screenWidth) {
			setStartRow(targetRow);
			setStartCol(targetColumn);
			return true;
		}

		if (isReady() && (cursorRelativeRow < 1 || cursorRelativeRow > screenHeight
				|| cursorRelativeColumn < 1 || cursorRelativeColumn > screenWidth)) {
			if (cursorRelativeRow < 1 || cursorRelativeRow > screenHeight) {
				// The cursor is centred and then clamped; screenHeight 16, cursorRow 20 and 24
				// rows give 12, clamped to 8.
				int newRowOffset = cursorRow - screenHeight / 2;
				if (newRowOffset < 0) newRowOffset = 0;
				if (newRowOffset > presentationSpaceRows - screenHeight) newRowOffset = presentationSpaceRows - screenHeight;
				setStartRow(newRowOffset);
			}

			if (cursorRelativeColumn < 1 || cursorRelativeColumn > screenWidth) {
				int newColumnOffset = cursorColumn - screenWidth / 2;
				if (newColumnOffset < 0) newColumnOffset = 0;
				if (newColumnOffset > presentationSpaceColumns - screenWidth) newColumnOffset = presentationSpaceColumns - screenWidth;
				setStartCol(newColumnOffset);
			}

			// This returns true even if clamping left the offset unchanged.
			return true;
		} else {
			return false;
		}
	}

	private void displayCurrentScreen(TCLPS currentPresentationSpace, int fromIndex, int lastIndex, char[] currentScreenBuffer,
			char[] hostDataAttribute, char[] hostDataColors, TCLFieldList fieldList, char[] visibleTextAttr, int newCursorRow,
			int newCursorColumn, int cursorPos) {
		synchronized (this.presentationSpace) {
			logger.send_to_log("displayCurrentScreen: From " + fromIndex + " to " + lastIndex
					+ ", Size " + currentScreenBuffer.length
					+ ", Cursor Pos " + newCursorRow + "," + newCursorColumn);
			try {
				if (isInitialized()) {
					if (deferRecognition) {
						// A deferred cursor-only event is narrowed to the cursor position so it is
						// drawn as a change at that spot.
						if (fromIndex > lastIndex) {
							logger.send_to_log("displayCurrentScreen: Processing a [defer_recognition] event for cursor movement.");
							fromIndex = cursorPos;
							lastIndex = cursorPos;
						}
						logger.send_to_log("displayCurrentScreen: Enabling Screen Recognition for [defer_recognition] Event");
						setDoScreenRecognition(true);
					} else if (fromIndex == 1 && lastIndex >= screenLength - getColumns()) {
						logger.send_to_log("displayCurrentScreen: Enabling Screen Recognition for Full-Screen Event");
						setDoScreenRecognition(true);
					} else if (fromIndex == screenLength - getColumns() + 1 && lastIndex == screenLength) {
						String statusText = new String(currentScreenBuffer, screenLength - getColumns(), getColumns()).trim();
						if (statusText.length() == 0) {
							logger.send_to_log("displayCurrentScreen: Skipping Screen Recognition for Empty Status Bar Update Event");
						} else if (statusText.startsWith("LOCK-H") || statusText.length() >= 4 && statusText.charAt(1) == '.' && (statusText.endsWith("fld") || statusText.endsWith("fcur") || statusText.endsWith("ins") || statusText.endsWith("rep") || statusText.endsWith("???"))) {
							logger.send_to_log("displayCurrentScreen: Skipping Screen Recognition for LOCK-H or Status Bar Update Event");
						} else {
							logger.send_to_log("displayCurrentScreen: Enabling Screen Recognition for Hey You or Advisory Update Event");
							setDoScreenRecognition(true);
						}
					} else if (fromIndex == lastIndex || fromIndex > lastIndex) {
						logger.send_to_log("displayCurrentScreen: Skipping Screen Recognition for Single-Character or Cursor Movement Event");
					} else {
						logger.send_to_log("displayCurrentScreen: Enabling Screen Recognition for Partial-Screen Event");
						setDoScreenRecognition(true);
					}
				}

				if (!hasReformattedFields() && (isReady() || isTabbed()) && (isFull() || isOverflow())) {
					// A window shift invalidates what the device shows, so any update that is not
					// already full screen is widened to one.
					if (correctWindowPosition(currentPresentationSpace, newCursorRow, newCursorColumn) && (fromIndex != 1 || lastIndex < screenLength - getColumns())) {
						logger.send_to_log("displayCurrentScreen: correctWindowPosition() caused conversion to Full Screen Update");
						fromIndex = 1;
						lastIndex = screenLength;
					}
				}

				setUpdatePending(false);
				// A required refresh forces a full redraw, except for a cursor event where the
				// cursor has not moved.
				if (session.isRefreshRequired() && (fromIndex <= lastIndex || fromIndex > lastIndex && lastCursorPos != cursorPos)) {
					logger.send_to_log("displayCurrentScreen: isRefreshrequired() caused conversion to Full Screen Update");
					fromIndex = 1;
					lastIndex = screenLength;
					setDoScreenRecognition(true);
				}

				currentField = null;
				if (reformattedScreen != null) {
					reformattedScreen.clearEclField();
				}

				boolean cursorMovementShown = recognizer.isCursorMovementShown(logger);
				if (emptyScreenPending) {
					logger.send_to_log("displayCurrentScreen: Processing post Empty Screen Full Screen Update");
					setDoScreenRecognition(true);
					sendEntireScreenToDevice(currentPresentationSpace, fieldList, currentScreenBuffer, hostDataAttribute, hostDataColors, visibleTextAttr, newCursorRow, newCursorColumn);
					emptyScreenPending = false;
				} else if (fromIndex > lastIndex) {
					if (lastCursorPos != cursorPos) {
						if (hasReformattedFields()) {
							if (reformatCursorPositionOverride) {
								reformatCursorPositionOverride = false;
								logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event Override is processed.");
								updateCursorFromHost(currentPresentationSpace, cursorPos);
								session.positionCursor(reformattedScreen.getCursorColumn() - 1,
										reformattedScreen.getCursorRow() - 1, session.getCursorStyle());
							} else {
								logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event is Ignored");
							}
						} else if (cursorMovementShown) {
							logger.send_to_log("displayCurrentScreen: Processing Cursor Movement Event");
							getCursorAttributes(newCursorRow, newCursorColumn, currentPresentationSpace.getShowCursor());
							boolean updatedField = false;
							if (session.hasGuiFields() && fieldNavigation && fieldEntries.size() > 0) {
								for (int guiIdx = 0; guiIdx < fieldEntries.size(); ++guiIdx) {
									DeviceSession.ScreenField guiField = (DeviceSession.ScreenField) fieldEntries.get(guiIdx);
									// This holds for cursorPos from start to start plus length
									// minus 1; the offset is one-based and 0 means no cursor, so
									// start 100 with length 10 maps 100..109 to 1..10.
									if (cursorPos + 1 >= guiField.getStartPosition() + 1 && cursorPos + 1 <= guiField.getStartPosition() + guiField.getLength()) {
										guiField.setCursorOffset(cursorPos + 1 - guiField.getStartPosition());
										logger.send_to_log("displayCurrentScreen: Processing GUI Field Update for Cursor Movement.");
										session.updateGuiField(guiField);
										updatedField = true;
									} else if (guiField.getCursorOffset() > 0) {
										guiField.setCursorOffset(0);
										logger.send_to_log("displayCurrentScreen: Processing GUI Field Update to Remove Cursor.");
										session.updateGuiField(guiField);
									}
								}
							}

							// The device cursor is placed only when no GUI field took it.
							if (!updatedField) {
								session.positionCursor(getCursorX(),
										getCursorRow(), getCursorAttr());
							}
						} else {
							logger.send_to_log("displayCurrentScreen: Cursor Movement Event is not shown for this screen.");
						}
					} else {
						logger.send_to_log("displayCurrentScreen: Detected Non-Movement Cursor Event");
					}

					soundAlarm(currentPresentationSpace);
				} else if (fromIndex == 1 && lastIndex >= screenLength - getColumns()) {
					// An update identical to the blank baseline is not drawn; the flag makes the
					// next event of any kind redraw the whole screen.
					if (Arrays.equals(currentScreenBuffer, screenBuffer)) {
						logger.send_to_log("displayCurrentScreen: Detected Empty Screen Update");
						emptyScreenPending = true;
						// Returning here skips updateFieldState, but the finally block still
						// clears the deferred and override flags.
						return;
					}

					logger.send_to_log("displayCurrentScreen: Processing Standard Full Screen Update");
					sendEntireScreenToDevice(currentPresentationSpace, fieldList, currentScreenBuffer, hostDataAttribute, hostDataColors, visibleTextAttr, newCursorRow, newCursorColumn);
				} else if (fromIndex == lastIndex && !deferRecognition) {
					sendScreenCharacterToDevice(currentPresentationSpace, fieldList, getStartRow(), getStartCol(), fromIndex, currentScreenBuffer, hostDataAttribute, hostDataColors, visibleTextAttr, newCursorRow, newCursorColumn, cursorPos);
				} else {
					sendScreenLinesToDevice(currentPresentationSpace, fieldList, getStartRow(), getStartCol(), fromIndex, lastIndex, currentScreenBuffer, hostDataAttribute, hostDataColors, visibleTextAttr, newCursorRow, newCursorColumn, cursorPos);
				}

				updateFieldState(fieldList, hostDataAttribute, hostDataColors, getCursorPos(currentPresentationSpace), currentPresentationSpace.getShowCursor());
			} catch (Exception displayError) {
				logger.system_out_write("Examplesoft TACLPSEvents Exception in displayCurrentScreen: " + displayError.toString());
			} finally {
				// Both flags apply to one event only and are cleared even after an error or early
				// return.
				this.deferRecognition = false;
				if (reformatCursorPositionOverride) {
					this.logger.send_to_log("displayCurrentScreen: Clearing orphaned reformatCursorPositionOverride.");
					reformatCursorPositionOverride = false;
				}

				this.logger.send_to_log("displayCurrentScreen: Completed.");
			}
		}
	}

	public void displayPopupMessage(String pMessage) {
		try {
			// Two rows and two columns are kept for the border; a screen height below 2 makes this
			// constructor throw, the catch logs it, and nothing is shown.
			Vector lineList = new Vector(this.screenState.getScreenHeight() - 2);
			int currentRow = 0;
			int contentWidth = this.screenState.getScreenWidth() - 2;
			boolean multipleLine = this.isCursorMoved();
			boolean forceFlagged = this.isEnterNeeded();
			if (!multipleLine && !forceFlagged) {
				// The message is cut into pieces of contentWidth padded with blanks; with width
				// 18, 40 characters give three lines.
				for (int offset = 0; offset < pMessage.length(); offset += contentWidth) {
					String segment = StringUtil.mid(pMessage, offset, contentWidth);
					if (segment.length() < contentWidth) {
						segment = segment + StringUtil.repeat(' ', contentWidth - segment.length());
					}

					lineList.add(currentRow++, segment);
					if (currentRow >= lineList.capacity()) {
						break;
					}
				}
			} else {
				boolean inUnformatted = false;
				boolean hasSpecialMarker = false;
				int characterCount = 0;
				StringBuffer lineBuffer = new StringBuffer();
				for (int index = 0; index < pMessage.length(); ++index) {
					char currentCharacter = pMessage.charAt(index);
					// fieldMark or spaceMarker opens a run and continueMarker closes it; inside a
					// run, characters come in pairs.
					if ((currentCharacter == '\375' || currentCharacter == '\372') && !inUnformatted) {
						inUnformatted = true;
						hasSpecialMarker = false;
						lineBuffer.append(currentCharacter);
					} else if (currentCharacter == '\374' && inUnformatted && !hasSpecialMarker) {
						inUnformatted = false;
						lineBuffer.append(currentCharacter);
					} else if (inUnformatted) {
						if (lineBuffer.length() == 0) {
							if (multipleLine) {
								// The reopened run uses the marker chosen by multipleLine, not
								// necessarily the one the message used.
								lineBuffer.append('\375');
							} else {
								lineBuffer.append('\372');
							}

							inUnformatted = true;
							hasSpecialMarker = false;
						}

						// The first character of a pair always counts toward the width, and the
						// second only when multipleLine is set.
						hasSpecialMarker = !hasSpecialMarker;
						if (hasSpecialMarker) {
							if (characterCount < contentWidth - 1) {
								lineBuffer.append(currentCharacter);
								++characterCount;
							} else {
								// A pair that would start in the last column is not split: the run
								// is closed, a space fills the column, and the character is read
								// again so the next line reopens the run.
								lineBuffer.append('\374');
								lineBuffer.append(' ');
								++characterCount;
								--index;
							}
						} else {
							lineBuffer.append(currentCharacter);
							if (multipleLine) {
								++characterCount;
							}
						}
					} else if (characterCount > 0 || currentCharacter != ' ') {
						lineBuffer.append(currentCharacter);
						++characterCount;
					}

					if (characterCount == contentWidth) {
						if (inUnformatted && !hasSpecialMarker) {
							lineBuffer.append('\374');
						}

						lineList.add(currentRow++, lineBuffer.toString());
						lineBuffer.setLength(0);
						characterCount = 0;
						if (currentRow >= lineList.capacity()) {
							break;
						}
					}
				}

				if (lineBuffer.length() > 0) {
					if (inUnformatted) {
						lineBuffer.append('\374');
					}

					// The padding counts visible characters only, because marker characters never
					// add to characterCount.
					for (int padding = characterCount; padding < contentWidth; ++padding) {
						lineBuffer.append(' ');
					}

					lineList.add(currentRow++, lineBuffer.toString());
				}
			}

			int row = this.getMessageLocation(lineList.size());
			this.setLastIndex(row);

			for (int rowIndex = 0; rowIndex < lineList.size(); ++rowIndex) {
				this.session.displayText(0, row++, " " + (String) lineList.elementAt(rowIndex)
						+ " ", 2, this.getCursorX(),
						this.getCursorRow(), this.getCursorAttr());
			}
		} catch (Exception popupError) {
			this.logger.system_out_write("Examplesoft PSEvents Exception in displayPopupMessage: " + popupError);
		}
	}

	protected String getModeString() {
		return forceFlag;
	}

	protected HostApiList.ReformattedScreen getRecognitionState() {
		return reformattedScreen;
	}

	private void getCursorAttributes(int cursorRow, int cursorColumn, boolean showCursor) {
		int maxRow = 0;
		int maxColumn = 0;
		int screenHeight = this.screenState.getScreenHeight();
		int screenWidth = this.screenState.getScreenWidth();
		try {
			int cursorRelativeRow = cursorRow - getStartRow();
			int cursorRelativeColumn = cursorColumn - getStartCol();
			// A cursor outside the window is reported at 0,0 with attribute 3.
			if (cursorRelativeRow < 1 || cursorRelativeRow > screenHeight || cursorRelativeColumn < 1
					|| cursorRelativeColumn > screenWidth) {
				this.setCursorAttr(3);
				this.setCursorX(0);
				this.setCursorRow(0);
				return;
			}

			if (showCursor) {
				this.setCursorAttr(this.session.getCursorStyle());
			} else {
				this.setCursorAttr(3);
			}

			// Converts the one-based window position to zero-based; startRow 8 and cursorRow 10
			// give row 1.
			this.setCursorX(cursorRelativeColumn - 1);
			this.setCursorRow(cursorRelativeRow - 1);
		} catch (Exception cursorError) {
			this.logger.system_out_write("Examplesoft PSEvents Exception in getCursorAttributes: " + cursorError.toString());
		}
	}

	protected int extractMnemonic(char[] screenData, int position) {
		// Only the low 8 bits are tested, in this order; 0xA0 returns 3 even though bit 128 is
		// set.
		int rawChar = screenData[position] & 255;
		boolean interrupt = (rawChar & 128) > 0;
		boolean alphabetic = (rawChar & 64) > 0;
		if (rawChar == 0) {
			return 0;
		} else if ((rawChar & 32) > 0) {
			return 3;
		} else if ((rawChar & 16) > 0) {
			return 4;
		} else if (alphabetic) {
			return 1;
		} else if (interrupt && !alphabetic) {
			return 2;
		} else {
			return 0;
		}
	}

	protected char extractByte(int sequenceValue, int index) {
		byte[] sequenceBytes = new byte[4];

		for (int i = 0; i < 4; ++i) {
			sequenceBytes[i] = (byte) (sequenceValue >> i * 8 & 255);
		}

		if (index == 1) {
			return (char) (sequenceBytes[1] & 255);
		} else {
			return (char) (sequenceBytes[0] & 255);
		}
	}

	protected DeviceSession getFieldManager() {
		return session;
	}

	protected DeviceSession.ScreenField findFieldAt(int position) {
		DeviceSession.ScreenField foundField = null;

		// Only a field that starts exactly at position matches; otherwise the result is null.
		for (int fieldIndexLocal = 0; fieldIndexLocal < fieldEntries.size(); ++fieldIndexLocal) {
			if (((DeviceSession.ScreenField) fieldEntries.get(fieldIndexLocal))
					.getStartPosition() == position) {
				foundField = (DeviceSession.ScreenField) fieldEntries.get(fieldIndexLocal);
				break;
			}
		}

		return foundField;
	}

	public int getRows() {
		return rows;
	}

	protected int getTerminalCursorCol() {
		return presentationSpace.GetCursorCol();
	}

	protected int getTerminalCursorRow() {
		return presentationSpace.GetCursorRow();
	}

	protected HostApiList.ReformattedScreen.CursorPosition getActiveRecognition() {
		if (hasReformattedFields()) {
			return reformattedScreen.getCursorInputField();
		}

		return null;
	}

	private int getCursorPos(TCLPS tclPresentationSpace) {
		return tclPresentationSpace.GetCursorPos();
	}

	/**
	 * Returns -1 when there are no fields, the cursor is not in a field, or an error occurs.
	 * Otherwise it returns the whole field length, or the count from the cursor to the field end
	 * inclusive: end 120 and cursor 115 give 6.
	 */
	public int getInputLength(TCLPS currentPresentationSpace, boolean full) {
		try {
			int cursorPos = getCursorPos(currentPresentationSpace);
			Object tempField = null;
			TCLFieldList oFieldList = currentPresentationSpace.GetFieldList();
			if (oFieldList.GetFieldCount() <= 0) {
				return -1;
			}

			TCLField editOpField = oFieldList.FindField(cursorPos);
			if (editOpField == null) {
				return -1;
			} else if (full) {
				return editOpField.GetLength();
			} else {
				int inputLength = editOpField.GetEnd() - cursorPos + 1;
				return inputLength;
			}
		} catch (Exception inputError) {
			this.logger.system_out_write("Examplesoft TACLPSEvents Excpetion in getInputLength: " + inputError);
			return -1;
		}
	}

	private int getCursorX() {
		return cursorX;
	}

	private int getCursorRow() {
		return cursorRow;
	}

	private int getCursorAttr() {
		return cursorAttr;
	}

	private int alignToRow(int position) {
		int recognitionData = 0;

		int alignedPosition;
		try {
			// Maps a one-based position to the offset where its row starts; with 80 columns, 81
			// gives 80 and 80 gives 0. Zero columns throw and give 0.
			alignedPosition = (position - 1) / getColumns() * getColumns();
		} catch (Exception alignError) {
			alignedPosition = 0;
		}

		return alignedPosition;
	}

	protected int getMessageLocation(int messageHeight) {
		int messageRow = 0;

		try {
			try {
				// A message is placed at the bottom by default, at the top, or halfway between;
				// height 16 and 3 lines give 13 at the bottom and 6 in the centre.
				messageRow = screenState.getScreenHeight() - messageHeight;
				if (screenState.getMessagePosition().equals("top")) {
					messageRow = 0;
				} else if (screenState.getMessagePosition().equals("center")) {
					messageRow = messageRow / 2;
				}

				return messageRow;
			} catch (Exception locationError) {
				this.logger.system_out_write("Examplesoft PSEvents Exception in getMessageLocation: " + locationError);
				return 0;
			}
		} catch (Throwable unexpected) {
			return messageRow;
		}
	}

	protected int getStartCol() {
		return startCol;
	}

	protected int getStartRow() {
		return startRow;
	}

	public int getFieldIndex() {
		return fieldIndex;
	}

	protected HostApiList getRecognizer() {
		return recognizer;
	}

	private char[] getReformattedScreenCharacter(TCLPS presentationSpace, ArrayList dateFields, char[] hostData, char[] hostAttr, char[] hostColors, int index) {
		char[] screenCharacterList = new char[1];
		screenCharacterList[0] = ' ';
		char builtAttr = '\u00ff';
		char screenAttr = '\u00ff';

		try {
			boolean bAlign = session.supportsWideChars();
			boolean bEnter = isEnterNeeded();
			char screenChar = hostData[index];
			char cAttr = hostColors[index];
			// builtAttr is set only when the colour differs from the last one sent, and
			// lastAttribute changes only in overstrike mode; insert mode tracks hostAttr against
			// lastChar the same way.
			if (cAttr != lastAttribute) {
				builtAttr = cAttr;
			}

			// When no Enter marker is needed, the field start and end marks are shown as blanks.
			if ((screenChar == '\373' || screenChar == '\371') && !bEnter) {
				screenChar = ' ';
			}

			HostApiList.ReformattedScreen.CursorPosition host_field = null;
			if (index < screenLength) {
				host_field = findReformattedFieldAt(presentationSpace, dateFields, index);
			}

			if (host_field != null) {
				TCLField tclField = reformattedScreen.findTclField(presentationSpace, host_field.getColumnOffset(), host_field.getMaxValue());
				if (tclField != null) {
					if (host_field.isZeroFill()) {
						screenChar = ' ';
					}
				}
			}

			if (isInsertMode()) {
				char oAttr = hostAttr[index];
				if (oAttr != lastChar) {
					screenAttr = oAttr;
				}
			}

			screenCharacterList[0] = screenChar;
			if (bEnter) {
				if (screenChar >= '\371') {
					if (!bAlign) {
						// Without wide-character support, any character of 256 or above is
						// replaced by 'U'; marker values below 256 pass through.
						if (screenChar >= 256) {
							screenCharacterList[0] = 'U';
						}
					} else {
						// extractByte returns the high byte for index 1 and the low byte
						// otherwise, so index 2 gives the low byte: 0x1234 yields 0x12 and then
						// 0x34.
						char byteA = extractByte(screenChar, 1);
						char byteB = extractByte(screenChar, 2);
						// Characters below 256 are sent with a zero high byte.
						if (screenChar < 256) {
							byteA = 0;
						}

						if (!attrSet) {
							attrSet = true;
							if (screenCharacterList[0] == '\374') {
								// attrSet persists between calls, so characters must be requested
								// in screen order; it marks that a wide-character run is open, so
								// the run marker is sent only once and later characters in the run
								// send only their byte pair.
								screenCharacterList = new char[]{'\374', '\372', byteA, byteB};
							} else {
								screenCharacterList = new char[]{'\372', byteA, byteB};
							}
						} else {
							screenCharacterList = new char[]{byteA, byteB};
						}
					}
				} else if (attrSet) {
					attrSet = false;
					// Leaving an open wide-character run puts continueMarker in front of the first
					// ordinary character.
					screenCharacterList = new char[]{'\374', screenCharacterList[0]};
				}
			}

			// The unwrapped sequence is kept so the insert and overstrike wrappers each start from
			// the plain character and not from each other's output.
			char[] originalChar = (char[]) screenCharacterList.clone();
			boolean bInsert = false;
			boolean insert_field = false;
			if (isInsertMode()) {
				if (screenAttr != '\u00ff') {
					lastChar = screenAttr;
					bInsert = true;
				}
			}

			if (isOverstrike()) {
				if (builtAttr != '\u00ff') {
					lastAttribute = builtAttr;
					screenCharacterList = wrapCharsWithCursor(originalChar, bInsert);
					insert_field = true;
				}
			}

			// The overstrike wrapper already carries the insert flag, so the plain insert wrapper
			// is applied only when no overstrike wrap happened.
			if (bInsert && !insert_field) {
				screenCharacterList = wrapChars(originalChar);
			}
		} catch (Exception characterError) {
			this.logger.system_out_write("Examplesoft PSEvents Exception in getReformattedScreenCharacter: " + characterError);
		} finally {
			if (isDebug()) {
				// In debug mode, blankRun counts consecutive blank outputs, and each one after the
				// second adds to blankRuns; a multi-character result ending in a space restarts
				// the count at 1.
				if (screenCharacterList.length == 1 && screenCharacterList[0] == ' ') {
					++blankRun;
				} else if (screenCharacterList.length > 1 && screenCharacterList[screenCharacterList.length - 1] == ' ') {
					blankRun = 1;
				} else {
					blankRun = 0;
				}

				if (blankRun > 2) {
					++blankRuns;
				}
			}

			// Any failure still yields the character built so far.
			return screenCharacterList;
		}
	}
}
