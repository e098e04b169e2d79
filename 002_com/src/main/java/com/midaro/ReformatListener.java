package com.midaro;

import com.ibm.eNetwork.ECL.ECLField;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import com.ibm.eNetwork.ECL.vt.DSVT;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class receives the presentation space events of a host session.
 * These events are received whenever the underlying session's host video
 * changes.
 *
 */
public final class ReformatListener implements ECLPSListener {
	static final String copyright = "(c) Copyright 2001-2024 ExampleSoft Inc. All rights reserved.";

	private int row_offset;
	private int column_offset;
	private int lastRowOffset;
	private int lastColumnOffset;
	private TalteLorLogger logger;
	private AlarmConfig alarmConfig;
	private DeviceSession session;
	private ECLPS eclPs; 
	private OiaStatus apiRegistry;
	private boolean initialized = false;
	private int messageRow = 0;
	private int messageCol = 0;
	private int messageType = 0;
	private int retryCount = 0;
	private boolean secure3270 = false;
	private String messageText = "";
	private boolean inEvent = false;
	private boolean fullRedraw = false;
	private boolean waitForTransId2 = false;
	private boolean hostReadInput = false;
	private boolean atFieldStart = false;
	private boolean wsfSupported = false;
	private boolean doScreenRecognition = false;
	private boolean fieldsDirty;
	private char attrCode = '\u0080';
	private char defaultChar2 = '\u0080';
	private int lastCursorPos = 0;
	private int inputIndex = 0;
	private int decimalPlaces = 0;
	private int fieldStart = 0;
	private int lastFieldIndex = -1;
	private char[] screenBuffer;
	private int screenSize;
	private String terminalType = "";
	private int alarmMode2 = 0;
	private int alarmBeepCount = 0;
	private Method alarmCountMethod = null;
	private Method alarmCheckMethod = null;
	private Method clearAlarmMethod = null;
	private boolean active = false;
	private boolean inMouseMode = false;
	private boolean primed = false;
	private String cursorMode = "false";
	private String hostApiMode = "none";
	private char fillChar = ' ';
	private static final char attrMask = '\u00fb';
	private static final char attrMaskAlt = '\u00f9';
	private boolean pendingRedraw = false;

   protected int attrMask2 = 32;
   protected int attrValue = 32;
   protected int altAttrMask = 128;
   protected int altAttrValue = 128;
   protected int fieldWidth = 16;
   protected int fieldHeight = 16;
   protected int columns = 64;
   protected int viewCols = 64;
   private char alarmChar = '\u00ff';
   private char defaultChar = '\u00ff';
  
   private ECLField cachedField = null;
   private static int bufferSize = 450;

	private boolean smartMenuEnabled = false;
	private boolean forcedRecognition = false;
	private boolean cursorChanged = false;
	private boolean cursorVisible = false;
	private boolean dirtyFlag = false;
	private boolean graphicsChanged = false;
	private boolean enhancedRle = false;
	private int blankRun = 0;
	private int blankRunTotal = 0;
	private static final char attrPopupMask = '\u00fa';
	private static final char attrInverseMask = '\u00fd'; 
	private static final char attrReverseMask = '\u00fc'; 

	private char[] previousScreen = new char[0];
	private char blankChar2 = '~'; // 0x7e

	private int hostApiLocation = 1;
	private boolean busy = false;
	private String modeCode = "B";
	private boolean sessionTerminated = false;
	private boolean cursorRowOut = false;
	private boolean blinking = false;
	private ArrayList fieldList;
	private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(this.logger, this);
	private ScreenRecognizer2.ScreenReformat currentField = null;
	private boolean allowApi = true;
	private String lastScreenName = "";
	private int autoResponseCount = 0;
	private long lastEventTime = 0L;
	private boolean displayReady = true;
	private ArrayList hostTextPlane;
	private int beepCounter = 0;
	private int cursorCol = 0;
	private boolean actionKey = false;
	private boolean cursorOverride = false;
	private boolean deferRecognition = false;
	private boolean autoRecognize = false;
	private boolean acceptUpdates = true;
	private boolean enabled = false;
	private int matchedRuleIndex = 0;
	private boolean cursorMoved = false;
	private boolean screenDirty = false;
	private DSVT dataStream = null;
	boolean fieldsLoaded = false;
	int oiaLine = 1;
	private boolean autoUpdate = true;
	private boolean guiFieldsEnabled = true;
	private int fieldMode = 0;
	private boolean debugEnabled = true;
	private String hostName = "";
	ArrayList inputFields;
	ArrayList changedFields;
	ArrayList textFields;
	ArrayList removedFields;
	ArrayList fieldCache;
	private ScreenRecognizer2.ScreenReformat.ScreenRefresh reformatWindow;
	private boolean windowActive = false;
	private int bufferState = 99999;
	private int apiCallCount = 0;

	/**
	 * <p>
	 * Creates an instance of ReformatListener.<br>
	 * </p>
	 *
	 * @param session The device session
	 * @param alarmConfig The alarm and message configuration
	 * @param eclPs The presentation space
	 * @param logger The logger
	 * @param hostType The type of host terminal we're running on
	 * @param debug Passed on to setCursorVisible()
	 */
	public ReformatListener(DeviceSession session, AlarmConfig alarmConfig,
			ECLPS eclPs, TalteLorLogger logger, String hostType, boolean debug) {
		this.logger = logger;
		this.session = session;
		this.alarmConfig = alarmConfig;

		this.setScrollOffset(0);
		this.setScrollLimit(0);
		this.setScreenIndex(eclPs.GetSizeRows());
		this.setKeyIndex(eclPs.GetSizeCols());
	    this.session.setScreenSize(this.getCols(), this.getEmulationType());
	    this.setEnhancedRle(this.session.getVersion() >= 6007);
	       
		// Create a blank buffer of appropriate size
		this.screenSize = this.getCols() * this.getEmulationType();
		this.terminalType = hostType;
		this.setCursorVisible(debug);
		this.eclPs = eclPs;
		// One extra slot holds a trailing NUL. For example, 80 by 24 gives screenSize 1920 and a
		// buffer of 1921. The empty-screen test in displayCurrentScreen compares against this
		// whole array.
		this.screenBuffer = new char[this.screenSize + 1];
		Arrays.fill(this.screenBuffer, ' ');
		this.screenBuffer[screenSize] = '\0';

		// Detect which alarm method is supported, starting with GetRingCounter
		try {
			ECLPSEvent eclPsEvent =
				new ECLPSEvent(eclPs);
			eclPsEvent.getClass().getMethod("GetRingCounter");
			this.alarmMode2 = 3;
			logger.send_to_log("ExampleSoft has detected support for the GetRingCounter() method");
		} catch (Exception e) {
			// ignore.
		}

		// Check to see if alarmCount is supported
		if (alarmMode2 == 0) {
			try {
				this.alarmCountMethod =
					eclPs.getClass().getMethod("alarmCount");
				this.clearAlarmMethod =
					eclPs.getClass().getMethod("clearAlarm");
				this.alarmMode2 = 2;
				logger.send_to_log("ExampleSoft has detected support for the alarmCount() method");
			} catch (Exception e) {
				// ignore
			}
		}

		// Check to see if the isAlarm is supported
		if (alarmMode2 == 0) {
			try {
				this.alarmCheckMethod =
					eclPs.getClass().getMethod("isAlarm");
				this.clearAlarmMethod =
					eclPs.getClass().getMethod("clearAlarm");
				this.alarmMode2 = 1;
				logger.send_to_log("ExampleSoft has detected support for the isAlarm() method");
			} catch (Exception e) {
				// ignore
			}
		}

		if (alarmMode2 == 0) {
			logger.send_to_log("ExampleSoft has detected no support for any alarm methods");
		}
		// Any other terminal type keeps the defaults of 32, 128 and 64.
		if (this.terminalType.equals("5250")) {
			this.attrMask2 = 64;
			this.attrValue = 64;
			this.columns = 32;
			this.viewCols = 32;
		}
		else if (this.terminalType.equals("3270")) {
			this.altAttrMask = 192;
			this.altAttrValue = 128;
			this.attrMask2 = 128;
			this.attrValue = 128;
			this.columns = 32;
			this.viewCols = 32;
		}
		// This runs before the field lists below exist, so setupRecognition must not touch
		// inputFields, changedFields, textFields, removedFields or fieldCache.
		setupRecognition();
		this.inputFields = new ArrayList<>();
		this.changedFields = new ArrayList<>();
		this.textFields = new ArrayList<>();
		this.removedFields = new ArrayList<>();
		this.fieldCache = new ArrayList<>();
	}

	/**
	 * combineColors() - Combine Background and Foreground into an alarm color
	 * @param background
	 * @param foreground
	 */
	protected void combineColors(int background, int foreground) {
		// Nothing changes when either color is -1 or both are equal. Otherwise the foreground goes
		// in the high nibble, so fg 7 and bg 0 give 0x70.
		if (background != -1 && foreground != -1) {
			if (background != foreground) {
				this.alarmChar = (char) (foreground * 16 + background);
			}
		}
	}

	/**
	 * convertVTColor() - Convert the VT color coding held in the high byte
	 * into the host color coding. A result of 0 becomes 7.
	 * 
	 * @param colorByte The ScreenEvent color byte
	 */
	protected char convertVTColor(char colorByte) {
		char converted = colorByte;
		try {
			// Only the high byte is used and the low byte is dropped. Its upper nibble is the
			// foreground and its lower nibble the background. For example, 0x9C00 gives fg 9,
			// which becomes 4, and bg 12, which becomes 1, for a result of 0x41.
			int attr = colorByte/256;
			int fg = (attr & 0xf0) / 16;
			int bg = (attr & 0x0f);
			// Values 8 to 15 are remapped, all others stay as they are
			switch (fg) {
				case 8 : fg = 0; break;
				case 9 : fg = 4; break;
				case 10 : fg = 2; break;
				case 11 : fg = 6; break;
				case 12 : fg = 1; break;
				case 13 : fg = 5; break;
				case 14 : fg = 3; break;
				case 15 : fg = 7; break;
			}

			switch (bg) {
			case 8 : bg = 0; break;
			case 9 : bg = 4; break;
			case 10 : bg = 2; break;
			case 11 : bg = 6; break;
			case 12 : bg = 1; break;
			case 13 : bg = 5; break;
			case 14 : bg = 3; break;
			case 15 : bg = 7; break;
		}
		
			converted = (char)(fg * 16 + bg);
			if (converted == 0) {
				converted = (char)7;
			}
		} catch (Exception e) {
			this.logger.system_out_write("ExampleSoft PSEvents Exception in convertVTColor: " + e.toString());
		}
		finally {
			// Returning from finally means any exception yields the input unchanged.
			return converted;
		}
	}

	/**
	 * <p>
	 * Determines if the window position needs to be corrected based on where
	 * the row cursor and col cursor want to be. If so, call setScrollOffset or
	 * setScrollLimit to change the window position.
	 * </p>
	 *
	 * @param ps The PS
	 * @param rowCursor The row cursor on the currect size screen
	 * @param colCursor The col cursor on the currect size screen
	 *
	 * @return true if the window needs to be corrected
	 *
	 */
	public boolean correctWindowPosition4(ECLPS ps, int rowCursor, int colCursor) {

		int newStartRow;
		int newStartCol;
		
		int hostCursorRow = 0;
		int hostCursorCol = 0;

		int termRows = alarmConfig.getTerminalHeight();
		int termColumns = alarmConfig.getTerminalWidth();
		int targetCol = this.getSelectionStart();
		int targetRow = this.getSelectionEnd();
		int windowRow = this.getStartCol();
		int windowCol = this.getStartRow();
		int colCount = this.getCols();
		int rowCount = this.getEmulationType();
		
		// Recognition started
		if (this.hasPendingWork()) {
			if (this.screenRecognizer.getTimeout() > 0) {
				targetRow = this.screenRecognizer.getTimeout() - 1;
				targetCol = this.screenRecognizer.getDelay() - 1;
			}
			if (targetCol + termColumns > colCount) {
				targetCol = colCount - termColumns;
			}
			if (targetCol < 0)
				targetCol = 0;
			if (targetRow + termRows > rowCount) {
				targetRow = rowCount - termRows;
			}
			if (targetRow < 0)
				targetRow = 0;
		}
		// Without sharing, the window always snaps to the recognized position, and the result
		// tells whether either axis moved.
		if (this.hasPendingWork() && !this.isSharedSession()) {
			boolean corrected = false;
			if (windowCol != targetCol) {
				corrected = true;
				this.setScrollLimit(targetCol);
			}
			if (windowRow != targetRow) {
				corrected = true;
				this.setScrollOffset(targetRow);
			}
			return corrected;
		}
		// Cursor position relative to the window. It is visible when it lies within 1 to termRows
		// and 1 to termColumns.
		newStartRow = rowCursor - windowRow;
		newStartCol = colCursor - windowCol;
		
		// Move to the recognized window position if the cursor fits inside it
		if (this.hasPendingWork() && this.isSharedSession()) {
			if (windowCol != targetCol || windowRow != targetRow) {
				if (rowCursor - 1 >= targetRow && rowCursor <= targetRow + termRows
					&& colCursor - 1 >= targetCol && colCursor <= targetCol + termColumns) {
						this.setScrollOffset(targetRow);
						this.setScrollLimit(targetCol);
					return true;
				}
			}
		}	
		
		if (this.isSharedSession() && (newStartRow < 1 || newStartRow > termRows || newStartCol < 1 || newStartCol > termColumns)) {
			int minOffset;
			// Don't bother to adjust the window over if the cursor
			// can fit within it as is
			if (newStartRow < 1 || newStartRow > termRows) {
				// Centres the cursor and keeps the window on the screen. For example, rowCursor
				// 20, termRows 16 and rowCount 24 give 12, which is limited to 8.
				minOffset = rowCursor - termRows/2;
				if (minOffset < 0)
					minOffset = 0;
				if (minOffset > rowCount - termRows)
					minOffset = rowCount - termRows;
				this.setScrollOffset(minOffset);
			}
			if (newStartCol < 1 || newStartCol > termColumns) {
				minOffset = colCursor - termColumns/2;
				if (minOffset < 0)
					minOffset = 0;
				if (minOffset > colCount - termColumns)
					minOffset = colCount - termColumns;
				this.setScrollLimit(minOffset);
			}
					
			return true;
		}
		// Also reached with no pending work in a non-shared session; the window is never touched
		// then.
		return false;
	}

	/**
	 * row_start and row_end are 1-based buffer positions rather than row numbers. 1 to screenSize
	 * is a full screen, equal values are a single character, and row_start greater than row_end is
	 * a cursor-only event with no text change.
	 */
	private void displayCurrentScreen(ECLPS ps,
										int row_start,
										int row_end,
										char[] screen_plane,
										char[] attr_plane,
										char[] color_plane,
										ECLFieldList field_list,
										char[] psevents_text_plane,
										int cursor_row,
										int cursor_col, 
										int cursor_pos) {
		
		boolean message_mode = false; 	// true when the update covers the message rows
	
		// Held for the whole event so that other code locking the same presentation space cannot
		// interleave with it. Exceptions are logged and never leave this method.
		synchronized (this.eclPs) {
			this.logger.send_to_log("displayCurrentScreen: From " + row_start
				+ " to " + row_end + ", Size " + screen_plane.length
				+ ", Cursor Pos " + cursor_row + "," + cursor_col + "-"
				+ (ps.getShowCursor() ? "Visible" : "Invisible"));
			try {
				
				message_mode = row_start <= this.getRowCount() + 1 && row_end >= this.getRowCount() + 6;
 
				if (this.isBlinking()) {
					if (this.deferRecognition) {
						// Collapsing the range to cursor_pos makes it a one-position update.
						// deferRecognition is still set, so it goes through sendScreenLines rather
						// than sendScreenCharacter.
						if (row_start > row_end) {
							this.logger.send_to_log("displayCurrentScreen: Processing a [defer_recognition] event for cursor movement.");
							row_end = cursor_pos;
							row_start = cursor_pos;
						}
						this.logger.send_to_log("displayCurrentScreen: Enabling Screen Recognition for [defer_recognition] Event");
						this.setDoScreenRecognition(true);
					} else if (row_start == 1 && row_end == this.screenSize) {
						this.logger.send_to_log("displayCurrentScreen: Enabling Screen Recognition for Full-Screen Event");
						this.setDoScreenRecognition(true);
					} else if (row_start == row_end || row_start > row_end) {
						this.logger.send_to_log("displayCurrentScreen: Skipping Screen Recognition for Single-Character or Cursor Movement Event");
					} else {
						this.logger.send_to_log("displayCurrentScreen: Enabling Screen Recognition for Partial-Screen Event");
						this.setDoScreenRecognition(true);
					}
				}

				if (!this.hasReformattedFields()) {
					if ((this.isSharedSession() || this.hasPendingWork()) && (this.isReformatNeeded() || this.isAwaitingInputState())) {
						if (this.correctWindowPosition4(ps, cursor_row, cursor_col)) {
							// A moved window changes everything the device shows, so any partial
							// or cursor-only range is widened to the full screen.
							if (row_start != 1 || row_end != this.screenSize) {
										this.logger.send_to_log("displayCurrentScreen: correctWindowPosition() caused conversion to Full Screen Update");
								row_start = 1;
								row_end = this.screenSize;
							}
						}
					} 
				}

				this.setFullRedraw(false);
				
				if (this.session.isRefreshRequired()) {
					// A cursor-only event whose position has not changed is left alone. Every
					// other event becomes a full-screen update with recognition.
					if (row_start <= row_end || (row_start > row_end && this.lastCursorPos != cursor_pos)) {
						this.logger
							.send_to_log("displayCurrentScreen: isRefreshrequired() caused conversion to Full Screen Update");
						row_start = 1;
						row_end = this.screenSize;
						this.setDoScreenRecognition(true);
					}
				}
					
				// Per-event caches are dropped so lookups never reuse fields from the previous
				// screen.
				this.cachedField = null;
	
				if (this.currentField != null) {
					this.currentField.clearCache();
				}

				boolean doing_recognition = this.screenRecognizer.matchesScreen(this.logger);
				
				// A blank full screen was held back on the previous event, so this event sends the
				// whole screen whatever its range. If processApi handles it, nothing is sent and
				// the held state is dropped.
				if (pendingRedraw) {
					if (screen_plane[this.getRowCount()] == this.getBlankChar()) {
						if (this.processApi(ps, screen_plane, message_mode)) {
							pendingRedraw = false;
							return;
						}
					} 			
					boolean doAlarms = soundAlarm2(ps, screen_plane, row_start, row_end, true);
					this.logger.send_to_log("displayCurrentScreen: Processing post Empty Screen Full Screen Update");
					// Force a full screen update
					this.setDoScreenRecognition(true);
					this.sendEntireScreenToDevice(ps, field_list, screen_plane, attr_plane, color_plane, psevents_text_plane, cursor_row, cursor_col);
					pendingRedraw = false;

					if (doAlarms)
						this.session.handleAlarm(this.alarmConfig.getAlarmHandling() );
					else
						soundAlarm2(ps, screen_plane, row_start, row_end, false);
				} else {
					// Handle updates from host
					if (row_start <= row_end) {
						if (screen_plane[this.getRowCount()] == this.getBlankChar()) {
							if (this.processApi(ps, screen_plane, message_mode)) {
								return;
							}
						} 
						
						// Alarm handling is split around the send. This call decides, and the
						// alarm is raised or the second call made only after the screen data has
						// gone to the device. Every branch below keeps that order.
						boolean doAlarms = soundAlarm2(ps, screen_plane, row_start, row_end, true);
						if (row_start == 1 && row_end == this.screenSize) {
							// The match needs screen_plane to be the same length as screenBuffer,
							// including its trailing NUL, and blank everywhere. Non-VT screens
							// must also have at most one field. Such a blank full screen is held
							// back, and the next event is sent as a full screen through the
							// pendingRedraw branch.
							if (Arrays.equals(screen_plane, this.screenBuffer)
									&& (this.terminalType.startsWith("VT") || field_list.size() <= 1)) {
								this.logger.send_to_log("displayCurrentScreen: Detected Empty Screen Update");
								// A blank screen may be followed by more data from the host,
								// so remember this event and don't send it to the client yet.
								pendingRedraw = true;
								if (doAlarms)
									this.session.handleAlarm(this.alarmConfig.getAlarmHandling());
								else
									soundAlarm2(ps, screen_plane, row_start, row_end, false);
								return;
							}

							this.logger.send_to_log("displayCurrentScreen: Processing Standard Full Screen Update");
							this.sendEntireScreenToDevice(ps, field_list, screen_plane, attr_plane, color_plane, psevents_text_plane, cursor_row, cursor_col);
						} else if (row_start == row_end && deferRecognition == false) { 
							// Single character update
							this.sendScreenCharacter(ps, field_list, this.getStartCol(), this.getStartRow(), row_start, screen_plane, attr_plane, color_plane, psevents_text_plane, cursor_row, cursor_col, cursor_pos);
						} else {
							// Partial screen update
							this.sendScreenLines(ps, field_list, this.getStartCol(), this.getStartRow(), row_start, row_end, screen_plane, attr_plane, color_plane, psevents_text_plane, cursor_row, cursor_col, cursor_pos);
						}
						if (doAlarms)
							this.session.handleAlarm(this.alarmConfig.getAlarmHandling());
						else
							soundAlarm2(ps, screen_plane, row_start, row_end, false);
					} else { 
						// True when the visible cursor goes with a getMessageWidth() of 3, or the
						// hidden cursor with any other width. Otherwise an unmoved cursor event is
						// ignored.
						boolean non_movement_done = (ps.getShowCursor() == true && this.getMessageWidth() == 3) || (!ps.getShowCursor() && this.getMessageWidth() != 3) ? true : false;
						if (this.lastCursorPos != cursor_pos) {
							if (this.hasReformattedFields()) {
								if (!this.currentField.hasCursorField() && this.currentField.getFields().size() == 0 && this.currentField.getMenuBlockCount() == 0) {
									this.logger.send_to_log("displayCurrentScreen: Reformatted Cursor not needed.");
								} else if (this.terminalType.startsWith("VT")) {
									this.cursorOverride = false;
									this.logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event is processed. (VT)");	
									this.updateCursorFromHost(ps, cursor_pos);
								} else if (this.cursorOverride) {
									this.cursorOverride = false;
									this.logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event Override is processed. (5250)");		
									this.updateCursorFromHost(ps, cursor_pos);
									this.session.setCursorPosition(this.currentField.getCursorRow() - 1, this.currentField.getCursorCol() - 1, this.session.getScreenMode());
								} else if (this.currentField.getMenuBlockCount() > 0) {
									this.logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event is processed. (GUIMenuBlock)");		
									this.updateCursorFromHost(ps, cursor_pos);
								} else {
									this.logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event is Ignored");	
								}
							} else if (doing_recognition) {
								// Cursor Movement
								this.logger.send_to_log("displayCurrentScreen: Processing Cursor Movement Event");		
								this.setCursorAttributes(cursor_row, cursor_col, ps.getShowCursor()); 
								boolean cursor_onfield = false;
								if (this.session.isGuiActive() && (this.guiFieldsEnabled || this.fieldMode > 0)) {
									if (this.changedFields.size() > 0) {
										for (int i = 0; i < this.changedFields.size(); i++) {
										  DeviceSession.ScreenField field = (DeviceSession.ScreenField) this.changedFields.get(i);
										  // This matches cursor_pos from getStart() to getStart()
										  // + getLength() - 1. fpos then runs from 1 to the
										  // length, and VT makes it 0-based. For example, start
										  // 10, length 5 and cursor_pos 12 give fpos 3, or 2 on
										  // VT. Any other field still holding a cursor is reset to
										  // 0, so only the field under the cursor keeps one.
										  if (cursor_pos+1 >= field.getStart() + 1 && cursor_pos+1 <= field.getStart() + field.getLength()) {
											int fpos = ((cursor_pos+1) - field.getStart());
											if (this.terminalType.startsWith("VT")) {
												fpos--;
											}
											field.setCursorPos(fpos);
											this.logger.send_to_log("displayCurrentScreen: Processing GUI Field Update for Cursor Movement.");	
											this.session.updateField(field);
											cursor_onfield = true;
										  } else if (field.getCursorPos() > 0){
											  field.setCursorPos(0);
											  this.logger.send_to_log("displayCurrentScreen: Processing GUI Field Update to Remove Cursor.");	
											  this.session.updateField(field);
										  }
										}							
									}
								}
								if (!cursor_onfield) {
									this.session.setCursorPosition(this.getMessageRow(), this.getMessageCol(), this.getMessageWidth());
								}
							} else {
								this.logger.send_to_log("displayCurrentScreen: Cursor Movement Event is not shown for this screen.");	
							}
						} else if (non_movement_done) { // Cursor visibility changed
							if (ps.getShowCursor()) {
								this.logger.send_to_log("displayCurrentScreen: Processing Cursor Visibility Changed Event, cursor now visible.");	
							} else {
						  		this.logger.send_to_log("displayCurrentScreen: Processing Cursor Visibility Changed Event, cursor now invisible.");	
						  }

							this.setCursorAttributes(cursor_row, cursor_col, ps.getShowCursor()); 
							this.session.setCursorPosition(this.getMessageRow(), this.getMessageCol(), this.getMessageWidth());
						} else {
				  		this.logger.send_to_log("displayCurrentScreen: Detected Non-Movement Cursor Event, ignoring event.");	
						}
						soundAlarm2(ps, screen_plane, row_start, row_end, false);
					}
				}

				this.updateFieldState(field_list, attr_plane, color_plane, this.getHostCursorLocation(ps), ps.getShowCursor());
				// Message-row text is only checked when not blinking, or while blinking with
				// recognition running and no reformatted fields.
				if (!this.isBlinking() || ((this.isBlinking()) && doing_recognition && !hasReformattedFields())) {
					if (displayMessageText(screen_plane, attr_plane, color_plane, psevents_text_plane, field_list)) {
			  		  this.logger.send_to_log("displayCurrentScreen: Processing Popup Message Full Screen Update");
						this.setDoScreenRecognition(true);
						this.sendEntireScreenToDevice(ps, field_list, screen_plane, attr_plane, color_plane, psevents_text_plane, cursor_row, cursor_col);
						this.updateFieldState(field_list, attr_plane, color_plane, cursor_pos, ps.getShowCursor());	
					}
				}
				// A one-shot flag, cleared before the refresh.
				if (this.autoRecognize) {
					this.logger.send_to_log("displayCurrentScreen: Refreshing OIA after recognized screen not shown.");
					this.autoRecognize = false;
					this.refreshOiaLine(this.apiRegistry);
				}
		  	} catch (Exception e) {
				this.logger.system_out_write("ExampleSoft PSEvents Exception in displayCurrentScreen: " + e.toString());
		  	}
		  	finally {
				// Cleared even on an early return or an exception, so deferRecognition and
				// cursorOverride each apply to one event only.
				this.deferRecognition = false;
				if (this.cursorOverride) {
					this.logger.send_to_log("displayCurrentScreen: Clearing orphaned reformatCursorPositionOverride.");	
					this.cursorOverride = false;
				}
				this.logger.send_to_log("displayCurrentScreen: Completed.");	
		  	}
		}
	}

	/**
	 * <p>
	 * Display the text in the message row.
	 * </p>
	 *
	 * @param screen_plane The screen plane
	 * @param attr_plane The attribute plane
	 * @param color_plane The color plane
	 * @param psevents_text_plane The text plane
	 * @param field_list The field list
	 *
	 * @return True if the screen must be sent again
	 */
	private boolean displayMessageText(char[] screen_plane, char[] attr_plane, char[] color_plane, char[] psevents_text_plane, ECLFieldList field_list) {
		boolean display = false;
	   try {
			if (this.terminalType.equals("5250") && alarmConfig.getMessageHandlingMethod().equals("none") == false) {
		    
				String text;
				int start = 0;
				int end = 0; 
				boolean is_protected = true;
				if (this.isHostConnected() || this.isCursorHidden()) {
					// Reads the last screen line and leaves out the final array slot. For example,
					// cols 80 and length 1921 read positions 1840 to 1919. Leading spaces and
					// 0x0E, and trailing spaces, '+' and 0x0F, are stripped. start is kept for the
					// popup below.
					String lastline = new String(screen_plane, screen_plane.length - (this.getCols()+1), this.getCols());
					if (lastline.trim().length() == 0) {
						text = "";
					} else {
						while (start < lastline.length() && (lastline.charAt(start) == ' ' || lastline.charAt(start) == (char)0x0E)) {
							start++;
						}
						end = lastline.length() - 1;
						while (end >= 0 && (lastline.charAt(end) == ' ' || lastline.charAt(end) == '+' || lastline.charAt(end) == (char)0x0F)) {
							end--;
						}		
						text = lastline.substring(start, end + 1);
					}
				} else {
					text = new String(screen_plane, screen_plane.length - (this.getCols()+1), this.getCols()).trim();
					// A trailing '+' is dropped only when the trimmed text is exactly cols - 2
					// long, for example 78 characters on an 80-column line.
					if (text.length() == this.getCols() - 2 && text.endsWith("+")) {
						text = StringUtils.left(text, text.length() - 1).trim();
					}
				}
				if (text.startsWith("(C) COPYRIGHT")) {
					text = "";
				}
				if (text.length() > 0 && !text.startsWith(":.........")) {
					ECLField field = fieldAtPosition(field_list, screen_plane.length - this.getCols() + 1);
					// is_protected stays true when no field is found there, so the message is
					// still shown.
					if (field != null) {
						is_protected = field.isProtected();
					}

					// Text equal to getMessageText() is not shown again.
					if (!text.equals(this.getMessageText()) && is_protected) {
						this.logger.send_to_log("displayMessageText: Full Message = '" + text + "'");
						if (alarmConfig.getMessageHandlingMethod().equals("popup")) {
							// The popup gets the formatted characters, the stored message keeps the plain text
							String temp1_text = text;
							if (this.isHostConnected() || this.isCursorHidden()) {
								this.fieldsDirty = false;
								this.attrCode = 7;
								this.defaultChar2 = 240;
								this.dirtyFlag = false;
								this.graphicsChanged = false;
								StringBuffer buf = new StringBuffer();
								// These positions cover exactly the stripped text on the last
								// line, so the popup gets the rendered characters while
								// displayCurrentScreen4 gets the plain text.
								int temp1_start = screen_plane.length - (this.getCols() +1) + start;
								int temp1_end = temp1_start + text.length() - 1;
								for (int pos = temp1_start; pos <= temp1_end; pos++) {
									buf.append(this.getScreenCharacter(field_list, screen_plane, attr_plane, color_plane, psevents_text_plane, pos, false, false,
											true));
								}
								temp1_text = buf.toString();
							}
							this.showPopupMessage(temp1_text);
						} else {
							// The caller resends the full screen when this returns true.
							this.scrollDown(this.lastRowOffset);
							this.scrollLeft(this.lastColumnOffset);
							display = true;
						}
						this.displayCurrentScreen4(text);
						if (alarmConfig.getMessageAudible().equals("none") == false) {
							this.session.handleAlarm(alarmConfig.getMessageAudible());
						}	
					}
				}
			}
		}
		catch (Exception e) {
			this.logger.system_out_write("ExampleSoft PSEvents Exception in displayMessageText: " + e);
		}
		finally {
			// Exceptions are logged, and whatever display holds at that point is returned.
			return display;
		}
	}
}
