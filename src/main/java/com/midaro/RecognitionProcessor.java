package com.midaro;

import com.taltelor.TCL.TCLField;
import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLPSListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import com.midaro.DeviceSession.ScreenField;
import com.midaro.ScreenRecognizer2.ScreenReformat;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenInputField;
import com.taltelor.TCL.TCLErr;
import com.taltelor.TCL.TCLScreenReco;
import com.taltelor.TCL.event.TCLPSEvent;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.beldara.agent.IqCommon;
import com.beldara.agent.Reporter;
import com.midaro.DeviceSession.TapSpot;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenRegion;
import com.midaro.ScreenRecognizer2.ScreenVariable;
import java.util.Iterator;
import com.midaro.DeviceSession.CaptionVariable;
import com.midaro.DeviceSession.GraphicField;
import com.midaro.ScreenRecognizer2.ScreenReformat.GuiLabel;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenBorder;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenLiteral;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenRefresh;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

// Receives presentation-space updates and passes the resulting screen, cursor and field
// changes on to the DeviceSession.
final public class RecognitionProcessor implements TCLPSListener {
	static final String COPYRIGHT = "(c) Copyright 2001-2024 Examplesoft Corporation. All rights reserved.";
	private int startRow;
	private int startCol;
	private int rows;
	private int columns;
	private TalteLorLogger logger;
	private EspLinkDevice screenState;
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
	 * This initializer runs before the constructor body, so ScreenRecognizer2 receives the logger field
	 * and this object before either has been set up.
	 */
	private ScreenRecognizer2 recognizer = new ScreenRecognizer2(logger, this);
	private ScreenRecognizer2.ScreenReformat reformattedScreen = null;
	private boolean doScreenRecognition = true;
	private String currentRecognition = "";
	private int autoResponseCount = 0;
	private volatile long lastUpdateTime = 0L;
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
	private ScreenRecognizer2.ScreenReformat.ScreenRefresh lastBackground;
	private boolean pendingSmartMenu = false;

	public RecognitionProcessor(DeviceSession fieldManager, EspLinkDevice screenDimensions, TCLPS currentPresentationSpace,
			TalteLorLogger fdebug, String lastScreenKey_p, boolean visibleFlag_p) {
		this.logger = fdebug;
		session = fieldManager;
		screenState = screenDimensions;
		setStartRow(0);
		setStartCol(0);
		setRows(currentPresentationSpace.GetSizeRows());
		setColumns(currentPresentationSpace.GetSizeCols());
		session.setPsSize(getColumns(), getRows());
		setEnhancedRle(session.getProtocolVersion() >= 6007);
		// This is the last zero-based offset: 24 rows by 80 columns gives 1919, and the baseline
		// buffer holds 1920 cells plus a trailing NUL.
		screenLength = getColumns() * getRows() - 1;
		lastScreenKey = lastScreenKey_p;
		setVisibleFlag(visibleFlag_p);
		presentationSpace = currentPresentationSpace;
		screenBuffer = new char[screenLength + 2];
		// The buffer stays all blanks with a trailing NUL and is the baseline for spotting an
		// empty full-screen update.
		Arrays.fill(screenBuffer, ' ');
		screenBuffer[screenLength + 1] = '\0';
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
		int screenHeight = screenState.getTerminalHeight();
		int screenWidth = screenState.getTerminalWidth();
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
				if (session.isResetPending() && (fromIndex <= lastIndex || fromIndex > lastIndex && lastCursorPos != cursorPos)) {
					logger.send_to_log("displayCurrentScreen: isRefreshrequired() caused conversion to Full Screen Update");
					fromIndex = 1;
					lastIndex = screenLength;
					setDoScreenRecognition(true);
				}

				currentField = null;
				if (reformattedScreen != null) {
					reformattedScreen.clearEclField();
				}

				boolean cursorMovementShown = recognizer.matchesScreen(logger);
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
								session.setCursor(reformattedScreen.getCursorColumn() - 1,
										reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
							} else {
								logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event is Ignored");
							}
						} else if (cursorMovementShown) {
							logger.send_to_log("displayCurrentScreen: Processing Cursor Movement Event");
							getCursorAttributes(newCursorRow, newCursorColumn, currentPresentationSpace.getShowCursor());
							boolean updatedField = false;
							if (session.usesDialogs() && fieldNavigation && fieldEntries.size() > 0) {
								for (int guiIdx = 0; guiIdx < fieldEntries.size(); ++guiIdx) {
									DeviceSession.ScreenField guiField = (DeviceSession.ScreenField) fieldEntries.get(guiIdx);
									// This holds for cursorPos from start to start plus length
									// minus 1; the offset is one-based and 0 means no cursor, so
									// start 100 with length 10 maps 100..109 to 1..10.
									if (cursorPos + 1 >= guiField.getPadding() + 1 && cursorPos + 1 <= guiField.getPadding() + guiField.getLength()) {
										guiField.setColorCode(cursorPos + 1 - guiField.getPadding());
										logger.send_to_log("displayCurrentScreen: Processing GUI Field Update for Cursor Movement.");
										session.sendFieldUpdate(guiField);
										updatedField = true;
									} else if (guiField.getColorCode() > 0) {
										guiField.setColorCode(0);
										logger.send_to_log("displayCurrentScreen: Processing GUI Field Update to Remove Cursor.");
										session.sendFieldUpdate(guiField);
									}
								}
							}

							// The device cursor is placed only when no GUI field took it.
							if (!updatedField) {
								session.setCursor(getCursorX(),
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
			Vector lineList = new Vector(this.screenState.getTerminalHeight() - 2);
			int currentRow = 0;
			int contentWidth = this.screenState.getTerminalWidth() - 2;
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
				this.session.sendXYPrintC(0, row++, " " + (String) lineList.elementAt(rowIndex)
						+ " ", 2, this.getCursorX(),
						this.getCursorRow(), this.getCursorAttr());
			}
		} catch (Exception popupError) {
			this.logger.system_out_write("Examplesoft ReformatListener Exception in displayPopupMessage: " + popupError);
		}
	}

	protected String getModeString() {
		return forceFlag;
	}

	protected ScreenRecognizer2.ScreenReformat getRecognitionState() {
		return reformattedScreen;
	}

	private void getCursorAttributes(int cursorRow, int cursorColumn, boolean showCursor) {
		int maxRow = 0;
		int maxColumn = 0;
		int screenHeight = this.screenState.getTerminalHeight();
		int screenWidth = this.screenState.getTerminalWidth();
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
				this.setCursorAttr(this.session.getCursorAttribute());
			} else {
				this.setCursorAttr(3);
			}

			// Converts the one-based window position to zero-based; startRow 8 and cursorRow 10
			// give row 1.
			this.setCursorX(cursorRelativeColumn - 1);
			this.setCursorRow(cursorRelativeRow - 1);
		} catch (Exception cursorError) {
			this.logger.system_out_write("Examplesoft ReformatListener Exception in getCursorAttributes: " + cursorError.toString());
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
					.getPadding() == position) {
				foundField = (DeviceSession.ScreenField) fieldEntries.get(fieldIndexLocal);
				break;
			}
		}

		return foundField;
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	protected void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	protected void setStartCol(int startCol) {
		this.startCol = startCol;
	}

	/** The locked viewport row and column (0-based), from setLineCount and setGotoOffset. */
	protected int getTargetRow() {
		return lineCount;
	}

	protected int getTargetColumn() {
		return cursorRowOffset;
	}

	protected boolean isCursorMoved() {
		return cursorMoved;
	}

	private void setCursorX(int cursorX) {
		this.cursorX = cursorX;
	}

	private void setCursorRow(int cursorRow) {
		this.cursorRow = cursorRow;
	}

	protected void setUpdatePending(boolean updatePending) {
		this.updatePending = updatePending;
	}

	private void setProcessing(boolean processing) {
		this.processing = processing;
	}

	private void setCursorChanged(boolean cursorChanged) {
		this.cursorChanged = cursorChanged;
	}

	private void setViewportChanged(boolean viewportChanged) {
		this.viewportChanged = viewportChanged;
	}

	private boolean isDoScreenRecognition() {
		return doScreenRecognition;
	}

	private boolean isRecognitionActive() {
		return recognitionActive;
	}

	/** The type of the character at position in the character-type plane; 0 when there is none. */
	protected int getCharacterType(char[] charTypes, int position) {
		if (charTypes == null || position >= charTypes.length) {
			return 0;
		}
		return charTypes[position];
	}

	/** Part 1 is the high byte of ch, part 2 the low byte. */
	protected char offsetChar(char ch, int part) {
		return (char) (part == 1 ? (ch >> 8) & 0xff : ch & 0xff);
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

	protected ScreenRecognizer2.ScreenReformat.ScreenInputField getActiveRecognition() {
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
				messageRow = screenState.getTerminalHeight() - messageHeight;
				if (screenState.getPopupMessageLocation().equals("top")) {
					messageRow = 0;
				} else if (screenState.getPopupMessageLocation().equals("center")) {
					messageRow = messageRow / 2;
				}

				return messageRow;
			} catch (Exception locationError) {
				this.logger.system_out_write("Examplesoft ReformatListener Exception in getMessageLocation: " + locationError);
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

	protected ScreenRecognizer2 getRecognizer() {
		return recognizer;
	}

	private char[] getReformattedScreenCharacter(TCLPS presentationSpace, ArrayList dateFields, char[] hostData, char[] hostAttr, char[] hostColors, int index) {
		char[] screenCharacterList = new char[1];
		screenCharacterList[0] = ' ';
		char builtAttr = '\u00ff';
		char screenAttr = '\u00ff';

		try {
			boolean bAlign = session.isUseJapaneseProtocol();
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

			ScreenRecognizer2.ScreenReformat.ScreenInputField host_field = null;
			if (index < screenLength) {
				host_field = findReformattedFieldAt(presentationSpace, dateFields, index);
			}

			if (host_field != null) {
				TCLField tclField = reformattedScreen.findTclField(presentationSpace, host_field.getColumnOffset(), host_field.getMaxValue());
				if (tclField != null) {
					if (host_field.isGuiField()) {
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
			this.logger.system_out_write("Examplesoft ReformatListener Exception in getReformattedScreenCharacter: " + characterError);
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
   private int columnCount;
   private boolean full = false;
   private boolean overflow = false;
   private char altBlankChar = 128;
   private int byteCount = 0;
   private boolean insertMode = false;
   protected int attrMaskA = 1;
   protected int attrValueA = 1;
   protected int attrMaskB = 2;
   protected int attrValueB = 2;
   protected int attrMaskC = 4;
   protected int attrValueC = 4;
   protected int attrMaskD = 8;
   protected int attrValueD = 8;
   protected int attrMaskE = 128;
   protected int attrValueE = 128;
   private boolean cursorMoved2 = false;
   private boolean hidden = false;
   private boolean initialized = false;
   private boolean enabled = true;
   private int newCount = 0;
   private boolean cursorHidden2;
   private int caseIndex;
   private int delay;
   private int rowCount;

   /**
    * Renders one screen cell as the chars to send. The result is 1 to 3 plain chars, or more once
    * attribute or color codes are wrapped around them. Calls must follow screen order, because
    * cursorMoved, attrSet, lastAttribute, lastChar and cursorHidden2 carry state from one cell to
    * the next. The return in finally means a cell that throws still yields whatever result held,
    * at least a single blank.
    */
   private char[] getScreenCharacter(TCLFieldList fieldList, char[] chars, char[] attributes, char[] colors, char[] charTypes, int position, boolean breakAtSecondByte, boolean breakAtFirstByte, boolean fromBuffer) {
      char[] blank = new char[1];
      blank[0] = ' ';
      char[] result = new char[1];
      result[0] = ' ';
      boolean reverse = false;
      char newAttribute = 255;
      char newExtended = 255;

      try {
         boolean bidi = this.session.getAltSession().isDebug();
         boolean shaping = this.session.isUseJapaneseProtocol();
         // doubleByte already includes enterNeeded, so the two tests below select the same cells.
         boolean doubleByte = this.isCursorMoved2() || this.isEnterNeeded();
         boolean enterNeeded = this.isEnterNeeded();
         char ch = ' ';
         int charType = 0;
         char extended = 240;
         if (fromBuffer) {
            ch = chars[position];
            char color = colors[position];
            // 255 means "no change" for newAttribute and newExtended, and "unset" for
            // defaultAttribute. A set default overrides the per-cell color.
            if (this.defaultAttribute != 255) {
               if (this.lastAttribute != this.defaultAttribute) {
                  newAttribute = this.defaultAttribute;
               }
            } else if (color != this.lastAttribute) {
               newAttribute = color;
            }

            // The byte cast keeps the low 8 bits. With mask 128 the sign-extended value still ANDs
            // to 128 when the bit is set.
            reverse = ((byte)attributes[position] & this.attrMaskB) == this.attrValueB;
            charType = this.getCharacterType(charTypes, position);
            if ((doubleByte || enterNeeded) && (charType == 3 || charType == 4)) {
               ch = ' ';
            }

            // Outside double-byte handling, values from 249 up are blanked. This keeps screen data
            // from producing the same values this class emits as markers.
            if (ch >= 249 && !doubleByte && !enterNeeded) {
               ch = ' ';
            }

            if (((byte)attributes[position] & this.attrMaskE) == this.attrMaskE) {
               ch = ' ';
            }

            // extended starts at 240 and gains 1, 4 and 8 for attributes C, A and D, so it ranges
            // over 240 to 253. For example, C and D together give 249.
            if (this.isInsertMode()) {
               boolean attrC = ((byte)attributes[position] & this.attrMaskC) == this.attrValueC;
               boolean attrD = ((byte)attributes[position] & this.attrMaskD) == this.attrValueD;
               boolean attrA = ((byte)attributes[position] & this.attrMaskA) == this.attrValueA;
               if (attrC) {
                  extended++;
               }

               if (attrA) {
                  extended += 4;
               }

               if (attrD) {
                  extended += 8;
               }
            }
         } else if (this.lastAttribute != this.altBlankChar) {
            newAttribute = this.altBlankChar;
         }

         result[0] = ch;
         if (doubleByte || enterNeeded) {
            if (!bidi) {
               if (charType == 1) {
                  ch = 'D';
               } else if (charType == 2) {
                  ch = 'B';
               }

               result[0] = ch;
            } else if (charType == 1) {
               ch = this.offsetChar(ch, 1);
               // cursorMoved opens a run on a type 1 char and is cleared by the next type 0, 3 or
               // 4 char, which gets a 252 prefix. If a 250 run is still open, it is closed with
               // 252 before fieldMark.
               if (!this.cursorMoved) {
                  if (breakAtFirstByte) {
                     result[0] = ' ';
                  } else {
                     this.cursorMoved = true;
                     if (this.attrSet) {
                        this.attrSet = false;
                        result = new char[]{252, fieldMark, ch};
                     } else {
                        result = new char[]{fieldMark, ch};
                     }
                  }
               } else if (breakAtFirstByte) {
                  result = new char[]{252, ' ', fieldMark};
               } else {
                  result[0] = ch;
               }
            } else if (charType == 2) {
               if (!this.cursorMoved) {
                  result[0] = ' ';
               } else if (breakAtSecondByte) {
                  result = new char[]{252, ' ', fieldMark};
               } else {
                  result[0] = this.offsetChar(ch, 2);
               }
            } else if ((charType == 0 || charType == 4 || charType == 3) && this.cursorMoved) {
               this.cursorMoved = false;
               result = new char[]{252, ch};
            }
         }

         if (enterNeeded && charType == 0) {
            if (ch >= 249) {
               if (!shaping) {
                  if (ch >= 256) {
                     result[0] = 'U';
                  }
               } else {
                  char first = this.offsetChar(ch, 1);
                  char second = this.offsetChar(ch, 2);
                  // Chars below 256 get a zero first byte.
                  if (ch < 256) {
                     first = 0;
                  }

                  // attrSet marks an open 250 run. Only its first char carries 250, and the next
                  // ordinary char closes it with 252.
                  if (!this.attrSet) {
                     this.attrSet = true;
                     result = new char[]{250, first, second};
                  } else {
                     result = new char[]{first, second};
                  }
               }
            } else if (this.attrSet) {
               this.attrSet = false;
               result = new char[]{252, ch};
            }
         }

         // Keep the unwrapped form. Each wrap below starts from plain, so a later wrap replaces an
         // earlier one instead of nesting inside it.
         char[] plain = result.clone();
         if (extended != this.lastChar) {
            newExtended = extended;
         }

         boolean extendedChanged = false;
         boolean wrapped = false;
         if (this.isInsertMode() && newExtended != 255) {
            this.lastChar = newExtended;
            extendedChanged = true;
         }

         // lastAttribute keeps newAttribute for later cells. The swapped value is used only for
         // this cell's output and is then restored.
         if (this.isOverstrike() && newAttribute != 255) {
            this.lastAttribute = newAttribute;
            char saved = this.lastAttribute;
            if (this.cursorHidden2) {
               this.lastAttribute = this.swapNibbles(this.lastAttribute);
            }

            result = this.wrapCharsWithCursor(plain, extendedChanged);
            this.lastAttribute = saved;
            wrapped = true;
         }

         // Reverse video is signalled only on transitions: ESC[7m on the first reversed cell,
         // ESC[0m on the first normal cell after. In overstrike mode, lastAttribute is sent
         // instead, swapped while reverse is active.
         if (reverse && !this.cursorHidden2) {
            if (this.isOverstrike()) {
               char saved = this.lastAttribute;
               this.lastAttribute = this.swapNibbles(this.lastAttribute);
               result = this.wrapCharsWithCursor(plain, extendedChanged);
               this.lastAttribute = saved;
            } else {
               result = this.wrapCharsWithColor('7', plain, extendedChanged);
            }

            this.cursorHidden2 = true;
            wrapped = true;
         } else if (!reverse && this.cursorHidden2) {
            if (this.isOverstrike()) {
               result = this.wrapCharsWithCursor(plain, extendedChanged);
            } else {
               result = this.wrapCharsWithColor('0', plain, extendedChanged);
            }

            this.cursorHidden2 = false;
            wrapped = true;
         }

         // Only the extended value changed, so just the 249/lastChar prefix is added.
         if (extendedChanged && !wrapped) {
            result = this.wrapChars(plain);
         }
      } catch (Exception e) {
         this.logger.system_out_write("Northwind ReformatListener Exception in getScreenCharacter: " + e);
      } finally {
         // In debug mode this counts blank cells beyond the second in a row, per cell and not per
         // run. Five blanks in a row add 3 to blankRuns.
         if (this.isDebug()) {
            if (result.length == 1 && result[0] == ' ') {
               this.blankRun = this.blankRun + 1;
            } else if (result.length > 1 && result[result.length - 1] == ' ') {
               this.blankRun = 1;
            } else {
               this.blankRun = 0;
            }

            if (this.blankRun > 2) {
               ++this.blankRuns;
            }
         }

         return result;
      }
   }

   /**
    * Adds the 249/lastChar prefix to 1 to 3 chars from getScreenCharacter. A leading 253 or 250
    * goes after the prefix. Any other leading char stays in front. If a run is open, it is closed
    * with 252 and reopened with its marker after the prefix.
    */
   private char[] wrapChars(char[] chars) {
      char[] result;
      switch(chars.length) {
      case 1:
         result = new char[]{249, this.lastChar, chars[0]};
         break;
      case 2:
         if (chars[0] != 253 && chars[0] != 250) {
            if (this.attrSet) {
               result = new char[]{252, 249, this.lastChar, 250, chars[0], chars[1]};
            } else if (this.cursorMoved) {
               result = new char[]{252, 249, this.lastChar, fieldMark, chars[0], chars[1]};
            } else {
               result = new char[]{chars[0], 249, this.lastChar, chars[1]};
            }
         } else {
            result = new char[]{249, this.lastChar, chars[0], chars[1]};
         }
         break;
      default:
         if (chars[0] == 250) {
            result = new char[]{249, this.lastChar, chars[0], chars[1], chars[2]};
         } else {
            result = new char[]{chars[0], 249, this.lastChar, chars[1], chars[2]};
         }
      }

      return result;
   }

   /**
    * Same layout as wrapChars, with 251/lastAttribute first and the 249/lastChar pair added only
    * when withExtended is set.
    */
   private char[] wrapCharsWithCursor(char[] chars, boolean withExtended) {
      char[] result;
      switch(chars.length) {
      case 1:
         if (withExtended) {
            result = new char[]{251, this.lastAttribute, '\u00f9', this.lastChar, chars[0]};
         } else {
            result = new char[]{251, this.lastAttribute, chars[0]};
         }
         break;
      case 2:
         if (chars[0] != 253 && chars[0] != 250) {
            if (this.attrSet) {
               if (withExtended) {
                  result = new char[]{252, 251, this.lastAttribute, 249, this.lastChar, 250, chars[0], chars[1]};
               } else {
                  result = new char[]{252, 251, this.lastAttribute, 250, chars[0], chars[1]};
               }
            } else if (this.cursorMoved) {
               if (withExtended) {
                  result = new char[]{252, 251, this.lastAttribute, 249, this.lastChar, fieldMark, chars[0], chars[1]};
               } else {
                  result = new char[]{252, 251, this.lastAttribute, fieldMark, chars[0], chars[1]};
               }
            } else if (withExtended) {
               result = new char[]{chars[0], 251, this.lastAttribute, 249, this.lastChar, chars[1]};
            } else {
               result = new char[]{chars[0], 251, this.lastAttribute, chars[1]};
            }
         } else if (withExtended) {
            result = new char[]{251, this.lastAttribute, 249, this.lastChar, chars[0], chars[1]};
         } else {
            result = new char[]{251, this.lastAttribute, chars[0], chars[1]};
         }
         break;
      default:
         if (chars[0] == 250) {
            if (withExtended) {
               result = new char[]{251, this.lastAttribute, 249, this.lastChar, chars[0], chars[1], chars[2]};
            } else {
               result = new char[]{251, this.lastAttribute, chars[0], chars[1], chars[2]};
            }
         } else if (withExtended) {
            result = new char[]{chars[0], 251, this.lastAttribute, 249, this.lastChar, chars[1], chars[2]};
         } else {
            result = new char[]{chars[0], 251, this.lastAttribute, chars[1], chars[2]};
         }
      }

      return result;
   }

   /**
    * Same layout, with an ANSI select-graphic-rendition sequence ESC [ color m in place of the 251
    * pair.
    */
   private char[] wrapCharsWithColor(char color, char[] chars, boolean withExtended) {
      char[] result;
      switch(chars.length) {
      case 1:
         if (withExtended) {
            result = new char[]{'\u001b', '[', color, 'm', 249, this.lastChar, chars[0]};
         } else {
            result = new char[]{'\u001b', '[', color, 'm', chars[0]};
         }
         break;
      case 2:
         if (chars[0] != 253 && chars[0] != 250) {
            if (withExtended) {
               result = new char[]{chars[0], '\u001b', '[', color, 'm', 249, this.lastChar, chars[1]};
            } else {
               result = new char[]{chars[0], '\u001b', '[', color, 'm', chars[1]};
            }
         } else if (withExtended) {
            result = new char[]{'\u001b', '[', color, 'm', 249, this.lastChar, chars[0], chars[1]};
         } else {
            result = new char[]{'\u001b', '[', color, 'm', chars[0], chars[1]};
         }
         break;
      default:
         if (chars[0] != 253 && chars[0] != 250) {
            if (withExtended) {
               result = new char[]{chars[0], '\u001b', '[', color, 'm', 249, this.lastChar, chars[1], chars[2]};
            } else {
               result = new char[]{chars[0], '\u001b', '[', color, 'm', chars[1], chars[2]};
            }
         } else if (withExtended) {
            result = new char[]{'\u001b', '[', color, 'm', 249, this.lastChar, chars[0], chars[1], chars[2]};
         } else {
            result = new char[]{'\u001b', '[', color, 'm', chars[0], chars[1], chars[2]};
         }
      }

      return result;
   }

   protected EspLinkDevice getScreenBuffer() {
      return this.screenState;
   }

   private int getGotoOffset() {
      return this.cursorRowOffset;
   }

   public int getColumnCount() {
      return this.columnCount;
   }

   public boolean isInsertMode() {
      return this.insertMode;
   }

   public boolean isOverstrike() {
      return this.cursorHidden;
   }

   public boolean isScrolling() {
      return this.inField;
   }

   public boolean isAutoTab() {
      return this.autoRecognize;
   }

   public boolean isLocked() {
      return this.inReformat;
   }

   public boolean isFieldEntry() {
      return this.fieldEntry;
   }

   public boolean isSearching() {
      return this.reformatActive;
   }

   private boolean isCursorMoved2() {
      return this.cursorMoved2;
   }

   private boolean isEnabled() {
      // Shared sessions of client type ESPWIN32 or SLADMIN are always disabled, whatever the
      // enabled flag holds.
      return this.session.isSharedSession() && (this.session.getCurrentOperation().equals("ESPWIN32") || this.session.getCurrentOperation().equals("SLADMIN")) ? false : this.enabled;
   }

   private boolean isDebug() {
      return this.allowDuplicates;
   }

   /**
    * Checks the cached currentField first, so scanning along one field avoids repeated list
    * lookups. A hit exactly one position before a field's start counts as no field. finally always
    * replaces the cache, with null on a miss or an exception.
    */
   protected TCLField findFieldAt(TCLFieldList fieldList, int position) {
      TCLField field = null;

      try {
         if (fieldList != null) {
            if (this.currentField != null && position >= this.currentField.GetStart() && position <= this.currentField.GetEnd()) {
               field = this.currentField;
            }

            if (field == null && fieldList.GetFieldCount() > 0) {
               field = fieldList.FindField(position);
               if (field != null && position == field.GetStart() - 1) {
                  field = null;
               }
            }
         }
      } catch (Exception e) {
         this.logger.system_out_write("Northwind TACLPSEvents Exception in isFieldAtPosition: " + e);
      } finally {
         this.currentField = field;
         return field;
      }
   }

   protected boolean isHidden() {
      return this.hidden;
   }

   public boolean isReady() {
      return this.ready;
   }

   private boolean isEndOfScreen() {
      // In a partner session this follows the partner's API setting. Otherwise it is true only for
      // sessions that are not shared.
      if (this.session.isPartnerFlag()) {
         return this.session.isApiPartner();
      } else {
         return !this.session.isSharedSession();
      }
   }

   public boolean isLastField(TCLPS ps) {
      try {
         TCLField tclField = null;
         int cursorPos = this.getCursorPos(ps);
         TCLFieldList fieldList = ps.GetFieldList();
         if (fieldList.GetFieldCount() > 0) {
            tclField = fieldList.FindField(cursorPos);
            if (tclField != null) {
               return true;
            }
         }
      } catch (Exception e) {
         this.logger.system_out_write("Northwind TACLPSEvents Exception in isLastField: " + e);
      }

      return false;
   }

   private boolean isFull() {
      return this.full;
   }

   protected boolean canScroll() {
      if (this.session.isPartnerFlag()) {
         return this.session.isInteractive();
      } else {
         return !this.session.isSharedSession();
      }
   }

   public boolean isDirty() {
      return this.cursorVisible;
   }

   private boolean isInitialized() {
      return this.initialized;
   }

   private boolean isOverflow() {
      return this.overflow;
   }

   protected boolean hasReformattedFields() {
      return this.reformattedScreen != null;
   }

   /**
    * Returns the first input field whose start-to-end range, inclusive, holds position and whose
    * underlying field is an entry field. Otherwise, or on any error, it returns null.
    */
   protected ScreenInputField findReformattedFieldAt(TCLPS ps, ArrayList inputFields, int position) {
      ScreenInputField screenInputField = null;

      try {
         if (inputFields.size() > 0) {
            for(int i = 0; i < inputFields.size(); ++i) {
               int start = ((ScreenInputField)inputFields.get(i)).getStartPos();
               int end = ((ScreenInputField)inputFields.get(i)).getEndPos();
               if (position >= start && position <= end) {
                  TCLField field = this.reformattedScreen.findTclField(ps, ((ScreenInputField)inputFields.get(i)).getColumnOffset(), ((ScreenInputField)inputFields.get(i)).getMaxValue());
                  if (field != null && field.isEntryField()) {
                     return (ScreenInputField)inputFields.get(i);
                  }
               }
            }
         }
      } catch (Exception e) {
         this.logger.system_out_write("Northwind Exception in isReformattedFieldAtPosition: " + e);
      } catch (Throwable t) {
         return screenInputField;
      }

      return screenInputField;
   }

   public boolean isAutoAdvance() {
      return this.autoAdvance;
   }

   public boolean isFieldAligned() {
      return this.aligned;
   }

   private boolean isEnterNeeded() {
      return this.enterNeeded;
   }

   private boolean isTabbed() {
      return this.ignoreScreen;
   }

   /**
    * Coordinates are 1-based. A relative request is shifted by the current view offsets, then
    * clamped to 1 through getRows() and 1 through getColumnCount(). A touch is sent only when the
    * cursor would actually move.
    */
   public void mouseMove(TCLPS ps, boolean relative) {
      try {
         int newColumn = this.session.getCursorCol();
         int newRow = this.session.getCursorRow();
         if (relative) {
            this.logger.send_to_log("mouse_move(): Processing request to move cursor to relative row " + newRow + " and col " + newColumn);
         } else {
            this.logger.send_to_log("mouse_move(): Processing request to move cursor to absolute row " + newRow + " and col " + newColumn);
         }

         if (relative) {
            newColumn += this.getStartCol();
            newRow += this.getStartRow();
            this.logger.send_to_log("mouse_move(): Adjusted cursor position to absolute row " + newRow + " and col " + newColumn);
         }

         if (newRow < 1) {
            newRow = 1;
         }

         if (newColumn < 1) {
            newColumn = 1;
         }

         if (newRow > this.getRows()) {
            newRow = this.getRows();
         }

         if (newColumn > this.getColumnCount()) {
            newColumn = this.getColumnCount();
         }

         this.logger.send_to_log("mouse_move(): Session cursor is currently at row " + ps.GetCursorRow() + " and col " + ps.GetCursorCol());
         if (newRow == ps.GetCursorRow() && newColumn == ps.GetCursorCol()) {
            this.logger.send_to_log("mouse_move(): No cursor movement required because cursor is already positioned properly.");
         } else {
            this.logger.send_to_log("mouse_move(): Now moving cursor to row " + newRow + " and col " + newColumn);
            ps.sendTouch(newRow, newColumn);
         }
      } catch (Exception e) {
         this.logger.system_out_write("NorthwindTACLPSEvents Exception in mouse_move: " + e);
      }

   }

   /**
    * The offset is capped so the view never scrolls past the last row. With 24 rows and a height
    * of 16, the largest offset is 8. A terminal taller than the screen is first cut to its row
    * count, so the cap becomes 0.
    */
   public void moveDown(int amount) {
      if (!this.hasReformattedFields()) {
         int height = this.screenState.getTerminalHeight();
         if (height > this.getRows()) {
            height = this.getRows();
         }

         int offset = this.getStartRow() + amount;
         if (offset > this.getRows() - height) {
            offset = this.getRows() - height;
         }

         this.setLastCase(offset);
      }

   }

   /**
    * The offset never goes below column 0.
    */
   public void moveLeft(int amount) {
      if (this.hasReformattedFields()) {
         this.selectAdjacentPage(true);
      } else {
         int offset = this.getStartCol() - amount;
         if (offset < 0) {
            offset = 0;
         }

         this.setDelay(offset);
      }

   }

   /**
    * With reformatted fields, left and right page between pages instead of scrolling. With 132
    * columns and a width of 80, the largest offset is 52.
    */
   public void moveRight(int amount) {
      if (this.hasReformattedFields()) {
         this.selectAdjacentPage(false);
      } else {
         int width = this.screenState.getTerminalWidth();
         if (width > this.getColumnCount()) {
            width = this.getColumnCount();
         }

         int offset = this.getStartCol() + amount;
         if (offset > this.getColumnCount() - width) {
            offset = this.getColumnCount() - width;
         }

         this.setDelay(offset);
      }

   }

   public void moveUp(int amount) {
      if (!this.hasReformattedFields()) {
         int offset = this.getStartRow() - amount;
         if (offset < 0) {
            offset = 0;
         }

         this.setLastCase(offset);
      }

   }

   /**
    * Reports the entry fields visible in the current viewport. A pass over rows 1 to getRows()
    * replaces the stored list, while any other pass appends to it.
    */
   private void processGuiFields(int startRow, int endRow, TCLFieldList fieldList, char[] screenChars, int rowOffset, int columnOffset, int visibleRows, int visibleColumns, int totalRows, int totalColumns, int cursorPosition) {
      try {
         boolean fullScreen = false;
         if (startRow == 1 && endRow == this.getRows()) {
            fullScreen = true;
         }

         // This returns before clearing, so a full-screen pass with no fields keeps the old
         // entries and sends nothing.
         if (fieldList.isEmpty()) {
            return;
         }

         int previousSize = this.fieldEntries.size();
         if (fullScreen) {
            this.fieldEntries.clear();
            this.fieldEntries.trimToSize();
         }

         ArrayList updates = new ArrayList();
         if (visibleColumns > totalColumns) {
            visibleColumns = totalColumns;
         }

         if (visibleRows > totalRows) {
            visibleRows = totalRows;
         }

         int firstColumn = columnOffset + 1;
         int lastColumn = columnOffset + visibleColumns;
         int firstRow = rowOffset + 1;
         int lastRow = rowOffset + visibleRows;

         for(int index = 0; index < fieldList.GetFieldCount(); ++index) {
            TCLField field = (TCLField)fieldList.get(index);
            if (field.isEntryField()) {
               int row = field.GetStartRow() + 1;
               if (row >= startRow && row <= endRow && row >= firstRow && row <= lastRow) {
                  int fieldStart = field.GetStartCol() + 1;
                  int fieldEnd = fieldStart + field.GetLength() - 1;
                  // Accepts fields that start in view, end in view, or span the whole view.
                  if (fieldStart >= firstColumn && fieldStart <= lastColumn || fieldEnd >= firstColumn && fieldEnd <= lastColumn || fieldStart < firstColumn && fieldEnd > lastColumn) {
                     // Example: with columnOffset 10 and 20 visible columns, columns 11 to 30
                     // show. A field spanning columns 5 to 14 is cut to 11 to 14, length 4. On row
                     // 3 of an 80-column screen, bufferPos is 160 + 11 = 171, 1-based, so the text
                     // starts at array index 170.
                     int visibleStart = fieldStart;
                     if (visibleStart < columnOffset + 1) {
                        visibleStart = columnOffset + 1;
                     }

                     int visibleEnd = fieldEnd;
                     if (fieldEnd > columnOffset + visibleColumns) {
                        visibleEnd = columnOffset + visibleColumns;
                     }

                     int length = visibleEnd - visibleStart + 1;
                     int bufferPos = (row - 1) * totalColumns + visibleStart;
                     // Every occurrence of the separator string is shown as a space.
                     String text = (new String(screenChars, bufferPos - 1, length)).replace(this.separator, " ");
                     int cursorOffset = 0;
                     // The range includes the position just past the last visible char. In the
                     // example above, a cursor at 173 gives offset 3.
                     if (cursorPosition >= bufferPos && cursorPosition <= bufferPos + length) {
                        cursorOffset = cursorPosition - bufferPos + 1;
                     }

                     // Column and row are sent relative to the viewport.
                     ScreenField screenField = this.session.newScreenField(visibleStart - columnOffset, row - rowOffset, length, 1, bufferPos, bufferPos, cursorOffset, false, text, "", "");
                     this.fieldEntries.add(screenField);
                     updates.add(screenField);
                  }
               }
            }
         }

         // all previously reported fields are gone: send an empty clearing entry
         if (this.fieldEntries.size() == 0 && previousSize > 0) {
            updates.add(this.session.newScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
         }

         if (updates.size() > 0) {
            // The second argument is true for partial-screen passes.
            this.session.sendFields(updates, !fullScreen);
         }
      } catch (Exception e) {
         this.logger.system_out_write("NorthwindTACLPSEvents: processGUIFields() Exception: " + e);
      }

   }

	private boolean doFlag = false;

	private boolean cursorField = false;


	// Finds the tap spots on the changed rows and adds them as graphical buttons.
	protected void processTapSpots(int startRow, int endRow, char[] extended, TCLFieldList fields, int offset, int startCol, int mincols, int minrows, int maxrows, int maxcols) {
		try {

			// Delimiters: Normally, these apply when you want to check
			// whether the token is preceded and followed by any of the
			// characters in the delimiter string. If a token is at the
			// start or end of a row, there is no character before/after the
			// token. In this case, we assume that a delimiter is present
			// and allow the code to potentially consider that spot (as long
			// as it is in a spot defined in the rule).
			String delimiters = session.getAltSession().getRecognizer().getSeparators();

			// Determine if we have a full update of the tap spots.
			boolean fullScreen = false;

			if (startRow == 1 && endRow == getRows()) {
				fullScreen = true;
			}

			// How many tap spots do we have.
			int bsize = graphicalButtons.size();

			ArrayList tapSpots = new ArrayList();

			// If we have a full screen update then clear all tap spots.
			if (fullScreen) {
				graphicalButtons.clear();
				graphicalButtons.trimToSize();
			}

			// Edge check on rows and columns.
			if (minrows > maxcols) {
				// minrows is used as the characters per row and mincols as the number of rows, so
				// each is capped to the width and height.
				minrows = maxcols;
			}

			if (mincols > maxrows) {
				mincols = maxrows;
			}

			//  Setup the variables for the loops.
			int dpos = offset * maxcols + startCol;
			// dpos is the first cell of the region and eval is one row-stride past its last row,
			// e.g. offset 2, startCol 0, maxcols 80 gives dpos 160; mincols 5 gives eval 560.
			int eval = dpos + (mincols * maxcols);

			// Build a string array of data from presentation space.
			int x = 0;
			String[] data = new String[mincols];
			for (int stz = dpos; stz < eval; stz+= maxcols) {
				// Each row slice starts maxcols after the previous one and is minrows characters
				// long.
				data[x++] = new String(extended, stz, minrows);
			}

			// Initialize the variables used in the loop.

			// Tokenizer variables.
			StringTokenizer token = null;
			String actionToken = null;

			// Looping variables.
			int xyz = -1;
			int substage = 0;
			int stage = 0;
			int stageLen = 0;
			int stageEnd2 = 0;
			int stageEnd = 0;
			int stageStart = 0;
			int yyy = 0;

			// Rule variables.
			String pattern = "";
			String replacement = "";

			// For loop to process tap spot and generate graphical buttons and markup.
			for (int zzz = 0; zzz < mincols; zzz++) {
				// Only process the tap spots on the rows changed, and skip blank rows.
				if ((zzz + offset + 1 >= startRow && zzz + offset + 1 <= endRow) && data[zzz].trim().length() > 0) {

					// There is at least one delimiter defined so we will use the standard tap spots
					// tokenize using the delimiters and compare each token to the tap_spot rules.
					if (delimiters.length() != 0) {
						// For standard tokenize on the delimiters.
						token = new StringTokenizer(data[zzz], delimiters);
						while (token.hasMoreTokens()) {
							String t = token.nextToken();

							// We have a tap spot match on the current token, setup the action.
							int tsindex = session.getAltSession().getRecognizer().indexOfTapFrom(t);
							if (tsindex >= 0) {
								// Get the starting and ending row for the click spot and compare to the current row.
								int cr = zzz + offset + 1;
								int srow = session.getAltSession().getRecognizer().getTapMinRow(tsindex);
								int erow = session.getAltSession().getRecognizer().getTapMaxRow(tsindex);

								// If the starting (and ending) row is 0, then apply to all rows.
								if ((srow == 0 && erow == 0) || (cr >= srow && cr <= erow)) {
									// Grab the value.
									actionToken = session.getAltSession().getRecognizer().getTapCaption(tsindex);

									// If no value is supplied, use the token.
									if (actionToken.length() == 0) {
										actionToken = t;
									}

									addTapSpot(data[zzz], t, session.getAltSession().getRecognizer().getTapTo(tsindex), actionToken, dpos, eval, zzz, maxcols, extended, fields, delimiters, tapSpots, false);
								}
								// A token matching a rule is never tried as a tap number, even
								// when its row is outside the rule's rows.
								continue;
							}

							// To support tap_numbers.
							if (session.getAltSession().isDefaultOrTrue()) {
								try {
									// Parsed only to test that the token is numeric; any failure
									// means no tap number.
									Integer.parseInt(t);
									addTapSpot(data[zzz], t, "[tap_number]", t, dpos, eval, zzz, maxcols, extended, fields, delimiters, tapSpots, true);
								} catch (Exception e) {
									// Not a number, no tap spot.
								}
							}
						}

					// There are no delimiters defined so we will just find the tap spots on the presentation space.
					} else {
						token = null;
						String t = "";
						actionToken = "";

						int currow = 0;

						// Loop through all tap spots strings.
						for (int s = 0; s < session.getAltSession().getRecognizer().getTapCount(); s ++) {
							// Current row.
							currow = zzz + offset + 1;

							// Start and end rows for the tap spot.
							stage = session.getAltSession().getRecognizer().getTapMinRow(s);
							substage = session.getAltSession().getRecognizer().getTapMaxRow(s);

							// Process the tap spot if the current row is within the rule's rows
							// or if the start row and end row are not supplied
							if ((stage == 0 && substage == 0) || (currow >= stage && currow <= substage)) {
								t = session.getAltSession().getRecognizer().getTapFrom(s);
								session.getAltSession().getRecognizer().getTapTo(s);
								// Check for regex markup.
								if (t.startsWith("[regex]")) {
									try {
										// Get the value for the tap spot.
										actionToken = session.getAltSession().getRecognizer().getTapCaption(s);

										// Check for caption markup.
										int captionPos = 0;
										int captionLen = 0;

										// Split off a leading [rgb ...] markup; it is put in front of the value later.
										String sfx = "";
										if (actionToken.startsWith("[rgb ")) {
											int pos = actionToken.indexOf(']', 5);
											// When no ']' follows, pos is -1, so sfx stays empty
											// and the value is unchanged.
											if (pos < actionToken.length()) {
												sfx = actionToken.substring(0, pos + 1);
												actionToken = actionToken.substring(pos + 1);
											}

										}

										if (actionToken.length() >= 11 && actionToken.startsWith("[caption ")) {
											try {
												int epos = actionToken.indexOf(']');
												if (epos >= 0) {
													// The text after "[caption " (9 chars) is either
													// "pos,len" or "len". "[caption 2,5]Go" gives
													// captionPos 2, captionLen 5 and value "Go";
													// "[caption 5]" leaves captionPos 0.
													String[] sep = actionToken.substring(9, epos).split(",");
													if (sep.length == 2) {
														captionPos = Integer.parseInt(sep[0].trim());
														captionLen = Integer.parseInt(sep[1].trim());
													} else {
														captionLen = Integer.parseInt(actionToken.substring(9, epos));
													}
													actionToken = actionToken.substring(epos + 1);
												}
											} catch (Exception e2) {
												// Bad [caption] markup, ignore
												captionLen = 0;
											}

										}

										// Strip the [regex] markup to get the expression.
										pattern = t.substring(7);

										// Create a pattern.
										String subdata = data[zzz];
										Pattern p = Pattern.compile(pattern);

										// Create a matcher from the subdata and the pattern.
										Matcher m = p.matcher(subdata);

										// Loop through all values matching the regex expression, keep track
										// of the start position and length - this will be used to add markup.
										while (m.find()) {
											// Get the replacement value from the value field.
											replacement = actionToken;

											// Check for regex markup in the replacement and perform the
											// regex replacement on the the value if required.
											String lookforregex = session.getAltSession().getRecognizer().getTapTo(s);

											// See if any grouping is required.
											Matcher m2 = p.matcher(data[zzz].substring(m.start(), m.end()));
											// Re-matching only the matched text lets replaceAll
											// fill $n group references from this occurrence alone.
											if (m2.find()) {
												lookforregex = m2.replaceAll(lookforregex);
											}

											// Handle the multiple [regex] cases.
											if (captionLen > 0 && replacement.length() == 0) {
												stage = m.end() + captionPos;
												stageLen = captionLen;
												if (stage < 0) {
													stage = 0;
												}

												// stage + stageLen is the end index, so with a
												// match ending at 10, captionPos 2 and captionLen 5
												// the caption is read from index 12 up to, not
												// including, 17. stage and stageLen hold columns
												// here; the row test for this rule has already run.
												if (stage + stageLen <= minrows) {
													replacement = subdata.substring(stage, stage + stageLen).trim();
												} else {
													// If stage itself is past minrows, substring throws,
													// and the catch below ends this rule's remaining
													// matches on the row.
													replacement = subdata.substring(stage, minrows).trim();

													if (m.start() + stageLen > minrows) {
														stageLen = minrows - m.start();
													}
												}
											} else if (replacement.length() > 0) {
												m2 = p.matcher(data[zzz].substring(m.start(), m.end()));
												if (m2.find()) {
													replacement = m2.replaceAll(replacement);
												}

												// Button width is the match length unless a caption
												// length overrides it.
												stageLen = m.end() - m.start();

												if (captionLen > 0) {
													stageLen = captionLen;
												}
											} else {
												// With neither value nor caption, the matched text
												// itself is the button text.
												replacement = data[zzz].substring(m.start(), m.end());
												stageLen = m.end() - m.start();
											}

											// Look for and replace any expanded tokens in to the replacement value.
											replacement = EspUtility.processSubstitutions(this.expandTokens(this.recognizer.substituteVariables(replacement)), session.getSessionName().trim(), session.getUsername(), session.getDeviceName(), session.getHostName(), session.getDeviceModel(), session.getDeviceId(), logger, session.getAltSession().getRegexGroups(), true);
											// Look for and replace any variables in the replacement value.
											replacement = session.substituteUserVariables(replacement);

											// Look for and replace any expanded tokens in the action value.
											lookforregex = EspUtility.processSubstitutions(this.expandTokens(this.recognizer.substituteVariables(lookforregex)), session.getSessionName().trim(), session.getUsername(), session.getDeviceName(), session.getHostName(), session.getDeviceModel(), session.getDeviceId(), logger, session.getAltSession().getRegexGroups(), true);

											 // Add the tapspot, after replacing any variables in the action value.
											addTapSpotWithoutDelimiters(stageLen, session.substituteUserVariables(lookforregex), sfx + replacement, dpos, zzz, m.start(), maxcols, extended, fields, tapSpots);
										}
									} catch (Exception e2) {
										logger.system_out_write("TalteLorTACLPSEvents processGUITapSpots() Regex Exception: " + e2);
									}

								// Non regex spot found.
								// Find the string and search for more matching string on the same row.
								} else {
									// Get the position of the first spot found.
									yyy = data[zzz].indexOf(t);

									// While we have find matches, keep searching the row for the same match.
									while (yyy >= 0) {
										// Got a valid match spot.
										// Set the substitute variable.
										actionToken = session.getAltSession().getRecognizer().getTapCaption(s);
										if (actionToken.length() == 0)
											actionToken = t;

										// Add the tapspot.
										addTapSpotWithoutDelimiters(t.length(), session.getAltSession().getRecognizer().getTapTo(s), actionToken, dpos, zzz, yyy, maxcols, extended, fields, tapSpots);

										// In order to handle tapspots for multiple occurrences of the same tapspot
										// text on a single row, have to loop through to find all the indexes for
										// the tapspot token to create a hotspot for each index.
										yyy = data[zzz].indexOf(t, yyy + 1);
									}
								}
							}
						}
					}
				}
			}

			// All tap spots are gone after some existed before: add an empty tap spot.
			if (graphicalButtons.size() == 0 && bsize > 0) {
				tapSpots.add(session.newTapSpot(0, 0, 0, 0, "", "", 0));
			}

			if (tapSpots.size() > 0) {
				// Full updates replace the session's spots; partial updates pass true.
				session.sendButtons(tapSpots, fullScreen ? false : true);
			}

		} catch (Exception e) {
			logger.system_out_write("TalteLorTACLPSEvents processGUITapSpots() Exception: " + e);
		}
	}

	private void addTapSpot(String subdata, String token, String replacement, String action, int dpos, int eval, int zzz, int maxcols, char[] extended, TCLFieldList fields, String delimiters, ArrayList tapSpots, boolean isNumber) {

		// Click variables.
		int tokenPos = 0;
		int pos = -1;
		int absPos = 0;

		// Tap spot variables.
		int tokenLen = 0;
		boolean valid = true;
		boolean singleton = true;
		TCLField field = null;

		// Left and right character variables.
		char lch = (char)27; // Default to escape for out of bounds check.
		// lch and rch keep the previous hit's characters across passes; they are read only when
		// the token is not at that edge.
		char rch = (char)27; // Default to escape for out of bounds check.

		try {
			do {
				pos = subdata.indexOf(token, tokenPos);
				if (pos >= 0) {
					tokenPos = pos + 1;
					tokenLen = token.length();
					// Absolute presentation-space offset of the hit, matching the indexing used
					// for extended and FindField.
					absPos = dpos + (zzz * maxcols) + pos;
					valid = true;

					// Check if we are at the edge of the row.
					boolean leftEdge = (absPos == dpos + (zzz * maxcols));
					boolean rightEdge = ((absPos + tokenLen) - 1 == dpos + (zzz * maxcols) + (subdata.length() - 1));

					// Check if either of the possible delimiters occur to the left or right of the text.
					if (!leftEdge) {
						lch = extended[absPos - 1];
					}

					if (!rightEdge) {
						// The delimiter check rejects hits inside longer words, e.g. "10" in "100
						// 10" is skipped at 0 and accepted at 4.
						rch = extended[absPos + tokenLen];
					}

					// If we are not at the left edge and the left character is not in the list of delimiters, then it is not a tap spot.
					if (!(leftEdge) && delimiters.indexOf(lch) < 0) {
						// In a do-while, continue jumps to the pos >= 0 test, so the search goes
						// on from tokenPos, which was already advanced.
						continue;
					}

					// If we are not at the right edge and the right character is not in the list of delimiters, then it is not a tap spot.
					if (!(rightEdge) && delimiters.indexOf(rch) < 0) {
						continue;
					}

					// Only add hotspot for tokens that are not entry fields
					// (i.e., not input fields or the cursor field)
					singleton = true;
					// Tokens lying in entry fields never become buttons.
					field = fields.FindField(absPos);
					if (field != null) {
						singleton = !field.isEntryField();
					}

					// Max number to handle.
					if (singleton && isNumber) {
						singleton = Integer.parseInt(token) <= session.getDeviceSettings().getTapNumberMaxValue();
						if (singleton) {
							// A tap number is accepted only when it starts at index 1 of the row,
							// the second column, and its value does not exceed the map's max tap
							// number.
							singleton = (pos + 1 >= 2 && pos + 1 <= 2);
						}
					}


					if (singleton) {
						if (isNumber) {
							// Grab the mouse position.
							replacement = "[mouse " + (zzz + 1) + "," + (pos + 1) + "]";
						}
						// [hide] covers the token with spaces instead of adding a button.
						if (replacement.equals("[hide]")) {
							// We need to "hide" spot by covering with spaces.
							session.sendXYPrint(pos, zzz, StringUtil.repeat(' ', tokenLen), 1);
						} else {
			            	replacement = replacement.replace("[button_row]", Integer.toString(zzz+1));

							// Create a TapSpot for this tapspot.
							DeviceSession.TapSpot spot = session.newTapSpot(pos+1, zzz+1, tokenLen, 1, action, replacement, 0);

							// Add to the graphical button list and to the list for the session.
							graphicalButtons.add(spot);
							tapSpots.add(spot);
						}
					}

				}
			} while (pos >= 0);
		} catch (Exception e) {
			logger.system_out_write("TalteLorTACLPSEvents processGUITapSpotAdd() Exception: " + e);
		}

	}

	// Adds a tap spot found without delimiter checks, unless it lies in an entry field.
	private void addTapSpotWithoutDelimiters(int matchLen, String matchAction, String matchValue, int dpos, int zzz, int pos, int maxcols, char[] extended, TCLFieldList fields,
			ArrayList tapSpots) {

		// Click variables.
		int absPos = dpos + (zzz * maxcols) + pos;

		boolean singleton = true;

		try {
			// Only add hotspot for tokens that are not entry fields
			// (i.e., not input fields or the cursor field)
			TCLField field = fields.FindField(absPos);
			if (field != null) {
				singleton = !field.isEntryField();
			}

			if (singleton) {
				// Handle the [hide] markup.
				if (matchAction.equals("[hide]")) {
			         // Hidden spots use the row-relative pos and zzz, not absPos.
			         session.sendXYPrint(pos, zzz, StringUtil.repeat(' ', matchLen), 1);
				} else {
	            	matchAction = matchAction.replace("[button_row]", Integer.toString(zzz+1));

					// Create a TapSpot for this tapspot.
					DeviceSession.TapSpot spot = session.newTapSpot(pos+1, zzz+1, matchLen, 1, matchValue, matchAction, 0);

					// Add to the graphical button list and to the list for the session.
					graphicalButtons.add(spot);
					tapSpots.add(spot);
				}
			} else {
				logger.send_to_log("TalteLorTACLPSEvents processGUITapSpotAddNoDelimiters() found the spot exists in an input field.");
			}

		} catch (Exception e) {
			logger.system_out_write("TalteLorTACLPSEvents processGUITapSpotAddNoDelimiters() Exception: " + e);
		}


	}



	// Format errors generated by the event handling.
	public void PSNotifyError(TCLPS psid, TCLErr errInfo) {
		logger.system_out_write("PSNotifyError: " + errInfo.GetMsgText());
	}

	// Process terminal update events.
	public void PSNotifyEvent(TCLPSEvent tclPSEvent) {
		// Events are handled one at a time per presentation space.
		synchronized(presentationSpace) {
			try {
				if (!session.isAwaitingAck()) {
					return;
				}

				// Mark event processing as active.
				setProcessing(true);

				logger.send_to_log("-------------------------------------------");
				logger.send_to_log("Processing presentation space update event.");

				// Zero while an update is being processed; the finally block stamps the finish
				// time.
				lastUpdateTime = 0L;

				TCLPS ps = tclPSEvent.GetPS();

				// Cells on the screen, e.g. 80 and 24 give 1920.
				screenLength = getColumns() * getRows();

				int cursorRow = ps.GetCursorRow();
				int cursorCol = ps.GetCursorCol();
				int cursorPos = ps.GetCursorPos();

				char[] screen = new char[screenLength + 1];
				ps.GetScreen(screen, screenLength + 1, 1);

				char[] attrs = new char[screenLength + 1];

				// Get the attributes.
				boolean cursorChanged = isCursorMoved();
				// attrs is filled only when the cursor moved; otherwise it stays all zero.
				if (cursorChanged) {
					ps.GetScreen(attrs, screenLength + 1, 4);
				}

				// Get the color attributes.
				char[] colors = new char[screenLength + 1];
				ps.GetScreen(colors, screenLength + 1, 32);

				// Get the extended attributes.
				char[] extended = new char[screenLength + 1];
				ps.GetScreen(extended, screenLength + 1, 2);

				TCLFieldList fields = ps.GetFieldList();

				// Get the range of the update.
				int sx = tclPSEvent.GetStart();
				int ex = tclPSEvent.GetEnd();

				// The end of the range is clamped to the screen length.
				if (ex > screenLength) {
					logger.send_to_log("PSNotifyEvent: ****** thisEvent.GetEnd() returned " + tclPSEvent.GetEnd());
					ex = screenLength;
				}

				// All three branches make the same call; only the log line differs.
				if ((sx == ex) || (ex < sx)) {
					logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for single character or cursor reposition");
					displayCurrentScreen(ps, sx, ex, screen, colors, extended, fields, attrs, cursorRow, cursorCol, cursorPos);
				} else if (sx == 1 && ex >= screenLength - getColumns()) {
					logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for full screen update");
					displayCurrentScreen(ps, sx, ex, screen, colors, extended, fields, attrs, cursorRow, cursorCol, cursorPos);
				} else {
					logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for partial screen update.");
					displayCurrentScreen(ps, sx, ex, screen, colors, extended, fields, attrs, cursorRow, cursorCol, cursorPos);
				}
			    // Stored after display so the next event compares against this cursor position.
			    lastCursorPos = cursorPos;
			} catch (Exception e) {
				logger.system_out_write("TalteLor ReformatListener Exception in PSNotifyEvent: " + e);
				e.printStackTrace();
			} finally {
				// This finally block also runs on the early return above, so the flag is cleared
				// and the finish time stamped even when updates are disabled.
				setProcessing(false);
				lastUpdateTime = new Date().getTime();
			}
		}
	}

	// Process session terminate events.
	public void PSNotifyStop(TCLPS psid, int reason) {
		logger.send_to_log("PSNotifyStop: Reason " + reason);
	}


	public void setRecognitionPending() {
		this.cursorVisible = true;
	}

	protected void reformatScreen(TCLPS psid) {
		if (this.reformattedScreen != null) {
			this.reformattedScreen.buildReformattedScreen2(psid, screenLength, this);
		}
	}





	// The flag is not used; forced recognition always repaints.
	protected void processForcedRecognition(boolean RepaintScreen) {
		logger.send_to_log("recognitionForcedEvent: Processing Forced Recognition Event...");
		try {
			if (!isInitialized()) {
				return;
			}

			int fullLength = getColumns() * getRows();
			char[] screen = new char[fullLength + 1];
			this.presentationSpace.GetScreen(screen, fullLength, 1);

			// Index 1 is matched against each screen's getLength() in findMatchingScreen.
			if (processRecognition(this.presentationSpace, screen, true, 1)) {
				if (!this.recognizer.matchesScreen(logger)) {
					logger.send_to_log("recognitionForcedEvent: Recognized screen not shown.");
					return;
				} else if (this.reformattedScreen != null) {
					logger.send_to_log("recognitionForcedEvent: Reformatted screen processed.");
					return;
				}
			}
			logger.send_to_log("recognitionForcedEvent: Setting Screen Recognition to false.");
			// Recognition is turned off unless a recognized screen is hidden or reformatted.
			this.setDoScreenRecognition(false);
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in recognitionForcedEvent: " + e);
		}

	}

	private ScreenRecognizer2 findMatchingScreen(TCLPS psid, int index) {
		try {
			// ** Determine which screen is displayed
			TCLScreenReco screenReco = new TCLScreenReco(psid);

			if (this.pendingFields.size() > 0) {
				// Only repeat-mode screens are tried, in list order; the first match wins.
				for (int index2 = 0; index2 < this.pendingFields.size(); index2++) {
					try {
						boolean match = false;
						ScreenRecognizer2 screen = (ScreenRecognizer2)pendingFields.get(index2);

						if (screen.isRepeatMode()) {
							match = screenReco.IsMatch(psid, screen.getTessRecognizer());

							if (match) {
								// A nonzero start count requires the cursor on that row and its
								// column within getIndex()..getOffset().
								if ((screen.getStartCount() != 0) &&
									(psid.GetCursorRow() != screen.getStartCount() || psid.GetCursorCol() < screen.getIndex() || psid.GetCursorCol() > screen.getOffset())) {
									match = false;
								}
								// A nonzero length must equal the index passed in.
								if (screen.getLength() != 0 && screen.getLength() != index) {
									match = false;
								}
								if (match) {
									screen.resetRepeatMode();
									// 1-based position of the matched screen in the list.
									this.emptyLines = index2 + 1;
									return screen;
								}
							}
						}
					} catch (Exception e2) {
						// A failing screen is skipped and the search continues.
						logger.system_out_write("TalteLor TCLPSEvents Exceoption in recognitionMatchScreens: " + e2);
					}
				}
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in recognitionMatchScreens: " + e);
		}

		return null;
	}

	private boolean processRecognition(TCLPS psid, char[] screen, boolean RepaintScreen, int index) {
		boolean success = false;
		try {
			try {
				ScreenRecognizer2 recognizedScreen = findMatchingScreen(psid, index);
				if (recognizedScreen == null) {
					logger.send_to_log("recognitionProcess: no recognized screen found");
					// Leaving a recognized screen runs its exit APIs and replaces the recognizer
					// before the name is cleared.
					this.autoResponseCount = 0;
					if (this.currentRecognition.length() > 0) {
						this.processHostApisOnExit(RepaintScreen, psid);
						this.recognizer = new ScreenRecognizer2(this.logger, this);
						this.currentRecognition = "";
						// The viewport is corrected while reformattedScreen is still set; it is
						// cleared only afterwards.
						if ((this.reformattedScreen != null) && (this.correctWindowPosition(psid, psid.GetCursorRow(), psid.GetCursorCol()))) {
							logger.send_to_log("recognitionProcess: correctWindowPosition() updated viewport location after reformatted screen");
						}
						this.reformattedScreen = null;
					}
				} else {
					String screenName = recognizedScreen.getTessRecognizer().GetName();
					logger.send_to_log("recognitionProcess: ***** Recognized screen number " + this.emptyLines + " of " + this.pendingFields.size() + ", '" + screenName + "' *****");
					// An enabled screen is processed again even when it repeats; otherwise only a
					// new screen name is.
					if (recognizedScreen.isEnabled() || !screenName.equals(this.currentRecognition)) {
						if (!screenName.equals(this.currentRecognition)) {
							// Exit APIs of the previous screen run before the recognizer is
							// switched.
							this.processHostApisOnExit(RepaintScreen, psid);
						}

						this.recognizer = recognizedScreen;
						this.recognizer.setSession(this);
						if ((isFull()) || (!isHidden())) {
							recognizedScreen.incrementCaseCount();
						}
						if (isFull()) {
							logger.send_to_log("recognitionProcess: Screen recognition instance #" + recognizedScreen.getCaseCount() + ", Host Event, Show this screen = " + recognizedScreen.matchesScreen(logger));
						} else {
							logger.send_to_log("recognitionProcess: Screen recognition instance #" + recognizedScreen.getCaseCount() + ", Non-Host Event, Show this screen = " + recognizedScreen.matchesScreen(logger));
						}

						session.setScreenRecoInactivityTimeout(logger, recognizedScreen.getScreenIndex());

						// Values are loaded before host APIs and auto-responses run, which read
						// them.
						this.recognizer.loadValues2(psid, logger, this.displayList);
						this.processHostApis(recognizedScreen, RepaintScreen, psid);
						this.processAutoResponses(psid, recognizedScreen, RepaintScreen);

						if (recognizedScreen.getPostScanDelay() >= 0 && session.getAltSession().isInputReady()) {
							logger.send_to_log("recognitionProcess: Interrupting Post Scan Delay.");
							try {
								session.interrupt();
							} catch (Exception e2) {
								// Getting here means that their was no thread to interrupt
							}
						}
						// currentRecognition still holds the previous name here; it is updated
						// only below.
						if (screenName.equals(this.currentRecognition)) {
							if (this.reformattedScreen != null) {
								this.reformattedScreen.buildReformattedScreen2(psid, screenLength, this);
								if (RepaintScreen) {
									logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Allow Duplicates)");
									this.refreshReformattedScreen(psid, false);
								} else {
									logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Allow Duplicates)");
								}
							}
						} else {
							this.currentRecognition = screenName;
						}
						success = true;
					} else {
						logger.send_to_log("recognitionProcess: Not responding to duplicate screen");
						if (this.reformattedScreen != null) {
							// cursorField set skips repainting the reformatted screen for
							// duplicates.
							if (!this.cursorField) {
								logger.send_to_log("recognitionProcess: Painting reformatted screen.");
								this.recognizer.loadValues2(psid, logger, this.displayList);
								this.reformattedScreen.buildReformattedScreen2(psid, screenLength, this);
								if (RepaintScreen) {
									logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Not Allow Duplicates)");
									this.refreshReformattedScreen(psid, false);
								} else {
									logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Not Allow Duplicates)");
								}
							} else {
								logger.send_to_log("recognitionProcess: Skipping reformatted screen update due to 'reformatCursorPositionOverride'.");
							}
						}
						success = true;
					}
				}
			} catch (Exception e) {
				logger.system_out_write("TalteLor Exception in recognitionProcess: " + e);
			}
		} catch (Throwable e) {
			// Any other error ends recognition with the result so far.
		}
		return success;
	}

	/**
	 * Runs one host API action chosen by its three-digit argument code. An empty device filter
	 * defers to isEndOfScreen. Unknown codes do nothing and log nothing.
	 */
	protected void processHostApi(String p_Argument, String p_Text, ScreenRecognizer2 p_Recognizer2, boolean logFormatErrors, String rule, String deviceName) {

		try {

			boolean runAction = false;
    		
    		// exit right away if device name filter does not allow action to be processed
			if (deviceName.length() == 0)
				runAction = this.isEndOfScreen();
			else if (deviceName.equals("*ALL"))
				// will perform the action on all device types
				runAction = true;
			else if (deviceName.startsWith("!"))
				// negation means that if the sessionType does NOT start with the value then perform it, otherwise don't
				runAction = !this.session.getDeviceModel().startsWith(deviceName.substring(1));
			else
				// otherwise perform it if the first digits match
				runAction = this.session.getDeviceModel().startsWith(deviceName);
			
			// if action can't run, log the reason and exit
			if (runAction == false) {
				// An empty filter means isEndOfScreen returned false, hence the different reason
				// in the log.
				if (deviceName.length() == 0)
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): API Number " + p_Argument + " is not processed because of partner configuration.");
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): API Number " + p_Argument + " is not processed because of Device Type Filter value of '" + deviceName + "'.");
				return;
			}

			// Perform action
			
    		if (p_Argument.equals("004")) { 				// send a message to host
				String l_Work = p_Recognizer2.substituteVariables(p_Text);
				l_Work = expandTokens(l_Work);
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Send Message '" + l_Work + "'");
				this.session.adminMessage(l_Work);
			}
			else if (p_Argument.equals("005")) { // client restart
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Client Restart");
				this.session.deviceCommand("02");
			}
			else if (p_Argument.equals("006")) { // device reboot
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Device Reboot");
				this.session.deviceCommand("03");
			}
			else if (p_Argument.equals("007")) { // device disconnect
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Device Disconnect");
				this.session.deviceCommand("07");
			}
			else if (p_Argument.equals("008")) { // terminate session
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Terminate Session");
				this.session.terminate(true);
			}
			else if (p_Argument.equals("009")) { // radio stats
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Radio Stats");
				this.session.deviceCommand("06");
			}
			else if (p_Argument.equals("010")) { // echo test
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Echo Test");
				this.session.deviceCommand("05");
			}
			else if (p_Argument.equals("011")) { // reload device configuration file
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Reload Device Configuration");
				this.session.deviceCommand("01");
			}
			else if (p_Argument.equals("012")) { // remote command
				
	    		boolean matchedDevice = true;
	    		String l_Work = p_Text;
	    		
	    		// parse the action text to see if it is for a specific device type
	    		if (!l_Work.startsWith("[intent]") && !l_Work.startsWith("[broadcast]")) {
		    		// Unless the text starts with [intent] or [broadcast], a leading "[TYPE]"
		    		// limits the command to devices whose type starts with TYPE, after a trailing
		    		// "*" is dropped. For "[CK7*]cmd" on device type "CK75" the type is "CK7" and
		    		// "cmd" runs. "[]" or a missing "]" leaves the text unchanged, and it runs on
		    		// every device.
		    		if (l_Work.startsWith("[")) {
		    			int at = l_Work.indexOf(']', 1);
		    			if (at > 1) {
		    				String type = l_Work.substring(1, at);
		    				if (type.endsWith("*")) // values may end with an asterisk
		    					type = type.substring(0, type.length() - 1);
		    				if (this.screenState.getDeviceType().startsWith(type))
		    					l_Work = l_Work.substring(at + 1);
			    			else {
		    					matchedDevice = false;
		    					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Remote Command for Device Type '" + type + "' does not apply to this device.");
			    			}
		    			}
		    		}
	    		}
	    		if (matchedDevice) {
	    			// The substitution order is recognizer command variables, command tokens,
	    			// field substitutions, then IQ variables.
	    			l_Work = p_Recognizer2.substituteVariables(l_Work, l_Work.startsWith("[broadcast]"));

	    			l_Work = expandTokens(l_Work, l_Work.startsWith("[broadcast]")); // expand any tokens before executing

	    			l_Work = EspUtility.processSubstitutions(l_Work, this.session.getClientLocalIp().trim(), this.session.getDeviceName(), this.session.getUserId(),
							this.session.getUsername(), this.session.getSessionName(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups(), true);

	    			l_Work = IqCommon.substituteIqVariables(l_Work, this.session.getPrompt(), this.session.getAltSession().getSessionOptions().getHostName(),this.session.getClientId(), this.logger);

	    			logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Remote Command = '" + l_Work + "'");
	    			this.session.sendDosExec(false, false, l_Work, false, logFormatErrors);
				}
			}
			else if (p_Argument.equals("013")) { // scanner control
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Scanner Control = '" + p_Text + "'");
				// Only '0', '1' and '2' send a command. Other first characters do nothing, and
				// empty text throws into the outer catch.
				if (p_Text.charAt(0) == '0')
					this.session.deviceCommand("09");
				else if (p_Text.charAt(0) == '1')
					this.session.deviceCommand("10");
				else if (p_Text.charAt(0) == '2')
					this.session.deviceCommand("24");
			}
			else if (p_Argument.equals("014")) { // beeper
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Beeper = '" + p_Text + "'");
				// Non-numeric text throws NumberFormatException, which the outer catch logs.
				this.session.beep(Integer.parseInt(p_Text));
			}
			else if (p_Argument.equals("016")) { // update user name
				String l_UserName = p_Recognizer2.substituteVariables(p_Text);
				l_UserName = expandTokens(l_UserName);
				l_UserName = EspUtility.processSubstitutions(l_UserName, this.session.getClientLocalIp().trim(), this.session.getDeviceName(), this.session.getUserId(),
						this.session.getUsername(), this.session.getSessionName(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
				// Truncation to 20 comes before the blank check, so only text that is empty after
				// substitution is refused.
				if (l_UserName.length() > 20)
					l_UserName = StringUtil.left(l_UserName, 20);
				if (l_UserName.length() > 0) {
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Update User Name = '" + l_UserName + "'");
					this.session.setUsername(l_UserName, "Recorded via Screen Recognition");
				}
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Update User Name cannot record a blank User ID");
			}
			else if (p_Argument.equals("017")) { // scanner soft trigger
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Scanner Soft-Trigger");
				this.session.deviceCommand("11");
			}
			else if (p_Argument.equals("018")) {
				String text = EspUtility.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getClientLocalIp().trim(), this.session.getDeviceName(), this.session.getUserId(),
						this.session.getUsername(), this.session.getSessionName(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing TTS = '" + text + "'");
				this.session.sendVoiceSupport("TTS",text);
			}
			else if (p_Argument.equals("019")) {
				// ASR, reconnect script and host input use the text as given, with no
				// substitution.
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing ASR = '" + p_Text + "'");
				this.session.sendVoiceSupport("ASR",p_Text);
			}
			else if (p_Argument.equals("020")) {
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Reconnect Script = '" + p_Text + "'");
				this.session.getAltSession().getSessionOptions().setReconnectScript(p_Text);
			}
			else if (p_Argument.equals("021")) {
				// Update Device Name
				String l_DeviceName = EspUtility.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getClientLocalIp().trim(), this.session.getDeviceName(), this.session.getUserId(),
						this.session.getUsername(), this.session.getSessionName(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
				// The name is cut to 10 characters. Unlike the user name, an empty result is still
				// applied.
				if (l_DeviceName.length() > 10)
					l_DeviceName = StringUtil.left(l_DeviceName, 10);
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Update Device Name = '" + l_DeviceName + "'");
				this.session.setDeviceName(l_DeviceName);
				// if usage tracking is on, then update the current session record
				if (this.session.isSecureSession()) {
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Recording Usage Tracking Device Name...");
					UsageTracker.getInstance().queueDeviceNameUpdate(this.session);
				}
			}
			else if (p_Argument.equals("022")) {
				// Update User Variable
				int l_Index = -1; // valid values are 1-10, stored internally as 0-9
				String l_Work = "";
			    try {
			    	// Text must be "N~value" or "NN~value". "3~ABC" gives index 3 and value "ABC",
			    	// stored at slot 2, and "10~X" gives slot 9. Text under 2 characters throws
			    	// and leaves the index at -1. With no tilde in the second or third place the
			    	// index stays -1 without an exception.
			    	if (p_Text.charAt(1) == '~') {
			    		// found the index in the first digit
			    		l_Index = Integer.parseInt(StringUtil.left(p_Text, 1));
			    		// The count drops the single digit and the tilde.
			    		l_Work = StringUtil.right(p_Text, p_Text.length() - 2); // ~
			    	}
			    	else if (p_Text.charAt(2) == '~') {
			    		// found the index in the first two digits (10)
			    		l_Index = Integer.parseInt(StringUtil.left(p_Text, 2));
			    		l_Work = StringUtil.right(p_Text, p_Text.length() - 3);
			    	}
			    }
			    catch (Exception ex) {
			    	// if an exception occurs, then the index will = -1, which will cause the error message to be sent below
			    	// this specifically triggers if the incoming text < 2 in length
                    logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Update User Variable Parsing Exception in '" + p_Text + "'");
			    }
			    // Values of 0 or above 10 parse fine but are refused here.
			    if (l_Index < 1 || l_Index > 10)
                    logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Update User Variable found invalid index of " + l_Index);
                else {
                	l_Index--; // valid index = 1-10, stored as 0 to 9
                	l_Work = p_Recognizer2.substituteVariables(l_Work);
                	l_Work = EspUtility.processSubstitutions(expandTokens(l_Work), this.session.getClientLocalIp().trim(), this.session.getDeviceName(), this.session.getUserId(),
                			this.session.getUsername(), this.session.getSessionName(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
                    // The value is capped at 50 characters after substitution. The log below shows
                    // the zero-based slot.
                    if (l_Work.length() > 50)
                        l_Work = StringUtil.left(l_Work, 50);
                    logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Update User Variable Index = " + l_Index + ", Value = '" + l_Work + "'");
                    this.session.setUserVariable(l_Index, l_Work);
                }
			}
			else if (p_Argument.equals("023")) {
				// Set TTS Language
				String l_Work = p_Recognizer2.substituteVariables(p_Text);
				// Only recognizer variables are substituted here, not tokens or field
				// substitutions.
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Set TTS Language = '" + l_Work + "'");
				this.session.sendVoiceSupport("LANG",l_Work);
			}
			else if (p_Argument.equals("024")) {
				// Usage Activity
				if (this.session.isTerminalMode()) {
					String text = EspUtility.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getClientLocalIp().trim(), this.session.getDeviceName(), this.session.getUserId(),
							this.session.getUsername(), this.session.getSessionName(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Usage Activity '" + text + "'");
					UsageTracker.getInstance().addActivity2(this.logger, this.session.getPrompt(), this.session.getClientId(), this.session.getUsername(), text);
				}
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Usage Activity is not enabled.");
			}
			else if (p_Argument.equals("025")) {
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing SIP Control = '" + p_Text + "'");
				// SIP control
				if (p_Text.charAt(0) == '0')
					this.session.deviceCommand("23");
				else if (p_Text.charAt(0) == '1')
					this.session.deviceCommand("22");
				else if (p_Text.charAt(0) == '2')
					this.session.deviceCommand("25");
				else if (p_Text.charAt(0) == '3')
					this.session.deviceCommand("26");
				else if (p_Text.charAt(0) == '4')
					this.session.deviceCommand("27");
				else if (p_Text.charAt(0) == '5')
					this.session.deviceCommand("28");
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): SIP Control = '" + p_Text + "' is an invalid value.");
			}
			else if (p_Argument.equals("026")) { // clear user name
				String user = this.session.getUsername().trim();
				// "[unidentified]" counts as no user. The user is recorded once more with the
				// activity as reason before being cleared. Reversing the two calls would leave the
				// user recorded.
				if (user.length() > 0 && !user.equals("[unidentified]")) {
					String activity = EspUtility.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getClientLocalIp().trim(), this.session.getDeviceName(), this.session.getUserId(),
							this.session.getUsername(), this.session.getSessionName(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Clear User Name = '" + user + "', Reason = '" + activity + "'");
					this.session.setUsername(user, activity);
					this.session.setUsername("", ""); // clear the user ID
				}
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Clear User Name API cannot be processed when no user is currently recorded.");
			}
			else if (p_Argument.equals("027")) { // show image dialog
                // parse out the image to show, in addition to any text after '~'
                String l_Work = EspUtility.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getClientLocalIp().trim(), this.session.getDeviceName(), this.session.getUserId(),
						this.session.getUsername(), this.session.getSessionName(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
                String l_PartialUrl = "";
                int at = l_Work.indexOf('~');
                // Text before the first '~' names the image and the rest is the partial URL, so
                // "logo.png~help" gives "logo.png" and "help". Without a '~' the whole text is the
                // image and the URL is empty.
                if (at >= 0) {
                    l_PartialUrl = l_Work.substring(at + 1);
                    l_Work = l_Work.substring(0, at);
                }
                logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Image Dialog for '" + l_Work + "'");
                this.session.transferGuiImage(0, 0, 0, 0, 0, l_Work, l_PartialUrl, "0", "0");
			}
			else if (p_Argument.equals("028")) { // save menu for processing at end of screen update
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Show SmartMenu (Pending Screen Update)");
				// Only the flag is set here. processHostApis clears it at the start of each pass,
				// so it covers the current screen update only.
				this.pendingSmartMenu = true;
			}
			else if (p_Argument.equals("029")) { // send JSON message directly to Evolve Server
				// Only an extra-seat value of exactly 1 allows this API.
				if (LicenseManager.getInstance().getExtraSeats() != 1)
					logger.send_to_log("recognitionProcessHostAPI() rejected an unlicensed Evolve Server Access Host API");
				else {
					// Data is "uri|json", split at the first '|': "events/scan|{}" gives URI
					// "events/scan" and JSON "{}". Only the JSON part gets substitutions, and the
					// URI is sent as written.
					int div = p_Text.indexOf("|");
					if (div >= 0) {
						String uri = p_Text.substring(0, div);
						String json = "";
						if (div < p_Text.length()) {
							json = p_Recognizer2.substituteVariables(p_Text.substring(div + 1));
							json = EspUtility.processSubstitutions(expandTokens(json), this.session.getClientLocalIp().trim(), this.session.getDeviceName(), this.session.getUserId(),
								this.session.getUsername(), this.session.getSessionName(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
							json = IqCommon.substituteIqVariables(json, this.session.getPrompt(), this.session.getAltSession().getSessionOptions().getHostName(), this.session.getClientId(), this.logger);
						}
						logger.send_to_log("recognitionProcessHostAPI: Processing Evolve Event with URI '" + uri + "' and JSON '" + json + "'");
						Reporter.getInstance().sendMessage(uri, json);
					}
					else
						logger.send_to_log("recognitionProcessHostAPI: Send Evolve Event API found malformed data: " + p_Text);
				}
			}
			else if (p_Argument.equals("030")) { // process printing API within action processing
				String text = EspUtility.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), this.session.getClientLocalIp().trim(), this.session.getDeviceName(), this.session.getUserId(),
						this.session.getUsername(), this.session.getSessionName(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
				// The job is started with the text length before the text is sent, and print
				// fields are cleared after. The text goes out as chars, so the length counts
				// chars.
				session.printOpen(this.screenState.getPrintDevice(), this.screenState.getPrintBaudRate(), this.screenState.getPrintDataBits(), this.screenState.getPrintParity(),
						this.screenState.getPrintStopBits(), this.screenState.getPrintFlowControl(), this.screenState.getPrintTimeout(), '0', this.screenState.isPrintThrottling(), true, text.length());
				this.session.printWrite(text.toCharArray(), this.screenState.getPrintTimeout(), true);
				this.session.printClose("", "");
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Printing and Automation '" + text + "'");
			}
			else if (p_Argument.equals("031")) { // SmartTiles API
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing SmartTiles Command '" + p_Text + "'");
				// The bare forms send fixed commands. "[tile_show ...]" and "[tile_refresh ...]"
				// pass the whole text on, with the refresh flag false or true. Anything else is
				// logged and ignored.
				if (p_Text.equals("[tile_show]"))
					session.deviceCommand("30");
				else if (p_Text.equals("[tile_hide]"))
					session.deviceCommand("31");
				else if (p_Text.equals("[tile_toggle]"))
					session.deviceCommand("32");
				else if (p_Text.startsWith("[tile_show ") && p_Text.endsWith("]"))
					session.getAltSession().processSmartTileShowID3(p_Text, false);
				else if (p_Text.startsWith("[tile_refresh ") && p_Text.endsWith("]"))
					session.getAltSession().processSmartTileShowID3(p_Text, true);
				else if (p_Text.equals("[tile_next]"))
					session.getAltSession().runSmartTileAction(2);
				else if (p_Text.equals("[tile_prev]"))
					session.getAltSession().runSmartTileAction(3);
				else if (p_Text.equals("[tile_cycle]"))
					session.getAltSession().runSmartTileAction(4);
				else
					logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Ignoring Unknown SmartTiles Command '" + p_Text + "'");
			}
			else if (p_Argument.equals("032")) { // menu ON and OFF
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Menu Control = " + p_Text);
				// A first character of '0' sends one command and any other character sends the
				// other. Empty text throws into the outer catch.
				if (p_Text.charAt(0) == '0')
					session.deviceCommand("39");
				else
					session.deviceCommand("40");
			}
			else if (p_Argument.equals("033")) {
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Play Custom Sound File = " + p_Text);
				String l_Work = EspUtility.processSubstitutions(expandTokens(p_Recognizer2.substituteVariables(p_Text)), session.getClientLocalIp().trim(), session.getDeviceName(), session.getUserId(),
						session.getUsername(), session.getSessionName(), session.getDeviceModel(), logger, session.getAltSession().getRegexGroups());
				session.beep(l_Work);
			}
			else if (p_Argument.equals("034")) { // Send Host Input
				logger.send_to_log("recognitionProcessHostAPI(" + rule + "): Processing Send Host Input = " + p_Text);
				session.sendTaclMnemonic(p_Text, true);
			}
		} catch (Exception l_gEx) {
			// Everything is caught here, so a failing action reaches only this log, tagged with
			// the rule, and never the caller's loop.
			logger.system_out_write("Northwind Exception in recognitionProcessHostAPI(" + rule + "): " + l_gEx);
		}
    }

    private void processHostApis(ScreenRecognizer2 p_Recognizer2, boolean includeExits, TCLPS l_ScreenServer) {

    	try {

        	if (this.session.isStopped())
        		return;
             	
        	this.pendingSmartMenu = false; // set again by an entry that asks for the SmartMenu

        	if (p_Recognizer2.getActionCount() > 0) {
        		for (int i = 0; i < p_Recognizer2.getActionCount(); i++) {
        			// extract these values since they are used more than once
        			String l_ActionArgument = p_Recognizer2.getActionArgument(i);
        			String l_ActionText = p_Recognizer2.getActionMatch(i);
        			// Statuses starting with "*api" or equal to "*exit", in any case, are left out
        			// here. The *exit rules run only in processHostApisOnExit.
        			String l_ActionStatus = p_Recognizer2.getActionStatus(i);
        			
        			// skip *api and *exit rules
        			if (l_ActionStatus.toLowerCase().startsWith("*api") || l_ActionStatus.toLowerCase().equals("*exit"))
        				continue;
        			// Required rules are taken only when includeExits is true.
        			boolean required = p_Recognizer2.isActionRequired(i);
        			// A rule applies when its ID3 is "*ANY", when it is "*UNRECOGNIZED" and no
        			// screen is recognized, or when it equals the current recognition exactly.
        			String ruleID3 = p_Recognizer2.getActionTrigger(i);
            		// A non-numeric row or column throws here. The outer catch then ends the loop,
            		// so later rules in this pass are not processed.
            		int cursorRow = Integer.parseInt(p_Recognizer2.getActionCondition(i));
            		int cursorCol = Integer.parseInt(p_Recognizer2.getActionSelector(i));
            		String deviceName = p_Recognizer2.getActionName(i);
            		
            		// filter out actions that cannot be processed
            		if (required && !includeExits)
            			continue;
            		
            		// see if this rule applies to the current ID3
            		if ((ruleID3.equals("*ANY") == false) && (ruleID3.equals("*UNRECOGNIZED") == false || this.currentRecognition.length() > 0) && (ruleID3.equals(this.currentRecognition) == false))
            			continue;

            		// if processing has not stopped perform the requested action
                    if (p_Recognizer2.performAction(l_ActionStatus, "Host API", logger)) {

                    	// only if row/col match does the host API get processed
	                    int row = l_ScreenServer.GetCursorRow();
                		int col = l_ScreenServer.GetCursorCol();
                		
                		// A cursor position is enforced only when both row and column are
                		// non-zero, and then the cursor must sit exactly there. A row of 5 with a
                		// column of 0 matches any position.
                		if (cursorRow != 0 && cursorCol != 0 && (cursorRow != row || cursorCol != col))
                			continue;
                		
                		// The rule's status text serves as the rule name in log messages, and
                		// format errors are logged.
                		processHostApi(l_ActionArgument, l_ActionText, p_Recognizer2, true, l_ActionStatus, deviceName);
                    }
        		}
        	}
    	} catch (Exception l_gEx) {
			logger.system_out_write("Northwind Exception in recognitionProcessHostAPIs: " + l_gEx);
		}
    }

    // processes only the *exit rules of the screen recognizer
    private void processHostApisOnExit(boolean includeExits, TCLPS l_ScreenServer) {

        // This works on the recognizer field rather than a parameter and keeps only rules whose
        // status is "*exit" in any case. Unlike processHostApis, no performAction check gates
        // these rules. The required, ID3 and cursor filters are the same.
        try {

        	if (this.session.isStopped())
        		return;
             	
        	if (recognizer.getActionCount() > 0) {
        		for (int i = 0; i < recognizer.getActionCount(); i++) {
        			String l_Status = recognizer.getActionStatus(i);
        			if (!l_Status.toLowerCase().equals("*exit"))
        				continue;
        			
        			 // extract these values since they are used more than once
        			String l_Argument = recognizer.getActionArgument(i);
        			String l_Work = recognizer.getActionMatch(i);

        			boolean required = recognizer.isActionRequired(i);
        			String ruleID3 = recognizer.getActionTrigger(i);
            		int cursorRow = Integer.parseInt(recognizer.getActionCondition(i));
            		int cursorCol = Integer.parseInt(recognizer.getActionSelector(i));
            		String deviceTypeFilter = recognizer.getActionName(i);
            		
            		// filter out actions that cannot be processed
            		if (required && !includeExits)
            			continue;
            		
            		// see if this rule applies to the current ID3
            		if ((ruleID3.equals("*ANY") == false) && (ruleID3.equals("*UNRECOGNIZED") == false || this.currentRecognition.length() > 0) && (ruleID3.equals(this.currentRecognition) == false))
            			continue;

                    	// only if row/col match does the host API get processed
	                    int l_Row = l_ScreenServer.GetCursorRow();
                		int l_Col = l_ScreenServer.GetCursorCol();
                		if (cursorRow != 0 && cursorCol != 0 && (cursorRow != l_Row || cursorCol != l_Col))
                			continue;
                		
                		processHostApi(l_Argument, l_Work, recognizer, true, l_Status, deviceTypeFilter);
        		}
        	}
    	} catch (Exception l_gEx) {
			logger.system_out_write("Northwind Exception in recognitionProcessHostAPIsOnExit: " + l_gEx);
		}
    }

    /**
     * process auto-response rules and send the first matching non-empty response to the host
     * @param p_TCLPS		current TCLPS connection
     * @param p_Recognizer	instance of a ScreenRecognizer holding current SCR rules
     * @param p_ActionFilter when false, required rules are skipped
     */
    private void processAutoResponses(TCLPS p_TCLPS, ScreenRecognizer2 p_Recognizer, boolean p_ActionFilter)
    {
		try {
        	if (this.session.isStopped())
        		return;
        	if (p_Recognizer.getMatcherCount() > 0) {
        		// At most 10 auto-responses are counted in a row. Once the count reaches 10, this
        		// pass sends nothing, logs the limit and resets the count to 0, so the next pass
        		// may respond again. This method does not reset the count on a pass where rules
        		// exist but none fires.
        		if (this.autoResponseCount < 10) {
					for (int i = 0; i < p_Recognizer.getMatcherCount(); i++) {
						boolean required = p_Recognizer.isMatcherRequired(i);
	            		String ruleID3 = p_Recognizer.getMatcherTarget(i);			// ID3 where rule applies
	            		int cursorRow = Integer.parseInt(p_Recognizer.getMatcherCondition(i));
	            		int cursorCol = Integer.parseInt(p_Recognizer.getMatcherSelector(i));
	            		
	            		// filter out actions that cannot be processed
	            		if (required && !p_ActionFilter)
	            			continue;
	            		
	            		// see if this rule applies to the current ID3
	            		if ((ruleID3.equals("*ANY") == false) && (ruleID3.equals("*UNRECOGNIZED") == false || this.currentRecognition.length() > 0) && (ruleID3.equals(this.currentRecognition) == false))
	            			continue;

	            		// check whether the rule's action allows the auto-response
                        if (p_Recognizer.performAction(p_Recognizer.getMatcherArgument(i), "Auto Response", logger)) {
                        	
                        	// only if row/col match does the auto-response get processed
                        	int cursorRow2 = p_TCLPS.GetCursorRow();
                        	int cursorCol2 = p_TCLPS.GetCursorCol();
	                		if (cursorRow != 0 && cursorCol != 0 && (cursorRow != cursorRow2 || cursorCol != cursorCol2))
	                			continue;
	                		
                        	// A failure inside this block skips only this rule. A non-numeric row
                        	// or column above is caught by the outer handler and ends the whole
                        	// pass.
                        	try {
	                        	String l_Work = p_Recognizer.getMatcherText(i);
	            	    		logger.send_to_log("recognitionProcessAutoResponse: Processing auto-response '" + l_Work + "'");
	            	    		// Stripping comes before the emptiness check, so a response made
	            	    		// only of these tags counts as empty and the next rule is tried.
	            	    		if (l_Work.contains("[force_recognition]")) { // not allowed in an auto-response, strip it out
	            	    			logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_recognition] which is not allowed in an auto-response.");
	            	    			l_Work = l_Work.replace("[force_recognition]", "");
	            	    		}
	            	    		if (l_Work.contains("[force_reformat]")) { // not allowed in an auto-response, strip it out
	            	    			logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_reformat] which is not allowed in an auto-response.");
	            	    			l_Work = l_Work.replace("[force_reformat]", "");
	            	    		}
	            	    		// An empty response moves on to the next rule and leaves the count
	            	    		// unchanged.
	            	    		if (l_Work.length() == 0)
	            		    		logger.send_to_log("recognitionProcessAutoResponse: Auto-response is empty. Nothing to do.");
	            	    		else {
	            	    			// "[regexgroup 0]" clears the regex group matches and sends nothing
	            	    			if (l_Work.equals("[regexgroup 0]")) {
	            	    				this.session.getAltSession().clearRegexMatches();
		            	    			l_Work = "";
	            	    			}
	            	    			// The order here is field substitutions first, then recognizer
	            	    			// variables, tokens and input modifiers. Host API actions
	            	    			// instead substitute variables and tokens before field
	            	    			// substitutions. The voice script parse runs last and may use
	            	    			// up part or all of the text.
	            	    			l_Work = EspUtility.processSubstitutions(l_Work, this.session.getClientLocalIp().trim(), this.session.getDeviceName(), this.session.getUserId(),
	            							this.session.getUsername(), this.session.getSessionName(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
	            	    			l_Work = p_Recognizer.substituteVariables(l_Work);
	            	    			l_Work = expandTokens(l_Work);
	    							l_Work = this.session.substituteUserVariables(l_Work);
	    							String updatedWork = this.session.getAltSession().parseVoiceScript3(l_Work, false);
	    							// Only text left after the voice script parse goes to the
	    							// host. If none is left, nothing is sent, but the rule still
	    							// counts as processed.
	    							if (updatedWork.length() > 0) {
	    								logger.send_to_log("recognitionProcessAutoResponse: Sending remaining auto-response '" + updatedWork + "' to host.");
	    								p_TCLPS.sendKeys(updatedWork);
	    							}
	            	    			// A "[regexgroup 0]" rule reaches here with nothing sent, yet
	            	    			// it still counts toward the limit and ends the pass.
	            	    			this.autoResponseCount++; // remember that we processed an auto-response
	            	    			// Only the first rule that yields a non-empty response is
	            	    			// handled per pass. Later rules are not looked at.
	            	    			return;
	            	    		}
                        	} catch (Exception ex) {/* continue with the next rule */}
                        }
                    }
            	}
        		else {
        			// warn that the autoResponseCount has been exceeded
        			logger.send_to_log("recognitionProcessAutoResponse: Consecutive auto-response limit has been reached.");
        			this.autoResponseCount = 0;
        		}
        	}
        	else
        		// no auto-response rules: reset the consecutive auto-response count
        		this.autoResponseCount = 0;
 
    	} catch (Exception l_gEx) {
			logger.system_out_write("Northwind Exception in recognitionProcessAutoResponse: " + l_gEx);
		}
    }	
	private int lastCase;
	private int screenRows;
	private int screenCols;

	private boolean autoRecognitionInProgress = false;
	ArrayList graphicalFields;
	
	/**
	 * Recognition method that will look for a reformatted screen based on the current terminal height and width.
	 * Outside of tapped mode, or in tapped mode when the terminal size is unchanged and auto recognition is off,
	 * we look for an exact screen size match; otherwise we look for the largest page that will fit within the
	 * current terminal view.
	 * @param tc4 The terminal presentation space.
	 */
	private void selectReformattedScreen(TCLPS tc4, ScreenRecognizer2 recognition)
	{
		try
		{
			ScreenReformat reform0 = null;
			ScreenReformat reform1 = null;
			boolean buildScreenFlag = false;
			if (recognition.getReformatCount() > 0)
			{
				int screenHeight = screenState.getTerminalHeight();
				int screenWidth = screenState.getTerminalWidth();
				
				if (recognition.isTapped() == false || (recognition.isTapped() && getRows() == screenHeight && getColumns() == screenWidth && recognition.isAutoRecognize() == false))
				{
					logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen with exactly " + screenHeight + " rows and " + screenWidth + " columns.");
					for (int i = 0; i < recognition.getReformatCount(); i++)
					{
						reform1 = recognition.getReformat(i);
						if (reform1 != null && reform1.getWidth() == screenWidth && reform1.getHeight() == screenHeight)
						{
							if (reform1.getReformatIndex() == 1)  //only page 1 screens are considered
								reform0 = reform1;
						}
						// Stops at the first exact page-1 match, so the order of reformats decides
						// between duplicates of the same size.
						if (reform0 != null)
							break;
					}
				}
				else
				{
					logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen that will fit in " + screenHeight + " rows and " + screenWidth + " columns.");
					for (int i = 0; i < recognition.getReformatCount(); i++)
					{
						reform1 = recognition.getReformat(i);
						if (reform1 != null && reform1.getWidth() <= screenWidth && reform1.getHeight() <= screenHeight)
						{					
							if (reform1.getReformatIndex() == 1)
							{
								if (reform0 == null)
									reform0 = reform1;
								else if (reform1.getWidth() > reform0.getWidth() || reform1.getHeight() > reform0.getHeight())
									reform0 = reform1;
							}
						}
					}
				}
				
				// Screens with GUI field definitions are dropped for a client that cannot show GUI
				// elements, and this is treated as no match.
				if (reform0 != null && reform0.hasFieldDefs() && session.usesDialogs() == false)
				{
					//cannot show a gui screen in a non-gui client 
					logger.send_to_log("recognitionProcessScreenReformatting: Selected screen contains GUI Elements but the client is not GUI-capable. The selected reformatted screen is ignored.");
					reform0 = null;
				}
						
				if (reform0 != null)
				{
					if (reform0.getWidth() < screenWidth || reform0.getHeight() < screenHeight)
						logger.send_to_log("recognitionProcessScreenReformatting: Selected screen will be upscaled from " + reform0.getHeight() + " x " + reform0.getWidth() + " to " + screenHeight + " x " + screenWidth + ".");
					else
						logger.send_to_log("recognitionProcessScreenReformatting: Selected screen is an exact match at " + screenHeight + " rows and " + screenWidth + " columns.");
					
					if (reformattedScreen == null)
					{
						logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a new reformatted screen.");
						buildScreenFlag = true;
					}
					else
					{
						if (reformattedScreen.equals(reform0) == false)
						{
							logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a different reformatted screen.");
							buildScreenFlag = true;
						}
						else
							logger.send_to_log("recognitionProcessScreenReformatting: Refreshing the same reformatted screen.");
					}
					
					// Delay, last case, auto refresh and cursor-changed state are reset before the
					// build that reads them.
					if (buildScreenFlag == true)
					{
						setDelay(0);
						setLastCase(0);
						reformattedScreen = reform0;
						autoRefresh = true;
						cursorChanged = false;
						reformattedScreen.setFormatted(true);
					}
					
					// Runs on both a new build and a refresh of the same screen, so screen content
					// is always rebuilt from the presentation space.
					reform0.buildReformattedScreen2(tc4, screenLength, this);
					
					// The cursor goes to the first field only when a screen is newly chosen, so a
					// refresh does not move the user's cursor. If fields are not aligned,
					// positioning is left pending.
					if (buildScreenFlag == true)
					{
						if (this.isFieldAligned() == true)
						{
							reform0.setCursorPosFirstScreen2(tc4);
							reform0.setCurrentIndex(tc4.GetCursorPos());
						}
						else
							setCursorChanged(true);
					}
					
					refreshReformattedScreen(tc4, buildScreenFlag);
					
				}
				else
				{
					logger.send_to_log("recognitionProcessScreenReformatting: Did not find a reformatted screen.");
					reformattedScreen = null;
				}
			}
			else
				reformattedScreen = null;
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Exception in recognitionProcessScreenReformatting: " + ex);
		}
	}

	private void selectAdjacentPage(boolean previousPage)
	{
		try
		{
			ScreenReformat reform1 = null;
			// A reformatted screen must be selected. Otherwise the exception is caught, logged,
			// and nothing changes.
			int reformWith = reformattedScreen.getWidth();
			int reformHeight = reformattedScreen.getHeight();
			int reformIndex = reformattedScreen.getReformatIndex();
			boolean blnMatch = false;

			// Page numbers run from 1 to 99 and wrap. Going back from 1 starts the search at 99,
			// and going forward from 99 starts it at 1.
			if (previousPage == true)
			{
				if (reformIndex == 1)
					reformIndex = 99;
				else
					reformIndex--;
			}
			else
			{
				if (reformIndex == 99)
					reformIndex = 1;
				else
					reformIndex++;
			}

			logger.send_to_log("recognitionProcessNextReformattedPage: Looking for a screen with " + reformWith + " columns, " + reformHeight + " rows and page number " + reformIndex);

			if (previousPage == true)
			{
				// The backward search does not wrap: it counts down to page 1 and stops. Starting
				// from page 1 it scans 99 down to 1, so a lone page 1 finds itself and is rebuilt.
				while (reformIndex >= 1)
				{
					for (int i = 0; i < recognizer.getReformatCount(); i++)
					{
						reform1 = recognizer.getReformat(i);
						// Only pages with the same height and width as the current screen count as
						// adjacent pages.
						if (reform1.getHeight() == reformHeight && reform1.getWidth() == reformWith)
						{					
							if (reform1.getReformatIndex() == reformIndex)
							{
								blnMatch = true;
								break;
							}
						}
					}
					if (blnMatch == true)
						break;
					reformIndex--;
				}
			}
			else
			{
				boolean wrapped = false;
				// The forward search wraps once. From page 3, with only pages 1 and 3, it checks 4
				// to 99, restarts at 1 and finds page 1. If no page exists, the second pass past
				// 99 reaches 100 and ends the loop.
				while (reformIndex < 100)
				{
					for (int i = 0; i < recognizer.getReformatCount(); i++)
					{
						reform1 = recognizer.getReformat(i);
						if (reform1.getHeight() == reformHeight && reform1.getWidth() == reformWith)
						{					
							if (reform1.getReformatIndex() == reformIndex)
							{
								blnMatch = true;
								break;
							}
						}
					}
					if (blnMatch == true)
						break;
					
					//after page 99 wrap around once to page 1
					if (reformIndex == 99 && wrapped == false)
					{
						reformIndex = 0;
						wrapped = true;
					}
					
					reformIndex++;
				}
			}

			if (blnMatch == true)
			{
				logger.send_to_log("recognitionProcessNextReformattedPage: Building Reformatted Screen for Page Number " + reform1.getReformatIndex());
				reformattedScreen = reform1;
				// Builds from the stored presentation space. Unlike the first-page selection, the
				// cursor is not repositioned.
				reform1.buildReformattedScreen2(presentationSpace, screenLength, this);
			}
			else
				logger.send_to_log("recognitionProcessNextReformattedPage: Did not find another screen page.");

		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Exception in recognitionProcessNextReformattedPage: " + ex);
		}
	}

	protected void resetRecognition()
	{
		try
		{
			// A fresh recognizer replaces the old one, and the current recognition and reformatted
			// screen are cleared with it.
			recognizer = new ScreenRecognizer2(logger, this);
			currentRecognition = "";
			reformattedScreen = null;
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Exception in recognitionReset: " + e);
		}
	}

	private void setupRecognition()
	{
		try
		{
			logger.send_to_log("Setting up Screen Recognition");

			pendingFields = new ArrayList();
			displayList = new ArrayList();
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Exception in recognitionSetup: " + ex);
		}
	}

	/**
	 * expandTokens(String attribute) replaces the network image path token and the
	 * %name$% tokens of the screen variables in the specified attribute.
	 * @param attribute   String  The text containing the tokens.
	 * @return String
	 * 
	 */
	public String expandTokens(String attribute)
	{
		return expandTokens(attribute,false);
	}
	
	public String expandTokens(String attribute, boolean encode)
	{
		String text = attribute.replace("%networkimagepath%", lastFieldText);
		String token = "";
		// displayList is created in setupRecognition, which must run before any expansion.
		if (displayList.size() > 0)
		{
			ScreenVariable sv1;
			for (int i = 0;i < displayList.size();i++)
			{
				sv1 = (ScreenVariable) displayList.get(i);
				// Only variables whose names end in "$" are expanded, as "%name$%". A name of
				// "QTY$" with value "5" turns "Qty %QTY$%" into "Qty 5".
				if (sv1.getName().endsWith("$"))
				{
					try
					{
						token = "%" + sv1.getName() + "%";
						int index = -1;
						do
						{
							index = text.indexOf(token);
							if (index >= 0)
							{
								String tokenText = sv1.getValue(); //returns the raw unicode gleaned from the screen data
								if (encode == true)
								{
									// When encoding, commas, semicolons and equals signs become
									// hex markers before Unicode encoding, so they do not appear
									// literally in the result.
									String tokenTextFixed = tokenText.replace(",", "[hex 2C]").replace(";", "[hex 3B]").replace("=", "[hex 3D]");
									tokenText = EspUtility.encodeUnicode2(logger, tokenTextFixed);
								}
								text = StringUtil.left(text,index) + tokenText + StringUtil.right(text,text.length() - index - token.length());
							}
						}
						while (index >= 0);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		return text;
	}
	
	/**
	 * Get the input type of the reformatted input field at the cursor.
	 * @return The input type value or zero if there is no input field at the cursor.
	 */
	protected int getCurrentFieldInputType()
	{
		try
		{
			int result = 0;
			// Returns zero when there is no screen, no input fields or no cursor field, and also
			// on any exception. Otherwise the value is the field's sort order.
			if (reformattedScreen == null)
				result = 0;
			else if (reformattedScreen.getInputFields().size() == 0) 
				result = 0;
			else if (reformattedScreen.getCursorInputField() == null)
				result = 0;
			else
				result = reformattedScreen.getCursorInputField().getSortOrder();
			
			return result;
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Exception in reformatGetCurrentFieldInputType: " + ex);
			return 0;
		}
	}
	
	private String extractMnemonic(String s, int i)
	{
		try
		{
			StringBuffer result = new StringBuffer();
			// Returns the text from i through the first ']' inclusive, or "" if there is none. For
			// "ab[F3]x" with i = 2 the result is "[F3]". If i is at or past the end, the buffer
			// stays empty and the caught index error gives "".
			for (int j = i; j < s.length(); j++)
			{
				result.append(s.charAt(j));
				if (s.charAt(j) == ']') break;
			}

			if (result.charAt(result.length() -1) == ']')
				s = result.toString();
			else
				s = "";
			return s;
		}
		catch (Exception exc) 
		{
			logger.system_out_write("TalteLor Exception in reformatGetMnemonic: " + exc);
			return "";
		}
	}

	/**
	 * Get the text from the current reformatted screen input field.
	 * @return The text from the current reformatted screen input field.
	 */
	private String getReformatFieldText(String fieldText)
	{
		// The argument is overwritten. The text runs from the cursor field's start to its end
		// position inclusive and is trimmed. A screen and a cursor input field must exist.
		fieldText = new String(reformattedScreen.getChars(), reformattedScreen.getCursorInputField().getStartPos(),  reformattedScreen.getCursorInputField().getEndPos() - reformattedScreen.getCursorInputField().getStartPos() + 1).trim();
		logger.send_to_log("reformatGetReformatFieldText() collected the text '" + fieldText + "' from position " + reformattedScreen.getCursorInputField().getStartPos() + " to position " + (reformattedScreen.getCursorInputField().getEndPos() - reformattedScreen.getCursorInputField().getStartPos() + 1));
		boolean blnParsed = false;
		double d2 = 0.0;
		try
		{
			d2 = Double.parseDouble(fieldText);
			blnParsed = true;
		}
		catch (Exception exNumber) {}
			
		if (blnParsed == true)
		{
			int fieldLength = reformattedScreen.getCursorInputField().getLength();
			long d3 = (long)d2;
			long l1 = 0;
			long max = (long)java.lang.Math.pow(10, fieldLength);
			// A number is capped to fit the field, so "1234" in a 3-character field becomes "999".
			// A whole number stays whole ("12"); others come back in Double.toString form.
			if (d3 >= max)
				fieldText = Long.toString(max - 1);
			else
				fieldText = d2 == d3 ? Long.toString(d3) : Double.toString(d2);

		}
		
		return fieldText;
	}
	
	private void resetGuiFieldCursor()
	{
		if (reformattedScreen.getCursorInputField() != null)
		{
			if (reformattedScreen.getCursorInputField().isGuiField() == true)
			{
				DeviceSession.ScreenField sf1 = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
				if (sf1 != null)
				{
					// Only zero-fill fields carry a cursor offset, and an update is sent only when
					// the offset needs clearing.
					if (sf1.getColorCode() > 0)
					{
						sf1.setColorCode(0);
						logger.send_to_log("reformatGUIFieldResetCursor: Processing GUI Field Update to Remove Cursor.");
						session.sendFieldUpdate(sf1);
					}
				}
			}
		}
	}

	/**
	 * lookupHotSpot returns the hot spot text found at the current cursor
	 * position of the reformatted screen.
	 * @return The processed hot spot text at the cursor position, or an empty string.
	 */
	protected String lookupHotSpot(TCLPS tc1, PadBuffer keyboard, boolean moveCursor)
	{
		try
		{
			int row = session.getCursorRow();
			int col = session.getCursorCol();
			
			if (row < 1)
				return "";
			else if (col < 1)
				return "";

			if (row > screenState.getTerminalHeight())
				return "";
			else if (col > screenState.getTerminalWidth())
				return "";

			String startString = "";
			String aStr = keyboard.getSeparators();
			
			char[] reformattedScreenText = reformattedScreen.getChars();
			
			int fieldStart = 0;
			int fieldEnd = 0;
			int screenPos;

			try 
			{
				// Converts the 1-based cursor row and column to a 0-based offset. Row 2, column 5
				// with width 40 gives 44.
				fieldStart = (row - 1) * screenState.getTerminalWidth() + col - 1; 
				screenPos = fieldStart;
				fieldEnd = screenPos;
			}
			catch (Exception exc1) 
			{
				logger.system_out_write("TalteLor Exception in reformatLookupHotSpot: " + exc1.toString());
				return "";
			}
			
			//a hotspot might cover a piece of text just like a link
			String screenCell = reformattedScreen.getTextAt(screenPos, this);
			if (screenCell.length() > 0)
				return this.recognizer.substituteVariables(session.substituteUserVariables(EspUtility.processSubstitutions(screenCell, session.getClientLocalIp().trim(),session.getDeviceId(), session.getMacAddress(), session.getUserId(), session.getUserId(), session.getSessionName(), this.logger, session.getAltSession().getRegexGroups())), true);
			
			//see if the cursor is in a GUI Field.  If it is, then move the cursor there.
			if (moveCursor == true)
			{
				ScreenInputField sif0 = findReformattedFieldAt(tc1, reformattedScreen.getInputFields(), screenPos);
				if (sif0 != null)
				{
					this.resetGuiFieldCursor();
					reformattedScreen.setCursorInputField(sif0);
					reformattedScreen.setCursorPosition(tc1, screenPos);
					if (sif0.isGuiField() == true)
					{
						DeviceSession.ScreenField sf0 = findFieldAt(sif0.getFieldIndex());
						if (sf0 != null)
						{
							// The offset is 1-based from the field start. A cursor on the first
							// character gives 1.
							sf0.setColorCode(screenPos - sf0.getPadding() + 1);
							session.sendFieldUpdate(sf0);
							return "";
						}
						
					}
				}
			}
			
			// Blank separators turn hot spots off.
			if (aStr.trim().length() == 0)				
				return "";  //not using hot spots
			else if (aStr.indexOf(reformattedScreenText[screenPos]) >= 0)
				return "";  //cursor positioned on a separator
			ScreenInputField sif0 = findReformattedFieldAt(tc1, reformattedScreen.getInputFields(), screenPos);
			if (sif0 != null)
				return "";  //no hot spot processing if the cursor is on a reformatted screen field 
				
			//find the separators before and after the cursor that delimit the hot spot text.
			for (int i = screenPos - 1; i >= 0; i--)
			{
				if (aStr.indexOf(reformattedScreenText[i]) >= 0)
				{
					fieldStart = i + 1; 
					break;
				}
				else if (i == 0)
				{					
					fieldStart = 0;
					break;	//all the text back to the left is a single extended hot spot
				}
			}
			for (int i = fieldEnd + 1; i <= reformattedScreenText.length; i++)
			{
				if (i == reformattedScreenText.length || aStr.indexOf(reformattedScreenText[i]) >= 0)
				{
					fieldEnd = i;
					break;
				}
			}
			
			StringBuffer buffer = new StringBuffer();
			buffer.append(reformattedScreenText, fieldStart, fieldEnd - fieldStart);
			String text = keyboard.translateTapSpot(buffer.toString());
			// With no translation, numeric hot spots drop leading zeros, so "007" becomes "7". The
			// pad is then added once if the text is shorter than the field.
			if (text.length() == 0)
			{
				if (session.getAltSession().isDefaultOrTrue() == true)
				{
					try
					{
						//replace underscore or other pads
						text = Integer.toString(java.lang.Integer.parseInt(buffer.toString()));
						if (keyboard.getPad().length() > 0)
						{
							if (text.length() < reformattedScreen.getCursorInputField().getLength())
								text = text + keyboard.getPad();
						}
					}
					catch (Exception exc1) {}
				}
			}
			
			return session.substituteUserVariables(EspUtility.processSubstitutions(text, session.getClientLocalIp().trim(),session.getDeviceId(), session.getMacAddress(), session.getUserId(), session.getUserId(), session.getSessionName(), this.logger, session.getAltSession().getRegexGroups()));
		}
		catch (Exception exc0)
		{
			logger.system_out_write("TalteLor Exception in reformatLookupHotSpot: " + exc0);
			return "";
		}
	}

	/**
	 * reformatProcessCopyBlockGUITapSpots processes a copy block to interpret tapspot content from the text within a ScreenRegion region.
	 * @param chars The screen text to use.
	 * @param copyBlock The ScreenRegion zone to process.
	 * @param skipDuplicates Whether tap spots already present at the same position are skipped or updated.
	 */
	protected void processCopyBlockTapSpots(TCLPS tc1, char[] chars, ScreenRegion copyBlock, boolean skipDuplicates)
	{
		try
		{
			DeviceSession.TapSpot tapSpot = null;
			int startPos = -1;
			int lengthval = 0;
			String tapLeft = "";
			String tapRight = "";
			String buttonText = "";
			int tapStartRow = 0;
			int tapEndRow = 0;
			int tapStartCol = 0;
			int tapEndCol = 0;
			int tapLength = 0;
			ArrayList taps0 = new ArrayList();
			ArrayList taps1 = new ArrayList();
			TapSpot tapDuplicate;
			boolean blnDuplicate;
			boolean blnDirty = false;
			
			int aRow = copyBlock.getRow();
			String thisRow;
			
			for (int j = copyBlock.getStartRow(); j < copyBlock.getStartRow() + copyBlock.getRowCount(); j++)
			{
				// Rows and start column are 1-based. Row 3 with 80 columns and start column 5
				// gives startPos 165, so the row text starts at array index 164.
				startPos = (j - 1) * session.getScreenColumns() + copyBlock.getStartCol();
				thisRow = new String(chars, startPos - 1, copyBlock.getLength());
				
				// Without auto refresh, existing taps in this row and column span are taken out
				// and kept in taps0 as stale. Any that are re-created at the same row, column and
				// length are dropped from taps0 again, so only ones that are really gone are
				// removed from the client.
				if (autoRefresh == false)
				{
					//Delete old taps that come from the same source row/columns
					if (graphicalButtons.size() > 0)
					{
						for (int i = graphicalButtons.size() - 1; i >= 0; i--)
						{
							tapSpot = (TapSpot) graphicalButtons.get(i);
							if (tapSpot.getRow() == j && tapSpot.getColumn() >= copyBlock.getStartCol())
							{
								if (tapSpot.getColumn() <= copyBlock.getStartCol() + copyBlock.getLength() - 1)
								{
									graphicalButtons.remove(i);
									taps0.add(tapSpot);
								}
							}
						}
					}
				}

				if (thisRow.trim().length() > 0)
				{
					tapRight = "";
					Matcher matcher1 = null;
					for (int o = 0; o < session.getAltSession().getRecognizer().getTapCount(); o++)
					{				
						tapStartRow = session.getAltSession().getRecognizer().getTapMinRow(o);
						tapEndRow = session.getAltSession().getRecognizer().getTapMaxRow(o);
						// A definition with start and end rows both 0 applies to every row.
						// Otherwise the range is checked against aRow, which starts at the
						// region's row and goes up by one per scanned row.
						if ((tapStartRow == 0 && tapEndRow == 0) || (aRow >= tapStartRow && aRow <= tapEndRow)) //range of rows you can search for hotspots
						{
							tapLeft = session.getAltSession().getRecognizer().getTapFrom(o);
							buttonText = session.getAltSession().getRecognizer().getTapTo(o);
							// The 7-character "[regex]" prefix marks a regular expression. The
							// rest of the pattern is compiled.
							if (tapLeft.startsWith("[regex]"))
							{
								try
								{
									tapRight = session.getAltSession().getRecognizer().getTapCaption(o);
									String rgb = "";
									// An "[rgb ...]" prefix is split off the caption and later put
									// back in front of the label.
									if (tapRight.startsWith("[rgb "))
									{
										lengthval = tapRight.indexOf(']',5);
										if (lengthval < tapRight.length())
										{
											rgb = tapRight.substring(0,lengthval + 1);
											tapRight = tapRight.substring(lengthval + 1);
										}
									}
									
									int captionOffset = 0;
									int captionLength = 0;
									// "[caption n]", the shortest form, is 11 characters. It
									// accepts "n" as a length or "offset,length". The 9-character
									// "[caption " prefix is skipped, and a parse failure sets the
									// length back to 0.
									if (tapRight.length() >= 11)
									{
										if (tapRight.startsWith("[caption "))
										{
											try
											{
												lengthval = tapRight.indexOf(']');
												if (lengthval >= 0)
												{
													String[] tapParm = tapRight.substring(9,lengthval).split(",");
													if (tapParm.length == 2)
													{
														captionOffset = Integer.parseInt(tapParm[0].trim());
														captionLength = Integer.parseInt(tapParm[1].trim());
													}
													else
													{
														captionLength = Integer.parseInt(tapRight.substring(9,lengthval));
													}
													tapRight = tapRight.substring(lengthval + 1);
												}
											}
											catch (Exception exInt)
											{		
												captionLength = 0;
											}
											
										}
									}
									
									Pattern patternA = Pattern.compile(tapLeft.substring(7));
									Matcher matcher0  = patternA.matcher(thisRow);
									while (matcher0.find())
									{
										String tapRight0 = session.getAltSession().getRecognizer().getTapTo(o);
										String tapRight1 = tapRight;
										
										// The button text goes through replaceAll on the matched
										// text alone, so group references such as $1 in the
										// definition take values from this match.
										Matcher matcher3 = patternA.matcher(thisRow.substring(matcher0.start(), matcher0.end()));
										if (matcher3.find())
											tapRight0 = matcher3.replaceAll(tapRight0);

										if (captionLength > 0 && tapRight1.length() == 0)
										{
											lengthval = matcher0.end() + captionOffset;
											tapLength = captionLength;
											if (lengthval < 0)
											{
												logger.send_to_log("reformatProcessCopyBlockGUITapSpots() Caption offset of " + captionOffset + " added to the match end position of " + matcher0.end() + " is a negative value. Defaulting caption start to zero.");
												lengthval = 0;
											}
											if (tapLength <= copyBlock.getLength())
												tapRight1 = thisRow.substring(lengthval, tapLength).trim();
											else
											{
												logger.send_to_log("reformatProcessCopyBlockGUITapSpots() Caption end postion of " + tapLength + " extends beyond the ScreenRegion width. Defaulting to ScreenRegion width.");
												tapRight1 = thisRow.substring(lengthval, copyBlock.getLength()).trim();
												tapLength = copyBlock.getLength();
											}
										}
										else if (tapRight1.length() > 0)
										{					
											matcher1 = patternA.matcher(thisRow.substring(matcher0.start(), matcher0.end()));
											if (matcher1.find())
												tapRight1 = matcher1.replaceAll(tapRight1);
											tapLength = matcher0.end() - matcher0.start();
											if (captionLength > 0)
												tapLength = captionLength;
											
											//make sure we fit the content into the copyBlock.
											if (tapLength > copyBlock.getLength())
												tapLength = copyBlock.getLength();
										}
										else 
										{
											tapRight1 = thisRow.substring(matcher0.start(), matcher0.end());
											tapLength = matcher0.end() - matcher0.start();
										}
									
										// "[hide]" blanks the matched text on the screen instead
										// of creating a tap. writeText takes a 0-based column and
										// row.
										if (tapRight0.equals("[hide]"))
											session.sendXYPrint(copyBlock.getStartCol() + matcher0.start() - 1, j - 1, StringUtil.repeat(' ', tapLength),1);
										else
										{
											//fix [button_row] on condition
											tapRight0 = tapRight0.replace("[button_row]", Integer.toString(j));

											//we are processing one instance
											tapDuplicate = session.newTapSpot(copyBlock.getStartCol() + matcher0.start(), j, tapLength, 1, rgb + tapRight1, tapRight0, 0);

											blnDuplicate = false;
											blnDirty = false;
											// Taps are matched on row and column only. A duplicate
											// with a different label or command is updated in
											// place and sent again, and an identical one is
											// skipped.
											if (skipDuplicates == true)
											{
												for (TapSpot tapSpot1 : (ArrayList<TapSpot>) graphicalButtons) 
												{
													if (tapSpot1.getRow() == tapDuplicate.getRow()) 
													{
														if (tapSpot1.getColumn() == tapDuplicate.getColumn()) 
														{
															blnDuplicate = true;
															if (tapSpot1.getHost().equals(tapDuplicate.getHost()) == false || tapSpot1.getHint().equals(tapDuplicate.getHint()) == false) 
															{
																//existing tap needs an update
																tapSpot1.setHost(tapDuplicate.getHost());
																tapSpot1.setHint(tapDuplicate.getHint());
																blnDirty = true;
															}
															break;
														}
													}
												}
											}
									
											if (blnDirty == true || blnDuplicate == false)
											{
												if (blnDuplicate == false)
													graphicalButtons.add(tapDuplicate);
												
												taps1.add(tapDuplicate);
												if (autoRefresh == false)
												{
													for (Iterator<DeviceSession.TapSpot> ts1 = taps0.iterator(); ts1.hasNext();)
													{
														tapSpot = ts1.next();
														if (tapSpot.getRow() == tapDuplicate.getRow() && tapSpot.getColumn() == tapDuplicate.getColumn() && tapSpot.getRetries() == tapDuplicate.getRetries())
														{
															taps0.remove(tapSpot);
															break;
														}
													}
												}
											}
										}
									}
								}
								catch (Exception exr)
								{
									logger.system_out_write("reformatProcessCopyBlockGUITapSpots() Regex Exception: " + exr);
								}
							}
							else
							{
								lengthval = thisRow.indexOf(tapLeft);
								while (lengthval >= 0)
								{
									tapRight = session.getAltSession().getRecognizer().getTapCaption(o);
									if (tapRight.length() == 0) 
										tapRight = tapLeft;
									
									//fix [button_row] on condition
									buttonText = buttonText.replace("[button_row]", Integer.toString(j));

									//we are processing one instance
									tapDuplicate = session.newTapSpot(copyBlock.getStartCol() + lengthval, j, tapLeft.length(), 1, tapRight, buttonText, 0);

									blnDuplicate = false;
									if (skipDuplicates == true) 
									{
										for (TapSpot tapSpot1 : (ArrayList<TapSpot>) graphicalButtons) 
										{
											if (tapSpot1.getRow() == tapDuplicate.getRow()) 
											{
												if (tapSpot1.getColumn() == tapDuplicate.getColumn()) 
												{
													blnDuplicate = true;
													break;
												}
											}
										}
									}
									
									if (blnDuplicate == false)
										graphicalButtons.add(tapDuplicate);
									
									taps1.add(tapDuplicate);
									
									// Searching again from one past the last hit finds every
									// occurrence, including overlapping ones.
									lengthval = thisRow.indexOf(tapLeft,lengthval + 1);
								}
							}
						}
					}
				}
				aRow++;
			}
			
			//remove the stale tapspots and send the new ones.
			if (taps0.size() > 0 || taps1.size() > 0)
			{
				if (taps0.size() > 0)
					session.sendRemoveItems(null, taps0, null, null, null);
				
				if (taps1.size() > 0)
					session.sendButtons(taps1, true);
				
			}

		}
		catch (Exception ex)
		{
			logger.system_out_write("reformatProcessCopyBlockGUITapSpots() Exception: " + ex);
		}
	}
    private char                        fieldFillChar           = '\u00ff';

    /**
     * Splits input into literal characters and bracketed mnemonics and routes them to the host, an
     * [inputloc] target or the reformatted field. reformattedScreen must be set first; otherwise
     * the exception is only logged.
     */
    protected void processInput(TCLPS tclps, String sInput) {
        try {
            StringBuffer    sb      = new StringBuffer();
            char            c       = 0;
            boolean         jump    = false;
            int             i;
            ScreenRecognizer2.ScreenReformat.ScreenInputField jumpField = null; 
            boolean         sent    = false;

            // A single character skips mnemonic and control-character parsing and is sent through
            // the final block below. If the cursor sits at the end of an entry field, [enter] is
            // appended once so the field is submitted.
            if (sInput.length() == 1) {
                sb.append(sInput);
                if (reformattedScreen.getCursorInputField() != null) {
                    if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getEndPos() && reformattedScreen.getCursorInputField().isEntry()) {
                        if (sb.indexOf("[enter]") < 0) {
                            sb.append("[enter]");
                        }
                    }
                }       
            } else {
                for (i = 0; i < sInput.length(); i++) {
                    c = sInput.charAt(i);
                    
                    // "[[" gives one literal '['. The second bracket is skipped.
                    if (c == '[' && i + 1 < sInput.length() && sInput.charAt(i + 1) == '[') {
                        // A doubled [ is kept as input.
                        sb.append(c);
                        i++;
                    } else if (c == '[') {
                        // Send the input gathered so far before looking at the mnemonic.
                        if (sb.length() > 0 && reformattedScreen.getCursorInputField() != null) {
                            // A pending [inputloc] target takes priority over the current field.
                            // It is used once and then cleared.
                            if (newCount > 0) {
                                logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to input location at row " + newCount + " and col " + nextInputColumn);
                                logger.send_to_log("reformatProcessInput() reformatCursorPositionOverride is ON due to destructive input with [inputloc].");
                                cursorField = true;
                                tclps.sendKeys(sb.toString(), newCount, nextInputColumn);
                                newCount = 0;
                                nextInputColumn = 0;
                                sent = true;
                            } else {
                                int columnOffset = reformattedScreen.getCursorInputField().getColumnOffset();
                                // columnOffset and getMaxValue() serve as the field's host row and
                                // start column, as the log text labels them. The column is moved
                                // by the cursor's offset inside the field. For example, max value
                                // 10, start 100 and cursor 103 give column 13.
                                int maxLenth = reformattedScreen.getCursorInputField().getMaxValue() + (reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos());
                                reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + sb.length());
                                logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to current field at row " + columnOffset + " and col " + maxLenth);
                                logger.send_to_log("reformatProcessInput() reformatCursorPositionOverride is ON due to destructive input.");
                                cursorField = true;
                                tclps.sendKeys(sb.toString(), columnOffset, maxLenth);
                                sent = true;
                            }
                            sb.setLength(0);
                            // lastUpdateTime is cleared before waiting for the host to redraw
                            // after the send.
                            lastUpdateTime = 0L;
                            logger.send_to_log("reformatProcessInput() with multi-char text is calling reformatWaitForScreenUpdate()");
                            waitForScreenUpdate();
                        }
                        // If there is a mnemonic, process it; else, the '[' is handled as input.
                        String mnemonic = extractMnemonic(sInput, i);
                        if (mnemonic.length() > 0) {
                            // Move i to the mnemonic's closing ']' so the loop's i++ steps past
                            // it. For example, "[tab]" found at 3 has length 5, so i becomes 7 and
                            // scanning resumes at 8.
                            i = i + mnemonic.length() - 1;
                            // A field with a number format handles mnemonics through
                            // processMnemonic2, so defer and force mnemonics get no special
                            // handling there.
                            if (reformattedScreen.getCursorInputField() != null && reformattedScreen.getCursorInputField().getNumberFormat() != null && reformattedScreen.getCursorInputField().getNumberFormat().length() > 0) {
                                logger.send_to_log("reformatProcessInput() is processing mnemonic (" + mnemonic + ") into formatted input field: " + mnemonic);
                                processMnemonic2(tclps, mnemonic);
                            } else {
                                logger.send_to_log("reformatProcessInput() is processing mnemonic: " + mnemonic);
                                // Deferring drops the gathered text and ends the loop, so every
                                // character after this mnemonic in sInput is ignored.
                                if (mnemonic.equals("[defer_recognition]")) {
                                    logger.send_to_log("reformatProcessInput() is deferring recognition to next PS Event.");
                                    deferRecognition = true;
                                    sb.setLength(0);
                                    break;
                                } else if (mnemonic.equals("[force_recognition]") || mnemonic.equals("[force_reformat]")) {
                                    // When this call has already sent something to the host, pause
                                    // before forcing recognition. Without anything sent,
                                    // recognition runs at once. Input after the mnemonic is
                                    // dropped either way.
                                    if (sent) {
                                        logger.send_to_log("reformatProcessInput() is waiting 100ms. for previous script to settle.");
                                        waitAwhile2(100L);
                                    }
                                    logger.send_to_log("reformatProcessInput() is forcing screen recognition and ending.");
                                    processForcedRecognition(mnemonic.equals("[force_reformat]"));
                                    sb.setLength(0);
                                    break;
                                }
                                processMnemonic(tclps, mnemonic);
                                sent = true;
                            }
                            // Clearing c keeps the mnemonic's '[' from also being handled as input
                            // below. If no mnemonic was found, c is still '[' and is treated as an
                            // ordinary character.
                            c = 0;
                        }
                    }
                    if (c != 0) {
                        // Control characters are dropped, not sent.
                        if (Character.isISOControl(c)) continue;
                        if (reformattedScreen.getCursorInputField() != null) {
                            // While an [inputloc] target is pending, even a formatted field's
                            // characters are gathered to go to that location.
                            if (newCount > 0 || reformattedScreen.getCursorInputField().getNumberFormat().length() == 0) {
                                // Unformatted field or pending input location: gather the characters to send.
                                sb.append(c);
                            } else {
                                // Only an entry field on the host takes the input.
                                if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getColumnOffset(), reformattedScreen.getCursorInputField().getMaxValue()).isEntryField()) {
                                    logger.send_to_log("reformatProcessInput() is not processing input character '" + c + "' into protected reformatted field.");
                                } else {
                                    logger.send_to_log("reformatProcessInput() is processing input character '" + c + "' into reformatted field.");
                                    if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getEndPos()) {
                                        // Cursor is in last position of field. 
                                        // Send the field to the host and move on to the next field.
                                        sb = new StringBuffer();
                                        
                                        // In a formatted field, typing into the last position
                                        // sends the whole field to the host. The steps must stay
                                        // in this order: store the character locally, save the
                                        // field's host location, move to the next field, restore
                                        // the old field so getReformatFieldText reads the field
                                        // just filled, then send. jump then moves the cursor to
                                        // jumpField after the loop.
                                        reformattedScreen.getChars()[reformattedScreen.getCursorPos()] = c;
                                        ScreenRecognizer2.ScreenReformat.ScreenInputField currentField = reformattedScreen.getCursorInputField();
                                        nextInputColumn = currentField.getMaxValue();
                                        newCount = currentField.getColumnOffset();
                                        
                                        jumpField = reformattedScreen.navigateTclInputField(tclps, "next");
                                        // navigateTclInputField changes the current input field,
                                        // so the filled field must be restored before its text is
                                        // read, or the next field's text would be sent.
                                        reformattedScreen.setCursorInputField(currentField);
                                        sb.append(getReformatFieldText(""));
                                        jump = true;
                                        if (currentField.isEntry()) sb.append("[enter]");
                                        logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to input location at row " + newCount + " and col " + nextInputColumn);
                                        tclps.sendKeys(sb.toString(), newCount, nextInputColumn);
                                        newCount = 0;
                                        nextInputColumn = 0;
                                        sent = true;
                                    } else {
                                        // Just display the new cursor characters
                                        // Cursor is not in last position of field.  Move the cursor forward one 
                                        // position.
                                        reformattedScreen.getChars()[reformattedScreen.getCursorPos()] = c;
                                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + 1);
                                        
                                        // Write the field to the device.
                                        char[] field = reformattedScreen.getChars();
                                        char[] attrs = reformattedScreen.getColorAttributes();
                                        char[] colors = reformattedScreen.getAttributes();
                                        
                                        int fieldRow = reformattedScreen.getCursorRow();
                                        int fieldColumn = reformattedScreen.getCursorColumn();
                                        sendReformattedLineToDevice(tclps, reformattedScreen.getCursorRow(), reformattedScreen.getInputFields(), field, colors, attrs, fieldRow, fieldColumn);
                                    }
                                }
                            }
                        } else {
                            logger.send_to_log("reformatProcessInput() is sending input character '" + c + "' to the host without a reformatted input field.");
                            // With no reformatted field, each character goes to the host as it is
                            // read.
                            tclps.sendKeys(Character.toString(c));
                        }
                    }
                }
            }
            
            // Sends whatever is left after the loop, including all single-character input.
            if (sb.length() > 0) {
                if (newCount > 0) {
                    logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to host input location at row " + newCount + " and col " + nextInputColumn);
                    tclps.sendKeys(sb.toString(), newCount, nextInputColumn);
                    newCount = 0;
                    nextInputColumn = 0;
                } else if (reformattedScreen.getCursorInputField() != null) {
                    if (reformattedScreen.getCursorInputField().getNumberFormat().length() == 0) {
                        logger.send_to_log("reformatProcessInput() is getting currentField information...");
                        int columnOffset = reformattedScreen.getCursorInputField().getColumnOffset();
                        // Same location rule as for the flush before a mnemonic: the field's start
                        // column plus the cursor's offset inside the field.
                        int maxLenth = reformattedScreen.getCursorInputField().getMaxValue() + (reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos());
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + sb.length());
                        logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to current field at row " + columnOffset + " and col " + maxLenth);
                        tclps.sendKeys(sb.toString(), columnOffset, maxLenth);
                    } else if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getColumnOffset(), reformattedScreen.getCursorInputField().getMaxValue()).isEntryField()) {
                        // Only an entry field on the host takes the input.
                        logger.send_to_log("reformatProcessInput() will not process final remaining input '" + sb.toString() + "' into protected reformatted field.");
                    } else {
                        logger.send_to_log("reformatProcessInput() should process final remaining input '" + sb.toString() + "' into reformatted field.");
                        if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getEndPos()) {
                            // Cursor is in last position of field. 
                            // Send the field to the host and move on to the next field.
                            StringBuffer nextInput = new StringBuffer();
                            
                            // Only the first character of sb is placed here. Any [enter] appended
                            // for single-character input is not sent with it; [enter] is added
                            // again below only when the field is an entry field.
                            reformattedScreen.getChars()[reformattedScreen.getCursorPos()] = sb.charAt(0);
                            ScreenRecognizer2.ScreenReformat.ScreenInputField currentField = reformattedScreen.getCursorInputField();
                            nextInputColumn = currentField.getMaxValue();
                            newCount = currentField.getColumnOffset();
                            
                            jumpField = reformattedScreen.navigateTclInputField(tclps, "next");
                            reformattedScreen.setCursorInputField(currentField);
                            nextInput.append(getReformatFieldText(""));
                            jump = true;
                            if (currentField.isEntry()) nextInput.append("[enter]");
                            logger.send_to_log("reformatProcessInput() is sending input '" + nextInput.toString() + "' to input location at row " + newCount + " and col " + nextInputColumn);
                            tclps.sendKeys(nextInput.toString(), newCount, nextInputColumn);
                            newCount = 0;
                            nextInputColumn = 0;
                        } else {
                            // Just display the new cursor characters
                            // Cursor is not in last position of field.  Move the cursor forward one 
                            // position.
                            reformattedScreen.getChars()[reformattedScreen.getCursorPos()] = sb.toString().charAt(0);
                            reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + 1);
                            
                            // Write the field to the device.
                            char[] field = reformattedScreen.getChars();
                            char[] attrs = reformattedScreen.getColorAttributes();
                            char[] colors = reformattedScreen.getAttributes();
                            
                            int fieldRow = reformattedScreen.getCursorRow() - 1;
                            int fieldColumn = reformattedScreen.getCursorColumn() - 1;
                            sendReformattedLineToDevice(tclps, reformattedScreen.getCursorRow(), reformattedScreen.getInputFields(), field, colors, attrs, fieldRow, fieldColumn);
                        }
                    }
                } else {
                    logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to the host without a reformatted input field.");
                    tclps.sendKeys(sb.toString());
                }
            }
            
            // After a field jump, wait for the host's update before placing the cursor. Then
            // reread the screen so the field state matches what the host now shows.
            if (jump) {
                logger.send_to_log("reformatProcessInput() is calling reformatWaitForScreenUpdate() while repositioning cursor to next field.");
                lastUpdateTime = 0L;
                waitForScreenUpdate();
                reformattedScreen.setCursorInputField(jumpField);
                reformattedScreen.setCursorPosition(tclps, jumpField.getStartPos());
                // The session cursor is zero-based, one less than the reformatted row and column.
                session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
                int screerLength = (getColumns() * getRows());
                char[] screenChars = new char[screerLength];
                char[] screenAttrs = new char[screerLength];
                tclps.GetScreen(screenChars, screerLength, 32);
                tclps.GetScreen(screenAttrs, screerLength, 2);
                updateFieldState(tclps.GetFieldList(), screenChars,  screenAttrs, getCursorPos(tclps), tclps.getShowCursor());
            }
        }
        catch (Exception err) {
            logger.system_out_write("TalteLor Exception in reformatProcessInput: " + err);
        }
        processing = false;
    }
    
    /**
     * Runs one mnemonic. Host-state keys go straight to the host. Cursor keys move within or
     * between reformatted input fields. [inputloc] and [reset_host_cursor] are turned into a
     * [cursor r,c] that the block near the end performs.
     */
    private void processMnemonic(TCLPS tclps, String mnemonic) {
        try {
            logger.send_to_log("reformatProcessMnemonic() is processing '" + mnemonic + "'");

            boolean              jump     = false;
            
            // Keys that can change the screen reset the reformatted cursor position.
            if (mnemonic.equals("[enter]") || mnemonic.startsWith("[pf")) {
                reformattedScreen.setCursorPosition(tclps, 0);
            }
            
            // Keys that can change the state of the screen go straight to the host.
            if (mnemonic.equals("[enter]") 
                    || mnemonic.startsWith("[pf") 
                    || mnemonic.startsWith("[page")
                    || mnemonic.startsWith("[editmode ")
                    || mnemonic.equals("[insert]")) {
                logger.send_to_log("reformatProcessMnemonic() is sending '" + mnemonic + "' to host.");
                tclps.sendKeys(mnemonic);
            } 
            else {
                ScreenRecognizer2.ScreenReformat.ScreenInputField jumpField = null;
                
                // Process cursor keys relative to the current
                // reformatted input field.
                if (reformattedScreen.getCursorInputField() == null) {
                    logger.send_to_log("reformatProcessMnemonic() is sending '" + mnemonic + "' to host because there is no current reformatted field.");
                    tclps.sendKeys(mnemonic);
                } 
                else if (mnemonic.equals("[tab]")) {
                    resetGuiFieldCursor();
                    jumpField = reformattedScreen.navigateTclInputField(tclps, "next");
                    reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos());
                    // For a zero-fill field the GUI field becomes active with a 1-based offset, 1
                    // being the first character. Other fields move the device cursor instead.
                    if (jumpField.isGuiField()) {
                        DeviceSession.ScreenField field = findFieldAt(jumpField.getFieldIndex());
                        if (field != null) {
                            field.setColorCode(1);
                            session.sendFieldUpdate(field);
                        }
                    } else
                        session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
                    jump = true;
                } 
                else if (mnemonic.equals("[backtab]")) {
                    // Backtab inside a field only returns to that field's start. Only from the
                    // start does it go to the previous field.
                    if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getStartPos()) {
                        resetGuiFieldCursor();
                        jumpField = reformattedScreen.navigateTclInputField(tclps, "previous"); 
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos()); // go to front of field
                        if (jumpField.isGuiField()) {
                            DeviceSession.ScreenField field = findFieldAt(jumpField.getFieldIndex());
                            if (field != null) {
                                field.setColorCode(1);
                                session.sendFieldUpdate(field);
                            }
                        }
                    }
                    else {
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos());
                        if (reformattedScreen.getCursorInputField().isGuiField()) {
                            DeviceSession.ScreenField field = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
                            if (field != null) {
                                field.setColorCode(1);
                                session.sendFieldUpdate(field);
                            }
                        } 
                    }
                    if (!reformattedScreen.getCursorInputField().isGuiField()) {
                        session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
                    }
                    jump = true;
                } 
                else if (mnemonic.equals("[backspace]")) {
                    sendBackspace(tclps, false);
                } 
                else if (mnemonic.equals("[delete]")) {
                    keepFieldPosition = false;
                    sendMnemonicAtHost(tclps, mnemonic);
                } 
                else if (mnemonic.equals("[up]")){
                    // One screen width back is the same column one row up. For example, width 80
                    // and position 170 give 90. Position 0 is never a target.
                    int jumpPos = reformattedScreen.getCursorPos() - session.getDisplayWidth();
                    if (jumpPos > 0) {
                        ScreenRecognizer2.ScreenReformat.ScreenInputField repairedIpf = findReformattedFieldAt(tclps, reformattedScreen.getInputFields(), jumpPos);
                        // If correctWindowPosition2 finds no field for the new position, the
                        // cursor does not move and no jump happens.
                        if (repairedIpf != null){
                            resetGuiFieldCursor();
                            // just move up a line
                            reformattedScreen.setCursorInputField(repairedIpf);
                            reformattedScreen.setCursorPosition(tclps, jumpPos);
                            if (repairedIpf.isGuiField()) {
                                DeviceSession.ScreenField field = findFieldAt(repairedIpf.getFieldIndex());
                                if (field != null) {
                                    // The GUI offset is 1-based. For example, field start 90 and
                                    // position 93 give offset 4.
                                    field.setColorCode(jumpPos - repairedIpf.getStartPos() + 1);
                                    session.sendFieldUpdate(field);
                                }
                            } else
                                session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
                            jump = true;
                        }
                    }
                } 
                else if (mnemonic.equals("[down]")) {
                    // There is no range check here. Moving down depends only on
                    // correctWindowPosition2 returning a field.
                    int jumpPos = reformattedScreen.getCursorPos() + session.getDisplayWidth();
                    ScreenRecognizer2.ScreenReformat.ScreenInputField repairedIpf = findReformattedFieldAt(tclps, reformattedScreen.getInputFields(), jumpPos);
                    if (repairedIpf != null){
                        resetGuiFieldCursor();
                        // just move down a line
                        reformattedScreen.setCursorInputField(repairedIpf);
                        reformattedScreen.setCursorPosition(tclps, jumpPos);
                        if (repairedIpf.isGuiField()) {
                            DeviceSession.ScreenField field = findFieldAt(repairedIpf.getFieldIndex());
                            if (field != null) {
                                field.setColorCode(jumpPos - repairedIpf.getStartPos() + 1);
                                session.sendFieldUpdate(field);
                            }
                        } else
                            session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
                        jump = true;
                    } 
                } 
                else if (mnemonic.equals("[left]")) {
                    // Left from a field's first position goes to the last position of the previous
                    // field. There the offset equals the field length.
                    if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getStartPos()) {
                        resetGuiFieldCursor();
                        reformattedScreen.navigateTclInputField(tclps, "previous"); 
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getEndPos());
                        if (reformattedScreen.getCursorInputField().isGuiField()) {
                            DeviceSession.ScreenField field = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
                            if (field != null) {
                                field.setColorCode(reformattedScreen.getCursorInputField().getLength());
                                session.sendFieldUpdate(field);
                            }
                        } 
                    }
                    else {
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() - 1);
                        if (reformattedScreen.getCursorInputField().isGuiField()) {
                            DeviceSession.ScreenField field = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
                            if (field != null) {
                                field.setColorCode(reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos() + 1);
                                session.sendFieldUpdate(field);
                            }
                        } 
                    }
                    if (!reformattedScreen.getCursorInputField().isGuiField()) {
                        session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
                    }
                    jump = true;
                } 
                else if (mnemonic.equals("[right]")) {
                    // Right from a field's last position goes to the start of the next field.
                    if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getEndPos()) {
                        resetGuiFieldCursor();
                        reformattedScreen.navigateTclInputField(tclps, "next"); 
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos());
                        if (reformattedScreen.getCursorInputField().isGuiField()){
                            DeviceSession.ScreenField field = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
                            if (field != null) {
                                field.setColorCode(1);
                                session.sendFieldUpdate(field);
                            }
                        } 
                    } else {
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + 1);
                        if (reformattedScreen.getCursorInputField().isGuiField()){
                            DeviceSession.ScreenField field = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
                            if (field != null) {
                                field.setColorCode(reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos() + 1);
                                session.sendFieldUpdate(field);
                            }
                        } 
                    }
                    if (!reformattedScreen.getCursorInputField().isGuiField()) 
                        session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
                    jump = true;
                } 
                else if (mnemonic.startsWith("[inputloc ")) {
                    newCount = 0;
                    nextInputColumn = 0;
                    // Drops the 10 characters of "[inputloc ". For example, "[inputloc 5,12]"
                    // leaves "5,12]", giving row 5 and column 12. Text that is not a number throws
                    // and ends in the catch below.
                    mnemonic = StringUtil.right(mnemonic, mnemonic.length() - 10);
                    int commaPos = mnemonic.indexOf(',');
                    if (commaPos >= 1) {
                        newCount = Integer.parseInt(StringUtil.left(mnemonic, commaPos).trim());
                        int bracketPos = mnemonic.indexOf(']');
                        if (bracketPos >= 1)
                            nextInputColumn = Integer.parseInt(StringUtil.mid(mnemonic, commaPos + 1, bracketPos - commaPos - 1).trim());
                    }
                    // Only a location inside 1..rowCount and 1..columnCount is kept. It is stored
                    // for the next input and the cursor is moved there as well. Anything else
                    // clears the target.
                    if (newCount >= 1 && newCount <= rowCount && nextInputColumn >= 1 && nextInputColumn <= columnCount) {
                        logger.send_to_log("reformatProcessMnemonic() will send next input to row " + newCount + ", column  " + nextInputColumn);
                        mnemonic = "[cursor " + newCount + "," + nextInputColumn + "]";
                    } else {
                        logger.send_to_log("reformatProcessMnemonic() INVALID next input row " + newCount + ", column  " + nextInputColumn + " is ignored");
                        newCount = 0;
                        nextInputColumn = 0;
                    }
                } 
                else if (mnemonic.equals("[reset_host_cursor]")) {
                    if (getActiveRecognition() != null) {
                        // These locals shadow the fields of the same name, so a pending [inputloc]
                        // target is left untouched. The current recognition's column offset and
                        // max value become the cursor row and column.
                        int newCount = getActiveRecognition().getColumnOffset();
                        int nextInputColumn = getActiveRecognition().getMaxValue();
                        logger.send_to_log("reformatProcessMnemonic() is transforming [reset_host_cursor] to [cursor " + newCount + "," + nextInputColumn + "]");
                        mnemonic = "[cursor " + newCount + "," + nextInputColumn + "]";
                    } else
                        logger.send_to_log("reformatProcessMnemonic() is ignoring [reset_host_cursor] with no current reformatted field.");
                }
            }
            
            if (mnemonic.startsWith("[cursor ")) {
                // Locals again shadow the fields, so moving the cursor never changes a pending
                // [inputloc] target.
                int newCount = 0;
                int nextInputColumn = 0;
                // Drops the 8 characters of "[cursor ". For example, "[cursor 3,7]" leaves "3,7]".
                mnemonic = StringUtil.right(mnemonic, mnemonic.length() - 8);
                int commaPos = mnemonic.indexOf(',');
                if (commaPos >= 1) {
                    newCount = Integer.parseInt(StringUtil.left(mnemonic, commaPos).trim());
                    int bracketPos = mnemonic.indexOf(']');
                    if (bracketPos >= 1)
                        nextInputColumn = Integer.parseInt(StringUtil.mid(mnemonic, commaPos + 1, bracketPos - commaPos - 1).trim());
                }
                if (newCount >= 1 && newCount <= rowCount && nextInputColumn >= 1 && nextInputColumn <= columnCount) {
                    logger.send_to_log("reformatProcessMnemonic() will use reformatCursorPositionOverride to send cursor to row " + newCount + ", column  " + nextInputColumn);
                    // Marks that the cursor position was set here rather than taken from the host.
                    cursorField = true;
                    jump = true;
                    session.setCursorColumn(nextInputColumn);
                    session.setCursorRow(newCount);
                    mouseMove(tclps, false);
                } else {
                    logger.send_to_log("reformatProcessMnemonic() INVALID cursor row " + newCount + ", column  " + nextInputColumn + " is ignored");
                }
            }
            
            // After any cursor move, reread the host screen so the field state matches it.
            if (jump) {
                int screerLength = (getColumns() * getRows());
                char[] screenChars = new char[screerLength];
                char[] screenAttrs = new char[screerLength];
                tclps.GetScreen(screenChars, screerLength, 32);
                tclps.GetScreen(screenAttrs, screerLength, 2);
                updateFieldState(tclps.GetFieldList(), screenChars,  screenAttrs, getCursorPos(tclps), tclps.getShowCursor());
            }
        }
        catch (Exception err) {
            logger.system_out_write("TalteLor Exception in reformatProcessMnemonic: " + err);
        }
    }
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
				ScreenRecognizer2.ScreenReformat.ScreenInputField savedInputField = reformattedScreen.getCursorInputField();
				ScreenRecognizer2.ScreenReformat.ScreenInputField newInputField = reformattedScreen.navigateTclInputField(tclps, "next");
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

				if (newInputField.isGuiField()) {
					DeviceSession.ScreenField sf = findFieldAt(newInputField.getFieldIndex());
					if (sf != null) {
						// Char index is one-based; 1 is the first character of the field.
						sf.setColorCode(1);
						session.sendFieldUpdate(sf);
					}
				} else {
					// moveCursor takes column first, then row, both zero-based, while the
					// reformatted cursor is one-based.
					session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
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
					if (reformattedScreen.getCursorInputField().isGuiField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setColorCode(1);
							session.sendFieldUpdate(sf);
						}
					}
				} else {
					reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos());
					if (reformattedScreen.getCursorInputField().isGuiField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setColorCode(1);
							session.sendFieldUpdate(sf);
						}
					}
				}
				if (!reformattedScreen.getCursorInputField().isGuiField()) {
					session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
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
					sendReformattedLineToDevice(tclps, reformattedScreen.getCursorRow(), reformattedScreen.getInputFields(), temp, temp3, temp2, row, col);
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
				int newPos = reformattedScreen.getCursorPos() - session.getDisplayWidth();
				// Moves only when the new position is above zero.
				if (newPos > 0) {
					ScreenRecognizer2.ScreenReformat.ScreenInputField newCP = findReformattedFieldAt(tclps, reformattedScreen.getInputFields(), newPos);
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
						if (newCP.isGuiField()) {
							DeviceSession.ScreenField sf = findFieldAt(newCP.getFieldIndex());
							if (sf != null) {
								// Converts the position to a one-based char index. Example: start
								// 40 and position 43 give index 4.
								sf.setColorCode(newPos - newCP.getStartPos() + 1);
								session.sendFieldUpdate(sf);
							}
						} else {
							session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
						}
						updateScreen = true;
					}
				}
			} else if (uMnemonic.equals("[down]")) {
				int newPos = reformattedScreen.getCursorPos() + session.getDisplayWidth();
				ScreenRecognizer2.ScreenReformat.ScreenInputField newCP = findReformattedFieldAt(tclps, reformattedScreen.getInputFields(), newPos);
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
					if (newCP.isGuiField()) {
						DeviceSession.ScreenField sf = findFieldAt(newCP.getFieldIndex());
						if (sf != null) {
							sf.setColorCode(newPos - newCP.getStartPos() + 1);
							session.sendFieldUpdate(sf);
						}
					} else {
						session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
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
					if (reformattedScreen.getCursorInputField().isGuiField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setColorCode(reformattedScreen.getCursorInputField().getLength());
							session.sendFieldUpdate(sf);
						}
					}
				} else {
					reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() - 1);
					if (reformattedScreen.getCursorInputField().isGuiField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setColorCode(reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos() + 1);
							session.sendFieldUpdate(sf);
						}
					}
				}
				if (!reformattedScreen.getCursorInputField().isGuiField()) {
					session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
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
					if (reformattedScreen.getCursorInputField().isGuiField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setColorCode(1);
							session.sendFieldUpdate(sf);
						}
					}
				} else {
					reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + 1);
					if (reformattedScreen.getCursorInputField().isGuiField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setColorCode(reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos() + 1);
							session.sendFieldUpdate(sf);
						}
					}
				}
				if (!reformattedScreen.getCursorInputField().isGuiField()) {
					session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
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
				int size = getColumns() * getRows();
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
			ScreenRecognizer2.ScreenReformat.ScreenInputField savedInputField = reformattedScreen.getCursorInputField();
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
				ScreenRecognizer2.ScreenReformat.ScreenInputField cp = (ScreenRecognizer2.ScreenReformat.ScreenInputField) list.get(ix);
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
						if (cp.isGuiField()) {
							DeviceSession.ScreenField sf = findFieldAt(cp.getFieldIndex());
							if (sf != null) {
								newPos++;
								// Refreshes only when the index changes, to avoid redrawing on
								// repeated host events.
								if (sf.getColorCode() != newPos) {
									sf.setColorCode(newPos);
									session.sendFieldUpdate(sf);
								}
							}
						}
						logger.send_to_log("reformatUpdateCursorFromHostEvent has converted Host Cursor Pos " + pos + " to Reformatted Cursor Pos " + reformattedScreen.getCursorPos());
						found = true;
					} else {
						if (cp.isGuiField()) {
							DeviceSession.ScreenField sf = findFieldAt(cp.getFieldIndex());
							if (sf != null && sf.getColorCode() > 0) {
								// Index 0 marks a field that does not hold the cursor.
								sf.setColorCode(0);
								session.sendFieldUpdate(sf);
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
   private int leftColumn;
   private boolean styleSet = false;


   /* ----------------------------------------------------
      @brief reformatUpdateScreenFromHostEvent
      @params startPos - the starting host position for the update
              endPos - the ending host position for the update
              rfHostChar - the host character buffer
              cursorHPos - the host position of the host cursor
    ----------------------------------------------------*/
   private void updateScreenFromHostEvent(TCLPS TCL_PS, int startPos, int endPos, char[] rfHostChar, int cursorHPos) {
      // Built lazily from the host and read at most once per event, and only when a screen literal
      // falls inside the updated range.
      char[] fullscreen = null;
      boolean updateTelnet = false;
      try {
         logger.send_to_log("reformatUpdateScreenFromHostEvent: Processing host event from position " + startPos + " to " + endPos + "...");
         int postLocation = 0;
         // Buttons, labels, regions, variables and the pending smart menu are only checked when
         // the update covers more than one position. A single-character update skips straight to
         // the field handling below.
         if (endPos > startPos) {
            // detect graphical button updates
            if (reformattedScreen.getLiteralCount() > 0) {
               ArrayList tapSpotsChanged = new ArrayList();
               String quickButton_Color_Reference = "";
               String quickButton_Action = "";
               String quickButton_Caption = "";
               String quickButton_Value = "";
               int quickButton_HostPosition = 0;
               int quickButton_WindowRow = 0;
               int quickButton_WindowColumn = 0;
               ArrayList tapSpotsRemoved = new ArrayList();
               ArrayList tapSpotsDuplicated = new ArrayList();

               // purge existing graphical buttons since they're about to be updated in the following steps
               if (graphicalButtons.size() > 0) {
                  // Walks backwards so that remove(i) never shifts an element that has not been
                  // visited yet. The range check is inclusive at both ends.
                  for (int i = graphicalButtons.size() - 1; i >= 0; i--) {
                     DeviceSession.TapSpot existingTapSpot = (DeviceSession.TapSpot) graphicalButtons.get(i);
                     if (existingTapSpot.getFlags() >= startPos && existingTapSpot.getFlags() <= endPos) {
                        graphicalButtons.remove(i);
                        tapSpotsRemoved.add(existingTapSpot);
                     }
                  }
               }

               // look for special screen literals that set tapSpot attributes
               for (int i = 0; i < reformattedScreen.getLiteralCount(); i++) {
                  ScreenRecognizer2.ScreenReformat.ScreenLiteral sliteral = reformattedScreen.getLiteral(i);
                  // A literal only defines a button when it has a non-empty match pattern (held in
                  // color) and positive style and font size values.
                  if (sliteral != null && sliteral.getColor().length() > 0 && sliteral.getStyle() > 0 && sliteral.getFontSize() > 0) {
                     // The literal's font size and style are passed in the row and column argument
                     // positions to get a 1-based host position.
                     int hostPos = TCL_PS.ConvertRowColToPos(sliteral.getFontSize(), sliteral.getStyle());
                     if (hostPos >= startPos && hostPos <= endPos) {
                        String dynamicCaption = sliteral.getText();
                        String dynamicValue = sliteral.getText();
                        if (fullscreen == null) {
                           fullscreen = new char[screenLength + 1];
                           TCL_PS.GetScreen(fullscreen, screenLength + 1, 1);
                        }
                        // Length of host text searched for the pattern. For example, getRowCount()
                        // of 80 and style 10 gives 70 characters starting at the literal's
                        // position.
                        int sliteralLength = getColumns() - sliteral.getStyle();
                        // Host positions are 1-based and the buffer is 0-based, hence hostPos - 1.
                        // If the slice runs past the buffer, new String throws and the outer catch
                        // ends processing of the whole event.
                        String tempBuffer = new String(fullscreen, hostPos - 1, sliteralLength);

                        // Look for the expected pattern in the corresponding host buffer area
                        Pattern pattern = Pattern.compile(sliteral.getColor());
                        Matcher m = pattern.matcher(tempBuffer);
                        if (m.find()) {
                           // Apply subsitutions
                           String userRGB = "";
                           // A leading "[rgb ...]" tag is split off and re-attached to the final
                           // caption at line 159. If there is no closing bracket, indexOf returns
                           // -1 and the caption stays unchanged with no prefix.
                           if (dynamicCaption.startsWith("[rgb ")) {
                              int rgbPos = dynamicCaption.indexOf(']', 5);
                              if (rgbPos < dynamicCaption.length()) {
                                 userRGB = dynamicCaption.substring(0, rgbPos + 1);
                                 dynamicCaption = dynamicCaption.substring(rgbPos + 1);
                              }
                           }
                           int captionOffset = 0;
                           int captionLength = 0;
                           // Accepts "[caption len]" or "[caption offset,len]". Eleven characters
                           // is the shortest such tag, for example "[caption 5]". "[caption 2,5]"
                           // takes 5 characters starting 2 past the match end.
                           if (dynamicCaption.length() >= 11 && dynamicCaption.startsWith("[caption ")) {
                              try {
                                 int captionPos = dynamicCaption.indexOf(']');
                                 if (captionPos >= 0) {
                                    String[] captionArgs = dynamicCaption.substring("[caption ".length(), captionPos).split(",");
                                    if (captionArgs.length == 2) {
                                       captionOffset = Integer.parseInt(captionArgs[0].trim());
                                       captionLength = Integer.parseInt(captionArgs[1].trim());
                                    } else {
                                       captionLength = Integer.parseInt(dynamicCaption.substring("[caption ".length(), captionPos));
                                    }
                                    dynamicCaption = dynamicCaption.substring(captionPos + 1);
                                 }
                              } catch (Exception ignoredException) {
                                 captionLength = 0;
                              }
                           }
                           // The pattern is run again on the matched text only, so replaceAll
                           // expands group references such as $1 in the configured value against
                           // this match alone.
                           Matcher valueMatcher = pattern.matcher(tempBuffer.substring(m.start(), m.end()));
                           if (valueMatcher.find()) {
                              dynamicValue = valueMatcher.replaceAll(dynamicValue);
                           }
                           // A length with no remaining literal text takes the caption from host
                           // text relative to the match end. For example, m.end() 4, offset 2 and
                           // length 5 give characters 6 to 10 of tempBuffer. Only the start is
                           // clamped to zero.
                           if (captionLength > 0 && dynamicCaption.length() == 0) {
                              int captionStart = m.end() + captionOffset;
                              int captionEnd = m.end() + captionOffset + captionLength;
                              if (captionStart < 0) {
                                 logger.send_to_log("reformatUpdateScreenFromHostEvent: Graphical Button Caption offset of " + captionOffset + " added to the match end position of " + m.end() + " is a negative value. Defaulting caption start to zero.");
                                 captionStart = 0;
                              }
                              dynamicCaption = tempBuffer.substring(captionStart, captionEnd).trim();
                           } else {
                              if (dynamicCaption.length() > 0) {
                                 Matcher captionMatcher = pattern.matcher(tempBuffer.substring(m.start(), m.end()));
                                 if (captionMatcher.find()) {
                                    // substitution requested when literal text contains a pattern capture group
                                    dynamicCaption = captionMatcher.replaceAll(dynamicCaption);
                                 }
                              } else {
                                 // With no caption configured, the matched host text itself
                                 // becomes the caption.
                                 dynamicCaption = tempBuffer.substring(m.start(), m.end());
                              }
                           }

                           String caption = userRGB + dynamicCaption;
                           DeviceSession.TapSpot tapspot = session.newTapSpot(sliteral.getColumn(), sliteral.getRow(), sliteral.getWidth(), sliteral.getHeight(), caption, dynamicValue, hostPos);

                           boolean tapSpotAdded = true;
                           boolean tapSpotChanged = false;
                           // An existing button with the same type and index is updated in place
                           // rather than duplicated. It counts as changed only when its text or
                           // label differs.
                           for (Object graphicalButton : graphicalButtons) {
                              DeviceSession.TapSpot graphicalTapSpot = (DeviceSession.TapSpot) graphicalButton;
                              if (graphicalTapSpot.getId() == tapspot.getId() && graphicalTapSpot.getRate() == tapspot.getRate()) {
                                 // Tap Spot found. It already exists.
                                 tapSpotAdded = false;
                                 if (!graphicalTapSpot.getHost().equals(tapspot.getHost()) || !graphicalTapSpot.getHint().equals(tapspot.getHint())) {
                                    graphicalTapSpot.setHost(tapspot.getHost());
                                    graphicalTapSpot.setHint(tapspot.getHint());
                                    tapSpotChanged = true;
                                 }
                                 break;
                              }
                           }
                           if (tapSpotAdded || tapSpotChanged) {
                              if (tapSpotAdded) {
                                 // Add new spot
                                 graphicalButtons.add(tapspot);
                              }
                              tapSpotsChanged.add(tapspot);
                              // With autoRefresh on, a button purged above is still reported as
                              // removed even when it was just re-created.
                              if (!autoRefresh) {
                                 // a re-created tap spot is no longer reported as removed
                                 Iterator iterator = tapSpotsRemoved.iterator();
                                 while (iterator.hasNext()) {
                                    DeviceSession.TapSpot tapSpotRemoved = (DeviceSession.TapSpot) iterator.next();
                                    if (tapSpotRemoved.getId() == tapspot.getId() && tapSpotRemoved.getRate() == tapspot.getRate()) {
                                       tapSpotsRemoved.remove(tapSpotRemoved);
                                       break;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }

               if (tapSpotsRemoved.size() > 0 || tapSpotsDuplicated.size() > 0) {
                  session.sendRemoveItems(tapSpotsDuplicated, tapSpotsRemoved, null, null, null);
               }

               // Only new or changed buttons are published. Unchanged ones are sent nowhere.
               if (tapSpotsChanged.size() > 0) {
                  session.sendButtons(tapSpotsChanged, true);
               }
            }

            // detect background label updates
            if (reformattedScreen.getBorderCount() > 0) {
               String backgroundLabel_Caption = "";
               String backgroundLabel_Value = "";
               for (int i = 0; i < reformattedScreen.getBorderCount(); i++) {
                  ScreenRecognizer2.ScreenReformat.ScreenBorder captionVariable = reformattedScreen.getBorder(i);
                  if (captionVariable != null) {
                     String captionText = captionVariable.getCaption();
                     // A background label is only re-evaluated when the update overlaps a variable
                     // its caption refers to.
                     if (recognizer.overlapsVariable(TCL_PS, startPos, endPos, captionText)) {
                        captionText = EspUtility.processSubstitutions(expandTokens(recognizer.substituteVariables(captionText)), session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(), session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, session.getAltSession().getRegexGroups());
                        String valueText = EspUtility.processSubstitutions(expandTokens(recognizer.substituteVariables(captionVariable.getText())), session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(), session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, session.getAltSession().getRegexGroups());
                        valueText = session.substituteUserVariables(valueText);
                        boolean captionVariableAdded = true;
                        boolean captionVariableChanged = false;
                        for (Object background : backgroundList) {
                           DeviceSession.CaptionVariable backgroundLabel = (DeviceSession.CaptionVariable) background;
                           if (backgroundLabel.getRow() == captionVariable.getRow() && backgroundLabel.getColumn() == captionVariable.getColumn()) {
                              // Background Label found.  It already exists.
                              captionVariableAdded = false;
                              if (!backgroundLabel.getName().equals(captionText) || !backgroundLabel.getValue().equals(valueText)) {
                                 backgroundLabel.setName(captionText);
                                 backgroundLabel.setValue(valueText);
                                 captionVariableChanged = true;
                              }
                              break;
                           }
                        }
                        // The device is only told about a label when it is new or its caption or
                        // value text changed.
                        if (captionVariableAdded || captionVariableChanged) {
                           if (captionVariableAdded) {
                              // Add a new Background Label
                              backgroundList.add(session.newCaptionVariable(captionVariable.getColumn(), captionVariable.getRow(), captionText, valueText));
                           }
                           // Update the Background Label
                           session.transferGuiImage(captionVariable.getRow(), captionVariable.getColumn(), captionVariable.getHeight(), captionVariable.getWidth(), captionVariable.getThickness(), captionText, valueText, captionVariable.getStyle(), captionVariable.getFillStyle());
                        }
                     }
                  }
               }
            }

            // detect update for gui labels or buttons
            if (reformattedScreen.getGuiLabelCount() > 0) {
               ArrayList guiLabelChanged = new ArrayList();
               String guiLabel_Caption = "";
               String guiLabel_Value = "";
               for (int i = 0; i < reformattedScreen.getGuiLabelCount(); i++) {
                  ScreenRecognizer2.ScreenReformat.GuiLabel guiLabel = reformattedScreen.getGuiLabel(i);
                  if (guiLabel != null) {
                     String guiLabelCaption = guiLabel.getText();
                     // As with background labels, a GUI label is rebuilt only when the update
                     // overlaps a variable in its text. It is re-sent only when its text or value
                     // differ from the stored copy.
                     if (recognizer.overlapsVariable(TCL_PS, startPos, endPos, guiLabelCaption)) {
                        boolean guiLabelAdded = true;
                        boolean guiLabelChanged_ = false;
                        guiLabelCaption = expandTokens(recognizer.substituteVariables(guiLabelCaption));
                        String guiLabelValue = expandTokens(recognizer.substituteVariables(guiLabel.getFontName()));
                        guiLabelValue = EspUtility.processSubstitutions(guiLabelValue, session.getClientLocalIp().trim(), session.getDeviceName(), session.getMacAddress(), session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, session.getAltSession().getRegexGroups());
                        guiLabelValue = session.substituteUserVariables(guiLabelValue);
                        DeviceSession.GraphicField graphicField = session.newGraphicField(guiLabel.getRow(), guiLabel.getColumn(), guiLabel.getWidth(), guiLabel.getHeight(), guiLabel.getPaddingLeft(), guiLabel.getPaddingTop(), guiLabel.getFontSize(), guiLabel.getStyle(), guiLabel.getFontFor(session.getDeviceModel()), guiLabelCaption, guiLabelValue);
                        for (Object cursorHistory1 : cursorHistory) {
                           DeviceSession.GraphicField guiLabel_Existing = (DeviceSession.GraphicField) cursorHistory1;
                           if (guiLabel_Existing.getId() == graphicField.getId() && guiLabel_Existing.getCode() == graphicField.getCode()) {
                              // GUI Label  found.  It already exists.
                              guiLabelAdded = false;
                              if (!guiLabel_Existing.getHeader().equals(graphicField.getHeader()) || !guiLabel_Existing.getFooter().equals(guiLabelValue)) {
                                 guiLabel_Existing.setHeader(graphicField.getHeader());
                                 guiLabel_Existing.setFooter(guiLabelValue);
                                 guiLabelChanged_ = true;
                              }
                              break;
                           }
                        }
                        if (guiLabelAdded || guiLabelChanged_) {
                           if (guiLabelAdded) {
                              // Add a new GUI Label
                              cursorHistory.add(graphicField);
                           }
                           guiLabelChanged.add(graphicField);
                        }
                     }
                  }
               }
               if (guiLabelChanged.size() > 0) {
                  session.sendLabels(guiLabelChanged, true);
               }
            }

            // process any row/col map regions touched by the update
            for (ScreenRecognizer2.ScreenReformat.ScreenRegion sregion : (ArrayList<ScreenRecognizer2.ScreenReformat.ScreenRegion>) reformattedScreen.getRegions()) {
               boolean overlap = false;
               int regionStart = TCL_PS.ConvertRowColToPos(sregion.getRow(), sregion.getColumn());
               int regionLength = sregion.getLength();
               // check for any update that overlaps the row column map area
               for (int i = 0; i < sregion.getRowCount(); i++) {
                  // The end bound is inclusive of regionStart + regionLength. The third test
                  // catches an update that starts before a row and ends after it.
                  if (startPos >= regionStart && startPos <= regionStart + regionLength ||
                      endPos >= regionStart && endPos <= regionStart + regionLength ||
                      startPos < regionStart && endPos > regionStart + regionLength) {
                     overlap = true;
                     break;
                  }
                  regionStart += columnCount;
               }
               if (overlap) {
                  postLocation = 1;
                  if (sregion.isHostBacked()) {
                     processCopyBlockTapSpots(TCL_PS, reformattedScreen.getChars(), sregion, true);
                  }
               }
            }

            // Once a region has already forced a telnet text resend, the variable scan is skipped.
            if (postLocation == 0 && reformattedScreen.getVariableCount() > 0) {
               // check to see if the host position affects any of our variable rules/mappings
               for (int i = 0; i < reformattedScreen.getVariableCount(); i++) {
                  ScreenRecognizer2.ScreenReformat.ScreenVariableRef screenVariable = reformattedScreen.getVariableRef(i);
                  if (screenVariable != null && recognizer.overlapsVariable(TCL_PS, startPos, endPos, screenVariable.getVariableToken())) {
                     logger.send_to_log("reformatUpdateScreenFromHostEvent: Telnet text update required due to affected reformat variable.");
                     postLocation = 1;
                     break;
                  }
               }
            }

            // check if we have a pending smart menu update to process
            if (pendingSmartMenu) {
               if (graphicalButtons.size() > 0) {
                  logger.send_to_log("sendScreenLinesToDevice: Processing pending Show SmartMenu Host API");
                  session.deviceCommand("29");
                  pendingSmartMenu = false;
               } else {
                  logger.send_to_log("sendScreenLinesToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
               }
            }
         }

         // Check for single or multiple field updates
         boolean handled = false;
         ArrayList reformatFieldList = reformattedScreen.getInputFields();
         // A single position update always marks the event as handled, even when it falls in no
         // input field. In that case the multiple-field pass never runs for it.
         if (startPos == endPos) {
            /*** SINGLE CHARACTER UPDATE ***/
            logger.send_to_log("reformatUpdateScreenFromHostEvent: Processing single character update.");
            handled = true;
            for (int i = 0; i < reformatFieldList.size(); i++) {
               ScreenRecognizer2.ScreenReformat.ScreenInputField inputField = (ScreenRecognizer2.ScreenReformat.ScreenInputField) reformatFieldList.get(i);
               int hostStartPos = 0;
               int hostEndPos = 0;
               // calculate real position values for following if-block
               try {
                  // A failed conversion leaves both positions at 0, and the positive checks below
                  // then skip this field.
                  hostStartPos = TCL_PS.ConvertRowColToPos(inputField.getColumnOffset(), inputField.getMaxValue());
                  hostEndPos = hostStartPos + inputField.getLength() - 1;
               } catch (Exception ignored) {
               }
               if (hostStartPos > 0 && hostEndPos > 0 && startPos >= hostStartPos && startPos <= hostEndPos) {
                  // Match Found!
                  int hostFieldOffset = startPos - hostStartPos;
                  int screenPos = inputField.getStartPos() + hostFieldOffset;
                  reformattedScreen.setScreenChar(rfHostChar[startPos - 1], screenPos);
                  int rfRow = inputField.getRow();
                  int rfCol = inputField.getColumn() + hostFieldOffset;

                  // A pending cursor override takes priority: it is cleared and the cursor is
                  // resynced from the host instead of redrawing the character.
                  if (reformatCursorPositionOverride) {
                     logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single character update.");
                     reformatCursorPositionOverride = false;
                     updateCursorFromHost(TCL_PS, cursorHPos);
                  } else if (inputField.isGuiField()) {
                     if (!updateGuiField(hostStartPos, rfHostChar, cursorHPos)) {
                     }
                     // The session takes a 0-based column and row, while the reformatted cursor is
                     // 1-based.
                     session.setCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorAttribute());
                  } else {
                     int reformatCursorRow = reformattedScreen.getCursorRow() - 1;
                     int reformatCursorColumn = reformattedScreen.getCursorColumn() - 1;
                     // These rendering state fields are reset before the single character is
                     // rendered, so values left by an earlier render are not carried into this
                     // write.
                     cursorHidden2 = false;
                     lastAttribute = '\u0080';
                     lastChar = '\u0080';
                     styleSet = false;
                     attrSet = false;
                     session.sendXYPrintC(rfCol - 1, rfRow - 1, new String(getReformattedScreenCharacter(TCL_PS, reformattedScreen.getInputFields(), reformattedScreen.getChars(), reformattedScreen.getAttributes(), reformattedScreen.getColorAttributes(), screenPos)), 1, reformatCursorColumn, reformatCursorRow, session.getCursorAttribute());
                  }
                  logger.send_to_log("reformatUpdateScreenFromHostEvent: Single character update completed.");
                  break;
               }
            }
         } else {
            /*** SINGLE FIELD UPDATE ***/
            logger.send_to_log("reformatUpdateScreenFromHostEvent: Looking for single field update...");
            for (int i = 0; i < reformatFieldList.size(); i++) {
               ScreenRecognizer2.ScreenReformat.ScreenInputField inputField = (ScreenRecognizer2.ScreenReformat.ScreenInputField) reformatFieldList.get(i);
               int hostStartPos = 0;
               int hostEndPos = 0;
               // calculate real position values for following if-block
               try {
                  hostStartPos = TCL_PS.ConvertRowColToPos(inputField.getColumnOffset(), inputField.getMaxValue());
                  hostEndPos = hostStartPos + inputField.getLength() - 1;
               } catch (Exception ignored) {
               }
               // Check for whole field update
               if (hostStartPos > 0 && hostEndPos > 0 && startPos >= hostStartPos && endPos <= hostEndPos) {
                  handled = true;
                  // Process single field update
                  int screenStartPos = inputField.getStartPos() + (startPos - hostStartPos);
                  int screenEndPos = screenStartPos + (endPos - startPos);
                  int j = screenStartPos;
                  // Copies host characters into the field's span on the reformatted screen.
                  // startPos is advanced as it goes and is not used afterwards.
                  while (j <= screenEndPos) {
                     reformattedScreen.setScreenChar(rfHostChar[startPos - 1], j);
                     j++;
                     startPos++;
                  }
                  if (!inputField.isGuiField()) {
                     char[] reformat2dScreen = reformattedScreen.getChars();
                     char[] reformat2dColors = reformattedScreen.getColorAttributes();
                     char[] reformat2dAttributes = reformattedScreen.getAttributes();
                     if (reformatCursorPositionOverride) {
                        logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single field update. (Non-GUI)");
                        reformatCursorPositionOverride = false;
                        updateCursorFromHost(TCL_PS, cursorHPos);
                     }
                     // The cursor is passed 1-based here, unlike the single character path, which
                     // subtracts 1.
                     int reformatCursorRow = reformattedScreen.getCursorRow();
                     int reformatCursorColumn = reformattedScreen.getCursorColumn();
                     sendReformattedLineToDevice(TCL_PS, inputField.getRow(), reformattedScreen.getInputFields(), reformat2dScreen, reformat2dAttributes, reformat2dColors, reformatCursorRow, reformatCursorColumn);
                  } else {
                     // For GUI fields the override is cleared without resyncing the cursor from
                     // the host. updateGuiField positions the cursor instead.
                     logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single field update. (GUI)");
                     reformatCursorPositionOverride = false;
                     if (!updateGuiField(hostStartPos, rfHostChar, cursorHPos)) {
                     }
                  }
                  logger.send_to_log("reformatUpdateScreenFromHostEvent: Single field update completed.");
                  break;
               }
            }
         }
         // Reached when the update spans several fields, or when no single field contains it.
         if (!handled) {
            /*** MULTIPLE FIELD UPDATE ***/
            logger.send_to_log("reformatUpdateScreenFromHostEvent: Looking for multiple field update...");
            for (int i = 0; i < reformatFieldList.size(); i++) {
               ScreenRecognizer2.ScreenReformat.ScreenInputField inputField = (ScreenRecognizer2.ScreenReformat.ScreenInputField) reformatFieldList.get(i);
               int hostStartPos = 0;
               int hostEndPos = 0;
               // calculate real position values for following if-block
               try {
                  hostStartPos = TCL_PS.ConvertRowColToPos(inputField.getColumnOffset(), inputField.getMaxValue());
                  hostEndPos = hostStartPos + inputField.getLength() - 1;
               } catch (Exception ignored) {
               }
               // Detect if the host field overlaps wholly or only partially with the existing field
               if (hostStartPos > 0 && hostEndPos > 0 && (hostStartPos >= startPos && hostStartPos <= endPos || hostEndPos >= startPos && hostEndPos <= endPos)) {
                  // A field with a number format cannot be patched in place. The whole reformatted
                  // screen is rebuilt and redrawn, and the return skips the remaining fields and
                  // the telnet text step.
                  if (inputField.getNumberFormat().length() != 0) {
                     // a reformatted numeric field forces a full screen update
                     logger.send_to_log("reformatUpdateScreenFromHostEvent: Forcing fullscreen update due to reformatted numeric field in a multi-field screen event.");
                     reformattedScreen.buildReformattedScreen2(TCL_PS, screenLength, this);
                     refreshReformattedScreen(TCL_PS, false);
                     return;
                  }
                  // Process multiple field update
                  logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating non-reformatted field starting at Host Position " + hostStartPos + ".");
                  // Zero-fill fields are refreshed as GUI fields and do not set handled. On their
                  // own, they neither reset the cursor nor trigger a telnet text resend.
                  if (inputField.isGuiField()) {
                     if (!updateGuiField(hostStartPos, rfHostChar, cursorHPos)) {
                     }
                  } else {
                     handled = true;
                     postLocation = 1;
                     // The whole field is copied from the host, not just the changed part.
                     int j = inputField.getStartPos();
                     while (j <= inputField.getEndPos()) {
                        reformattedScreen.setScreenChar(rfHostChar[hostStartPos - 1], j);
                        j++;
                        hostStartPos++;
                     }
                  }
               }
            }
            if (handled) {
               if (reformatCursorPositionOverride) {
                  logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from multiple field update.");
                  reformatCursorPositionOverride = false;
                  updateCursorFromHost(TCL_PS, cursorHPos);
               }
               logger.send_to_log("reformatUpdateScreenFromHostEvent: Multiple field update completed.");
            }
         }
         // Any region, variable or non-GUI multi-field change leads to one telnet text send at the
         // end, not one per change.
         if (postLocation != 0) {
            logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating telnet text now...");
            sendReformattedTelnetTextToDevice(TCL_PS, reformattedScreen.getInputFields(), reformattedScreen.getChars(), reformattedScreen.getAttributes(), reformattedScreen.getColorAttributes(), reformattedScreen.getCursorRow(), reformattedScreen.getCursorColumn(), updateTelnet);
         }
      } catch (Exception ex) {
         logger.system_out_write("TalteLor Exception in reformatUpdateScreenFromHostEvent: " + ex);
      }
   }

   /**
    * Refreshes the first GUI field starting at fieldPos from the host buffer and reports whether
    * the host cursor falls inside it. Returns false when no entry starts there.
    */
   private boolean updateGuiField(int fieldPos, char[] rfHostChar, int cursorHPos) {
      logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating GUI Field(s).");
      boolean cursorHandled = false;
      for (int i = 0; i < fieldEntries.size(); i++) {
         DeviceSession.ScreenField entry = (DeviceSession.ScreenField) fieldEntries.get(i);
         if (entry.getPadding() != fieldPos) {
            continue;
         }
         // The configured separator (default ".") is shown as spaces in the GUI field text.
         String guiFieldValue = new String(rfHostChar, entry.getPadding() - 1, entry.getLength()).replace(separator, " ");
         boolean guiFieldChanged = false;
         if (!guiFieldValue.equals(entry.getText())) {
            guiFieldChanged = true;
            entry.setText(guiFieldValue);
         }
         int guiCursorOffset = 0;
         // cursorHPos + 1 is compared with the 1-based field start. For example, start 100, length
         // 5 and cursorHPos 101 give offset 2. A cursor on the first character gives offset 0 and
         // counts as outside the field.
         if (cursorHPos + 1 >= entry.getPadding() && cursorHPos + 1 <= entry.getPadding() + entry.getLength()) {
            guiCursorOffset = cursorHPos + 1 - entry.getPadding();
         }
         if (guiCursorOffset > entry.getLength()) {
            // offset beyond the field length is reset
            guiCursorOffset = 0;
         }
         if (guiCursorOffset != entry.getColorCode()) {
            guiFieldChanged = true;
            entry.setColorCode(guiCursorOffset);
         }
         if (guiFieldChanged) {
            logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update on Host Pos.");
            session.sendFieldUpdate(entry);
         }
         // Only a positive offset moves the reformatted cursor. For example, field row 5, column
         // 10 and offset 2 set row 4, column 10.
         cursorHandled = guiCursorOffset > 0;
         if (cursorHandled) {
            reformattedScreen.setCursorRowCol(entry.getRow() - 1, entry.getColumn() + guiCursorOffset - 2);
         }
         break;
      }
      return cursorHandled;
   }

   /**
    * Blocks the caller until the screen has been quiet for more than 50 ms after an update. With
    * no update recorded, it gives up after 100 polls of 10 ms.
    */
   public void waitForScreenUpdate() {
      try {
         int count = 0;
         while (true) {
            // Once an update time is set, the poll counter is reset on every pass. From then on
            // there is no timeout: the loop ends only when updates stop for 50 ms.
            if (lastUpdateTime > 0) {
               count = 0;
               if ((new Date().getTime() - lastUpdateTime) > (5 * 10)) {
                  logger.send_to_log("reformatWaitForScreenUpdate() has completed.");
                  break;
               }
            } else if (++count >= 100) {
               logger.send_to_log("reformatWaitForScreenUpdate() has timed out after 1000ms.");
               break;
            }
            waitAwhile2(10L);
         }
      } catch (Exception ex) {
         logger.system_out_write("TalteLor Exception in reformatWaitForScreenUpdate: " + ex);
      }
   }

   public void refreshCurrentScreen(TCLPS TCL_PS) {
      if (getFieldIndex() >= 0) {
         setLastIndex(-1);
      }
      try {
         setColumnOffset(TCL_PS.GetSizeRows());
         setRowOffset(TCL_PS.GetSizeCols());
         // These two checks keep the device window inside the host screen when the start column or
         // start row would push it past the right or bottom edge.
         if (getStartCol() + screenState.getTerminalWidth() > getColumns()) {
            setDelay(getColumns() - screenState.getTerminalWidth());
         }
         if (getStartRow() + screenState.getTerminalHeight() > getRows()) {
            setLastCase(getRows() - screenState.getTerminalHeight());
         }
         int i = 1;
         // Every buffer gets one extra slot, matching the length handed to GetScreen.
         int cnt = getColumns() * getRows();
         int curRow = TCL_PS.GetCursorRow();
         int curCol = TCL_PS.GetCursorCol();
         int cursorHostPos = TCL_PS.GetCursorPos();
         char[] chars = new char[cnt + 1];
         TCL_PS.GetScreen(chars, cnt + 1, 1);
         char[] colors = new char[cnt + 1];
         // The colors buffer is only filled from the host when isCursorMoved() is true. Otherwise
         // it is passed on unfilled.
         if (isCursorMoved()) {
            TCL_PS.GetScreen(colors, cnt + 1, 4);
         }
         char[] attrs = new char[cnt + 1];
         TCL_PS.GetScreen(attrs, cnt + 1, 32);
         char[] flags = new char[cnt + 1];
         TCL_PS.GetScreen(flags, cnt + 1, 2);
         TCLFieldList fieldList = TCL_PS.GetFieldList();
         logger.send_to_log("refreshCurrentScreen: Calling displayCurrentScreen()");
         displayCurrentScreen(TCL_PS, i, cnt, chars, attrs, flags, fieldList, colors, curRow, curCol, cursorHostPos);
      } catch (Exception ex) {
         logger.system_out_write("TalteLor ReformatListener Exception in refreshCurrentScreen: " + ex);
      }
   }
    private int currentRow = 0;
	private boolean lastCursorHidden;
    private char lastColor = 0x80;
	private char defaultColor = 0x80;
	private char lastBackgroundColor = 0x80;
	
	private String lastRecognizedScreen = "";
	private String snapFlag = "false";

	private boolean cursorDisplayed = false;
	private boolean initializing = false;
	private boolean viewportChanged = false;
	private boolean recognitionActive = false;
	private boolean recognitionPending = false;
	private boolean refreshPending = false;
	

	private boolean showSmartMenuPending = false;

    public void refreshStatusLine(TclOiaStatusListener OIAEvent) {
        
    	int i, messagePos;

        // This serializes status-line handling with any other code that locks ps.
        synchronized (presentationSpace)
        {
            try {
                logger.send_to_log("refreshOIALine: running...");

                if (!viewportChanged) {
                    logger.send_to_log("refreshOIALine: returning before first screen displayed.");
                    return;
                }
                
                if (OIAEvent == null) {
                    return;
                }

                // A dirty screen has an update pending, so the status line is left to that update.
                if (isDirty()) {
                    return;
                }

                if (OIAEvent.isUnowned()) // display SESSION TERMINATED prompt
                {
                	// Once this is set, sendEntireScreenToDevice and sendReformattedLineToDevice
                	// return without sending anything.
                	sessionTerminated = true;  // set flag to skip further processing
                	
                    logger.send_to_log("refreshOIALine: detected Disconnected Session, displaying message.");

                    // The message uses two rows, messagePos and messagePos + 1.
                    messagePos = getMessageLocation(2);

                    if (session.usesDialogs())
                    {
                    	session.sendDialog("SESSION TERMINATED", "This session was ended by the host.", "OK", "[key=003100]", "", "");
                    }
                    else
                    {
                    	session.sendXYPrint(0,messagePos," SESSION TERMINATED",6);
                    	session.sendXYPrintC(0,messagePos+1," Press any key... ",6,0,0,3);
                    }

                    // wait up to 30 seconds for a screen update
                    for (i=0;i<30;i++)
	                {
                        waitAwhile2(1000L);
	                    if (isDirty())
	                        break;
	                }
                    
                    // The next host screen goes through recognition again.
                    setRecognitionPending();
                    
                    if (session != null)
                    	session.terminate(false);

                    return;
                }

                if (screenState == null)
                    return;

                if (OIAEvent.isInhibited()) 
                {
                    logger.send_to_log("refreshOIALine: " + lastRecognizedScreen + " Session is Inhibited.");
                } else 
                {
                    logger.send_to_log("refreshOIALine: " + lastRecognizedScreen + " Session is not Inhibited.");
                }

            } catch (Exception e) {
                // An exception whose message is exactly "java.lang.NullPointerException" is not
                // logged. One with a null message is logged.
                if (e.getMessage() == null)
                    logger.system_out_write("TalteLor ReformatListener Exception in refreshOIALine: " + e);
                else if (!e.getMessage().equals("java.lang.NullPointerException"))
                    logger.system_out_write("TalteLor ReformatListener Exception in refreshOIALine: " + e);
            } finally
            {
                logger.send_to_log("refreshOIALine: completed.");
            }
        }
    }	

	private void resetState(boolean replaceProfile) 
	{
	}

    private void refreshReformattedScreen(TCLPS ps, boolean enable)
    {
        try
        {
            ScreenRecognizer2.ScreenReformat screen = reformattedScreen;

            // The refresh mode is always stored. Enabling it also clears any refresh left pending.
            autoRefresh = enable;
            if (enable)
                refreshPending = false;

            if (screen != null)
            {
                char[] chars = screen.getChars();
                char[] extendedAttributes = screen.getColorAttributes();
                char[] attributes = screen.getAttributes();

                // If the reformat has no source screen yet, it is loaded from ps before sending.
                if (reformattedScreen.getSourceScreen() == null)
                    reformattedScreen.loadScreen(ps, 0);

                int cursorRow = screen.getCursorRow();
                int cursorCol = screen.getCursorColumn();
                sendReformattedScreenToDevice2(ps, screen.getInputFields(), chars, attributes, extendedAttributes, cursorRow, cursorCol);
            }
        } catch (Exception e)
        {
            logger.system_out_write("TalteLor Exception in refreshReformatedScreen: " + e);
        }
    }

    // swaps the high and low nibble of the low byte
    protected char swapNibbles(char value)
    {
        // Only the low byte is kept, and its two nibbles are exchanged. For example, 0x1234
        // becomes 0x43.
        return (char) (((value & 0xf) << 4 | value >> 4 & 0xf) & 0xff);
    }

    private void sendEntireScreenToDevice(TCLPS ps, TCLFieldList fields, char[] text, char[] attributes,
                                          char[] extendedAttributes, char[] colors, int cursorRow, int cursorCol)
    {
        try
        {
            int rows = screenState.getTerminalHeight();
            int configRows = rows;
            int columns = screenState.getTerminalWidth();
            int hostRows = getRows();
            int hostColumns = getColumns();
            StringBuffer block = new StringBuffer();
            StringBuffer line = new StringBuffer();
            int lastRow = -1;
            int startRow = -1;
            boolean wasReformatted = reformattedScreen != null;
            blankRuns = 0;
            blankRun = 0;
            int skipped = 0;

            logger.send_to_log("sendEntireScreenToDevice: running...");

            if (sessionTerminated)
            {
                logger.send_to_log("sendEntireScreenToDevice: Session has been terminated.");
                return;
            }

            // If recognition handles the screen, either by hiding it or by showing a reformatted
            // screen, the plain host screen is not sent. Otherwise recognition is turned off for
            // this screen.
            if (isDoScreenRecognition() && isRecognitionActive())
            {
                if (processRecognition(ps, text, true, 1))
                {
                    if (!recognizer.matchesScreen(logger))
                    {
                        logger.send_to_log("sendEntireScreenToDevice: Recognized screen not shown.");
                        return;
                    }

                    if (reformattedScreen != null)
                    {
                        logger.send_to_log("sendEntireScreenToDevice: Reformatted screen processed.");
                        return;
                    }
                }

                logger.send_to_log("sendEntireScreenToDevice: Setting Screen Recognition to false.");
                setDoScreenRecognition(false);
            }

            // Coming back from a reformatted screen to a plain one, the GUI fields and graphics
            // left from the reformat are dropped, and the viewport is realigned to the host
            // cursor.
            if (wasReformatted && reformattedScreen == null && recognizer != null)
            {
                session.clearScreen();
                backgroundList.clear();
                backgroundList.trimToSize();
                cursorHistory.clear();
                cursorHistory.trimToSize();

                if (correctWindowPosition(ps, ps.GetCursorRow(), ps.GetCursorCol()))
                    logger.send_to_log("sendEntireScreenToDevice: correctWindowPosition() updated viewport location after reformatted screens.");
            }
            else if (!viewportChanged && correctWindowPosition(ps, ps.GetCursorRow(), ps.GetCursorCol()))
            {
                logger.send_to_log("sendEntireScreenToDevice: correctWindowPosition() updated viewport location for first displayed screen.");
            }

            // Pending GUI elements are sent once and then emptied, so the next screen does not
            // send them again.
            if (backgroundList.size() > 0 || cursorHistory.size() > 0 || graphicalButtons.size() > 0 || fieldEntries.size() > 0)
            {
                session.sendRemoveItems(fieldEntries, graphicalButtons, backgroundList, cursorHistory, null);
                backgroundList.clear();
                backgroundList.trimToSize();
                cursorHistory.clear();
                cursorHistory.trimToSize();
                graphicalButtons.clear();
                graphicalButtons.trimToSize();
                fieldEntries.clear();
                fieldEntries.trimToSize();
            }

            if (session.isBackgroundPending())
                session.sendBackground(true, 100, 1, 0L, "[update_background]", session.isResumed());

            // Colour and cursor tracking is reset so the first block of this screen starts from
            // the initial state and does not depend on the previous screen.
            setViewportChanged(true);
            lastCursorHidden = false;
            lastColor = 0x80;
            lastBackgroundColor = 0x80;
            cursorDisplayed = false;
            cursorMoved = false;

            int viewportRow = getStartRow();
            int viewportCol = getStartCol();
            // This is the linear index in the host buffer of the viewport's top-left cell. For
            // example, viewport row 2, column 10 on an 80-column host gives 2 * 80 + 10 = 170.
            int offset = viewportRow * getColumns() + viewportCol;

            // The loop is limited to the host's row count, so offset never reads past the host
            // buffer when the device has more rows. The extra device rows are padded below.
            if (rows > getRows())
                rows = getRows();

            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < columns; col++)
                {
                    if (startRow < 0)
                        startRow = row;

                    if (row != lastRow)
                    {
                        if (line.length() > 0)
                        {
                            // blank runs are not counted against the block size limit
                            if (block.length() - skipped + line.length() - blankRun < 450)
                            {
                                block.append(line);
                                // skipped adds up the blank-run characters already in the block,
                                // so later size checks keep leaving them out of the 450 limit.
                                skipped += blankRun;
                            }
                            else
                            {
                                // block is full: send it and redo the previous row
                                session.sendXYPrintC(0, startRow, block.toString(), 1, 0, 0, 3);
                                block.setLength(0);
                                skipped = 0;
                                lastColor = 0x80;
                                lastBackgroundColor = 0x80;
                                cursorDisplayed = false;
                                cursorMoved = false;
                                // The previous row's line was built with colour and cursor state
                                // carried over from the block just sent, so it is rebuilt here
                                // after the reset. Backing offset and row up by one makes the
                                // inner loop regenerate that row from col 0. Because startRow is
                                // -1, it becomes that row's index on the next character.
                                offset -= getColumns();
                                row--;
                                startRow = -1;
                            }
                            line.setLength(0);
                            blankRun = 0;
                        }
                        lastRow = row;
                    }

                    line.append(getScreenCharacter(fields, text, attributes, extendedAttributes, colors, offset + col, col == 0, col == columns - 1, col < hostColumns));
                }
                offset += getColumns();
            }

            if (line.length() > 0)
            {
                if (block.length() - skipped + line.length() - blankRun < 450)
                {
                    block.append(line);
                }
                else
                {
                    session.sendXYPrintC(0, startRow, block.toString(), 1, 0, 0, 3);
                    block.setLength(0);
                    skipped = 0;
                    lastColor = 0x80;
                    lastBackgroundColor = 0x80;
                    cursorDisplayed = false;
                    cursorMoved = false;
                    // The block is sent without the last row, and the last row is then rebuilt
                    // from reset state into a new block that starts at rows - 1. lastOffset points
                    // back at that row, because offset has already moved one row past it.
                    int lastOffset = offset - getColumns();
                    startRow = rows - 1;
                    lastRow = startRow;

                    for (int col = 0; col < columns; col++)
                    {
                        block.append(getScreenCharacter(fields, text, attributes, extendedAttributes, colors, lastOffset + col, col == 0, col == columns - 1, col < hostColumns));
                    }
                }
            }

            // pad the device rows beyond the host screen with blank lines
            if (configRows > hostRows)
            {
                char[] blankLine = new char[columns];

                if (lastColor != defaultColor)
                {
                    lastColor = defaultColor;
                    // A colour-change pair is inserted before the padding, so the blank lines use
                    // defaultColor rather than the last host colour.
                    block.append(new char[]{'\u00fb', lastColor});
                }

                Arrays.fill(blankLine, ' ');

                // This emits one blank line for each device row beyond the host screen. For
                // example, a 24-row host on a 30-row device gives 6 lines. Each line is added to
                // skipped, so padding does not count toward the size limit.
                for (int row = getRows() + 1; row <= configRows; row++)
                {
                    if (block.length() - skipped + 2 < 450)
                    {
                        block.append(blankLine);
                        skipped += columns;
                    }
                    else
                    {
                        session.sendXYPrintC(0, startRow, block.toString(), 1, 0, 0, 3);
                        lastColor = 0x80;
                        lastBackgroundColor = 0x80;
                        cursorDisplayed = false;
                        cursorMoved = false;
                        block.setLength(0);
                        block.append(blankLine);
                        // After a flush, the next block starts on the row after the last host row
                        // written.
                        startRow = lastRow + 1;
                    }
                }
            }

            if (block.length() > 0)
            {
                // Cursor position and attributes go only on the final write, so the cursor is
                // placed once, after all earlier blocks.
                getCursorAttributes(cursorRow, cursorCol, ps.getShowCursor());
                session.sendXYPrintC(0, startRow, block.toString(), 1, getCursorX(), getCursorRow(), getCursorAttr());
            }

            // For the SLADMIN user, input-field navigation, auto buttons and the pending SmartMenu
            // are skipped.
            if (session.isSharedSession() && session.getUserId().equals("SLADMIN"))
                return;

            if (session.usesDialogs())
            {
                if (fieldNavigation)
                    processGuiFields(1, getRows(), fields, text, getStartRow(), getStartCol(), rows, columns, hostRows, hostColumns, ps.GetCursorPos());

                if (autoFlag)
                    processTapSpots(1, getRows(), text, fields, getStartRow(), getStartCol(), rows, columns, hostRows, hostColumns);

                if (showSmartMenuPending)
                {
                    // The SmartMenu request stays pending until a screen that has graphical
                    // buttons is sent.
                    if (graphicalButtons.size() > 0)
                    {
                        logger.send_to_log("sendEntireScreenToDevice: Processing pending Show SmartMenu Host API");
                        session.deviceCommand("29");
                        showSmartMenuPending = false;
                    }
                    else
                    {
                        logger.send_to_log("sendEntireScreenToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
                    }
                }
            }
        } catch (Exception e)
        {
            logger.system_out_write("TalteLor Exception in sendEntireScreenToDevice: " + e);
        }
    }

    private void sendReformattedLineToDevice(TCLPS ps, int tr, 
                                             ArrayList inputFields, char[] tpl,
                                             char[] attribute, char[] extendedAttribute, int rp2, int cursorPos)
    {
        ScreenRecognizer2.ScreenReformat.ScreenInputField sif;
        StringBuffer line = new StringBuffer();
        int dc, j, length, cursorOffset, sc;
        DeviceSession.ScreenField sf;
        String oldBuff, temp;


        try 
        {
            sc = screenState.getTerminalWidth();

            logger.send_to_log("sendReformattedLineToDevice: running...");

            if (sessionTerminated)
            {
            	logger.send_to_log("sendReformattedLineToDevice: Session has been terminated.");
            	return;
            }
            
            lastCursorHidden = false;
            lastColor = 0x80;
            lastBackgroundColor = 0x80;
            cursorDisplayed = false;
            cursorMoved = false;
            // tr is a 1-based row. dc is the linear index of that row's first cell, for example tr
            // = 3 with 20 columns gives 40.
            dc = (tr - 1) * sc;

            for (j = 0;j < sc;j++)
            {
                line.append(getReformattedScreenCharacter(ps, inputFields, tpl, attribute, extendedAttribute, dc + j));
            }
			
           	if (line.length() > 0)
           	{
           		getCursorAttributes(rp2, cursorPos, ps.getShowCursor());
           		session.sendXYPrintC(0,tr-1,line.toString(),1,getCursorX(),getCursorRow(),getCursorAttr());
           	}

            if (reformattedScreen.getInputFields().size() > 0)
            {
                for (int k=0;k<reformattedScreen.getInputFields().size();k++)
                {
                	sif = (ScreenRecognizer2.ScreenReformat.ScreenInputField) reformattedScreen.getInputFields().get(k);
                	
                	if (sif == null)
                		continue;

                	if (sif.isGuiField())
                	{
                        if ((sif.getStartPos() >= dc) && (sif.getStartPos() <= dc+sc))
                        {
                        	sf = findFieldAt(sif.getFieldIndex());
                        	
                    		if (sf != null)
                    		{
                    			cursorOffset = reformattedScreen.getCursorPos();
                    			length = sif.getLength();
                    				
								// The cursor offset is 1-based within the field, with the end
								// inclusive, and 0 means the cursor is outside the field. For
								// example, a field starting at 45 with the cursor at 47 gives 3.
								if ((cursorOffset >= sif.getStartPos()) && (cursorOffset <= sif.getStartPos() + length ))
                            		cursorOffset = cursorOffset - sif.getStartPos() + 1;
                            	else
                            		cursorOffset = 0;
                                	
                            	oldBuff = new String(reformattedScreen.getChars(), sif.getStartPos(), length);
                                	
                            	// blank the field in the reformatted screen
                            	for (int l=0;l<length;l++)
                                	reformattedScreen.setScreenChar(' ', sif.getStartPos() + l);
 
                            	// Every occurrence of the separator string is shown as a space in
                            	// the GUI field value.
                            	temp = oldBuff.replace(separator," ");
           	
                            	// The GUI field is sent only when its value or cursor offset has
                            	// changed.
                            	if ((sf.getColorCode() != cursorOffset) || !sf.getValue().equals(temp))
                            	{
                            		sf.setColorCode(cursorOffset);
                            		sf.setValue(temp);
                            		logger.send_to_log("sendReformattedLineToDevice: Processing GUI Field Update.");
                            		session.sendFieldUpdate(sf);
                            	}
                    		}
                        }
                	}
                }
            }

        } catch(Exception e)
        {
            logger.system_out_write("TalteLor Exception in sendReformattedLineToDevice: " + e);
        }
    }
	private int rets;
	protected int marginLeft = 2;
	protected int marginRight = 2;
	protected int tabWidth = 4;
	private boolean changedVariableValues = false;

	private void sendReformattedScreenToDevice2(TCLPS tcl_ps, ArrayList reformattedTextProps, char[] screenArray, char[] attributeArray, char[] fontArray, int curRow, int curPos)
	{
		boolean trcLevel = false;
		char[] sSave = null;
		try
		{
			this.logger.send_to_log("sendReformattedScreenToDevice: running...");
			if (this.sessionTerminated)
			{
				this.logger.send_to_log("sendReformattedScreenToDevice: Session has been terminated.");
				return;
			}

			this.hasCursor = true;

			// On auto refresh everything tracked so far is handed to the session and forgotten.
			// This way every label, button and border below counts as new, and the counts saved as
			// prev_labels start at zero.
			if ((this.autoRefresh) && ((this.fieldEntries.size() > 0) || (this.graphicalButtons.size() > 0) || (this.backgroundList.size() > 0) || (this.cursorHistory.size() > 0)))
			{
				this.session.sendRemoveItems(this.fieldEntries, this.graphicalButtons, this.backgroundList, this.cursorHistory, null);
				this.fieldEntries.clear();
				this.fieldEntries.trimToSize();
				this.graphicalButtons.clear();
				this.graphicalButtons.trimToSize();
				this.backgroundList.clear();
				this.backgroundList.trimToSize();
				this.cursorHistory.clear();
				this.cursorHistory.trimToSize();
			}

			if (autoRefresh)
			{
				// The screen's own refresh settings take priority over the last background that
				// was shown.
				ScreenRefresh screenRefresh = this.lastBackground;
				if (this.reformattedScreen.getRefreshSettings() != null)
					screenRefresh = this.reformattedScreen.getRefreshSettings();
				if (screenRefresh != null)
				{
					String bgImage = screenRefresh.getLabel().trim();
					if (bgImage.length() > 0)
					{
						boolean fillHostScreen = screenRefresh.isEnabled();
						int animate_speed = screenRefresh.getDelay();
						int animate_delay = screenRefresh.getInterval();
						// The background is remembered only when it fills the host screen.
						if ((fillHostScreen) && (screenRefresh != this.lastBackground))
						{
							this.lastBackground = screenRefresh;
						}
						bgImage = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(bgImage)), this.session.getClientLocalIp().trim(), this.session.getDeviceId(), this.session.getMacAddress(), this.session.getUsername(), this.session.getDeviceId(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
						// Remote images and "[rgb ...]" values are passed on as they are, with a
						// CRC of 0.
						if ((bgImage.toLowerCase().startsWith("http://")) || (bgImage.toLowerCase().startsWith("https://")) || (bgImage.toLowerCase().startsWith("ftp://")) || (bgImage.toLowerCase().startsWith("[rgb ")))
						{
							this.session.sendBackground(fillHostScreen, animate_speed, animate_delay, 0L, bgImage, this.session.isResumed());
						}
						else
						{
							// A local image is copied into the device's image cache when the device does not have it yet
							String fileName = bgImage.toLowerCase();
							// A bare file name is looked up under images. A path is flattened into
							// a cache name by removing backslashes, slashes and colons, so
							// "c:\img\a.png" becomes "cimga.png".
							String lblfileName = new File(fileName).getName();
							if (lblfileName.equals(fileName))
							{
								fileName = "images" + File.separator + lblfileName;
							}
							else
							{
								lblfileName = fileName.replaceAll("\\\\", "").replaceAll("/", "").replaceAll(":", "");
							}
							File fObject = new File(fileName);
							if ((fObject.exists()) && (fObject.isFile()) && (fObject.canRead()))
							{
								long crc = ImageCrcCache.getInstance().getGUIImageCRC(this.logger, fileName);
								// A CRC of zero or less counts as a failure, and nothing is sent.
								if (crc > 0L)
								{
									int imageTransferResult = this.session.sendBackground(fillHostScreen, animate_speed, animate_delay, crc, lblfileName, this.session.isResumed());
									// The file is uploaded only when this first request returns 0.
									// After a complete upload the transfer is requested again.
									if (imageTransferResult == 0)
									{
										BufferedInputStream bis = null;
										boolean deviceFileClosePending = false;
										try
										{
											boolean performImageTransfer = true;
											long fileSize = fObject.length();
											bis = new BufferedInputStream(new FileInputStream(fObject), maxChunkSize);
											byte[] buf = new byte[maxChunkSize];
											int ret = 0;
											deviceFileClosePending = true;
											if (this.session.openFile(0, "imagecache\\" + lblfileName, fileSize, this.session.isResumed()))
											{
												while ((ret = bis.read(buf, 0, maxChunkSize)) != -1)
												{
													int fwriteResponse = this.session.writeFileData(buf, ret, this.session.isResumed());
													// A short write is reported as a full disk, and a
													// zero or negative result as an error. Either one
													// stops the upload at that block.
													if ((fwriteResponse <= 0) || (fwriteResponse < ret))
													{
														if ((fwriteResponse > 0) && (fwriteResponse < ret))
														{
															this.logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage received error response from esp_FileWrite(): " + fwriteResponse + " - Device reports Disk Full");
														}
														else
														{
															this.logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage received error response from esp_FileWrite(): " + fwriteResponse + " - " + this.session.getLastError());
														}
														performImageTransfer = false;
														break;
													}
												}
											}
											else
											{
												this.logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage received error response from esp_FileOpen(): " + this.session.getLastError());
												performImageTransfer = false;
											}
											this.logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage closing file on the device with success = " + performImageTransfer);
											// The device file is closed after every open attempt,
											// and the flag tells whether the upload succeeded.
											this.session.closeFile(performImageTransfer, this.session.isResumed());
											deviceFileClosePending = false;
											bis.close();
											if (performImageTransfer)
											{
												this.session.sendBackground(fillHostScreen, animate_speed, animate_delay, crc, lblfileName, this.session.isResumed());
											}
										}
										catch (Exception error)
										{
											this.logger.system_out_write("sendReformattedScreenToDevice() GUIBackgroundImage Exception - " + error);
										}
										finally
										{
											try
											{
												if (bis != null)
													bis.close();
												if (deviceFileClosePending)
													this.session.closeFile(false, this.session.isResumed());
											}
											catch (Exception closeError)
											{
												this.logger.system_out_write("sendReformattedScreenToDevice() GUIBackgroundImage Exception - " + closeError);
											}
										}
									}
								}
								else
								{
									this.logger.send_to_log("sendReformattedScreenToDevice() could not calulate the CRC for the background image file named '" + bgImage + "'.");
								}
							}
							else
							{
								this.logger.send_to_log("sendReformattedScreenToDevice() could not find the background image file named '" + bgImage + "'.");
							}
						}
					}
				}
				else
				{
					if (this.session.isBackgroundPending())
					{
						// With no background configured, a pending background on the session is
						// still brought up to date.
						this.session.sendBackground(true, 100, 1, 0L, "[update_background]", this.session.isResumed());
					}
				}
			}

			// The counts saved before each rebuild let an all-zero entry be sent when a list that
			// held items is now empty.
			int prev_labels = this.cursorHistory.size();
			ArrayList newLabels = new ArrayList();
			int c = this.reformattedScreen.getGuiLabelCount();
			if (c > 0)
			{
				String lblCaption = "";
				String lblFontName64 = "";
				for (int il = 0; il < this.reformattedScreen.getGuiLabelCount(); il++)
				{
					GuiLabel gl = this.reformattedScreen.getGuiLabel(il);
					if (gl == null)
					{
						continue;
					}

					String lblCaption2 = gl.getText();

					lblCaption2 = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(lblCaption2)), this.session.getClientLocalIp().trim(), this.session.getDeviceId(), this.session.getMacAddress(), this.session.getUsername(), this.session.getDeviceId(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups(), true);
					lblCaption = this.session.substituteUserVariables(lblCaption2);

					String lblFontName2 = gl.getFontName();
					lblFontName2 = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(lblFontName2)), this.session.getClientLocalIp().trim(), this.session.getDeviceId(), this.session.getMacAddress(), this.session.getUsername(), this.session.getDeviceId(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());
					lblFontName64 = this.session.substituteUserVariables(lblFontName2);

					GraphicField newGraphicField = this.session.newGraphicField(gl.getRow(), gl.getColumn(), gl.getWidth(), gl.getHeight(), gl.getPaddingLeft(), gl.getPaddingTop(), gl.getFontSize(), gl.getStyle(), gl.getFontFor(this.session.getDeviceModel()), lblCaption, lblFontName64);

					boolean createGraphicLabel = true;
					boolean captionChanged = false;
					// Labels are keyed by row and column. A tracked label is updated in place, and
					// only new or changed labels are sent.
					for (GraphicField g : (ArrayList<GraphicField>) this.cursorHistory)
					{
						if ((g.getCode() != newGraphicField.getCode()) || (g.getId() != newGraphicField.getId()))
							continue;
						createGraphicLabel = false;
						if ((!g.getHeader().equals(lblCaption)) || (!g.getFooter().equals(newGraphicField.getFooter())))
						{
							g.setHeader(lblCaption);
							g.setFooter(newGraphicField.getFooter());
							captionChanged = true;
						}

						break;
					}

					if ((createGraphicLabel) || (captionChanged))
					{
						if (createGraphicLabel)
						{
							this.cursorHistory.add(newGraphicField);
						}
						newLabels.add(newGraphicField);
					}
				}
			}
			if ((this.cursorHistory.size() == 0) && (prev_labels > 0))
			{
				newLabels.add(this.session.newGraphicField(0, 0, 0, 0, 0, 0, 0, 0, "", "", ""));
			}
			if (newLabels.size() > 0)
				this.session.sendLabels(newLabels, !this.autoRefresh);
			prev_labels = this.graphicalButtons.size();
			if ((this.autoRefresh) || (this.cursorChanged))
			{
				ArrayList tapSpots = new ArrayList();
				ArrayList newTapSpots = new ArrayList();
				if (this.reformattedScreen.getLiteralCount() > 0)
				{
					String buttonLiteral = "";
					String buttonFontName = "";
					String buttonCaption64 = "";
					String buttonFontName64 = "";
					String buttonCaption_ = "";
					int buttonCVPos = 0;
					String buttonColor = "";
					int s = 0;
					int buttonCaptionMatchLen = 0;
					int buttonCaptionPadLen = 0;
					for (int i = 0; i < this.reformattedScreen.getLiteralCount(); i++)
					{
						ScreenLiteral scrLiteral = this.reformattedScreen.getLiteral(i);
						if (scrLiteral == null)
						{
							continue;
						}
						String scrLiteralText = scrLiteral.getText();

						scrLiteralText = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(scrLiteralText)), this.session.getClientLocalIp().trim(), this.session.getDeviceId(), this.session.getMacAddress(), this.session.getUsername(), this.session.getDeviceId(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups(), true);

						buttonLiteral = this.session.substituteUserVariables(scrLiteralText);
						buttonFontName = scrLiteral.getText();

						int scrLiteralRow = 0;

						// A button bound to a screen pattern is only shown when the pattern is found on the host screen
						if ((scrLiteral.getColor().length() > 0) && (scrLiteral.getStyle() > 0) && (scrLiteral.getFontSize() > 0))
						{
							this.cursorChanged = true;
							// The host screen is read at most once per call and reused by every
							// bound literal.
							if (sSave == null)
							{
								sSave = new char[getColumns() * getRows() + 1];
								tcl_ps.GetScreen(sSave, getColumns() * getRows() + 1, 1);
							}
							scrLiteralRow = tcl_ps.ConvertRowColToPos(scrLiteral.getFontSize(), scrLiteral.getStyle());
							int curRowOffest = getColumns() - scrLiteral.getStyle();
							// ConvertRowColToPos is 1-based, so one is taken off to index the
							// array.
							String scrLiteralText2 = new String(sSave, scrLiteralRow - 1, curRowOffest);
							Pattern patternColor = Pattern.compile(scrLiteral.getColor());
							Matcher matcherColor = patternColor.matcher(scrLiteralText2);
							if (matcherColor.find())
							{
								buttonCaption_ = "";
								// A leading "[rgb ...]" prefix is split off here and put back at
								// the front of the final caption. For example "[rgb 1,2,3]OK"
								// gives the prefix "[rgb 1,2,3]" and the literal "OK".
								if (buttonLiteral.startsWith("[rgb "))
								{
									s = buttonLiteral.indexOf(']', 5);
									if (s < buttonLiteral.length())
									{
										buttonCaption_ = buttonLiteral.substring(0, s + 1);
										buttonLiteral = buttonLiteral.substring(s + 1);
									}
								}

								buttonCVPos = 0;
								buttonCaptionMatchLen = 0;
								// "[caption n]" or "[caption offset,n]" takes the caption from the
								// screen. Eleven is the shortest such form with one digit. If a
								// number cannot be parsed, the length falls back to 0.
								if ((buttonLiteral.length() >= 11) && (buttonLiteral.startsWith("[caption ")))
								{
									try
									{
										s = buttonLiteral.indexOf(']');
										if (s >= 0)
										{
											String[] labelCaptionMatchLen = buttonLiteral.substring(9, s).split(",");
											if (labelCaptionMatchLen.length == 2)
											{
												buttonCVPos = Integer.parseInt(labelCaptionMatchLen[0].trim());
												buttonCaptionMatchLen = Integer.parseInt(labelCaptionMatchLen[1].trim());
											}
											else
											{
												buttonCaptionMatchLen = Integer.parseInt(buttonLiteral.substring(9, s));
											}
											buttonLiteral = buttonLiteral.substring(s + 1);
										}
									}
									catch (Exception ex)
									{
										buttonCaptionMatchLen = 0;
									}
								}

								// The font name may use group references from the pattern, filled
								// from the matched text.
								Matcher m2 = patternColor.matcher(scrLiteralText2.substring(matcherColor.start(), matcherColor.end()));
								if (m2.find())
								{
									buttonFontName = m2.replaceAll(buttonFontName);
								}

								if ((buttonCaptionMatchLen > 0) && (buttonLiteral.length() == 0))
								{
									// The caption starts at the match end plus the offset and runs
									// n characters. For example, a match ending at 10 with offset
									// 2 and n 5 takes characters 12 to 16, trimmed. Only a
									// negative start is clamped to 0.
									s = matcherColor.end() + buttonCVPos;

									buttonCaptionPadLen = matcherColor.end() + buttonCVPos + buttonCaptionMatchLen;
									if (s < 0)
									{
										this.logger.send_to_log("sendReformattedScreenToDevice() Graphical Button Caption offset of " + buttonCVPos + " added to the match end position of " + matcherColor.end() + " is a negative value. Defaulting caption start to zero.");
										s = 0;
									}

									buttonLiteral = scrLiteralText2.substring(s, buttonCaptionPadLen).trim();
								}
								else if (buttonLiteral.length() > 0)
								{
									m2 = patternColor.matcher(scrLiteralText2.substring(matcherColor.start(), matcherColor.end()));
									if (m2.find())
									{
										buttonLiteral = m2.replaceAll(buttonLiteral);
									}
								}
								else
								{
									buttonLiteral = scrLiteralText2.substring(matcherColor.start(), matcherColor.end());
								}
								buttonLiteral = buttonCaption_ + buttonLiteral;
							}
							else
							{
								if (!this.autoRefresh)
								{
									for (TapSpot existingTapSpot : (ArrayList<TapSpot>) this.graphicalButtons)
									{
										if ((existingTapSpot.getRow() != scrLiteral.getRow()) || (existingTapSpot.getColumn() != scrLiteral.getColumn()))
											continue;
										newTapSpots.add(this.session.newTapSpot(scrLiteral.getColumn(), scrLiteral.getRow(), scrLiteral.getWidth(), scrLiteral.getHeight(), buttonLiteral, buttonFontName, scrLiteralRow));

										this.graphicalButtons.remove(existingTapSpot);
										break;
									}

								}

								scrLiteral = null;
							}

						}
						if (scrLiteral != null)
						{
							buttonFontName = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(buttonFontName)), this.session.getClientLocalIp().trim(), this.session.getDeviceId(), this.session.getMacAddress(), this.session.getUsername(), this.session.getDeviceId(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups(), true);
							buttonFontName64 = this.session.substituteUserVariables(buttonFontName);
							TapSpot newTapSpot = this.session.newTapSpot(scrLiteral.getColumn(), scrLiteral.getRow(), scrLiteral.getWidth(), scrLiteral.getHeight(), buttonLiteral, buttonFontName64, scrLiteralRow);

							boolean matchFound = true;
							boolean labelChanged = false;
							// With autoRefresh every button counts as new. Otherwise matchFound
							// stays true only when no tracked button sits at the same row and
							// column, and a tracked button is resent only if its caption or font
							// changed.
							if (!this.autoRefresh)
							{
								for (TapSpot t : (ArrayList<TapSpot>) this.graphicalButtons)
								{
									if ((t.getRow() != newTapSpot.getRow()) || (t.getColumn() != newTapSpot.getColumn()))
										continue;
									matchFound = false;
									if ((!t.getHost().equals(newTapSpot.getHost())) || (!t.getHint().equals(newTapSpot.getHint())))
									{
										t.setHost(newTapSpot.getHost());
										t.setHint(newTapSpot.getHint());
										labelChanged = true;
									}

									break;
								}

							}

							if ((matchFound) || (labelChanged))
							{
								if (matchFound)
								{
									this.graphicalButtons.add(newTapSpot);
								}
								tapSpots.add(newTapSpot);
							}
						}

					}

				}

				if ((this.graphicalButtons.size() == 0) && (prev_labels > 0))
				{
					tapSpots.add(this.session.newTapSpot(0, 0, 0, 0, "", "", 0));
				}
				if (newTapSpots.size() > 0)
				{
					this.session.sendRemoveItems(null, newTapSpots, null, null, null);
				}
				if (tapSpots.size() > 0)
					this.session.sendButtons(tapSpots, !this.autoRefresh);
			}
			// Unlike labels and buttons, fields are rebuilt from scratch on every call.
			prev_labels = this.fieldEntries.size();
			this.fieldEntries.clear();
			this.fieldEntries.trimToSize();
			ArrayList entryFields = new ArrayList();
			if (this.reformattedScreen.getInputFields().size() > 0)
			{
				int fieldLen = 0;
				int inputFieldCol = 1;
				int maskEditStart = 0;
				boolean isHostOwned = false;
				String moneyFieldEntry = "";
				for (int f = 0; f < this.reformattedScreen.getInputFields().size(); f++)
				{
					ScreenInputField scrAttrf = (ScreenInputField)this.reformattedScreen.getInputFields().get(f);
					// Only fields that report isZeroFill are sent.
					if ((scrAttrf == null) || (!scrAttrf.isGuiField()))
					{
						continue;
					}
					inputFieldCol = tcl_ps.ConvertRowColToPos(scrAttrf.getColumnOffset(), scrAttrf.getMaxValue());
					maskEditStart = scrAttrf.getStartPos();

					int end = scrAttrf.getLength();
					fieldLen = scrAttrf.getGroupSize();
					isHostOwned = scrAttrf.isHostOwned();
					int cursor = 0;
					// The cursor is given as a 1-based offset inside the field, or 0 when it is
					// outside. For example, start 100 and cursor 103 give 4.
					if ((this.reformattedScreen.getCursorPos() >= scrAttrf.getStartPos()) && (this.reformattedScreen.getCursorPos() <= scrAttrf.getEndPos()))
					{
						cursor = this.reformattedScreen.getCursorPos() - scrAttrf.getStartPos() + 1;
					}
					// The field text is read before it is blanked out of the reformatted screen.
					moneyFieldEntry = new String(this.reformattedScreen.getChars(), maskEditStart, end);

					// The field's text is sent with the field, so it is blanked out of the screen text
					for (int i = 0; i < end; i++)
					{
						this.reformattedScreen.setScreenChar(' ', scrAttrf.getStartPos() + i);
					}

					// Host-owned text is masked. A blank fill char blanks it all; any other fill
					// char replaces each non-blank character, so "AB C" with '*' becomes "** *".
					if (isHostOwned)
					{
						if (this.fillChar == ' ')
						{
							moneyFieldEntry = StringUtil.repeat(' ', end);
						}
						else
						{
							StringBuffer foregroundColor = new StringBuffer(moneyFieldEntry);
							for (int i = 0; i < foregroundColor.length(); i++)
							{
								if (foregroundColor.charAt(i) != ' ')
								{
									foregroundColor.setCharAt(i, this.fillChar);
								}
							}
							moneyFieldEntry = foregroundColor.toString();
						}
					}
					String foregroundColor = scrAttrf.getText();
					String backgroundColor = "";
					if (foregroundColor.length() > 0)
					{
						// An "[rgb ...]" prefix becomes the background color. The rest is shown as
						// "[ghost]" text while the field is empty.
						if (foregroundColor.startsWith("[rgb "))
						{
							int s = foregroundColor.indexOf(']', 5);
							if (s <= foregroundColor.length())
							{
								backgroundColor = foregroundColor.substring(0, s + 1);
								foregroundColor = foregroundColor.substring(s + 1);
							}
						}
						if ((foregroundColor.length() > 0) && (moneyFieldEntry.trim().length() == 0))
						{
							moneyFieldEntry = "[ghost]" + foregroundColor;
						}

					}

					ScreenField screenField = this.session.newScreenField(scrAttrf.getColumn(), scrAttrf.getRow(), end, fieldLen, scrAttrf.getStartPos(), inputFieldCol, cursor, isHostOwned, moneyFieldEntry, foregroundColor, backgroundColor);

					this.fieldEntries.add(screenField);

					entryFields.add(screenField);
				}
			}
			if ((this.fieldEntries.size() == 0) && (prev_labels > 0))
			{
				entryFields.add(this.session.newScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
			}
			if (entryFields.size() > 0)
			{
				this.session.sendFields(entryFields, false);
			}
			int bc = this.reformattedScreen.getBorderCount();
			if (bc > 0)
			{
				for (int b = 0; b < this.reformattedScreen.getBorderCount(); b++)
				{
					ScreenBorder brt = this.reformattedScreen.getBorder(b);
					if (brt == null)
					{
						continue;
					}
					String brtCaption = brt.getCaption();
					String brtCaption_ = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(brtCaption)), this.session.getClientLocalIp().trim(), this.session.getDeviceId(), this.session.getMacAddress(), this.session.getUsername(), this.session.getDeviceId(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());

					String brtCaption64 = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(brt.getText())), this.session.getClientLocalIp().trim(), this.session.getDeviceId(), this.session.getMacAddress(), this.session.getUsername(), this.session.getDeviceId(), this.session.getDeviceModel(), this.logger, this.session.getAltSession().getRegexGroups());

					brtCaption64 = this.session.substituteUserVariables(brtCaption64);
					boolean createLabel = true;
					boolean labelChanged = false;

					// A border already tracked at the same row and column is overwritten and sent
					// again every time, whether or not it changed.
					for (CaptionVariable c2 : (ArrayList<CaptionVariable>) this.backgroundList)
					{
						if ((c2.getRow() != brt.getRow()) || (c2.getColumn() != brt.getColumn()))
							continue;
						createLabel = false;
						if ((c2.getName().equals(brtCaption_)) && (!c2.getValue().equals(brtCaption64)))
						{
						}

						c2.setName(brtCaption_);
						c2.setValue(brtCaption64);
						labelChanged = true;
						break;
					}

					if ((createLabel) || (labelChanged))
					{
						if (createLabel)
						{
							this.backgroundList.add(this.session.newCaptionVariable(brt.getColumn(), brt.getRow(), brtCaption_, brtCaption64));
						}
						this.session.transferGuiImage(brt.getRow(), brt.getColumn(), brt.getHeight(), brt.getWidth(), brt.getThickness(), brtCaption_, brtCaption64, brt.getStyle(), brt.getFillStyle());
					}
				}
			}
			// This runs after the field loop has blanked the field text in the reformatted screen.
			sendReformattedTelnetTextToDevice(tcl_ps, reformattedTextProps, screenArray, attributeArray, fontArray, curRow, curPos, trcLevel);

			if (this.reformattedScreen.countEnabledRegions() > 0)
			{
				this.cursorChanged = true;
				for (ScreenRegion scrRegion : (ArrayList<ScreenRegion>) this.reformattedScreen.getRegions())
				{
					if (scrRegion.isHostBacked())
					{
						processCopyBlockTapSpots(tcl_ps, screenArray, scrRegion, false);
					}

				}

			}

			// The SmartMenu request stays pending until a screen with graphical buttons is sent.
			if (this.pendingSmartMenu)
			{
				if (this.graphicalButtons.size() > 0)
				{
					this.logger.send_to_log("sendReformattedScreenToDevice: Processing pending Show SmartMenu Host API");
					this.session.deviceCommand("29");
					this.pendingSmartMenu = false;
				}
				else
				{
					this.logger.send_to_log("sendReformattedScreenToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
				}
			}
		}
		catch (Exception ex1)
		{
			this.logger.system_out_write("TalteLor Exception in sendReformattedScreenToDevice: " + ex1);
		}
		// This runs even after an exception. With autoRefresh cleared, later calls send only
		// changes against the tracked lists.
		setDoFlagPrivate(true);
		this.autoRefresh = false;
	}

	/**
	 * Renders terminal height times width characters and packs whole rows into text messages. curX
	 * is the first row of the chunk being built.
	 */
	private void sendReformattedTelnetTextToDevice(TCLPS tcl_ps, ArrayList reformat_textProps, char[] scr_ren, char[] attr_ren, char[] font_ren, int curRow, int curPos, boolean trcLevel)
	{
		int j = this.screenState.getTerminalHeight();
		int sSize = this.screenState.getTerminalWidth();
		StringBuffer fullStatusLine = new StringBuffer();
		StringBuffer stringToSend = new StringBuffer();
		int xPos = 0;
		int rowNum = 0;
		int curX = -1;
		int order = -1;
		int i = 0;
		this.blankRun = 0;
		this.blankRuns = 0;
		try
		{
			this.logger.send_to_log("sendReformattedTelnetTextToDevice: running...");
			this.cursorHidden2 = false;
			// The 128 values mean no attribute or character is carried over, so the first chunk
			// starts clean. Each flush resets the same state.
			this.lastAttribute = 128;
			this.lastChar = 128;
			this.cursorMoved = false;
			this.attrSet = false;
			// Rows are gathered into chunks; when a chunk would get too long it is sent and the row is rendered again
			for (rowNum = 0; rowNum < j; rowNum++)
			{
				for (int c = 0; c < sSize; c++)
				{
					if (curX < 0)
					{
						curX = rowNum;
					}
					if (rowNum != order)
					{
						if (stringToSend.length() > 0)
						{
							// Rows are appended while the chunk stays under 450 characters, the
							// same value as maxChunkSize; blank runs counted while rendering are
							// left out of the length.
							if (fullStatusLine.length() - xPos + stringToSend.length() - this.blankRuns < 450)
							{
								fullStatusLine.append(stringToSend);
								xPos += this.blankRuns;
							}
							else
							{
								this.session.sendXYPrintC(0, curX, fullStatusLine.toString(), 1, 0, 0, 3);
								fullStatusLine.setLength(0);
								xPos = 0;
								this.lastAttribute = 128;
								this.lastChar = 128;
								this.cursorMoved = false;
								this.attrSet = false;
								// The row already in stringToSend did not fit, so it is dropped
								// and rendered again: stepping i and rowNum back one row makes the
								// rest of this pass redraw it with fresh attribute state, and curX
								// = -1 makes the new chunk start at that row.
								i -= sSize;
								rowNum--;
								curX = -1;
							}
							stringToSend.setLength(0);
							this.blankRuns = 0;
						}
						order = rowNum;
					}

					stringToSend.append(getReformattedScreenCharacter(tcl_ps, reformat_textProps, scr_ren, attr_ren, font_ren, i + c));
				}

				i += sSize;
			}

			if (stringToSend.length() > 0)
			{
				if (fullStatusLine.length() - xPos + stringToSend.length() + this.blankRuns < 450)
				{
					fullStatusLine.append(stringToSend);
				}
				else
				{
					this.session.sendXYPrintC(0, curX, fullStatusLine.toString(), 1, 0, 0, 3);
					fullStatusLine.setLength(0);
					this.lastAttribute = 128;
					this.lastChar = 128;
					this.cursorMoved = false;
					this.attrSet = false;
					i -= sSize;
					// The last row did not fit, so the collected chunk is sent and that row alone
					// is redrawn as the final chunk starting at row j - 1.
					curX = rowNum = j - 1;
					for (int c = 0; c < sSize; c++)
					{
						fullStatusLine.append(getReformattedScreenCharacter(tcl_ps, reformat_textProps, scr_ren, attr_ren, font_ren, i + c));
					}

				}

			}

			if (fullStatusLine.length() > 0)
			{
				// Only the final chunk carries the cursor column, row and attribute; every earlier
				// chunk is sent with 0, 0, 3.
				getCursorAttributes(curRow, curPos, true);
				if (trcLevel)
				{
					this.session.sendXYPrintC(0, curX, fullStatusLine.toString(), 1, 0, 0, 3);
				}
				else
				{
					this.session.sendXYPrintC(0, curX, fullStatusLine.toString(), 1, getCursorX(), getCursorRow(), getCursorAttr());
				}
			}
		}
		catch (Exception ex)
		{
			this.logger.system_out_write("TalteLor Exception in sendReformattedTelnetTextToDevice: " + ex);
		}
	}

    private boolean displayFlag = false;
    private boolean sessionFlag = false;
    private boolean hostFlag = false;

    protected int rowMargin = 2;
    protected int columnMargin = 2;
    protected int attributeBase = 128;
    private boolean screenFlag = false;
    /**
     * Sends the one host character at the 1-based position to the device. In secure mode it first
     * refreshes any field entry covering that position. Positions outside the device window only
     * reposition the cursor.
     */
    private void sendScreenCharacterToDevice(TCLPS tclps, TCLFieldList tclfieldlist,
                                             int fromRow, int fromCol, int position, char chars[], char colors[],
                                             char attrs[], char langBytes[], int startRow, int startCol, int cursorPos) {
        try {
            int virtualRow = 0;
            int virtualCol = 0;
            int tmpRow     = 0;
            int tmpCol     = 0;
            int maxRows = screenState.getTerminalHeight();
            int maxCols = screenState.getTerminalWidth();

            logger.send_to_log("sendScreenCharacterToDevice: running...");

            if (isInitialized()) {
              recognizer.updateVariable(tclps,position,logger,displayList);
              if (hasReformattedFields()) {
                updateScreenFromHostEvent(tclps, position, position, chars, cursorPos);
                return;
              }
              if (!recognizer.matchesScreen(logger)) {
                logger.send_to_log(
                    "sendScreenCharacterToDevice: Recognized screen not shown.");
                return;
              }
            }

            // Refresh the secure-mode field entries affected by the changed position and the cursor
            boolean foundField = false;
            boolean noCursorChange = false;

            if (session.usesDialogs() && fieldEntries.size() > 0) {
              for (int l = 0; l < fieldEntries.size(); l++) {
                    DeviceSession.ScreenField f2 = (DeviceSession.ScreenField) (fieldEntries.get(l));
                    // A field spans start..start+length-1 as a 1-based position, and chars is
                    // indexed from start-1. The cursor test uses cursorPos+1 and accepts
                    // start+length, so a cursor just past the end gets offset = length. Example:
                    // start 10, length 5 matches positions 10..14, and cursorPos 13 gives offset
                    // 4.
                    if (position >= f2.getPadding() &&
                        position <= f2.getPadding() + f2.getLength() - 1) {
                        f2.setText(new String(chars, f2.getPadding() - 1,
                                              f2.getLength()).replace(separator, " "));
                        int y = 0;
                        if (cursorPos + 1 >= f2.getPadding() &&
                            cursorPos + 1 <= f2.getPadding() + f2.getLength()) {
                            y = cursorPos + 1 - f2.getPadding();
                        }
                        f2.setColorCode(y);
                        session.sendFieldUpdate(f2);
                        // Overwritten on every match, so only the last field that sets it decides
                        // the early return below.
                        noCursorChange = (y > 0);
                        foundField = true;
                    } else if (f2.getColorCode() > 0) {
                        f2.setColorCode(0);
                        session.sendFieldUpdate(f2);
                    } else if (cursorPos + 1 >= f2.getPadding() &&
                               cursorPos + 1 <= f2.getPadding() + f2.getLength()) {
                        int z = cursorPos + 1 - f2.getPadding();
                        f2.setColorCode(z);
                        session.sendFieldUpdate(f2);
                        noCursorChange = (z > 0);
                    }
                }
                // The field update already carried the text and cursor, so no separate character
                // write follows.
                if (foundField && noCursorChange) {
                    return;
                }
            }

            try {
                virtualRow = tclps.ConvertPosToRow(position);
                virtualCol = tclps.ConvertPosToCol(position);
            }
            catch (Exception exception1) {
                logger.system_out_write("TalteLor ReformatListener Exception in sendScreenCharacterToDevice: " + exception1);
                // The -1 values fall into the out-of-range branch below, so a conversion failure
                // only repositions the cursor.
                virtualRow = -1;
                virtualCol = -1;
            }
            // Device coordinates are 1-based and shifted by the window's start row and column.
            int deviceRow = virtualRow - getStartRow();
            int deviceCol = virtualCol - getStartCol();

            if (deviceRow < 1 || deviceRow > maxRows || deviceCol < 1 || deviceCol > maxCols) {
                // The cursor is re-sent only if it moved since the last recorded position.
                if (lastCursorPos != cursorPos) {

                    getCursorAttributes(startRow, startCol, tclps.getShowCursor());
                    session.setCursor(getCursorX(), getCursorRow(),
                                           getCursorAttr());
                }
                return;
            }
            // Clear per-write state so this single-character write does not continue an earlier
            // write.
            cursorHidden2 = false;
            lastAttribute = 0x80;
            lastChar = 0x80;
            cursorMoved = false;
            attrSet = false;

            getCursorAttributes(startRow, startCol, tclps.getShowCursor());

            // position is 1-based here; getScreenCharacter takes a 0-based index.
            String s2 = new String( getScreenCharacter(tclfieldlist,
                chars, colors, attrs, langBytes, position - 1, deviceCol == 1, deviceCol == maxCols,
                deviceCol <= getColumns()));
            session.sendXYPrintC(deviceCol - 1, deviceRow - 1, s2,1, getCursorX(), getCursorRow(), getCursorAttr());
        }
        catch (Exception exception) {
            logger.system_out_write("TalteLor Exception in sendScreenCharacterToDevice: " + exception);
        }
    }

    /**
     * Sends whole host rows covering fromPos..toPos (0-based) to the device. Rows are batched into
     * writes bounded by the 450-character limit below. In secure mode it then rebuilds the tap
     * spots and fields on those rows.
     */
    private void sendScreenLinesToDevice(TCLPS tclps,
                                        TCLFieldList fields,
                                        int startRow, int startCol, int fromPos,
                                        int toPos, char chars[], char colors[],
                                        char attrs[], char langBytes[],
                                        int vsam, int hsam, int cursorPos) {
        try {
            int rLast = 0;
            int fRow = 0;
            int lRow = 0;
            int rFirst = -1;
            int deviceCol = 0;

            int maxRows = screenState.getTerminalHeight();
            int maxCols = screenState.getTerminalWidth();
            int rc = getColumns();
            StringBuffer strBuffer = new StringBuffer();
            StringBuffer preStr = new StringBuffer();
            int prevRow = -1;
            // Captured on entry so a reformat that is cleared during recognition below can be
            // detected at the check further down.
            boolean reformatted = reformattedScreen != null;
            blankRun = 0;
            blankRuns = 0;
            int countedBlankRuns = 0;
            hasCursor = false;

            logger.send_to_log("sendScreenLinesToDevice: running...");

            if (isInitialized()) {
              if (isEnabled()) {
                if (processRecognition(tclps, chars, false, fromPos) &&
                    !recognizer.matchesScreen(logger) && !hasReformattedFields()) {
                  logger.send_to_log("sendScreenLinesToDevice: Recognized screen not shown.");
                  return;
                }
                logger.send_to_log("sendScreenLinesToDevice: Setting Screen Recognition to false.");
                // From here on recognition stays off until it is enabled again.
                setDoScreenRecognition(false);
              }
              if (hasReformattedFields()) {
                if (!hasCursor) {
                  updateScreenFromHostEvent(tclps, fromPos, toPos, chars,
                                            cursorPos);
                }
                else
                  logger.send_to_log(
                      "sendScreenLinesToDevice: Reformatted Screen has already been sent to the device.");
                return;
              }
            }
            // A reformat was active on entry and is gone now, so the device shows a different
            // layout and a full repaint replaces the partial update.
            if (reformatted && reformattedScreen == null) {
              logger.send_to_log(
                  "sendEntireScreenToDevice: Forcing full screen update on transition from reformatted screen.");
              sendEntireScreenToDevice(tclps, fields, chars, colors, attrs,
                                       langBytes, vsam, hsam);
              return;
            }

            int startPos = alignToRow(fromPos);
            // endPos runs one row length past alignToRow(toPos), so the row holding toPos is
            // covered.
            int endPos = alignToRow(toPos) + getColumns();
            cursorHidden2 = false;
            lastAttribute = 0x80;
            lastChar      = 0x80;
            cursorMoved   = false;
            attrSet       = false;

            int firstScreenPos = 0;
            int sent = 0;
            int fCol = 0;
            int lCol = 0;

            for (int pos = startPos; pos < endPos; pos++) {

                int row = 0;
                int col = 0;
                int deviceRow = 0;

                try {
                    // pos is 0-based; the conversion calls take 1-based positions.
                    row = tclps.ConvertPosToRow(pos + 1);
                    col = tclps.ConvertPosToCol(pos + 1);
                } catch (Exception exception) {
                    row = -1;
                    col = -1;
                    logger.system_out_write(
                        "TalteLor ReformatListener Exception in sendScreenLinesToDevice: " +
                         exception);
                }
                // fCol and lCol hold host rows, not columns: the first and last rows visited,
                // including rows outside the device window. They select which buttons and fields
                // get rebuilt below.
                if (fCol == 0) {
                    fCol = row;
                }
                lCol = row;
                // Correct for a possible offset:
                deviceRow = row - getStartRow();
                deviceCol = col - getStartCol();

                // Rows only grow with pos, so nothing after this point can be visible.
                if (deviceRow > maxRows) {
                    break;
                }

                if (deviceRow >= 1 && deviceRow <= maxRows && deviceCol >= 1 &&
                    deviceCol <= maxCols) {

                    if (rFirst < 0) {
                        rFirst = deviceRow;
                        firstScreenPos = pos;
                    }

                    // A new device row begins: move the finished row from preStr into strBuffer or
                    // flush.
                    if (deviceRow != prevRow) {
                        if (preStr.length() > 0) {
                            // When the device is wider than a host row, pad the remaining device
                            // columns with non-visible filler.
                            if (maxCols > rc && col == 1) {
                                for (int j = rc; j < maxCols; j++) {
                                    preStr.append(getScreenCharacter(fields,
                                        chars, colors, attrs, langBytes, 0,
                                        deviceCol == 1, deviceCol == maxCols, false));
                                }
                            }
                            // Flush the collected lines once the output would reach 450 characters
                            if ( strBuffer.length() - countedBlankRuns +
                                 preStr.length() - blankRuns < 450){
                                strBuffer.append(preStr);
                                countedBlankRuns += blankRuns;
                            } else {
                                // rFirst is 1-based, and the write starts at its 0-based row.
                                session.sendXYPrintC(0, rFirst - 1, strBuffer.toString(), 1, 0, 0, 3);
                                sent = 1;

                                strBuffer.setLength(0);
                                countedBlankRuns = 0;

                                lastAttribute = 0x80;
                                lastChar = 0x80;

                                cursorMoved = false;
                                attrSet = false;
                                // Step back one row length so the row dropped from preStr below is
                                // read again into the emptied buffer. rFirst is cleared so the
                                // next visible position sets the start row of the next write.
                                pos = pos - getColumns();
                                rFirst = -1;
                            }

                            preStr.setLength(0);
                            blankRuns = 0;
                        }
                        prevRow = deviceRow;
                        firstScreenPos = pos;
                    }
                    preStr.append(getScreenCharacter(fields, chars, colors,
                                                     attrs, langBytes, pos, deviceCol == 1, deviceCol == maxCols, true));
                }
            }

            // The last row is still in preStr. If it would push the buffer to the limit, the
            // buffer is written and the tail is re-encoded from firstScreenPos into the empty
            // buffer.
            if (preStr.length() > 0) {
                if (maxCols > rc) {
                    for (int j = rc; j < maxCols; j++) {
                        preStr.append(getScreenCharacter(fields, chars, colors,
                            attrs, langBytes, 0, deviceCol == 1, deviceCol == maxCols, false));
                    }
                }
                if ( strBuffer.length() - countedBlankRuns +
                                 preStr.length() - blankRuns >= 450){
                    session.sendXYPrintC(0, rFirst - 1, strBuffer.toString(), 1, 0, 0, 3);
                    sent = 1;

                    strBuffer.setLength(0);
                    lastAttribute = 0x80;
                    lastChar = 0x80;

                    cursorMoved = false;
                    attrSet = false;

                    // The remaining write starts at the last device row reached.
                    rFirst = prevRow;
                    for (int k = firstScreenPos; k < endPos; k++) {
                        int row;
                        int col;

                        try {
                            row = tclps.ConvertPosToRow(k + 1);
                            col = tclps.ConvertPosToCol(k + 1);
                        } catch (Exception exception) {
                            row = -1;
                            col = -1;
                            logger.system_out_write(
                                "TalteLor ReformatListener ECL Error in sendScreenLinesToDevice: " +
                                 exception);
                        }
                        int deviceRow = row - getStartRow();
                        deviceCol = col - getStartCol();

                        if (deviceRow > maxRows) {
                            break;
                        }
                        if (deviceRow >= 1 && deviceRow <= maxRows &&
                            deviceCol >= 1 && deviceCol <= maxCols) {
                            String tempStr = new String(getScreenCharacter(fields,
                                chars, colors, attrs, langBytes, k,
                                deviceCol == 1, deviceCol == maxCols, deviceCol <= rc));
                            strBuffer.append( tempStr);
                        }
                    }
                    if (maxCols > rc) {
                        for (int l2 = rc; l2 < maxCols; l2++) {
                            strBuffer.append( getScreenCharacter(fields, chars,
                                colors, attrs, langBytes, 0, deviceCol == 1, deviceCol == maxCols, false));
                        }
                    }
                } else {
                    strBuffer = strBuffer.append(preStr);
                }
            }

            // Only the final write carries the real cursor position and attribute.
            if (strBuffer.length() > 0) {
              getCursorAttributes(vsam, hsam, tclps.getShowCursor());
              session.sendXYPrintC(0, rFirst - 1, strBuffer.toString(), 1, getCursorX(),getCursorRow(), getCursorAttr());
              sent = 1;
            }
            // Nothing was drawn, so only a moved cursor is sent.
            if (sent == 0 && lastCursorPos != cursorPos) {
              getCursorAttributes(vsam, hsam, tclps.getShowCursor());
              session.setCursor(getCursorX(), getCursorRow(), getCursorAttr());
            }

            if (session.isBackgroundPending()) {
              session.sendBackground(true, 100, 1, 0L, "[update_background]",
                                   session.isResumed());
            }

            // This admin session skips the secure-mode field and button refresh.
            if (session.isSharedSession() && session.getUserId().equals("SLADMIN")) {
              return;
            }

            if (session.usesDialogs()) {
                ArrayList<DeviceSession.TapSpot> removeList = new ArrayList();
                ArrayList<DeviceSession.ScreenField> removeList2 = new ArrayList();

                if (autoFlag && graphicalButtons.size() > 0) {
                    // Iterate backwards so removing by index does not shift entries not yet
                    // visited.
                    for (int l = graphicalButtons.size() - 1; l >= 0; l--) {
                        DeviceSession.TapSpot btn = (DeviceSession.TapSpot) graphicalButtons.get(l);

                        // Buttons on the redrawn rows are dropped here and re-created by
                        // processTapSpots below.
                        if (btn.getRow() >= fCol && btn.getRow() <= lCol) {
                            graphicalButtons.remove(l);
                            removeList.add(btn);
                        }
                    }
                }
                if (fieldNavigation && fieldEntries.size() > 0) {
                    for (int l = fieldEntries.size() - 1; l >= 0; l--) {
                        DeviceSession.ScreenField fld = (DeviceSession.ScreenField) fieldEntries.get(l);

                        if (fld.getRow() >= fCol && fld.getRow() <= lCol) {
                            fieldEntries.remove(l);
                            removeList2.add(fld);
                        }
                    }
                }
                // Removals go to the device before the replacements are built.
                if (removeList.size() > 0 || removeList2.size() > 0) {
                  session.sendRemoveItems(removeList2, removeList, null, null,
                                        null);
                }
                if (autoFlag) {
                  processTapSpots(fCol, lCol, chars, fields, getStartRow(),
                                  getStartCol(), maxRows, maxCols, getRows(), rc);
                }

                if (fieldNavigation) {
                  processGuiFields(fCol, lCol, fields, chars, getStartRow(),
                                   getStartCol(), maxRows, maxCols, getRows(), rc,
                                   cursorPos);
                }

                // The request stays pending until a screen with graphical buttons arrives.
                if (pendingSmartMenu) {
                    if (graphicalButtons.size() > 0) {

                        logger.send_to_log(
                            "sendScreenLinesToDevice: Processing pending Show SmartMenu Host API");

                        session.deviceCommand("29");
                        pendingSmartMenu = false;
                    }
                    else {
                        logger.send_to_log(
                            "sendScreenLinesToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
                    }
                }
            }
        } catch (Exception exception3) {
            logger.system_out_write(
                "TalteLor Exception in sendScreenLinesToDevice: " +
                exception3);
        }
    }

    public void setSessionFlag(boolean flag) {
     sessionFlag=flag;
    }

    public void setMaxIterations(int iterations) {
    maxIterations = iterations;
    }

    public void setCursorHidden(boolean flag) {
     cursorHidden = flag;
    }

    public void setInsertMode(boolean flag) {
     insertMode = flag;
    }

    public void setForceFlag(String s) {
    forceFlag = s;
    }

    protected void setReformattedScreen(ScreenRecognizer2.ScreenReformat screen) {
        reformattedScreen = screen;
    }

    private void updateFieldState(TCLFieldList tclfieldlist,
                                  char chars[], char colors[],
                                  int position, boolean attr) {
        // With no field at the position, all field-related flags are cleared. Otherwise inField is
        // true only at the field's first position.
        TCLField tclfield = findFieldAt(tclfieldlist, position);
        if (tclfield == null) {
            setScreenChanged(false);
            setRecognized(false);
            setInField(false);
            setFieldFlag(false);
            setKeyboardAvailable(false);
        }
        else {
              setInField(tclfield.GetStart() == position);
        }
        if (screenState.isDebugOia()) {
            resetState(attr);
        }
    }


    private void setInField(boolean flag) {
        inField = flag;
    }

    public void setKeyboardAvailable(boolean available) {
        this.autoRecognize = available;
    }

    private void setRecognized(boolean recognized) {
        inReformat = recognized;
    }

    private void setScreenChanged(boolean changed) {
        fieldEntry = changed;
    }

    public void setFieldFlag(boolean flag) {
        reformatActive = flag;
    }

    private void setVisibleFlag(boolean flag) {
        this.cursorMoved2 = flag;
    }

    protected void setDoFlag(boolean defer) {
        this.deferRecognition = defer;
    }

    public void setDoScreenRecognition(boolean doRecognition) {
        logger.send_to_log("setDoScreenRecognition: Setting to " + doRecognition);
        this.enabled = doRecognition;
    }

    /**
     * One-way switch: false is ignored, and the message is logged only on the first enable.
     */
    public void setEnhancedRle(boolean enhanced) {
        if (enhanced) {
            if (!allowDuplicates)
                logger.send_to_log(
                    "TalteLor session is now configured for Enhanced RLE support.");
            allowDuplicates = true;
        }
    }

    public void setSeparator(String s) {
        separator = s;
    }

    private void setDoFlagPrivate(boolean doFlag) {
        this.doFlag = doFlag;
    }


    public void setReady(boolean ready) {
        this.ready = ready;
    }

    protected void setUpdateButtons(boolean update) {
        autoFlag = update;
    }

    protected void setUpdateFields(boolean update) {
        this.fieldNavigation = update;
    }

    protected void setPrefix(String prefix) {
        this.lastFieldText = prefix;
    }

    private void setColumnOffset(int offset) {
        this.rowCount = offset;
    }

    public void setPendingFields(ArrayList fields) {
        this.pendingFields = fields;
    }

    private void setStartX(int x) {
        cursorX = x;
    }

    private void setStartIndex(int byteCount) {
        this.byteCount = byteCount;
    }

    private void setCursorAttr(int cursorAttr) {
        this.cursorAttr = cursorAttr;
    }

    private void setScreenFlag(boolean flag) {
        screenFlag=flag;
    }

    /**
     * Negative delays are clamped to 0.
     */
    private void setDelay(int delay) {
        if (delay < 0)
            delay = 0;
        this.delay = delay;
    }

    /**
     * Negative indexes are clamped to 0.
     */
    private void setLastCase(int caseIndex) {
        if (caseIndex < 0)
            caseIndex = 0;
        this.caseIndex = caseIndex;
    }

    private void setLastIndex(int index) {
        fieldIndex = index;
    }

    public void setHostFlag(boolean flag) {
        this.hostFlag = flag;
    }

    protected boolean isFollowCursor() {
        return displayFlag;
    }

    protected void setDisplayFlag(boolean flag) {
        this.displayFlag = flag;
    }

    /**
     * Packs two 4-bit halves into one attribute, e.g. low 2, high 4 gives 0x42. Ignored if either
     * is -1 or both are equal.
     */
    protected void setDefaultAttribute(int low, int high) {
        if (low != -1 && high != -1) {
            if (low != high) {
                defaultAttribute = (char) ( high * 16 + low);
            }
        }
    }

    /**
     * Same packing as setDefaultAttribute, with no guard on the inputs.
     */
    protected void setAltBlankChar(int low, int high) {
        altBlankChar = (char) ( ( high * 16 + low));
    }

    /**
     * enterNeeded always follows autoAdvance.
     */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
        setVisibleState(autoAdvance);
    }

    protected void setAligned(boolean aligned) {
        this.aligned = aligned;
    }

    private void setVisibleState(boolean visible) {
        this.enterNeeded = visible;
    }

    /**
     * Stores a 0-based offset: setGotoOffset(1) gives 0.
     */
    public void setGotoOffset(int offset) {
     cursorRowOffset=offset-1;
    }

    public void setIgnoreScreen(boolean ignore) {
        ignoreScreen = ignore;
    }

    /**
     * Stores count-1, so setLineCount(1) gives 0.
     */
    public void setLineCount(int count) {
        lineCount=count-1;
    }

    private void setRowOffset(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * The ring counter is read and reset together, so each host ring sounds once. With handling
     * "none" the counter is left untouched. Always returns false.
     */
    private boolean soundAlarm(TCLPS tclps) {
        try {
            if (!screenState.getAlarmHandling().equals("none")) {
                int i = tclps.getAndResetRingCounter();
                if (i > 0) {
                    for (int j = 0; j < i; j++) {
                        logger.send_to_log("soundAlarm: Sending esp_Beep()");
                        session.beep(screenState.getAlarmHandling());
                    }
                }
            }
        } catch (Exception exception1) {
            logger.system_out_write("TalteLor ReformatListener Exception in soundAlarm: " +
                             exception1);
        }
        return false;
    }

    /******************************************************************************************
          Device Audible Routines
      ******************************************************************************************/
      public void soundTone() {
      try {
        session.beep( screenState.getMessageAudible());
      } catch (Exception exception4) {
        logger.system_out_write("TalteLor ReformatListener Exception in soundTone: " +
                       exception4);
      }
    }

    /******************************************************************************************
       Timer Routine
     ******************************************************************************************/
     private void waitAwhile2(long l) {
     try {
       Thread.sleep(l);
     } catch (InterruptedException interruptedexception) {
       logger.send_to_log("waitAwhile(" + l + ") interrupted ***");
     }
    }
}
