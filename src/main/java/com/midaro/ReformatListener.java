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
import com.midaro.DeviceSession.ScreenField;
import com.midaro.ScreenRecognizer2.ScreenReformat;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenInputField;
import com.ibm.eNetwork.ECL.ECLErr;
import java.util.Vector;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.ibm.eNetwork.ECL.ECLInputFieldAttribute;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.ibm.eNetwork.ECL.ECLScreenReco;
import com.beldara.agent.IqCommon;
import com.beldara.agent.Reporter;
import com.midaro.ScreenRecognizer2.ScreenVariable;
import java.text.DecimalFormat;
import com.midaro.DeviceSession.FieldCapture;
import java.util.Iterator;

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
	private EspLinkDevice alarmConfig;
	private DeviceSession session;
	private ECLPS eclPs; 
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
	private boolean sessionTerminated = false;
	private boolean cursorRowOut = false;
	private boolean blinking = false;
	private ArrayList fieldList;
	private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(this.logger, this);
	private ScreenRecognizer2.ScreenReformat currentField = null;
	private boolean allowApi = true;
	private String lastScreenName = "";
	private int autoResponseCount = 0;
	private volatile long lastEventTime = 0L;
	private boolean displayReady = true;
	private ArrayList hostTextPlane;
	private int nextInputRow = 0;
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
	ArrayList changedFields;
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
	public ReformatListener(DeviceSession session, EspLinkDevice alarmConfig,
			ECLPS eclPs, TalteLorLogger logger, String hostType, boolean debug) {
		this.logger = logger;
		this.session = session;
		this.alarmConfig = alarmConfig;

		this.setScrollOffset(0);
		this.setScrollLimit(0);
		this.setRows(eclPs.GetSizeRows());
		this.setCols(eclPs.GetSizeCols());
	    this.session.setPsSize(this.getCols(), this.getRows());
	    this.setEnhancedRle(this.session.getProtocolVersion() >= 6007);
	       
		// Create a blank buffer of appropriate size
		this.screenSize = this.getCols() * this.getRows();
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
		// buttonList, changedFields, colorList, fieldItems or pendingFields.
		setupRecognition();
		this.buttonList = new ArrayList<>();
		this.changedFields = new ArrayList<>();
		this.colorList = new ArrayList<>();
		this.fieldItems = new ArrayList<>();
		this.pendingFields = new ArrayList<>();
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
			this.logger.system_out_write("ExampleSoft ReformatListener Exception in convertVTColor: " + e.toString());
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
		int windowRow = this.getStartRow();
		int windowCol = this.getStartCol();
		int colCount = this.getCols();
		int rowCount = this.getRows();
		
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
				
				message_mode = row_start <= this.getHostApiLocation() + 1 && row_end >= this.getHostApiLocation() + 6;
 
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
				
				if (this.session.isResetPending()) {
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
					if (screen_plane[this.getHostApiLocation()] == this.getBlankChar()) {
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
						this.session.beep(this.alarmConfig.getAlarmHandling() );
					else
						soundAlarm2(ps, screen_plane, row_start, row_end, false);
				} else {
					// Handle updates from host
					if (row_start <= row_end) {
						if (screen_plane[this.getHostApiLocation()] == this.getBlankChar()) {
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
									this.session.beep(this.alarmConfig.getAlarmHandling());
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
							this.session.beep(this.alarmConfig.getAlarmHandling());
						else
							soundAlarm2(ps, screen_plane, row_start, row_end, false);
					} else { 
						// True when the visible cursor goes with a getMessageWidth() of 3, or the
						// hidden cursor with any other width. Otherwise an unmoved cursor event is
						// ignored.
						boolean non_movement_done = (ps.getShowCursor() == true && this.getMessageWidth() == 3) || (!ps.getShowCursor() && this.getMessageWidth() != 3) ? true : false;
						if (this.lastCursorPos != cursor_pos) {
							if (this.hasReformattedFields()) {
								if (!this.currentField.hasCursorField() && this.currentField.getInputFields().size() == 0 && this.currentField.getSymbolCount() == 0) {
									this.logger.send_to_log("displayCurrentScreen: Reformatted Cursor not needed.");
								} else if (this.terminalType.startsWith("VT")) {
									this.cursorOverride = false;
									this.logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event is processed. (VT)");	
									this.reformatUpdateCursorFromHostEvent(ps, cursor_pos);
								} else if (this.cursorOverride) {
									this.cursorOverride = false;
									this.logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event Override is processed. (5250)");		
									this.reformatUpdateCursorFromHostEvent(ps, cursor_pos);
									this.session.setCursor(this.currentField.getCursorRow() - 1, this.currentField.getCursorColumn() - 1, this.session.getCursorAttribute());
								} else if (this.currentField.getSymbolCount() > 0) {
									this.logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event is processed. (GUIMenuBlock)");		
									this.reformatUpdateCursorFromHostEvent(ps, cursor_pos);
								} else {
									this.logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event is Ignored");	
								}
							} else if (doing_recognition) {
								// Cursor Movement
								this.logger.send_to_log("displayCurrentScreen: Processing Cursor Movement Event");		
								this.setCursorAttributes(cursor_row, cursor_col, ps.getShowCursor()); 
								boolean cursor_onfield = false;
								if (this.session.usesDialogs() && (this.guiFieldsEnabled || this.fieldMode > 0)) {
									if (this.changedFields.size() > 0) {
										for (int i = 0; i < this.changedFields.size(); i++) {
										  DeviceSession.ScreenField field = (DeviceSession.ScreenField) this.changedFields.get(i);
										  // This matches cursor_pos from getStart() to getStart()
										  // + getLength() - 1. fpos then runs from 1 to the
										  // length, and VT makes it 0-based. For example, start
										  // 10, length 5 and cursor_pos 12 give fpos 3, or 2 on
										  // VT. Any other field still holding a cursor is reset to
										  // 0, so only the field under the cursor keeps one.
										  if (cursor_pos+1 >= field.getPadding() + 1 && cursor_pos+1 <= field.getPadding() + field.getLength()) {
											int fpos = ((cursor_pos+1) - field.getPadding());
											if (this.terminalType.startsWith("VT")) {
												fpos--;
											}
											field.setColorCode(fpos);
											this.logger.send_to_log("displayCurrentScreen: Processing GUI Field Update for Cursor Movement.");	
											this.session.sendFieldUpdate(field);
											cursor_onfield = true;
										  } else if (field.getColorCode() > 0){
											  field.setColorCode(0);
											  this.logger.send_to_log("displayCurrentScreen: Processing GUI Field Update to Remove Cursor.");	
											  this.session.sendFieldUpdate(field);
										  }
										}							
									}
								}
								if (!cursor_onfield) {
									this.session.setCursor(this.getMessageRow(), this.getMessageCol(), this.getMessageWidth());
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
							this.session.setCursor(this.getMessageRow(), this.getMessageCol(), this.getMessageWidth());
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
					this.refreshOiaLine(this.oiaListener);
				}
		  	} catch (Exception e) {
				this.logger.system_out_write("ExampleSoft ReformatListener Exception in displayCurrentScreen: " + e.toString());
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
						text = StringUtil.left(text, text.length() - 1).trim();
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
								// setMessageText gets the plain text.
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
						this.setMessageText(text);
						if (alarmConfig.getMessageAudible().equals("none") == false) {
							this.session.beep(alarmConfig.getMessageAudible());
						}	
					}
				}
			}
		}
		catch (Exception e) {
			this.logger.system_out_write("ExampleSoft ReformatListener Exception in displayMessageText: " + e);
		}
		finally {
			// Exceptions are logged, and whatever display holds at that point is returned.
			return display;
		}
	}
	private int alarmMode = 0;
	private boolean busy2 = false;
	private int delimiterPos = -1;
	private boolean cursorHidden = false;
	
	ArrayList buttonList;
	ArrayList fieldItems;
	ArrayList pendingFields;
	
	private int rowCount;
	
	protected String getHighlightSetting()
	{
		return hostApiFlag;
	}
	
	private String getIntensitySetting()
	{
		return hostApiMode;
	}
	
	protected ScreenReformat getCurrentField()
	{
		return currentField;
	}
	
	private void setCursorAttributes(int column, int row, boolean highlight)
	{
		int topRowL = 0, topColL = 0;
		int ncol = alarmConfig.getTerminalHeight();
		int nrow = alarmConfig.getTerminalWidth();
		try
		{
			// Positions are 1-based relative to the start column and row, and the offsets passed
			// on are 0-based. Column 12 with start column 10 gives 1.
			topColL = column - getStartCol();
			topRowL = row - getStartRow();
			// Check if this position falls on our display at all.
			if (topColL < 1 || topColL > ncol || topRowL < 1 || topRowL > nrow)
			{
				setFieldStart(0x3);
				setInputIndex(0);
				setFieldLength(0);
			}
			else
			{
				if (highlight)
				{
					setFieldStart(session.getCursorAttribute());
				}
				else
				{
					setFieldStart(0x3);
				}
				setInputIndex((topRowL - 1));
				setFieldLength((topColL - 1));
			}
		}
		catch (Exception f)
		{
			logger.system_out_write("Acme ReformatListener Exception in getCursorAttributes: " + f.toString());
		}
	}
	
	protected int classifyChar(char[] field, int offset)
	{
		// 0 plain character, 1 and 2 the two halves of a double-byte
		// character, 3 and 4 cells that are shown as blanks
		int data = field[offset] & 0xff;
		boolean ibmDbcsFlag = (((data & 0x80) > 0) ? true : false);
		boolean vtGraphic = (((data & 0x40) > 0) ? true : false);
		// The bit tests are ordered: 0x20 beats 0x10, which beats 0x40, which beats 0x80. So 0x30
		// gives 3, 0x90 gives 4, 0xC0 gives 1 and 0x80 gives 2. Only the low byte is read.
		if (data == 0)
		{
			return 0;
		}
		if ((data & 0x20) > 0)
		{
			return 3;
		}
		if ((data & 0x10) > 0)
		{
			return 4;
		}
		if (vtGraphic)
			return 1;
		if (ibmDbcsFlag && vtGraphic == false)
			return 2;
		
		return 0;
	}
	
	protected char charFromInt(int val, int half)
	{
		// Example: 0x1234 gives 0x12 for half 1 and 0x34 otherwise; higher bytes are ignored.
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			b[i] = (byte) ((val >> (8 * i)) & 0xFF);
		}
		// half 1 gives the second lowest byte, anything else the lowest byte
		if (half == 1)
		{
			return (char) (b[1] & 0xFF);
		}
		else
		{
			return (char) (b[0] & 0xFF);
		}
	}
	
	protected DeviceSession getScreen()
	{
		return session;
	}
	
	protected ScreenField findFieldByStart(int col)
	{
		ScreenField field = null;
		// The first field whose position equals col wins; null when none matches.
		for (int i = 0; i < changedFields.size(); i++)
		{
			if (((ScreenField) changedFields.get(i)).getPadding() == col)
			{
				return (ScreenField) changedFields.get(i);
			}
		}
		return field;
	}
	
	public int getRows()
	{
		return rowCount;
	}
	
	private int getHostApiLocation()
	{
		return hostApiLocation;
	}
	
	private char getBlankChar()
	{
		return hostApiSeparator;
	}
	
	protected int getCursorCol()
	{
		return eclPs.GetCursorCol();
	}
	
	protected int getCursorRow()
	{
		return eclPs.GetCursorRow();
	}
		
	protected ScreenInputField getCurrentFieldInfo()
	{
		if (hasReformattedFields())
		{
			return currentField.getCursorInputField();
		}
		else
		{
			return null;
		}
	}
	
	private int getHostCursorLocation(ECLPS pspace)
	{
		int host_cursor_loc = pspace.GetCursorPos();
		try
		{
			// map the cursor of the reformatted screen back onto the host screen
			if (hasReformattedFields())
			{
				if (currentField.getCursorInputField() != null)
				{
					// Example: cursor offset 25 in a field at screen offset 20 and host offset 300
					// maps to host position 305. Without a reformatted field or cursor position,
					// or on any exception, the host's own cursor position is returned.
					int field_pt_offset = currentField.getCursorPos()
							- currentField.getCursorInputField().getStartPos();
					host_cursor_loc = currentField.getCursorInputField().getSourcePosition()
							+ field_pt_offset;
				}
			}
			
		}
		catch (Exception f)
		{
			logger.system_out_write("Acme ReformatListener Exception in getHostCursorLocation: " + f.toString());
		}
		
		return host_cursor_loc;
	}
	
	/**
	 * Returns -1 when there are no fields, the cursor is not in a field or sits on its attribute
	 * position, the field is protected, or the ECL call fails. header true gives the whole field
	 * length, otherwise the cells from the cursor to the field end inclusive: end 100 with the
	 * cursor at 95 gives 6.
	 */
	public int getInputLength(ECLPS pspace, boolean header)
	{
		ECLFieldList field_list = null;
		try
		{
			int searchArgument = getHostCursorLocation(pspace);
			field_list = pspace.GetFieldList();
			if (field_list.GetFieldCount() <= 0)
			{
				return -1;
			}
			ECLField current_ecl_field = field_list.FindField(searchArgument);
			if (current_ecl_field == null)
			{
				return -1;
			}
			// cursor sits on the field's attribute position
			if (searchArgument == (current_ecl_field.GetStart() - 1))
			{
				return -1;
			}
			else
			{
				if (current_ecl_field.isProtected() == true)
				{
					return -1;
				}
				if (header == true)
				{
					return current_ecl_field.getLength();
				}
				else
				{
					return (current_ecl_field.GetEnd() - searchArgument + 1);
				}
			}
		}
		catch (ECLErr e)
		{
			logger.system_out_write("Acme ReformatListener ECL Error in getInputLength: " + e.toString());
		}
		return -1;
	}
	
	private int getMessageState()
	{
		return retryCount;
	}
	
	private int getMessageRow()
	{
		return inputIndex;
	}
	
	private int getMessageCol()
	{
		return decimalPlaces;
	}
	
	private int getMessageWidth()
	{
		return fieldStart;
	}
	
	private String getMessageText()
	{
		return messageText;
	}
	
	private int getPageStart(int offset)
	{
		try
		{
			// The offset is 1-based. With 80 columns, offsets 1 to 80 give 0 and 81 gives 80. Any
			// exception, such as a zero column count, yields 0.
			return ((offset - 1) / this.getCols()) * this.getCols();
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
	protected int getMessageLocation(int size)
	{
		try
		{
			// Anything but "top" or "center" places the block at the bottom. Example: height 16
			// and 3 rows give 13 at the bottom, 6 centered and 0 at the top.
			int spaceLeft = alarmConfig.getTerminalHeight() - size;
			int location = spaceLeft;
			
			if (alarmConfig.getPopupMessageLocation().equals("top"))
			{
				location = 0;
			}
			else
			{
				if (alarmConfig.getPopupMessageLocation().equals("center"))
				{
					location = spaceLeft / 2;
				}
			}
			
			return location;
		}
		
		catch (Exception f)
		{
			logger.system_out_write("Acme ReformatListener Exception in getMessageLocation: " + f);
		}
		
		return 0;
	}
	
	protected int getStartRow()
	{
		return scrollOffset;
	}
	
	protected int getStartCol()
	{
		return scrollLimit;
	}
	
	public int getDelimiterPos()
	{
		return delimiterPos;
	}
	
	private int getAlarmMode()
	{
		return alarmMode;
	}
	
	public String getModeCode()
	{
		return modeName;
	}
	
	protected ScreenRecognizer2 getScreenRecognizer()
	{
		return screenRecognizer;
	}
	
	public void showPopupMessage(String msgParm)
	{
		try
		{
			// A message may exceed the size of one row; if so it is shown on several rows
			int messageHeight = alarmConfig.getTerminalHeight() - 2;
			Vector messageContainer = new Vector(messageHeight);
			
			int h = 0;
			// Two columns are left for the blank that each row is wrapped in when drawn. With
			// width 20 each row carries 18 characters, and rows beyond height - 2 are dropped.
			int width = alarmConfig.getTerminalWidth() - 2;
			
			boolean connected = isHostConnected();
			boolean cursorHidden = isCursorHidden();
			
			if (connected == false && cursorHidden == false)
			{
				int screenloc = 0;
				while (screenloc < msgParm.length())
				{
					String thisStr = StringUtil.mid(msgParm, screenloc, width);
					if (thisStr.length() < width)
					{
						thisStr += StringUtil.repeat(' ', width - thisStr.length());
					}
					messageContainer.add(h++, thisStr);
					// Breaking as soon as the capacity is reached keeps the Vector from growing,
					// so extra text is dropped rather than drawn below the popup.
					if (h >= messageContainer.capacity())
					{
						break;
					}
					screenloc = screenloc + width;
				}
			}
			else
			{
				boolean attr = false;
				boolean attrHalf = false;
				int thisLen = 0;
				StringBuffer buf = new StringBuffer();
				for (int index = 0; index < msgParm.length(); index++)
				{
					char thisChar = msgParm.charAt(index);
					if ((thisChar == (char) 0xfd || thisChar == (char) 0xfa)
							&& attr == false)
					{
						// start of a double-byte sequence
						attr = true;
						attrHalf = false;
						buf.append(thisChar);
					}
					else if (thisChar == (char) 0xfc && attr == true
							&& attrHalf == false)
					{
						// end of a double-byte sequence
						attr = false;
						buf.append(thisChar);
					}
					else if (attr == true)
					{
						// a row continuing a double-byte sequence starts with a new marker
						if (buf.length() == 0)
						{
							if (connected)
								buf.append((char) 0xFD);
							else
								buf.append((char) 0xFA);
							attr = true;
							attrHalf = false;
						}
						attrHalf = !attrHalf;
						
						if (attrHalf == true)
						{
							// Room for both halves is checked when the first half arrives, so a
							// double-byte character is never split across rows.
							if (thisLen < width - 1)
							{
								buf.append(thisChar);
								thisLen++;
							}
							else
							{
								// no room for both halves; close the row and
								// process this character again on the next one
								buf.append((char) 0xfc);
								buf.append(' ');
								thisLen++;
								index--;
							}
						}
						else
						{
							buf.append(thisChar);
							// Only in connected mode does the second half count as a cell;
							// otherwise a pair takes one cell of width.
							if (connected)
							{
								thisLen++;
							}
						}
					}
					else
					{
						// Don't add leading spaces
						if (thisLen > 0 || thisChar != ' ')
						{
							buf.append(thisChar);
							thisLen++;
						}
					}
					if (thisLen == width)
					{
						// An open sequence is closed at the end of every row and the next row
						// reopens it with its own marker, so each row can be drawn on its own.
						if (attr == true && attrHalf == false)
						{
							buf.append((char) 0xfc);
						}
						messageContainer.add(h++, buf.toString());
						buf.setLength(0);
						thisLen = 0;
						if (h >= messageContainer.capacity())
						{
							break;
						}
					}
				}
				
				// Add the non-full part of the message, padding with spaces
				if (buf.length() > 0)
				{
					if (attr)
					{
						buf.append((char) 0xfc);
					}
					for (int pad = thisLen; pad < width; pad++)
					{
						buf.append(' ');
					}
					messageContainer.add(h++, buf.toString());
				}
			}
			int startLineNumber = getMessageLocation(messageContainer.size());
			setLastKeyIndex(startLineNumber);
			for (int t = 0; t < messageContainer.size(); t++)
			{
				session
				.sendXYPrintC(
						0,
						startLineNumber++,
						" "
								+ (String) messageContainer.elementAt(t)
								+ " ",
						0x2, getMessageRow(), getMessageCol(),
						getMessageWidth());
			}
		}
		
		catch (Exception f)
		{
			logger.system_out_write("Acme ReformatListener Exception in displayPopupMessage: " + f);
		}
	}
	
	private char[] getReformattedScreenCharacter(ECLPS ps, ArrayList fields,
			char[] c1, char[] c2, char[] c3, int i)
	{
		char[] result = new char[] {' '};
		char attr = 0xff, bg = 0xff;
		try
		{
			boolean cfbm = session.isUseJapaneseProtocol();
			boolean cursorHidden = isCursorHidden();
			char ch = c1[i], a1 = c3[i];
			
			// 0xff in attr means no change. attrCode holds the last emitted attribute, so a
			// sequence is built only when the color changes.
			if (a1 != attrCode)
			{
				attr = a1;
			}
			
			// While the cursor is shown, cells 0xf9 and 0xfb appear as blanks.
			if (((ch == (char) 0xfb) || (ch == 0xf9)) && (cursorHidden == false))
			{
				ch = ' ';
			}
			
			ScreenInputField fieldInfo = null;
			if (!terminalType.equals("5250") && !terminalType.equals("3270"))
			{
				// Handle underscore case, except for mouse mode
				if (ch == ' ' && isInMouseMode() == false
						&& (c2[i] & 8) == 8)
				{
					ch = '_';
				}
			}
			else
			{
				if (i < screenSize)
				{
					fieldInfo = findReformattedField(ps, fields, i);
				}
				if (fieldInfo != null)
				{
					ECLField host_field_item = getCurrentField()
							.findEclField(ps, fieldInfo.getColumnOffset(),
									fieldInfo.getMaxValue());
					if (host_field_item != null)
					{
						// Zero-fill fields show blank. In hidden fields, non-blank text becomes
						// fillChar when unprotected and a blank when protected; blanks stay blank.
						if (fieldInfo.isGuiField())
						{
							ch = ' ';
						}
						else
						{
							if (host_field_item.isHidden())
							{
								if (ch != ' ')
								{
									if (host_field_item.isProtected() == false)
									{
										ch = fillChar;
									}
									else
									{
										ch = ' ';
									}
								}
							}
							else
							{
								// Handle underscore case
								if (ch == ' ' && isInMouseMode() == false
										&& (c2[i] & 8) == 8)
								{
									ch = '_';
								}
							}
						}
					}
				}
			}
			if (isInMouseMode())
			{
				char c = c2[i];
				if (c != defaultChar2)
				{
					bg = c;
				}
			}
			result[0] = ch;
			if (cursorHidden)
			{
				if (ch >= 0xf9)
				{
					if (cfbm == false)
					{
						// Without Unicode support any character of 0x100 or more is shown as 'U';
						// 0xf9 to 0xff pass through unchanged.
						if (ch >= 0x100)
						{
							result[0] = (char) 'U';
						}
					}
					else
					{
						// Example: ch 0x4E2D gives upval 0x4E and lowval 0x2D. Below 0x100 the
						// upper byte is forced to 0.
						char upval = charFromInt(ch, 1);
						char lowval = charFromInt(ch, 2);
						if (ch < 0x100)
						{
							upval = 0;
						}
						// graphicsChanged carries across calls, so cells must come in screen
						// order. The first wide character opens with 0xfa, later ones add only
						// their two bytes, and the next narrower character gets 0xfc in front to
						// close the run.
						if (graphicsChanged == false)
						{
							graphicsChanged = true;
							if (result[0] == 0xfc)
							{
								result = new char[] {(char) 0xfc, (char) 0xfa,
										upval, lowval};
							}
							else
							{
								result = new char[] {(char) 0xfa, upval, lowval};
							}
						}
						else
						{
							result = new char[] { upval, lowval };
						}
					}
				}
				else
				{
					if (graphicsChanged)
					{
						graphicsChanged = false;
						result = new char[] {(char) 0xfc, ch};
					}
				}
			}
			
			char[] src = result.clone();
			boolean needsHighlight = false;
			boolean done = false;
			
			// Handle case of special highlight for mouse
			if (isInMouseMode() && bg != 0xff)
			{
				defaultChar2 = bg;
				needsHighlight = true;
			}
			
			// Attribute sequences are built only while the keyboard is locked; otherwise only a
			// mouse-mode highlight change builds one.
			if (isKeyboardLocked())
			{
				if (attr != 0xff)
				{
					attrCode = attr;
					result = buildSequenceFlagged(src, needsHighlight);
					done = true;
				}
			}
			if (needsHighlight && done == false)
			{
				result = buildSequence(src);
			}
		}
		catch (Exception e)
		{
			logger.system_out_write("Acme ReformatListener Exception in getReformattedScreenCharacter: " + e);
		}
		finally
		{
			//Update the blank run on exit
			if (isRecording())
			{
				// Runs even after an exception, so the count always sees the returned array. Four
				// single blanks in a row give blankRun 1, 2, 3, 4 and add 2 to blankRunTotal. A
				// longer result ending in a blank restarts the run at 1.
				if (result.length == 1 && result[0] == ' ')
				{
					blankRun++;
				}
				else
				{
					if (result.length > 1
							&& result[result.length - 1] == ' ')
						blankRun = 1;
					else
						blankRun = 0;
				}
				
				if (blankRun > 2)
				{
					blankRunTotal++;
				}
			}
			return result;
		}
	}
	
	private char[] getScreenCharacter(ECLFieldList f, char[] c1, char c2[],
			char[] c3, char[] c4, int i, boolean newAttr, boolean newRun,
			boolean escape)
	{
		
		char[] result = new char[] {' '};
		boolean reverseVideo = false;
		
		char attr = 0xff, bg = 0xff;
		try
		{
			boolean ibmDbcsHost = session.getConnection2().isLocked();
			boolean cfbm = session.isUseJapaneseProtocol();
			boolean dbcsMode = isHostConnected() || isCursorHidden();
			boolean cursorHidden = isCursorHidden();
			char ch = ' ';
			int len = 0, charType = 0;
			char fg = 0xf0;
			ECLField host_field_item = null;
			
			// Without escape the cell data is not read and the cell's character is a blank.
			if (escape)
			{
				ch = c1[i];
				char color = c3[i];
				char outColor;
				if (terminalType.startsWith("VT"))
				{
					outColor = convertVTColor(color);
					// On VT, color 8 maps to alarmChar when one is set.
					if (c3[i] == 8 && alarmChar != (char) 0xff)
					{
						outColor = alarmChar;
					}
				}
				else
				{
					outColor = (char) (color & 0x77);
				}
				// A set hostKey (the session's fixed colours) replaces the cell color on every cell.
				if (hostKey != 0xff)
				{
					if (attrCode != hostKey)
					{
						attr = hostKey;
					}
				}
				else
				{
					if (outColor != attrCode)
					{
						attr = outColor;
					}
				}
				
				reverseVideo = ((byte) c2[i] & altAttrMask) == altAttrValue;
				
				charType = classifyChar(c4, i);
				// Cells classified 3 or 4 show as blanks in double-byte mode; characters from 0xf9
				// up show as blanks outside it.
				if ((dbcsMode || cursorHidden) && (charType == 3 || charType == 4))
				{
					ch = ' ';
				}
				if (ch >= (char) 0xf9 && !dbcsMode && !cursorHidden)
				{
					ch = ' ';
				}
				
				boolean fieldHighlight = false;
				boolean intensityHighlight = false;
				if (!terminalType.equals("5250") && !terminalType.equals("3270"))
				{
					if (!isInMouseMode() && ch == ' '
							&& ((byte) c2[i] & attrMask2) == attrMask2)
					{
						ch = '_';
					}
				}
				else
				{
					if (i < screenSize)
					{
						host_field_item = fieldAtPosition(f, i + 1);
					}
					if (host_field_item != null)
					{
						if (host_field_item.isHidden())
						{
							if (ch != ' ')
							{
								if (host_field_item.isProtected() == false)
								{
									ch = fillChar;
								}
								else
								{
									ch = ' ';
								}
							}
						}
						else if (!isInMouseMode())
						{
							if (ch == ' ')
							{
								// A blank becomes '_' when the underline bit is set. It also does
								// when the highlight setting is not "false" and the
								// field-highlight bits match.
								if (((byte) c2[i] & attrMask2) != attrValue
										&& (getHighlightSetting().equals("false")
												|| ((byte) c2[i] & fieldWidth) != fieldHeight))
								{
									ch = ' ';
								}
								else
								{
									ch = '_';
								}
							}
						}
						else
						{
							fieldHighlight = ((byte) c2[i] & fieldWidth) == fieldHeight;
							boolean whiteColor;
							if (attr != 0xff)
							{
								whiteColor = (attr & 7) == 7;
							}
							else
							{
								whiteColor = (attrCode & 7) == 7;
							}
							// High intensity counts only with a white color (low three bits 7).
							// The pending attribute is used if there is one, otherwise the last
							// emitted one.
							intensityHighlight = host_field_item.IsHighIntensity() && whiteColor;
						}
					}
				}
				if (isInMouseMode())
				{
					boolean blink = false;
					boolean italic = false;
					boolean bold = false;
					boolean underline = false;
					if (terminalType.startsWith("VT")
							|| (terminalType.equals("5250") || terminalType.equals("3270"))
									&& host_field_item != null)
					{
						blink = ((byte) c2[i] & columns) == viewCols;
						underline = ((byte) c2[i] & attrMask2) == attrValue;
					}
					if (terminalType.startsWith("VT"))
					{
						bold = c3[i] == 8;
					}
					if (fieldHighlight)
					{
						if (getHighlightSetting().equals("blink"))
						{
							blink = true;
						}
						if (getHighlightSetting().equals("italic"))
						{
							italic = true;
						}
						if (getHighlightSetting().equals("bold"))
						{
							bold = true;
						}
						if (getHighlightSetting().equals("true"))
						{
							underline = true;
						}
					}
					if (intensityHighlight)
					{
						if (getIntensitySetting().equals("blink"))
						{
							blink = true;
						}
						if (getIntensitySetting().equals("italic"))
						{
							italic = true;
						}
						if (getIntensitySetting().equals("bold"))
						{
							bold = true;
						}
						if (getIntensitySetting().equals("underline"))
						{
							underline = true;
						}
					}
					// the style flags are added onto the base value 0xf0
					if (blink)
					{
						// Example: bold and underline give 0xfc; no flags leave 0xf0.
						fg++;
					}
					if (italic)
					{
						fg += 2;
					}
					if (bold)
					{
						fg += 4;
					}
					if (underline)
					{
						fg += 8;
					}
				}
			}
			result[0] = ch;
			// dirtyFlag tracks an open double-byte sequence across calls, so cells must come in
			// screen order. A first half opens it with 0xfd, closing any open 0xfa run first, and
			// a single-byte cell closes it with 0xfc. At the start of a new run a first half is
			// shown as a blank.
			if (dbcsMode || cursorHidden)
			{
				// Without double-byte host support the two halves are shown as 'D' and 'B'.
				if (!ibmDbcsHost)
				{
					if (charType == 1)
					{
						ch = 'D';
					}
					else if (charType == 2)
					{
						ch = 'B';
					}
					result[0] = ch;
				}
				else if (charType == 1)
				{
					ch = charFromInt(ch, 1);
					if (dirtyFlag == false)
					{
						if (newRun == true)
						{
							result[0] = ' ';
						}
						else
						{
							dirtyFlag = true;
							if (graphicsChanged)
							{
								graphicsChanged = false;
								result = new char[] { (char) 0xfc,
										(char) 0xfd, ch };
							}
							else
							{
								result = new char[] {
										(char) 0xfd, ch };
							}
						}
					}
					else if (newRun == true)
					{
						result = new char[] { (char) 0xfc,
								' ', (char) 0xfd };
					}
					else
					{
						result[0] = ch;
					}
				}
				else if (charType == 2)
				{
					// A second half with no open sequence is shown as a blank. With a new
					// attribute the sequence is closed and reopened around a blank.
					if (dirtyFlag == false)
					{
						result[0] = ' ';
					}
					else if (newAttr)
					{
						result = new char[] {
								(char) 0xFC, ' ', (char) 0xfd };
					}
					else
					{
						result[0] = charFromInt(ch, 2);
					}
				}
				else if ((charType == 0 || charType == 4 || charType == 3)
						&& dirtyFlag)
				{
					dirtyFlag = false;
					result = new char[] {
							(char) 0xfc, ch };
				}
			}
			if (cursorHidden && charType == 0)
			{
				if (ch >= (char) 0xf9)
				{
					if (cfbm == false)
					{
						if (ch >= 0x100)
						{
							result[0] = (char) 'U';
						}
					}
					else
					{
						char upval = charFromInt(ch, 1);
						char lowval = charFromInt(ch, 2);
						if (ch < 0x100)
						{
							upval = 0;
						}
						if (graphicsChanged == false)
						{
							graphicsChanged = true;
							result = new char[] { (char) 0xfa,
									upval, lowval };
						}
						else
						{
							result = new char[] { upval, lowval };
						}
					}
				}
				else
				{
					if (graphicsChanged)
					{
						graphicsChanged = false;
						result = new char[] { (char) 0xfc, ch };
					}
				}
			}
			char[] src = result.clone();
			// In mouse mode a highlight sequence is built only when fg differs from the last
			// emitted one, kept in defaultChar2.
			if (fg != defaultChar2)
			{
				bg = fg;
			}
			boolean needsHighlight = false;
			boolean done = false;
			
			// Handle case of special highlight for mouse
			if (isInMouseMode() && bg != 0xff)
			{
				defaultChar2 = bg;
				needsHighlight = true;
			}
			if (isKeyboardLocked() && attr != 0xff)
			{
				// attrCode is set to the new attribute before it is saved, so after a reversed
				// sequence is built it is restored to the unreversed value, and later cells
				// compare against that.
				attrCode = attr;
				char savedAttr = attrCode;
				if (fieldsDirty)
				{
					attrCode = reverseColor(attrCode);
				}
				result = buildSequenceFlagged(src, needsHighlight);
				attrCode = savedAttr;
				done = true;
			}
			if (host_field_item == null && !terminalType.startsWith("VT"))
			{
				// outside a host field reverse video is switched off
				if (fieldsDirty)
				{
					if (isKeyboardLocked())
					{
						result = buildSequenceFlagged(src, needsHighlight);
					}
					else
					{
						result = buildEscapedSequence('0', src, needsHighlight);
					}
					fieldsDirty = false;
					done = true;
				}
			}
			else if (reverseVideo && !fieldsDirty)
			{
				if (isKeyboardLocked())
				{
					char savedAttr = attrCode;
					attrCode = reverseColor(attrCode);
					result = buildSequenceFlagged(src, needsHighlight);
					attrCode = savedAttr;
				}
				else
				{
					result = buildEscapedSequence('7', src, needsHighlight);
				}
				fieldsDirty = true;
				done = true;
			}
			else if (!reverseVideo && fieldsDirty)
			{
				if (isKeyboardLocked())
				{
					result = buildSequenceFlagged(src, needsHighlight);
				}
				else
				{
					result = buildEscapedSequence('0', src, needsHighlight);
				}
				fieldsDirty = false;
				done = true;
			}
			if (needsHighlight && done == false)
			{
				result = buildSequence(src);
			}
		}
		catch (Exception e)
		{
			logger.system_out_write("Acme ReformatListener Exception in getScreenCharacter: " + e);
		}
		finally
		{
			//Update the blank run on exit
			if (isRecording())
			{
				if (result.length == 1 && result[0] == ' ')
				{
					blankRun++;
				}
				else
				{
					if (result.length > 1
							&& result[result.length - 1] == ' ')
						blankRun = 1;
					else
						blankRun = 0;
				}
				
				if (blankRun > 2)
				{
					blankRunTotal++;
				}
			}
			return result;
		}
	}

    private int cursorCol2;
    private int columnCount;
    private int promptRow = 0;
    private boolean hostApiAvailable = false;
    private boolean awaitingInput = false;
    private boolean mouseEnabled = false;
    private boolean hidden = false;
    private boolean emptyScreen = false;
    private Method cachedMethod = null;
    private boolean cursorVisible2 = false;
    private boolean awaitingInputState = false;
    ArrayList colorList;

    /**
     * Inserts the pair 0xf9, defaultChar2 into chars. With chars[0] of 0xfd or 0xfa the pair goes
     * first; otherwise it follows chars[0]. With {'A','B'} and both flags false, the result is
     * {'A', 0xf9, defaultChar2, 'B'}.
     */
    private char[] buildSequence(char[] chars) {
        char[] result;
        switch (chars.length) {
            case 1:
                result = new char[] { (char) 0xf9, defaultChar2, chars[0] };
                break;
            case 2:
                if (chars[0] == (char) 0xfd || chars[0] == (char) 0xfa) {
                    result = new char[] { (char) 0xf9, defaultChar2, chars[0], chars[1] };
                } else if (graphicsChanged) {
                    result = new char[] { (char) 0xfc, (char) 0xf9, defaultChar2, (char) 0xfa, chars[0], chars[1] };
                } else if (dirtyFlag) {
                    result = new char[] { (char) 0xfc, (char) 0xf9, defaultChar2, (char) 0xfd, chars[0], chars[1] };
                } else {
                    result = new char[] { chars[0], (char) 0xf9, defaultChar2, chars[1] };
                }
                break;
            // Lengths above three keep only the first three chars. An empty array lands here and
            // throws on chars[0], so callers must pass at least one char. Only a leading 0xfa
            // keeps the pair in front here; 0xfd is treated as an ordinary first char.
            default:
                if (chars[0] == (char) 0xfa) {
                    result = new char[] { (char) 0xf9, defaultChar2, chars[0], chars[1], chars[2] };
                } else {
                    result = new char[] { chars[0], (char) 0xf9, defaultChar2, chars[1], chars[2] };
                }
                break;
        }
        return result;
    }

    /**
     * Same layout as buildSequence with 0xfb, attrCode inserted. When flagged, the 0xf9,
     * defaultChar2 pair follows it directly.
     */
    private char[] buildSequenceFlagged(char[] chars, boolean flagged) {
        char[] result;
        switch (chars.length) {
            case 1:
                if (flagged) {
                    result = new char[] { (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, chars[0] };
                } else {
                    result = new char[] { (char) 0xfb, attrCode, chars[0] };
                }
                break;
            case 2:
                if (chars[0] == (char) 0xfd || chars[0] == (char) 0xfa) {
                    if (flagged) {
                        result = new char[] { (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, chars[0], chars[1] };
                    } else {
                        result = new char[] { (char) 0xfb, attrCode, chars[0], chars[1] };
                    }
                } else if (graphicsChanged) {
                    if (flagged) {
                        result = new char[] { (char) 0xfc, (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, (char) 0xfa, chars[0], chars[1] };
                    } else {
                        result = new char[] { (char) 0xfc, (char) 0xfb, attrCode, (char) 0xfa, chars[0], chars[1] };
                    }
                } else if (dirtyFlag) {
                    if (flagged) {
                        result = new char[] { (char) 0xfc, (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, (char) 0xfd, chars[0], chars[1] };
                    } else {
                        result = new char[] { (char) 0xfc, (char) 0xfb, attrCode, (char) 0xfd, chars[0], chars[1] };
                    }
                } else if (flagged) {
                    result = new char[] { chars[0], (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, chars[1] };
                } else {
                    result = new char[] { chars[0], (char) 0xfb, attrCode, chars[1] };
                }
                break;
            default:
                if (chars[0] == (char) 0xfa) {
                    if (flagged) {
                        result = new char[] { (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, chars[0], chars[1], chars[2] };
                    } else {
                        result = new char[] { (char) 0xfb, attrCode, chars[0], chars[1], chars[2] };
                    }
                } else if (flagged) {
                    result = new char[] { chars[0], (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, chars[1], chars[2] };
                } else {
                    result = new char[] { chars[0], (char) 0xfb, attrCode, chars[1], chars[2] };
                }
                break;
        }
        return result;
    }

    /**
     * Inserts an ANSI SGR escape (ESC '[' colorCode 'm') with a single-char code. When flagged,
     * the 0xf9, defaultChar2 pair follows it. Unlike the other builders it ignores graphicsChanged
     * and dirtyFlag, and in the three-char case a leading 0xfd also keeps the insertion in front.
     */
    private char[] buildEscapedSequence(char colorCode, char[] chars, boolean flagged) {
        char[] result;
        switch (chars.length) {
            case 1:
                if (flagged) {
                    result = new char[] { (char) 0x1b, '[', colorCode, 'm', (char) 0xf9, defaultChar2, chars[0] };
                } else {
                    result = new char[] { (char) 0x1b, '[', colorCode, 'm', chars[0] };
                }
                break;
            case 2:
                if (chars[0] == (char) 0xfd || chars[0] == (char) 0xfa) {
                    if (flagged) {
                        result = new char[] { (char) 0x1b, '[', colorCode, 'm', (char) 0xf9, defaultChar2, chars[0], chars[1] };
                    } else {
                        result = new char[] { (char) 0x1b, '[', colorCode, 'm', chars[0], chars[1] };
                    }
                } else if (flagged) {
                    result = new char[] { chars[0], (char) 0x1b, '[', colorCode, 'm', (char) 0xf9, defaultChar2, chars[1] };
                } else {
                    result = new char[] { chars[0], (char) 0x1b, '[', colorCode, 'm', chars[1] };
                }
                break;
            default:
                if (chars[0] == (char) 0xfd || chars[0] == (char) 0xfa) {
                    if (flagged) {
                        result = new char[] { (char) 0x1b, '[', colorCode, 'm', (char) 0xf9, defaultChar2, chars[0], chars[1], chars[2] };
                    } else {
                        result = new char[] { (char) 0x1b, '[', colorCode, 'm', chars[0], chars[1], chars[2] };
                    }
                } else if (flagged) {
                    result = new char[] { chars[0], (char) 0x1b, '[', colorCode, 'm', (char) 0xf9, defaultChar2, chars[1], chars[2] };
                } else {
                    result = new char[] { chars[0], (char) 0x1b, '[', colorCode, 'm', chars[1], chars[2] };
                }
                break;
        }
        return result;
    }

    protected EspLinkDevice getScreenModel() {
        return alarmConfig;
    }

    private int getSelectionStart() {
        return promptRow;
    }

    private int getSelectionEnd() {
        return promptCol;
    }

    public int getCols() {
        return this.columnCount;
    }

    public boolean isInMouseMode() {
        return this.inMouseMode;
    }

    public boolean isKeyboardLocked() {
        return this.cursorVisible2;
    }

    public boolean isCursorVisible() {
        return this.atFieldStart;
    }

    public boolean isInsertMode() {
        return this.emptyScreen;
    }

    public boolean isBusy() {
        return this.busy2;
    }

    public boolean isMouseEnabled() {
        return this.mouseEnabled;
    }

    public boolean isSessionLocked() {
        return this.hidden;
    }

    private boolean isHostConnected() {
        return this.cursorVisible;
    }

    /**
     * Shared sessions with client type "ESPWIN32" or "SLADMIN" never allow the API, whatever
     * allowApi says.
     */
    private boolean isApiAllowed() {
        if (session.isSharedSession()) {
            String type = session.getCurrentOperation();
            if (type.equals("ESPWIN32") || type.equals("SLADMIN")) {
                return false;
            }
        }
        return this.allowApi;
    }

    private boolean isRecording() {
        return enhancedRle;
    }

    /**
     * Returns the field covering pos, or null. A cached field is reused when pos lies in its
     * inclusive GetStart..GetEnd range. A fresh lookup treats the position one before a field's
     * start as outside any field.
     */
    protected ECLField fieldAtPosition(ECLFieldList fieldList, int pos) {
        ECLField result = null;
        try {
            if (fieldList != null) {
                if (this.cachedField != null && pos >= this.cachedField.GetStart() && pos <= this.cachedField.GetEnd()) {
                    result = this.cachedField;
                }
                if (result == null && fieldList.GetFieldCount() > 0) {
                    result = fieldList.FindField(pos);
                    if (result != null && pos == result.GetStart() - 1) {
                        result = null;
                    }
                }
            }
        } catch (ECLErr e) {
            logger.system_out_write("TalteLor ReformatListener ECL Error in isFieldAtPosition: " + e);
        } finally {
            // The cache is always overwritten, so a miss or an ECL error clears it. Because the
            // return sits in finally, any exception thrown above is discarded and callers only
            // ever get a field or null.
            this.cachedField = result;
            return result;
        }
    }

    protected boolean isSuspended() {
        return cursorRowOut;
    }

    public boolean isSharedSession() {
        return hostApiAvailable;
    }

    /**
     * Partner sessions follow the partner's API setting; other sessions show API displays only
     * when not shared.
     */
    private boolean isApiDisplayable() {
        if (session.isPartnerFlag()) {
            return session.isApiPartner();
        }
        return !session.isSharedSession();
    }

    private boolean isAborted() {
        return busy;
    }

    /**
     * True only when the cursor's field exists and GetNextField finds nothing after it; an empty
     * field list or an ECL error gives false.
     */
    public boolean isLastField(ECLPS eclps) {
        boolean result = false;
        try {
            int cursorPos = getHostCursorLocation(eclps);
            ECLFieldList fieldList = eclps.GetFieldList();
            if (fieldList.GetFieldCount() <= 0) {
                return false;
            }
            ECLField field = fieldList.FindField(cursorPos);
            if (field == null) {
                return false;
            }
            result = fieldList.GetNextField(field, 8192) == null;
        } catch (ECLErr e) {
            logger.system_out_write("TalteLor ReformatListener ECL Error in isLastField: " + e.toString());
        }
        return result;
    }

    private boolean isInEvent() {
        return inEvent;
    }

    /**
     * Same rule as isApiDisplayable, using the partner's interactive setting.
     */
    protected boolean isInteractive() {
        if (session.isPartnerFlag()) {
            return session.isInteractive();
        }
        return !session.isSharedSession();
    }

    public boolean isReadOnly() {
        return forcedRecognition;
    }

    private boolean isBlinking() {
        return blinking;
    }

    protected boolean isStarted() {
        return autoRecognize;
    }

    private boolean isAwaitingInputState() {
        return awaitingInput;
    }

    protected boolean hasReformattedFields() {
        return currentField != null;
    }

    /**
     * Returns the first entry whose inclusive start..end range holds position and whose ECL field
     * exists and is unprotected. Later overlapping entries are never considered.
     */
    protected ScreenInputField findReformattedField(ECLPS eclps, ArrayList fieldList, int position) {
        ScreenInputField result = null;
        try {
            try {
                if (fieldList.size() > 0) {
                    for (int i = 0; i < fieldList.size(); ++i) {
                        int startPos = ((ScreenInputField) fieldList.get(i)).getStartPos();
                        int endPos = ((ScreenInputField) fieldList.get(i)).getEndPos();
                        if (position >= startPos && position <= endPos) {
                            // Relies on currentField being set. If it is null, the resulting
                            // exception is caught and null is returned.
                            ECLField eclField = this.currentField.findEclField(eclps, ((ScreenInputField) fieldList.get(i)).getColumnOffset(), ((ScreenInputField) fieldList.get(i)).getMaxValue());
                            if (eclField != null && !eclField.IsProtected()) {
                                return (ScreenInputField) fieldList.get(i);
                            }
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                logger.system_out_write("TalteLor Exception in isReformattedFieldAtPosition: " + e);
                return result;
            }
        } catch (Throwable t) {
            return result;
        }
    }

    public boolean isPrimed() {
        return this.primed;
    }

    public boolean isLocked() {
        return this.sessionTerminated;
    }

    public boolean isEnabled() {
        return this.displayReady;
    }

    private boolean isCursorHidden() {
        return cursorHidden;
    }

    /**
     * Pending when initialized is set or the recognizer still has a positive timeout.
     */
    private boolean hasPendingWork() {
        return this.initialized || this.screenRecognizer.getTimeout() > 0;
    }

    /**
     * Relative requests add the scroll origin first. Row 3 at start row 10 becomes 13. The result
     * is then clamped to 1..getRows() rows and 1..getCols() columns.
     */
    public void moveMouse(ECLPS eclps, boolean relative) {
        try {
            int col = session.getCursorCol();
            int row = session.getCursorRow();
            if (relative) {
                logger.send_to_log("mouse_move(): Processing request to move cursor to relative row " + row + " and col " + col);
            } else {
                logger.send_to_log("mouse_move(): Processing request to move cursor to absolute row " + row + " and col " + col);
            }
            if (relative) {
                col += this.getStartCol();
                row += this.getStartRow();
                logger.send_to_log("mouse_move(): Adjusted cursor position to absolute row " + row + " and col " + col);
            }
            if (row < 1) {
                row = 1;
            }
            if (col < 1) {
                col = 1;
            }
            if (row > this.getRows()) {
                row = this.getRows();
            }
            if (col > this.getCols()) {
                col = this.getCols();
            }
            logger.send_to_log("mouse_move(): Session cursor is currently at row " + eclps.GetCursorRow() + " and col " + eclps.GetCursorCol());
            // SetCursorPos is called only when the target differs from the current cursor
            // position.
            if (row == eclps.GetCursorRow() && col == eclps.GetCursorCol()) {
                logger.send_to_log("mouse_move(): No cursor movement required because cursor is already positioned properly.");
            } else {
                logger.send_to_log("mouse_move(): Now moving cursor to row " + row + " and col " + col);
                eclps.SetCursorPos(row, col);
            }
        } catch (ECLErr e) {
            logger.system_out_write("TalteLor ReformatListener ECL Error in mouse_move: " + e.GetMsgText());
        } catch (Exception e) {
            logger.system_out_write("TalteLor ReformatListener Exception in mouse_move: " + e);
        }
    }

    /**
     * Does nothing while reformatted fields exist. Returns false when the cursor is outside any
     * field or just before a field's start; otherwise it moves to the start and returns true, even
     * if already there.
     */
    public boolean moveToFieldStart(ECLPS eclps) {
        ECLFieldList fieldList;
        int startCol;
        try {
            if (!hasReformattedFields()) {
                int currentPos = eclps.GetCursorPos();
                fieldList = eclps.GetFieldList();
                if (fieldList.GetFieldCount() <= 0) {
                    return false;
                }
                ECLField currentField = fieldList.FindField(currentPos);
                if (currentField == null) {
                    return false;
                }
                if (currentPos == currentField.GetStart() - 1) {
                    return false;
                }
                startCol = currentField.GetStart();
                eclps.SetCursorPos(startCol);
                return true;
            }
        } catch (ECLErr e) {
            logger.system_out_write("TalteLor ReformatListener ECL Error in mnemonic_bof: " + e.toString());
        } catch (Exception e) {
            logger.system_out_write("TalteLor ReformatListener Exception in mnemonic_bof: " + e);
        }
        return false;
    }

    /**
     * Acts only when the cursor is in an unprotected field at or before its start. It then moves
     * to the nearest unprotected position before that field and returns true, or returns false
     * after a full lap.
     */
    public boolean moveToPreviousInput(ECLPS eclps) {
        try {
            int currentPos = eclps.GetCursorPos();
            ECLFieldList fieldList = eclps.GetFieldList();
            if (fieldList.GetFieldCount() > 0) {
                ECLField currentField = fieldList.FindField(currentPos);
                if (currentField == null) {
                    return false;
                }
                if (currentField.isProtected()) {
                    return false;
                }
                if (currentPos > currentField.GetStart()) {
                    return false;
                }
                // Walk backwards (wrapping at the top of the screen) to the nearest unprotected position
                int trialPos = currentField.GetStart() - 1;
                // The pre-decrement means the first candidate is GetStart()-2, so the position
                // just before the current field is skipped. Below 1 the scan wraps to GetSize().
                do {
                    if (--trialPos < 1) {
                        trialPos = eclps.GetSize();
                    }
                    ECLField trialField = fieldList.FindField(trialPos);
                    if (trialField != null && !trialField.isProtected()) {
                        eclps.SetCursorPos(trialPos);
                        return true;
                    }
                } while (trialPos != currentPos);
                return false;
            }
            return false;
        } catch (ECLErr e) {
            logger.system_out_write("TalteLor ReformatListener ECL Error in mnemonic_char_backspace: " + e.toString());
        } catch (Exception e) {
            logger.system_out_write("TalteLor ReformatListener Exception in mnemonic_char_backspace: " + e);
            return false;
        }
        return false;
    }

    /**
     * Clamps so the visible window stays inside the screen. With 24 rows, 16 visible, start 6 and
     * rows 5, the target 11 is capped to 8. Capping visible rows to the total first keeps the cap
     * from going negative.
     */
    public void scrollDown(int rows) {
        if (hasReformattedFields()) {
            return;
        }
        int screenRows = alarmConfig.getTerminalHeight();
        if (screenRows > this.getRows()) {
            screenRows = this.getRows();
        }
        int newScroll = this.getStartRow() + rows;
        if (newScroll > this.getRows() - screenRows) {
            newScroll = this.getRows() - screenRows;
        }
        setScrollOffset(newScroll);
    }

    /**
     * With reformatted fields, scrolling pages through them instead and the column count is
     * ignored.
     */
    public void scrollLeft(int cols) {
        if (hasReformattedFields()) {
            showNextReformattedPage(true);
            return;
        }
        int newScroll = this.getStartCol() - cols;
        if (newScroll < 0) {
            newScroll = 0;
        }
        setScrollLimit(newScroll);
    }

    public void scrollRight(int cols) {
        if (hasReformattedFields()) {
            showNextReformattedPage(false);
            return;
        }
        // Visible columns are capped to getCols() so the limit getCols() - screenCols is never
        // negative.
        int screenCols = alarmConfig.getTerminalWidth();
        if (screenCols > this.getCols()) {
            screenCols = this.getCols();
        }
        int newScroll = this.getStartCol() + cols;
        if (newScroll > this.getCols() - screenCols) {
            newScroll = this.getCols() - screenCols;
        }
        setScrollLimit(newScroll);
    }

    public void scrollUp(int rows) {
        if (hasReformattedFields()) {
            return;
        }
        int newScroll = this.getStartRow() - rows;
        if (newScroll < 0) {
            newScroll = 0;
        }
        setScrollOffset(newScroll);
    }

    /**
     * Looks for the marker "API" at getHostApiLocation()+1..+3 and a two-digit code at +4 and +5, so
     * "API14" there goes to the beeper handler. chars must reach at least getHostApiLocation()+6 or
     * indexing throws. Unlicensed sessions return false without reading chars.
     */
    private boolean processApi(ECLPS eclps, char[] chars, boolean withinEvent) {
        boolean result = false;
        int rowOffset = this.getHostApiLocation();
        if (session.isRunning()) {
            if (chars[rowOffset + 1] == 'A' && chars[rowOffset + 2] == 'P' && chars[rowOffset + 3] == 'I') {
                if (withinEvent) {
                    if (this.isApiDisplayable()) {
                        if (!cursorChanged) {
                            try {
                                // cursorChanged guards against re-entry. A nested API display
                                // while a handler runs is logged and reported as handled (true)
                                // instead of dispatched. The finally block resets the guard even
                                // when a handler throws.
                                cursorChanged = true;
                                if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '1') {
                                    result = this.sendApiSessionData(eclps);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '2') {
                                    result = this.processSendRemoteFile(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '3') {
                                    result = this.processReceiveRemoteFile(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '4') {
                                    result = this.processSendMessage(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '5') {
                                    result = this.processRestartClient(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '6') {
                                    result = this.processRebootDevice(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '7') {
                                    result = this.processDisconnectSession(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '8') {
                                    result = this.processTerminateSession(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '9') {
                                    result = this.processRadioStats(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '0') {
                                    result = this.processEchoTest(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '1') {
                                    result = this.processReloadConfig(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '2') {
                                    result = this.processSendRemoteCommand(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '3') {
                                    result = this.processScannerControl(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '4') {
                                    result = this.processApiBeeper(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '5') {
                                    result = this.processVerify(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '6') {
                                    result = this.processUserName(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '7') {
                                    result = this.processSoftTrigger(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '8') {
                                    result = this.processTextToSpeech(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '9') {
                                    result = this.processVoiceRules(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '0') {
                                    result = this.processReconnectAction(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '1') {
                                    result = this.processDeviceName(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '2') {
                                    result = this.processUserVariable(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '3') {
                                    result = this.processTtsLanguage(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '4') {
                                    result = this.processUsageActivity(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '5') {
                                    result = this.processSipControl(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '6') {
                                    result = this.processApiClearUserName(eclps, chars);
                                }
                                // An abort raised during the handler overrides its result, so the
                                // caller sees false even when the handler returned true.
                                if (this.isAborted()) {
                                    result = false;
                                }
                            } finally {
                                cursorChanged = false;
                            }
                        } else {
                            logger.send_to_log("processAPI() recursive API display is ignored");
                            result = true;
                        }
                    } else {
                        // Ignored displays still return true, so the screen counts as consumed. A
                        // display outside the current event, an unknown code or a missing marker
                        // returns false.
                        logger.send_to_log("processAPI() API display is ignored because of shared session or non-API partner session");
                        result = true;
                    }
                } else {
                    logger.send_to_log("processAPI() API display is ignored because it is outside of the current event");
                }
            }
        } else {
            logger.send_to_log("processAPI() TalteLor Host API only available with Advanced Licensing");
        }
        return result;
    }

    /**
     * Takes its argument from between the first two blank chars found from getHostApiLocation()+6 on.
     * With blanks at 10 and 12, the argument is chars[11]. After trimming it must be exactly one
     * of '1'..'4'; anything else is only logged.
     */
    private boolean processApiBeeper(ECLPS eclps, char[] chars) {
        int[] locIndex;
        locIndex = new int[2];
        try {
            logger.send_to_log("processAPIBeeper() starting...");
            String beepCode = null;
            String msg2 = null;
            int locCount = 0;
            int index = this.getHostApiLocation() + 6;
            while (index < chars.length) {
                if (chars[index] == this.getBlankChar()) {
                    locIndex[locCount++] = index;
                    // Stops at the second blank so locIndex, which has two slots, is never
                    // overrun.
                    if (locCount > 1) {
                        break;
                    }
                }
                ++index;
            }
            // With fewer than two blanks, locIndex[1] stays 0 and this test fails. The optional
            // response below is then built from index 0.
            if (locIndex[1] > locIndex[0]) {
                beepCode = new String(chars, locIndex[0] + 1, locIndex[1] - locIndex[0] - 1).trim();
                if (beepCode.length() == 1) {
                    if (beepCode.charAt(0) == '1' || beepCode.charAt(0) == '2' || beepCode.charAt(0) == '3' || beepCode.charAt(0) == '4') {
                        logger.send_to_log("processAPIBeeper() is calling esp_Beep(" + beepCode + ")");
                        int numBeep = Integer.parseInt(beepCode);
                        session.beep(numBeep);
                    } else {
                        logger.send_to_log("processAPIBeeper() unknown API argument: '" + beepCode + "'");
                    }
                } else {
                    logger.send_to_log("processAPIBeeper() bad API format");
                }
            } else {
                logger.send_to_log("processAPIBeeper() bad API format");
            }
            msg2 = this.buildOptionalResponse(chars, locIndex[1]);
            if (!msg2.equals("[null]")) {
                eclps.SendKeys(msg2);
            }
            // Returns true even for a bad format or unknown argument; only an exception gives
            // false.
            return true;
        } catch (Exception e) {
            logger.system_out_write("TalteLor ReformatListener Exception in processAPIBeeper: " + e);
            try {
                // Best-effort recovery key sequence; a failure here is ignored so the original
                // failure is still reported as false.
                eclps.SendKeys("[reset][enter]");
            } catch (Exception exception) {}
            return false;
        }
    }

    /**
     * Same two-blank parsing as processApiBeeper. The argument becomes the clear reason, cut to 50
     * chars before substitutions are applied, so expanded text may exceed 50.
     */
    private boolean processApiClearUserName(ECLPS eclps, char[] chars) {
        int[] locIndex;
        locIndex = new int[2];
        try {
            logger.send_to_log("processAPIClearUserName() starting...");
            String clearedName = null;
            String reason = null;
            int locCount = 0;
            int index = this.getHostApiLocation() + 6;
            while (index < chars.length) {
                if (chars[index] == this.getBlankChar()) {
                    locIndex[locCount++] = index;
                    if (locCount > 1) {
                        break;
                    }
                }
                ++index;
            }
            if (locIndex[1] > locIndex[0]) {
                clearedName = new String(chars, locIndex[0] + 1, locIndex[1] - locIndex[0] - 1).trim();
                if (clearedName.length() > 50) {
                    clearedName = StringUtil.left(clearedName, 50);
                }
                String currentUser = session.getUsername().trim();
                // Nothing is cleared when no user is recorded or the name is "[unidentified]", but
                // the optional response is still sent.
                if (currentUser.length() > 0 && !currentUser.equals("[unidentified]")) {
                    reason = EspUtility.processSubstitutions(clearedName, session.getDeviceId().trim(), session.getDeviceName(), session.getUserId(), session.getUsername(), session.getDeviceId(), session.getDeviceModel(), logger, session.getConnection2().getMacroList());
                    logger.send_to_log("processAPIClearUserName()is processing Clear User Name = '" + currentUser + "', Reason = '" + reason + "'");
                    // Order matters: the first call records the outgoing user with the reason, and
                    // the second then records an empty name and reason, which leaves no current
                    // user.
                    session.setUsername(currentUser, reason);
                    session.setUsername("", "");
                } else {
                    logger.send_to_log("processAPIClearUserName() Clear User Name API cannot be processed when no user is currently recorded.");
                }
            }
            reason = this.buildOptionalResponse(chars, locIndex[1]);
            if (!reason.equals("[null]")) {
                eclps.SendKeys(reason);
            }
            return true;
        } catch (Exception e) {
            logger.system_out_write("TalteLor ReformatListener Exception in processAPIClearUserName: " + e);
            try {
                eclps.SendKeys("[reset][enter]");
            } catch (Exception exception) {}
            return false;
        }
    }
	
	private boolean processDeviceName(ECLPS ps, char[] screen) {
		try {
		logger.send_to_log("processAPIDeviceName() starting...");
		// read the data
		int colCnt, k;
		k = getHostApiLocation() + 6;
		int[] blanks = new int[2];
		int i;
		for (colCnt = 0, i = k; i < screen.length; i++) {
			if (screen[i] == getBlankChar()) {
				blanks[colCnt++] = i;
				if (colCnt > 1)
					break;
			}
		}
		if (blanks[1] > blanks[0]) {
			String name = new String(screen, blanks[0] + 1, blanks[1]
					- blanks[0] - 1).trim();
			if (name.length() > 10) name = StringUtil.left(name, 10);
			logger.send_to_log("processAPIDeviceName() is updating Device Name to be '" + name + "'");
			session.setDeviceName(name);
			if (session.isSecureSession()) {
				logger.send_to_log("processAPIDeviceName() is recording Usage Tracking Device Name...");
				UsageTracker.getInstance().queueDeviceNameUpdate(session);
			}
		}
		// send back the optional [reset][enter]
		String key = buildOptionalResponse(screen, blanks[1]);
		if (!key.equals("[null]")) ps.SendKeys(key);
		return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in processAPIDeviceName: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processDisconnectSession(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIDisconnectSession() running...");
			session.deviceCommand("07");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in processAPIDisconnectSession: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processEchoTest(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIEchoTest() running...");
			session.deviceCommand("05");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in processAPIEchoTest: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private String buildOptionalResponse(char[] screen, int col) {
		String resp = "[reset][enter]";
		int i;
		int j = 0;
		if (screen[col] == getBlankChar()) {
			for (i = col + 1; i < screen.length; i++) {
				if (screen[i] == getBlankChar()) {
					j = i;
					break;
				}
			}
			if (j > col) {
				String str = new String(screen, col + 1, j - col - 1).trim();
				resp = EspUtility.processSubstitutions(str, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), 
						session.getUserId(), session.getDeviceId(), session.getDeviceModel(), logger, session.getConnection2().getMacroList());
			}
		}
		logger.send_to_log("processAPIOptionalResponse() returning '" + resp + "'");
		return resp;
	}

	private boolean processRadioStats(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIRadioStats() running...");
			session.deviceCommand("06");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in processAPIRadioStats: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processReconnectAction(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIReconnectAction() starting...");
			// read the data
			int colCnt, k;
			k = getHostApiLocation() + 6;
			int[] blanks = new int[2];
			int i;
			for (colCnt = 0, i = k; i < screen.length; i++) {
				if (screen[i] == getBlankChar()) {
					blanks[colCnt++] = i;
					if (colCnt > 1)
						break;
				}
			}
			if (blanks[1] > blanks[0]) {
				String name = new String(screen, blanks[0] + 1, blanks[1]
						- blanks[0] - 1).trim();
				if (name.length() > 0) {
					logger.send_to_log("processAPIReconnectAction() is setting new Reconnect Action to '" + name + "'");
					session.getConnection2().getSettings().setReconnectScript(name);
				} else {
					logger.send_to_log("processAPIReconnectAction() is setting new Reconnect Action to no action.");
					session.getConnection2().getSettings().setReconnectScript("");
					}
			}
			// send back the optional [reset][enter]
			String key = buildOptionalResponse(screen, blanks[1]);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in processAPIReconnectAction: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processRebootDevice(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIRebootDevice() running...");
			session.deviceCommand("03");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in processAPIRebootDevice: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processReloadConfig(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIReloadConfig() running...");
			session.deviceCommand("01");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in processAPIReloadConfig: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processRestartClient(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIRestartClient() running...");
			session.deviceCommand("02");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in processAPIRestartClient: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processReceiveRemoteFile(ECLPS ps, char[] screen) {
		String optional = "", responseOk = "[enter]", responseErr = "[pf3]", error = "";
		File file;
		int i, colCnt;
		try {
			logger.send_to_log("processAPIReceiveRemoteFile() starting...");
			// read the data
			int k = getHostApiLocation() + 6;
			int[] blanks = new int[7];
			for (colCnt = 0, i = k; i < screen.length; i++) {
				if (screen[i] == getBlankChar()) {
					blanks[colCnt++] = i;
					if (colCnt > 6)
						break;
				}
			}
			String deviceFileName, serverFileName;
			boolean statusMessages, clearAfter;
			if (blanks[1] > blanks[0] && blanks[2] > blanks[1]
					&& blanks[3] > blanks[2] && blanks[4] > blanks[3] 
                    && blanks[5] > blanks[4] && blanks[6] > blanks[5]) {
				deviceFileName = new String(screen, blanks[0] + 1,
						blanks[1] - blanks[0] - 1).trim();
				serverFileName = new String(screen, blanks[1] + 1,
						blanks[2] - blanks[1] - 1).trim();
				responseOk = new String(screen, blanks[2] + 1, blanks[3]
						- blanks[2] - 1).trim();
				responseErr = new String(screen, blanks[3] + 1, blanks[4]
						- blanks[3] - 1).trim();
                statusMessages = new String(screen, blanks[4] + 1, blanks[5]
                        - blanks[4] - 1).trim().toUpperCase().equals("Y");
                clearAfter = new String(screen, blanks[5] + 1, blanks[6]
                        - blanks[5] - 1).trim().toUpperCase().equals("Y");
                if (serverFileName.length() > 0 && deviceFileName.length() > 0) {
                    // we have all the parameters, check for errors now
                    logger.send_to_log("processAPIReceiveRemoteFile() parsed the API arguments:");
                    logger.send_to_log("Server File Name '" + serverFileName + "'");
                    logger.send_to_log("Device File Name '" + deviceFileName + "'");
                    logger.send_to_log("Success Mnemonic '" + responseOk + "'");
                    logger.send_to_log("Error Mnemonic   '" + responseErr + "'");
                    logger.send_to_log("Show User Status '" + statusMessages + "'");
                    logger.send_to_log("Clear File After '" + clearAfter + "'");
					file = new File(serverFileName);
					File path = file.getParentFile();
					if (path == null) {
						error = "ERROR: You must provide a Server Path for File '"
								+ serverFileName + "', receive failed.";
					} else {
						if (!path.exists()) {
							error = "ERROR: Server Path for File '"
									+ serverFileName
									+ "' does not exist, receive failed.";
						} else if (!path.canWrite()) {
							error = "ERROR: Server Path for File '"
									+ serverFileName
									+ "' cannot be written, receive failed.";
						} else if (file.exists() && !file.canWrite()) {
							error = "ERROR: Server File '" + serverFileName
                                    + "' cannot be written, receive failed.";
                        }
                    }
					//
					// at this point if error is still empty, we can receive the
					// file
					//
					if (error.length() == 0) {
						// open the file and transfer it
						logger.send_to_log("processAPIReceiveRemoteFile() is receiving the file from the device...");
                        if (statusMessages) {
                            session.clearScreen();
                            StringBuffer s = new StringBuffer(" * TalteLor *" + StringUtil.repeat(' ', session.getDisplayWidth() - 15));
                            s.append(" File Send Active " + StringUtil.repeat(' ', session.getDisplayWidth() - 18));
                            session.sendXYPrintC(0, 0, s.toString(), 2, 0, 0, 3);
                        }
                        if (session.openFile(2, deviceFileName, 0L, true)) {
                            int i2 = session.readFile(serverFileName, true, null, statusMessages);
                            logger
                                    .send_to_log("processAPIReceiveRemoteFile() closing file on the device.");
							session.closeFile(true, true);
							if (i2 < 0) {
								error = "ERROR: " + session.getLastError();
							} else {
								if (clearAfter) {
									logger
											.send_to_log("processAPIReceiveRemoteFile() clearing file on the device.");
									if (session.openFile(
											0, deviceFileName, 0L,
											true)) {
										session.closeFile(true, true);
									} else 
										logger.send_to_log("processAPIReceiveRemoteFile() error clearing file: " + session.getLastError());
								}
							}
						} else {
							error = "ERROR: " + session.getLastError();
						}
					}
				} else {
					error = "ERROR: Invalid API File Parameters";
				}
			} else {
				error = "ERROR: Invalid API Parameters";
			}
			if (error.length() > 0) {
				logger.send_to_log("processAPIReceiveRemoteFile() ended in error: '" + error + "'");
				optional = error.replace('[', '(').replace(']', ')');
				ps.SendKeys(optional + responseErr);
			} else {
				logger.send_to_log("processAPIReceiveRemoteFile() completed successfully");
				ps.SendKeys("SUCCESS" + responseOk);
            }
            return true;
        } catch (Exception e) {
            logger.system_out_write("TalteLor ReformatListener Exception in processAPIRetrieveRemoteFile: "
                    + e);
            optional = "ERROR: Exception = '" + e + "'";
			try {
				optional = optional.replace('[', '(').replace(']', ')');
				ps.SendKeys(optional + responseErr);
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processScannerControl(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIScannerControl() starting...");
			// read the data
			int colCnt, k;
			k = getHostApiLocation() + 6;
			int[] blanks = new int[2];
			int i;
			for (colCnt = 0, i = k; i < screen.length; i++) {
				if (screen[i] == getBlankChar()) {
					blanks[colCnt++] = i;
					if (colCnt > 1)
						break;
				}
			}
			if (blanks[1] > blanks[0]) {
				String name = new String(screen, blanks[0] + 1, blanks[1]
						- blanks[0] - 1).trim();
				if (name.length() == 1) {
					if (name.charAt(0) == '0') {
						logger.send_to_log("processAPIScannerControl() is disabling the scan engine");
						session.deviceCommand("09");
					} else if (name.charAt(0) == '1') {
						logger.send_to_log("processAPIScannerControl() is enabling the scan engine");
						session.deviceCommand("10");
					} else if (name.charAt(0) == '2') {
						logger.send_to_log("processAPIScannerControl() is disabling the scan engine and short beeping");
						session.deviceCommand("09");
						session.beep(1);
					} else if (name.charAt(0) == '3') {
						logger.send_to_log("processAPIScannerControl() is disabling the scan engine and long beeping");
						session.deviceCommand("09");
						session.beep(2);
					} else if (name.charAt(0) == '4') {
						logger.send_to_log("processAPIScannerControl() is disabling the scan engine and double beeping");
						session.deviceCommand("09");
						session.beep(3);
					} else if (name.charAt(0) == '5') {
						logger.send_to_log("processAPIScannerControl() is disabling the scan engine and vibrating");
						session.deviceCommand("09");
						session.beep(4);
					} else if (name.charAt(0) == '6') {
						logger.send_to_log("processAPIScannerControl() is enabling the One-Shot scan");
						session.deviceCommand("24");
					} else {
						logger.send_to_log("processAPIScannerControl() unknown API argument: '" + name + "'");
					}
				} else {
					logger.send_to_log("processAPIScannerControl() bad API format");
				}
			} else {
				logger.send_to_log("processAPIScannerControl() bad API format");
			}
			// send back the optional [reset][enter]
			String key = buildOptionalResponse(screen, blanks[1]);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in processAPIScannerControl: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processSendMessage(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPISendMessage() starting...");
			// read the data
			int colCnt, k;
			k = getHostApiLocation() + 6;
			int[] blanks = new int[2];
			int i;
			for (colCnt = 0, i = k; i < screen.length; i++) {
				if (screen[i] == getBlankChar()) {
					blanks[colCnt++] = i;
					if (colCnt > 1)
						break;
				}
			}
			if (blanks[1] > blanks[0]) {
				String name = new String(screen, blanks[0] + 1, blanks[1]
						- blanks[0] - 1).trim();
				if (name.length() > 0) {
					logger.send_to_log("processAPISendMessage() is sending message '" + name + "'");
					session.adminMessage(name);
				}
			}
			// send back the optional [reset][enter]
			String key = buildOptionalResponse(screen, blanks[1]);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in processAPISendMessage: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processSendRemoteCommand(ECLPS ps, char[] screen) {
		try {
			String cmd, responseErr = "[reset][enter]";
			logger.send_to_log("processAPISendRemoteCommand() starting...");
			// read the data
			int i, j, k;
			k = getHostApiLocation() + 6;
			int[] blanks = new int[5];
			boolean showMessages, sendEnter, sendReset;
			for (i = 0, j = k; j < screen.length; j++) {
				if (screen[j] == getBlankChar()) {
					blanks[i++] = j;
					if (i > 4)
						break;
				}
			}
			if (blanks[1] > blanks[0] && blanks[2] > blanks[1]
					&& blanks[3] > blanks[2] && blanks[4] > blanks[3]) {
				cmd = new String(screen, blanks[0] + 1, blanks[1] - blanks[0]
						- 1).trim();
				showMessages = new String(screen, blanks[1] + 1, blanks[2]
						- blanks[1] - 1).trim().toUpperCase().equals("Y");
				sendEnter = new String(screen, blanks[2] + 1, blanks[3]
						- blanks[2] - 1).trim().toUpperCase().equals("Y");
				sendReset = new String(screen, blanks[3] + 1, blanks[4]
						- blanks[3] - 1).trim().toUpperCase().equals("Y");
				if (cmd.length() > 0) {
					//
					// before sending this string out, we need to process any
					// substitution parameters
					//
					cmd = EspUtility.processSubstitutions(cmd, session
							.getDeviceName().trim(), session.getClientLocalIp(),
							session.getMacAddress(), session.getUserId(),
                            session.getDeviceId(), session.getDeviceModel(), logger, session.getConnection2().getMacroList());
                    logger.send_to_log("processAPISendRemoteCommand() is sending command '" + cmd + "'");
                    session.sendDosExec(showMessages, sendEnter, cmd, sendReset, true);
				}
				// send back the optional [reset][enter]
				String key = buildOptionalResponse(screen, blanks[4]);
				if (!key.equals("[null]")) 
					ps.SendKeys(key);
			} else {
				logger.send_to_log("processAPISendRemoteCommand() found invalid parameters");
				ps.SendKeys(responseErr);
			}
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor ReformatListener Exception in processAPISendRemoteCommand: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processSendRemoteFile(ECLPS ps, char[] screen) {
		String serverFileName, deviceFileName, optional = "", responseOk = "[enter]", responseErr = "[pf3]", error = "";
		BufferedInputStream fs;
		File file;
		int i, j;
		try {
			logger.send_to_log("processAPISendRemoteFile() starting...");
			// read the data
			int k = getHostApiLocation() + 6;
			int[] blanks = new int[6];
			for (i = 0, j = k; j < screen.length; j++) {
				if (screen[j] == getBlankChar()) {
					blanks[i++] = j;
					if (i > 5)
						break;
				}
			}
            boolean statusMessages;
			if (blanks[1] > blanks[0] && blanks[2] > blanks[1]
					&& blanks[3] > blanks[2] && blanks[4] > blanks[3]
                    && blanks[5] > blanks[4]) {
				serverFileName = new String(screen, blanks[0] + 1, blanks[1]
						- blanks[0] - 1).trim();
				deviceFileName = new String(screen, blanks[1] + 1, blanks[2]
						- blanks[1] - 1).trim();
				responseOk = new String(screen, blanks[2] + 1, blanks[3]
						- blanks[2] - 1).trim();
				responseErr = new String(screen, blanks[3] + 1, blanks[4]
						- blanks[3] - 1).trim();
                statusMessages = new String(screen, blanks[4] + 1, blanks[5]
                        - blanks[4] - 1).trim().toUpperCase().equals("Y");
                if (serverFileName.length() > 0 && deviceFileName.length() > 0) {
                    // we have all the parameters, check for errors now
                    logger.send_to_log("processAPISendRemoteFile() parsed the API arguments:");
                    logger.send_to_log("Server File Name '" + serverFileName + "'");
                    logger.send_to_log("Device File Name '" + deviceFileName + "'");
                    logger.send_to_log("Success Mnemonic '" + responseOk + "'");
                    logger.send_to_log("Error Mnemonic   '" + responseErr + "'");
                    logger.send_to_log("Show User Status '" + statusMessages + "'");
                    file = new File(serverFileName);
					if (!file.canRead()) {
						error = "ERROR: Server File '"
								+ serverFileName
								+ "' cannot be read, send failed.";
					} else {
						logger.send_to_log("processAPISendRemoteFile() is sending the file to the device...");
                        if (statusMessages) {
                            session.clearScreen();
                            StringBuffer s = new StringBuffer(" * TalteLor *" + StringUtil.repeat(' ', session.getDisplayWidth() - 15));
                            s.append(" File Receive Active " + StringUtil.repeat(' ', session.getDisplayWidth() - 21));
                            session.sendXYPrintC(0, 0, s.toString(), 2, 0, 0, 3);
                        }
                        double c1 = file.length();
                        fs = new BufferedInputStream(new FileInputStream(serverFileName), bufferSize);
                        byte[] buffer = new byte[bufferSize];
                        long x3 = 0;
                        if (session.openFile(0, deviceFileName, 0L, true)) {
                            int r;
                            while ((r = fs.read(buffer, 0, bufferSize)) != -1) {
                                int m2 = session.writeFileData(buffer, r, true);
                                if (m2 > 0 && m2 >= r) {
                                    // the whole chunk was written, report progress
                                    x3 += r;
                                    if (statusMessages) {
                                        int c3 = (int) (x3 / c1 * 100);
                                        if (c3 % 5 == 0 || c3 == 1) {
                                            session.sendXYPrintC(0, 3, "Receiving " + c3 + "%", 5,
                                                    0, 0, 3);
                                        }
                                    }
                                    continue;
                                }
                                if (m2 > 0 && m2 < r) {
                                    error = "ERROR: Device reports Disk Full";
                                } else {
                                    error = "ERROR: " + session.getLastError();
                                }
                                logger
                                        .send_to_log("processAPISendRemoteFile() received error response from esp_FileWrite(): "
                                                + m2);
                                break;
                            }
						} else {
							error = "ERROR: " + session.getLastError();
						}
						//
						// close the file
						//
						logger
								.send_to_log("processAPISendRemoteFile() closing file on the device with success = "
										+ (error.length() == 0));
						session.closeFile(error.length() == 0, true);
						fs.close();
					}
				} else {
					error = "ERROR: Invalid API File Parameters";
				}
			} else {
				error = "ERROR: Invalid API Parameters";
			}
			if (error.length() > 0) {
				logger.send_to_log("processAPISendRemoteFile() ended in error: '" + error + "'");
				optional = error.replace('[', '(').replace(']', ')');
				ps.SendKeys(optional + responseErr);
			} else {
				logger.send_to_log("processAPISendRemoteFile() completed successfully");
				ps.SendKeys("SUCCESS" + responseOk);
            }
            return true;
        } catch (Exception e) {
            logger.system_out_write("TalteLor ReformatListener Exception in processAPISendRemoteFile: "
                    + e);
            optional = "ERROR: Exception = '" + e + "'";
			try {
				optional = optional.replace('[', '(').replace(']', ')');
				ps.SendKeys(optional + responseErr);
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean sendApiSessionData(ECLPS aps) {
		try {
			logger.send_to_log("processAPISessionData is running...");
			String sTemp;
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			StringBuffer sb = new StringBuffer();
			sb.append('~');
			sb.append(session.getSessionId());
			sb.append('~');
			// Each value is padded with spaces and then cut to a fixed width, so every field
			// between the '~' delimiters has a constant length.
			sb.append(StringUtil.left(session.getDeviceId() + "          ",10));
			sb.append('~');
			sb.append(StringUtil.left(session.getDeviceName() + "          ",10));
			sb.append('~');
			sb.append(StringUtil.left(session.getDeviceId() + "               ",15));
			sb.append('~');
			sb.append(StringUtil.left(session.getDeviceModel() + "            ",12));
			sb.append('~');
			sb.append(sdf.format(new Date(session.getStartTime())));
			sb.append('~');
			sb.append(sdf.format(new Date(session.getStartTime())));
			sb.append('~');
			sb.append(StringUtil.left(session.getHostName() + "          ",10));
			sb.append('~');
			sb.append(StringUtil.left(session.getRowCount() + "  ",2));
			sb.append('~');
			sb.append(StringUtil.left(session.getScreenColumns() + "  ",2));
			sb.append('~');
			sb.append(StringUtil.left(session.getUsername() + "                    ",20));
			sb.append('~');
			sb.append(StringUtil.left(session.getClientAddress().getHostAddress() + "               ",15));
			sb.append('~');
			sTemp = sb.toString();
			// Square brackets would be read by SendKeys as key mnemonics such as [enter], so they
			// are turned into parentheses.
			sTemp = sTemp.replace('[','(');
			sTemp = sTemp.replace(']',')');
			logger.send_to_log("processAPISessionData is sending '" + sTemp + "[enter]' to host.");

			aps.SendKeys(sTemp + "[enter]");

			return true;
		} catch (Exception e) {
			logger.system_out_write("TermBridge ReformatListener Exception in processAPISessionData: " + e);
		}

		// Any failure returns false without sending a reset, unlike the API handlers below.
		return false;
	}

	


	private boolean processSipControl(ECLPS aps, char[] buffer) {
		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPISIPControl() starting...");
				int aposIndex=0;

				// Arguments follow position getHostApiLocation() + 6 and are delimited by getBlankChar().
				// The first two such characters bound the argument, and unfound slots stay 0.
				for(int j=getHostApiLocation() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				

				// Two delimiters are needed in order. If only one is found, aposArray[1] is still
				// 0 and the format is rejected.
				if(aposArray[1] > aposArray[0]) {
					String mode_buffer = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
					// After trimming, the argument must be exactly one character from '0' to '5'.
					// Anything else is only logged, and the optional response is still sent and
					// true returned.
					if(mode_buffer.length()==1) {	
						if(mode_buffer.charAt(0)=='0') {
							logger.send_to_log("processAPISIPControl() is hiding the SIP");
							session.deviceCommand("23");
						} else {
							if(mode_buffer.charAt(0)=='1') {
								logger.send_to_log("processAPISIPControl() is showing the SIP Qwerty Style");
								session.deviceCommand("22");
							} else {
								if(mode_buffer.charAt(0)=='2') {
									logger.send_to_log("processAPISIPControl() is showing the SIP NumberSymbol Style");
									session.deviceCommand("25");

								} else {
									if(mode_buffer.charAt(0)=='3') {
										logger.send_to_log("processAPISIPControl() is showing the SIP Numpad Style");
										session.deviceCommand("26");

									} else {
										if(mode_buffer.charAt(0)=='4') {
											logger.send_to_log("processAPISIPControl() is showing the SIP Function Style");
											session.deviceCommand("27");

										} else {
											if(mode_buffer.charAt(0)=='5') {
												logger.send_to_log("processAPISIPControl() is showing the SIP Control Style");
												session.deviceCommand("28");

											} else {
												logger.send_to_log("processAPISIPControl() unknown API argument: '" + mode_buffer + "'");
											}	
										}
									}
								}	
							}
						}
					} else {
					logger.send_to_log("processAPISIPControl() bad API format");
					}
				} else {
					logger.send_to_log("processAPISIPControl() bad API format");

				}
				
				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				// A result of "[null]" means no keys are sent back to the host.
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;
		} catch (Exception e) {
			logger.system_out_write("TermBridge ReformatListener Exception in processAPISIPControl: " + e);
		}

		// After any failure the host gets [reset][enter]. An error in that send is ignored, so the
		// method still returns false.
		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}

	private boolean processSoftTrigger(ECLPS aps, char[] buffer) {
		try { 
				logger.send_to_log("processAPISoftTrigger() running...");
				session.deviceCommand("11");
				String sTemp = buildOptionalResponse(buffer,7);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;			
		} catch (Exception e) {
			logger.system_out_write("TermBridge ReformatListener Exception in processAPISoftTrigger: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}


	private boolean processTerminateSession(ECLPS aps, char[] buffer) {
		try { 
				logger.send_to_log("processAPITerminateSession() running...");
				String sTemp = buildOptionalResponse(buffer,7);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				// The optional response is sent before the session is flagged, so if sending
				// throws, termination is never requested.
				session.setTerminateRequested(true);
				return true;			
		} catch (Exception e) {
			logger.system_out_write("TermBridge ReformatListener Exception in processAPITerminateSession: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}


	private boolean processTextToSpeech(ECLPS aps, char[] buffer) {

		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPITextToSpeech() starting...");
				int aposIndex=0;

				for(int j=getHostApiLocation() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				

				if(aposArray[1] > aposArray[0]) {
					String buffer_trunc = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
					if(buffer_trunc.length() > 0) {	
						String speechText;
						logger.send_to_log("processAPITextToSpeech() is sending speech '" + buffer_trunc + "'");

						speechText = EspUtility.processSubstitutions(buffer_trunc, 
							session.getDeviceId().trim(),session.getDeviceName(),session.getDeviceModel(),
											session.getUsername(), session.getDeviceModel(), 
											session.getDeviceId(), logger, session.getConnection2().getMacroList());
						// Substitutions run before prepareSpeech. An empty argument sends no
						// speech, but the optional response still goes out.
						speechText = session.substituteUserVariables(speechText);		
						session.sendVoiceSupport("TTS",speechText);
						}
				} 
				
				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;
			
		} catch (Exception e) {
			logger.system_out_write("TermBridge ReformatListener Exception in processAPITextToSpeech: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}
	

	private boolean processTtsLanguage(ECLPS aps, char[] buffer) {

		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPITTSLanguage() starting...");
				int aposIndex=0;

				for(int j=getHostApiLocation() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				

				if(aposArray[1] > aposArray[0]) {
					String buffer_trunc = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
					if(buffer_trunc.length() > 0) {	
						logger.send_to_log("processAPITTSLanguage() is setting language to '" + buffer_trunc + "'");
						session.sendVoiceSupport("LANG",buffer_trunc);

						}
				} 
				
				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;
			
		} catch (Exception e) {
			logger.system_out_write("TermBridge ReformatListener Exception in processAPITTSLanguage: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}



	private boolean processUsageActivity(ECLPS aps, char[] buffer) {

		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPIUsageActivity() starting...");
				int aposIndex=0;
				for(int j=getHostApiLocation() + 6;j<buffer.length;j++) {
					if(buffer[j] == getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
			
				if(aposArray[1] > aposArray[0]) {
					// Activity is only recorded when usage activity recording is enabled
					if(session.isTerminalMode()) {	
						String buffer_trunc = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
						buffer_trunc = EspUtility.processSubstitutions(buffer_trunc,session.getDeviceId().trim(),session.getDeviceName(),session.getDeviceModel(),
														session.getUsername(), session.getDeviceModel(), 
														session.getDeviceId(), logger, session.getConnection2().getMacroList());
						logger.send_to_log("processAPIUsageActivity: Processing Usage Activity '" + buffer_trunc + "'");
						UsageTracker.getInstance().addActivity2(logger, session.getPrompt(),   session.getSessionId(), session.getUsername(), buffer_trunc);	
						
					} else {
						logger.send_to_log("processAPIUsageActivity: Usage Activity is not enabled.");						
					}

				} 

				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;
			
		} catch (Exception e) {
			logger.system_out_write("TermBridge ReformatListener Exception in processAPIUsageActivity: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}

		private boolean processUserName(ECLPS aps, char[] buffer) {

			int aposArray[]=new int[2];
			try { 
				logger.send_to_log("processAPIUserName() starting...");
				int aposIndex=0;
				for(int j=getHostApiLocation() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				
				if(aposArray[1] > aposArray[0]) {
					String buffer_trunc = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
					buffer_trunc = EspUtility.processSubstitutions(buffer_trunc,session.getDeviceId().trim(),session.getDeviceName(),session.getDeviceModel(),
													session.getUsername(), session.getDeviceModel(), 
													session.getDeviceId(), logger, session.getConnection2().getMacroList());
					// The 20-character limit applies after substitutions.
					if(buffer_trunc.length()>20) {	
						buffer_trunc=StringUtil.left(buffer_trunc,20); 
					}
					logger.send_to_log("processAPIUserName() is updating User Name to be '" + buffer_trunc + "'");
					session.setUsername(buffer_trunc,"Recorded via Host API");

				}
				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;

			} catch (Exception e) {
				logger.system_out_write("TermBridge ReformatListener Exception in processAPIUserName: " + e);
			}

			try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
			return false; 

		}

		private boolean processUserVariable(ECLPS aps, char[] buffer) {

			int aposArray[]=new int[3];
			try { 
				logger.send_to_log("processAPIUserVariable() starting...");
				
				int aposIndex=0;
				int iX=-1;
				String buffer_trunc;
				for(int j=getHostApiLocation() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>2) {
							break;
						}
					} 
					
				}
				
				if(aposArray[1] > aposArray[0] && aposArray[2] > aposArray[1]) {
					try {
						// The index is 1-based in the API and stored 0-based, so only 1 to 10 are
						// accepted. A value of 0 becomes -1 and is skipped without the
						// invalid-index message, like an unparsable one.
						iX = Integer.parseInt(new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim());
						iX--;
					} catch(Exception e) {
						logger.send_to_log("processAPIUserVariable() unable to retrieve index from '" + new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim() + "'.");
						iX=-1;
					}
					buffer_trunc = new String(buffer,aposArray[1]+1,aposArray[2] - (aposArray[1] +1)).trim();
					if(iX >= 0 && iX <= 9) {
						buffer_trunc = EspUtility.processSubstitutions(buffer_trunc,session.getDeviceId().trim(),session.getDeviceName(),session.getDeviceModel(),
														session.getUsername(), session.getDeviceModel(), 
														session.getDeviceId(), logger, session.getConnection2().getMacroList());
						// The 50-character limit applies after substitutions, which can lengthen
						// the text.
						if(buffer_trunc.length()>50) {	
							buffer_trunc=StringUtil.left(buffer_trunc,50); 
						}
						logger.send_to_log("processAPIUserVariable() is updating userVariable(" + iX  + ") to be '" + buffer_trunc + "'");
						session.setUserVariable(iX, buffer_trunc);
					} else {
						if(iX > -1) {
							logger.send_to_log("processAPIUserVariable() found an invalid index of " + iX  + ".");
						}
					}
				} 
				
				String sTemp = buildOptionalResponse(buffer,aposArray[2]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;

			} catch (Exception e) {
				logger.system_out_write("TermBridge ReformatListener Exception in processAPIUserVariable: " + e);
			}

			try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
			return false; 


	}

	private boolean processVerify(ECLPS aps, char[] buffer) {

		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPIVerify() starting...");
			
				int aposIndex=0;
				String buffer_trunc;
				for(int j=getHostApiLocation() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				
				
				if(aposArray[1] > aposArray[0]) {	
						buffer_trunc= new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
						if(buffer_trunc.length()>=1 ) {	
							logger.send_to_log("processAPIVerify() parsed the API arguments:");
							logger.send_to_log("Verification Mnemonic '" + buffer_trunc + "' being sent to host.");	
							// The mnemonic is sent right after [reset], with no optional response.
							// A missing or empty argument returns false without sending any keys.
							aps.SendKeys("[reset]" + buffer_trunc);
							return true;
						}
				} 
				logger.send_to_log("processAPIVerify() bad API format");
				return false;


		} catch (Exception e) {
			logger.system_out_write("TermBridge ReformatListener Exception in processAPIVerify: " + e);
		}


		//in this case we DO NOT want to send the reset key
		return false; 


	}


	private boolean processVoiceRules(ECLPS aps, char[] buffer) {

		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPIVoiceRules() starting...");
				int aposIndex=0;

				for(int j=getHostApiLocation() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				

				if(aposArray[1] > aposArray[0]) {
					String buffer_trunc = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
					if(buffer_trunc.length() > 0) {	
						logger.send_to_log("processAPIVoiceRules() is sending rules '" + buffer_trunc + "'");
						session.sendVoiceSupport("ASR",buffer_trunc);
						}
				} 
				
				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;
			
		} catch (Exception e) {
			logger.system_out_write("TermBridge ReformatListener Exception in processAPIVoiceRules: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}



	private void processGuiFields5250(int nStartRow, int nEndRow, ECLFieldList aflList, 
										char[] screenBuffer, int aiStartRow, int aiStartCol, 
										int aiEndRow, int aiEndCol, int screenRows,int screenCols,int lastCursorPos) 
												 {
		try {	
		// fullScreen is true only when the range starts at row 1 and ends at getRows().
		// An empty field list returns before any state changes.
		boolean fullScreen = nStartRow == 1 && nEndRow == getRows();
		if(aflList.isEmpty())
			return;
		int prevSize = changedFields.size();
		// A full refresh rebuilds changedFields from scratch, and a partial one appends to it.
		// Only this call's fields in changedFields2 are sent, flagged as partial when the range is
		// not the full screen.
		if(fullScreen) {	
			changedFields.clear();
			changedFields.trimToSize();
		}
		ArrayList changedFields2 = new ArrayList();
		if(aiEndCol > screenCols)
			aiEndCol = screenCols;
		if(aiEndRow > screenRows)
			aiEndRow = screenRows;
		// aiStartCol and aiStartRow are 0-based offsets, while aiEndCol and aiEndRow are sizes, so
		// the window covers 1-based columns firstCol to lastCol. An offset of 10 and a width of 20
		// give columns 11 to 30.
		int firstCol = aiStartCol + 1;
		int lastCol = aiStartCol + aiEndCol;
		int firstRow = aiStartRow + 1;
		int lastRow = aiStartRow + aiEndRow;
		ECLField  fieldObject = aflList.GetFirstField(8192);
		while(fieldObject != null) {
			for(int row = fieldObject.GetStartRow(); row <= fieldObject.GetEndRow(); row++) {
				if(row >= nStartRow && row <= nEndRow && row >= firstRow && row <= lastRow) {
					int startCol = fieldObject.GetStartCol();
					// A field that wraps is split into one-row pieces. Later rows begin at column
					// 1, and every row but the last runs to the last screen column.
					if(row > fieldObject.GetStartRow())
						startCol = 1;
					int endCol = fieldObject.GetEndCol();
					if(row < fieldObject.GetEndRow())
						endCol = screenCols;
					// A field row is kept if it starts inside the window, ends inside it, or spans
					// it entirely. It is then clipped to the window's columns.
					if(startCol >= firstCol && startCol <= lastCol || endCol >= firstCol && endCol <= lastCol || startCol < firstCol && endCol > lastCol) {
						int fieldStart = startCol;
						if(fieldStart < firstCol)
							fieldStart = firstCol;
						int fieldEnd = endCol;
						if(endCol > lastCol)
							fieldEnd = lastCol;
						int fieldWidth = (fieldEnd - fieldStart) + 1;
						// fieldPos is a 1-based position in the whole screen, so the buffer index
						// is one less. Row 3, column 5 on an 80-column screen gives 165 and reads
						// from index 164.
						int fieldPos = (row - 1) * screenCols + fieldStart;
						String fieldValue = new String(screenBuffer, fieldPos - 1, fieldWidth);
						if(fieldObject.isHidden()) {
							// Hidden text is masked. With a blank fill character the whole field
							// is blanked; otherwise only non-blank characters are replaced and the
							// blanks are kept.
							if(fillChar == ' ') {
								fieldValue = StringUtil.repeat(' ', fieldWidth);
							} else {
								StringBuffer Temp = new StringBuffer(fieldValue);
								for(int j1 = 0; j1 < Temp.length(); j1++)
									if(Temp.charAt(j1) != ' ')
										Temp.setCharAt(j1, fillChar);
								fieldValue = Temp.toString();
							}
						}
						
						int cursorCol = 0;
						// cursorCol is 1-based within the field and stays 0 when the cursor is
						// elsewhere. The range check also accepts the position just after the last
						// character.
						if(lastCursorPos >= fieldPos && lastCursorPos <= fieldPos + fieldWidth) {
							cursorCol = lastCursorPos - fieldPos + 1;
						}	
						
						DeviceSession.ScreenField fieldData = session.newScreenField(fieldStart - aiStartCol, row - aiStartRow, 
							fieldWidth, 1, fieldPos, fieldPos , 
							cursorCol, fieldObject.isHidden(),fieldValue , "", ""); 
						changedFields.add(fieldData);
						changedFields2.add(fieldData);
					}
				}
			}
			fieldObject = aflList.GetNextField(fieldObject, 8192);
		}
		// When a full refresh finds no fields but the previous screen had some, a zero-sized
		// hidden field is sent so the device still receives an update.
		if(changedFields.size() == 0 && prevSize > 0)
			changedFields2.add(session.newScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
		if(changedFields2.size() > 0)
			session.sendFields(changedFields2, !fullScreen);

		} catch (Exception e) {
			logger.system_out_write("EspLinkPSEvents: processGUIFields5250() Exception: " + e);
		}

	}



	private void processGuiFieldsVT(int nStartRow, int nEndRow, char[] screenBuffer, char[] attrBuffer, 
									int aiStartRow, int aiStartCol, int aiEndRow, int aiEndCol, int screenRows, int screenCols,int lastCursorPos)	
	{
		try { 
		boolean fullScreen = nStartRow == 1 && nEndRow == getRows();
		int prevSize = changedFields.size();
		if(fullScreen) {
			changedFields.clear();
			changedFields.trimToSize();
		}
		ArrayList changedFields2 = new ArrayList();
		if(aiEndCol > screenCols)
			aiEndCol = screenCols;
		if(aiEndRow > screenRows)
			aiEndRow = screenRows;
		// areaStart is the 0-based buffer index of the window's top-left cell, and areaEnd lies
		// aiEndRow whole rows further on. With row offset 2, column offset 4 and 80 columns this
		// is 164, and for 10 rows areaEnd is 964.
		int areaStart = aiStartRow * screenCols + aiStartCol;
		int areaEnd = areaStart + aiEndRow * screenCols;
		// Modes 1 and 3 find input fields as runs of '_' or '*' in the screen text
		if(fieldMode == 1 || fieldMode == 3) {
			int lineMask = '_';
			if(fieldMode == 3)
				lineMask = '*';
			String sLine[] = new String[aiEndRow];
			int lineCount = 0;
			// Each line copies aiEndCol characters starting at the window's left edge.
			for(int pos = areaStart; pos < areaEnd; pos += screenCols) {
				sLine[lineCount++] = new String(screenBuffer, pos, aiEndCol);
			}

			for(int line = 0; line < aiEndRow; line++) {
				if(line + 1 + aiStartRow >= nStartRow && line + 1 + aiStartRow <= nEndRow) {
					int index = sLine[line].indexOf(lineMask);
					while(index >= 0) {
						int col = index + 1;
						int row = line + 1;
						int fieldPos = (aiStartRow + row - 1) * screenCols + aiStartCol + col;
						int fieldWidth = 1;
						while(++index < aiEndCol && sLine[line].charAt(index) == lineMask)
							fieldWidth++;
						int cursorCol = 0;
						if(lastCursorPos >= fieldPos && lastCursorPos <= fieldPos + fieldWidth)
							cursorCol = lastCursorPos - fieldPos + 1;
						DeviceSession.ScreenField fieldData = session.newScreenField(col, row, fieldWidth, 1, 
							fieldPos, fieldPos - 1, cursorCol, 
							false, StringUtil.repeat((char)lineMask, fieldWidth), "", ""); 
						changedFields.add(fieldData);
						changedFields2.add(fieldData);
						index = -1;
						// The search resumes one past the character that ended the run, which
						// cannot itself be a mask character.
						int nextStart = col + fieldWidth;
						if(nextStart < aiEndCol)
							index = sLine[line].indexOf(lineMask, nextStart);
					}
				}
			}
		}

		// Modes 2 and 4 find input fields as runs of matching attribute bits
		if(fieldMode == 2 || fieldMode == 4) {
			int mask = attrMask2;
			int maskedValue = attrValue;
			if(fieldMode == 4) {
				mask = altAttrMask;
				maskedValue = altAttrValue;
			}
			char attrLines[][] = new char[aiEndRow][aiEndCol];
			int lineCount = 0;
			for(int pos = areaStart; pos < areaEnd; pos += screenCols) {
				System.arraycopy(attrBuffer, pos, attrLines[lineCount++], 0, aiEndCol);
			}

			for(int line = 0; line < aiEndRow; line++) {
				if(line + aiStartRow + 1 >= nStartRow && line + aiStartRow + 1 <= nEndRow) {
					int col = indexOfMasked(attrLines[line], 0, mask, maskedValue);
					while(col >= 0) {
						int startCol = col;
						// Unlike the 5250 path, fieldPos here is already the 0-based buffer index,
						// so it is used without subtracting one.
						int fieldPos = (aiStartRow + line) * screenCols + aiStartCol + startCol;
						int fieldWidth = 1;
						// The attribute is narrowed to its low byte before masking; with a mask of
						// 128 the sign extension still leaves exactly that bit.
						while(++col < aiEndCol && ((byte)attrLines[line][col] & mask) == maskedValue)
							fieldWidth++;
						String fieldValue9 = new String(screenBuffer, fieldPos, fieldWidth);
						int cursorCol=0;
						if(lastCursorPos >= fieldPos && lastCursorPos <= fieldPos + fieldWidth)
							cursorCol = lastCursorPos - fieldPos;
						DeviceSession.ScreenField fieldData = session.newScreenField(startCol + 1, line + 1, fieldWidth, 1, 
															fieldPos, fieldPos ,cursorCol, false,
															 fieldValue9, "", ""); 
						changedFields.add(fieldData);
						changedFields2.add(fieldData);
						col = -1;
						int nextStart = startCol + fieldWidth;
						if(nextStart < aiEndCol)
							col = indexOfMasked(attrLines[line], nextStart, mask, maskedValue);
					}
				}
			}
		}
		if(changedFields.size() == 0 && prevSize > 0) {
			changedFields2.add(session.newScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
		}
		if(changedFields2.size() > 0)
			session.sendFields(changedFields2, !fullScreen);

		} catch (Exception e) {
			logger.system_out_write("EspLinkPSEvents: processGUIFieldsVT() Exception: " + e);
		}


	}


	// Returns the index of the first attribute at or after start whose masked bits equal maskedValue, or -1.
	private int indexOfMasked(char attrs[], int start, int mask, int maskedValue)
	{
		if(start >= attrs.length)
			return -1;
		for(int i = start; i < attrs.length; i++)
			if(((byte)attrs[i] & mask) == maskedValue)
				return i;

		return -1;
	}
    
    /**
     * Builds tap spots for the viewport rows that fall inside the 1-based row range
     * fromPos..toPos. Modifiers match by text or regex when no delimiters are configured;
     * otherwise they match whole tokens. When the range runs from row 1 to getRows(), the
     * list is rebuilt and sent with a false second argument.
     */
    protected void processGUITapSpots2(int fromPos, int toPos, char[] screen, ECLFieldList eclFields, int startPos, int startColumn, int displayRows, int displayCols, int totalRows, int totalCols)
    {
        try
        {
            String delimters = session.getConnection2().getScriptRunner().getSeparators();
            boolean redrawTapSpots = (fromPos == 1 && toPos == this.getRows());
            ArrayList xTapSpotAdds = new ArrayList();
            
            // Size taken before any clearing so the check near the end can tell that tap spots
            // existed before this pass.
            int listSize = this.buttonList.size();
            
            if (redrawTapSpots)
            {
                this.buttonList.clear();
                this.buttonList.trimToSize();
            }
               
            // Clamped so the viewport never reads past a screen row or past the last row.
            if (displayCols > totalCols)
                displayCols = totalCols;
              
            if (displayRows > totalRows)
                displayRows = totalRows;
            
            // startPos is a 0-based row index. For example, startPos 2, 80 columns and startColumn
            // 5 give 165; with 3 display rows, lastPos is 165 + 240 = 405.
            int newStartPos = (startPos * totalCols) + startColumn;
            int lastPos = newStartPos + (displayRows * totalCols);
            
            String[] rows = new String[displayRows];
            int i = 0;
            for (int op = newStartPos; op < lastPos; op += totalCols)
            {
                // If the screen array is shorter than the viewport, this throws. The outer catch
                // then ends the whole pass without sending anything.
                rows[i] = new String(screen ,op ,displayCols);
                i++;
            }
           
            for (int op = 0; op < rows.length; op++)
            {
                // fromPos and toPos are 1-based absolute rows, so the viewport row index is
                // shifted by startPos + 1.
                if (op + startPos + 1 < fromPos || op + startPos + 1 > toPos)
                    continue;
                if (rows[op].trim().length() > 0)
                {
                    String rowData = rows[op];    
                    if (delimters.length() == 0) // Tap text highlighting
                    { 
                        String actionTemp = "";
                        int row = op + startPos + 1; // Use absolute row value while checking the row_begin/row_end fields of the modifiers.
                        for (int index = 0; index < session.getConnection2().getScriptRunner().getTapCount(); index++)
                        {
                            int rowBegin = session.getConnection2().getScriptRunner().getTapMinRow(index);
                            int rowEnd = session.getConnection2().getScriptRunner().getTapMaxRow(index);
                            // A modifier with both row bounds at 0 applies to every row.
                            if ((rowBegin == 0 && rowEnd == 0) || (row >= rowBegin && row <= rowEnd))
                            {
                                String key = session.getConnection2().getScriptRunner().getTapFrom(index);
                                String value = session.getConnection2().getScriptRunner().getTapTo(index);
                                
                                if (key.startsWith("[regex]"))
                                {
                                    try
                                    {
                                        actionTemp = session.getConnection2().getScriptRunner().getTapCaption(index);
                                        String rgb = "";
                                        // A leading "[rgb ...]" tag is removed from the
                                        // description and later prefixed to the caption.
                                        if (actionTemp.startsWith("[rgb "))
                                        {
                                            int idx2 = actionTemp.indexOf(']', 5);
                                            if (idx2 < actionTemp.length())
                                            {
                                                rgb = actionTemp.substring(0, idx2 + 1);
                                                actionTemp = actionTemp.substring(idx2 + 1);
                                            }
                                        }
                                        
                                        String entireMatch = "";
                                        int caption_offset = 0;
                                        int caption_length = 0;

                                        // 11 is the length of the shortest tag, "[caption N]".
                                        if (actionTemp.length() >= 11) 
                                        {
                                            if (actionTemp.startsWith("[caption ")) 
                                            {
                                                try 
                                                {
                                                    int idx2 = actionTemp.indexOf(']');
                                                    if (idx2 >= 0) 
                                                    { 
                                                        // The tag is either "[caption offset,length]" or
                                                        // "[caption length]"; for example "[caption -3,10]"
                                                        // gives offset -3 and length 10. If parsing fails,
                                                        // caption_length becomes 0 and the tag text stays in
                                                        // the description.
                                                        String[] s = actionTemp.substring(9, idx2).split(",");
                                                        if (s.length == 2) 
                                                        {
                                                            caption_offset = Integer.parseInt(s[0].trim());
                                                            caption_length = Integer.parseInt(s[1].trim());
                                                        } 
                                                        else 
                                                        {
                                                            caption_length = Integer.parseInt(actionTemp.substring(9, idx2));
                                                        }
                                                        actionTemp = actionTemp.substring(idx2 + 1); 
                                                    }
                                                } 
                                                catch (Exception ee) 
                                                {
                                                    caption_length = 0;
                                                }
                                            }
                                        }

                                        String regex = key.substring(7);
                                        rowData = rows[op];
                                        // An invalid pattern throws here. The catch below logs it
                                        // and moves on to the next modifier.
                                        Pattern pattern = Pattern.compile(regex);
                                        Matcher matchy = pattern.matcher(rowData); 
                                        
                                        
                                        while (matchy.find())
                                        {
                                            int regexLength = matchy.end() - matchy.start();
                                            int length;
                                            // Reset on every match because the previous match
                                            // overwrote key.
                                            key = actionTemp;
                                            value = session.getConnection2().getScriptRunner().getTapTo(index);
                                            entireMatch = rows[op].substring(matchy.start(),matchy.end());
                                            // Group references in the action are resolved against
                                            // the matched text alone.
                                            value = pattern.matcher(entireMatch).replaceAll(value);
                                            // With a caption length but no description, the
                                            // caption is screen text starting at the match end
                                            // plus the offset. For example, end 10 and offset -4
                                            // start it at 6; a negative start is clamped to 0.
                                            if (caption_length > 0 && key.length() == 0) 
                                            {
                                                int start_pos = matchy.end() + caption_offset;
                                                length = caption_length;
                                                int lastPos2 = rowData.length();
                                                if (start_pos < 0) 
                                                {
                                                    logger.send_to_log("EspLinkPSEvents processGUITapSpots() Caption offset of " + caption_offset + " added to the match end position of " + matchy.end() + " is a negative value. Defaulting caption start to zero.");
                                                    start_pos = 0;
                                                }
                                                if ((start_pos + length) <= lastPos2)
                                                {
                                                    key = rowData.substring(start_pos, start_pos + length);
                                                    key = key.trim();
                                                }
                                               
                                                else 
                                                {
                                                    logger.send_to_log("EspLinkPSEvents processGUITapSpots() Caption end postion of " + (start_pos + length - 1) + " extends beyond the viewport width. Defaulting to viewport width.");
                                                    key = rowData.substring(start_pos, lastPos2).trim();
                                                    // When the caption runs past the row, the tap spot
                                                    // length is also cut so it ends at the row end.
                                                    if ((matchy.start() + length) > lastPos2) 
                                                    {
                                                        length = lastPos2 - matchy.start();
                                                    }
                                                }
                                            } 
                                            else 
                                            {
                                                // A description gets group references replaced. Its
                                                // length is the match length unless a caption length
                                                // overrides it.
                                                if (key.length() > 0)
                                                { 
                                                    key = pattern.matcher(entireMatch).replaceAll(key);
                                                    length = regexLength;
                                                    if (caption_length > 0) 
                                                        length = caption_length;
                                                } 
                                                else 
                                                {
                                                    key = rows[op].substring(matchy.start(),matchy.end());
                                                    length = regexLength;
                                                }
                                            }
                                            // Order of substitution: variables first, then
                                            // template expansion, then the session substitutions.
                                            // Character mapping comes last, for the value at the
                                            // call below.
                                            key = EspUtility.processSubstitutions(this.expandTemplate(screenRecognizer.substituteVariables(key)), session.getDeviceName().trim(), session.getClientLocalIp(), session.getSessionName(), session.getHostName(), session.getUserId(), session.getDeviceId(), logger, session.getConnection2().getMacroList(),true);
                                            key = session.substituteUserVariables(key);
                                            value = EspUtility.processSubstitutions(this.expandTemplate(screenRecognizer.substituteVariables(value)), session.getDeviceName().trim(), session.getClientLocalIp(), session.getSessionName(), session.getHostName(), session.getUserId(), session.getDeviceId(), logger, session.getConnection2().getMacroList(),true);
                                            processGUITapSpotAddNoDelimiters2(length,
                                                                             session.substituteUserVariables(value),
                                                                             rgb + key,
                                                                             newStartPos,
                                                                             op,
                                                                             matchy.start(),
                                                                             totalCols,
                                                                             screen,
                                                                             eclFields,
                                                                             xTapSpotAdds);
                                        }
                                    }
                                    catch(Exception ee)
                                    {
                                        logger.system_out_write("EspLinkPSEvents processGUITapSpots() Regex Exception: " + ee);
                                    }
                                }
                                else
                                {
                                   // The search resumes one column later, so overlapping
                                   // occurrences each get a tap spot.
                                   int posTemp = rows[op].indexOf(key);
                                    
                                   while (posTemp >= 0)
                                   {
                                       actionTemp = session.getConnection2().getScriptRunner().getTapCaption(index);
                                       if (actionTemp.length() == 0)
                                           actionTemp = key;
                                       
                                       processGUITapSpotAddNoDelimiters2(key.length(),
                                                                         session.getConnection2().getScriptRunner().getTapTo(index),
                                                                         actionTemp,
                                                                         newStartPos,
                                                                         op,
                                                                         posTemp,
                                                                         totalCols,
                                                                         screen,
                                                                         eclFields,
                                                                         xTapSpotAdds);
                                       posTemp = rows[op].indexOf(key, posTemp + 1);
                                   }
                                }
                            }
                        }
                    }    
                    else // Tap tokens
                    {
                        // StringTokenizer returns no empty tokens, so runs of delimiters produce
                        // nothing.
                        StringTokenizer st = new StringTokenizer(rows[op],delimters);
                        
                        while (st.hasMoreTokens())
                        {
                            String keyX = st.nextToken();
                            int index = session.getConnection2().getScriptRunner().indexOfTapFrom(keyX);
                            if (index >= 0)
                            {
                                int row = op + startPos + 1; // Use absolute row value while checking the row_begin/row_end fields of the modifiers.
                                int rowBegin = session.getConnection2().getScriptRunner().getTapMinRow(index);
                                int rowEnd = session.getConnection2().getScriptRunner().getTapMaxRow(index);
                                if ((rowBegin == 0 && rowEnd == 0) || (row >= rowBegin && row <= rowEnd))
                                {    
                                    String actionTemp = session.getConnection2().getScriptRunner().getTapCaption(index);
                                    if (actionTemp.length() == 0)
                                        actionTemp = keyX;
                                    processGUITapSpotAdd2(rowData,
                                                         keyX,
                                                         session.getConnection2().getScriptRunner().getTapTo(index),
                                                         actionTemp,
                                                         newStartPos,
                                                         lastPos,
                                                         op,
                                                         totalCols,
                                                         screen,
                                                         eclFields,
                                                         delimters,
                                                         xTapSpotAdds,
                                                         false);
                                }
                            }
                            else
                            {
                                // Numeric tokens without a modifier become tap-number spots.
                                // parseInt also accepts a leading sign, and values outside the int
                                // range are skipped.
                                if (session.getConnection2().isNumericField())
                                {
                                    try
                                    {
                                        Integer.parseInt(keyX);
                                        processGUITapSpotAdd2(rowData,
                                                             keyX,
                                                            "[tap_number]",
                                                             keyX,
                                                             newStartPos,
                                                             lastPos,
                                                             op,
                                                             totalCols,
                                                             screen,
                                                             eclFields,
                                                             delimters,
                                                             xTapSpotAdds,
                                                             true);
                                    }
                                    catch (Exception ex) {} // Fail silently if the token isn't a number.
                                }
                            }
                        }
                    }
                }
            }
            // Only reachable on a full redraw, since otherwise the list was not cleared and still
            // holds at least listSize entries. The all-zero tap spot tells the device to drop its
            // tap spots.
            if (this.buttonList.size() == 0 && listSize > 0)     // Clears tap spots if none are found.
                xTapSpotAdds.add(session.newTapSpot(0,0,0,0,"","",0));
                        
            if (xTapSpotAdds.size() > 0)
                session.sendButtons(xTapSpotAdds,!redrawTapSpots);
            
        }
        catch(Exception e){logger.system_out_write("EspLinkPSEvents processGUITapSpots() Exception: " + e);}
    }
    
    /**
     * Adds a tap spot for each occurrence of keyX in the row. Each side must be bounded by a
     * delimiter, unless startX or endX exempts that side, so text inside a longer token is not
     * tapped.
     */
    private void processGUITapSpotAdd2(String rowData, String keyX, String act, String keyDescription, int startPos, int lastPos, int row, int totalCols, char[] screen, ECLFieldList eclFields, String delimter, ArrayList xTapSpotAdds, boolean isNumberKeypad)
    {
        int col = 0;
        int pos2 = -1;
        int xR = 0;
        int eR = 0;
        int sL = 0;
        boolean n2 = true;
        char actualStartDelimiter = 27;
        char actualEndDelimiter = 27;
        try
        {   
            do
            {
                pos2 = rowData.indexOf(keyX,col);
                if (pos2 >= 0)
                {
                   // col is both the next search start and the 1-based column given to
                   // createTapSpot.
                   col = pos2 + 1;
                   int length = keyX.length();
                   int offset = startPos + (totalCols * row) + pos2;
                   boolean startX = (pos2 == 0);
                   boolean endX = (pos2 + length == rowData.length());

                    // Each character is read only when its side is not exempt, so the initial 27
                    // is never compared for an exempt side.
                    if(!startX)
                        actualStartDelimiter = screen[offset - 1];
                    if(!endX)
                        actualEndDelimiter = screen[offset + length];

                   if ((startX || delimter.indexOf(actualStartDelimiter) >= 0) && (endX || delimter.indexOf(actualEndDelimiter) >= 0)) // Check if tap spot exists in protected or a unprotected field.
                   {
                       n2 = true;   
                       // For other terminal types, a spot is rejected when its offset lies within
                       // a changed field, end position included. For 5250 and 3270, the ECL field
                       // attributes decide, and with no input field at the offset the spot is
                       // kept.
                       if (!this.terminalType.equals("5250") && !this.terminalType.equals("3270"))
                       {
                           if (this.changedFields.size() > 0)
                           {
                               for (int op2 = 0; op2 < this.changedFields.size(); op2++)
                               {
                                   DeviceSession.ScreenField sF = (DeviceSession.ScreenField) this.changedFields.get(op2);
                                   int begin_byte = sF.getPadding();
                                   int end_byte = begin_byte + sF.getLength();
                                   if (offset >= begin_byte && offset <= end_byte)
                                   {
                                       n2 = false;
                                       break;
                                   }
                               }
                           }
                       }
                       else
                       {
                           ECLInputFieldAttribute eclInputField = session.getConnection2().getFieldAttributes(offset);

                           if (eclInputField != null) // Check for input field at start of tap spot
                           {
                               ECLField eclField = eclFields.FindField(offset);
                               if (eclField != null)
                                   n2 = eclField.isProtected(); // An attribute byte will have no corresponding ECLField. Instead the inputfield (which derives from the attribute byte) will indicate if it's protected.
                               else
                                   n2 = eclInputField.isENPTUIField();
                           }

                        }

                        if (n2 && isNumberKeypad)
                        {
                                        // Tap numbers above the configured maximum are rejected.
                                        // Only occurrences at 1-based column 2 are accepted.
                                        n2 = (Integer.parseInt(keyX) <= this.session.getDeviceSettings().getTapNumberMaxValue());
                                        if (n2)
                                        {
                                                                n2=(col >= 2 && col <= 2);
                                                        }
                                }

                                if (n2)
                                {
                                        String act2 = act;
                                        if (isNumberKeypad)
                            act2 = "[mouse " + (row + 1) + "," + col + "]";
                        // "[hide]" blanks the text on the device instead of adding a tap spot; col
                        // - 1 returns to a 0-based column.
                        if (act2.equals("[hide]"))
                        {
                            this.session.sendXYPrint(col - 1, row,StringUtil.repeat(' ', length),1);
                        }    
                        else
                        {
                            // "[button_row]" in an action becomes the 1-based row.
                            act2 = act2.replace("[button_row]", Integer.toString(row + 1));
                            DeviceSession.TapSpot tapSpot = this.session.newTapSpot(col,row + 1,length,1,keyDescription,act2,0);
                            this.buttonList.add(tapSpot);
                            xTapSpotAdds.add(tapSpot);
                        }
                       }
                   }
                }
                
            }
            while (pos2 >= 0);
        }
        catch(Exception e){this.logger.system_out_write("EspLinkPSEvents processGUITapSpotAdd() Exception: " + e);}
    }
    
    /**
     * Adds one tap spot at a known 0-based column with no delimiter check. Field rules are the
     * same as in processGUITapSpotAdd2.
     */
    private void processGUITapSpotAddNoDelimiters2(int length, String action, String keyDescription, int startPos, int row, int posInRow, int totalCols, char[] screen, ECLFieldList eclFields, ArrayList xTapSpotAdds)
    {
        boolean startX = false;
        boolean endX = false;
        boolean n2 = true;
        
        try
        {
            int offset = startPos + (totalCols * row) + posInRow;
            if ((!this.terminalType.equals("5250") && !this.terminalType.equals("3270")))
            {
                int pos3 = this.changedFields.size();
                if (pos3 > 0)
                {
                    for (int op3 = 0; op3 < this.changedFields.size(); op3++)
                    {
                        DeviceSession.ScreenField sF = (DeviceSession.ScreenField) this.changedFields.get(op3);
                        int begin_byte = sF.getPadding();
                        int end_byte = begin_byte + sF.getLength();
                        if (offset >= begin_byte && offset <= end_byte)
                        {
                            n2 = false;
                            break;
                        }
                    }
                }
            }
            else
            {
                ECLInputFieldAttribute eclInputField = this.session.getConnection2().getFieldAttributes(offset);

                if (eclInputField != null)
                {
                    ECLField eclField = eclFields.FindField(offset);
                    if (eclField != null)
                        n2 = eclField.isProtected(); // An attribute byte will have no corresponding ECLField. Instead the inputfield (which derives from the attribute byte) will indicate if it's protected.
                    else
                        n2 = eclInputField.isENPTUIField();
                }
            }

            if (n2)
            {    
               if (action.equals("[hide]"))
				   this.session.sendXYPrint(posInRow,row,StringUtil.repeat(' ', length),1);
               else
               {
                    String repStr = action.replace("[button_row]", Integer.toString(row + 1));
                    DeviceSession.TapSpot tapSpot = this.session.newTapSpot(posInRow + 1,row + 1,length,1,keyDescription,repStr,0);
                    this.buttonList.add(tapSpot);
                    xTapSpotAdds.add(tapSpot);
               }
            }
            else
                this.logger.send_to_log("EspLinkPSEvents processGUITapSpotAddNoDelimiters() found the spot exists in an input field.");
        }
        catch(Exception e){this.logger.system_out_write("EspLinkPSEvents processGUITapSpotAddNoDelimiters() Exception: " + e);}
    }

    /**
     * Detects a print screen by the start or continuation ID at the configured row and column.
     * Text runs from the capture offset up to the end ID, or up to the continuation ID, in which
     * case it is only accumulated. Returns true when the screen was handled as a print screen.
     */
    private boolean processPrinting2(ECLPS eclPS, char[] screen, int fromPos, int toPos)
    {
        int startPos = 0;
        int offset = 0;
        boolean detected = false;
        boolean startFound = false;
        int curPos = 0;
        boolean parsePrintStream = false;
        
        if (!this.isInteractive())
            return false;
        
        try 
        {
           // ConvertRowColToPos returns a 1-based position. Subtracting one gives the index into
           // the screen array.
           startPos = eclPS.ConvertRowColToPos(this.alarmConfig.getPrintStartRow(),this.alarmConfig.getPrintStartCol()) - 1;
        }
        catch ( Exception e )
        {
            this.logger.system_out_write("EspLinkPSEvents: processPrinting() could not ConvertRowColToPos(" + this.alarmConfig.getPrintStartRow() + ", " + this.alarmConfig.getPrintStartCol() + ")");
            return false;
        }

        String start = alarmConfig.getPrintStartId();
        String cont = alarmConfig.getPrintContinueId();
        String end = alarmConfig.getPrintEndId();

        String eRE = getModeCode(); // Used to pass the Justification mode of the print template temporarily.
        
        // "[NEXTROW]" is 9 characters. Because the start row is 1-based, startRow * cols is the
        // 0-based index of the first cell of the following row. For example, row 3 with 80 columns
        // gives 240, the start of row 4.
        if (start.endsWith("[NEXTROW]")) {
            start = start.substring(0, start.length() - 9);
            offset = alarmConfig.getPrintStartRow() * getCols();
        }
        else
        {
            // Otherwise capture begins right after the start ID. For example, startPos 159 and a
            // 3-character ID give 162.
            offset = startPos + start.length();
        }
        
        // A start ID at the very first cell is rejected, and the ID must fit before the end of the
        // screen.
        if (startPos > 0 && startPos < screen.length - start.length()) {
            String screenData = new String(screen);
            if (start.length() > 0)
                startFound = screenData.regionMatches(startPos,start,0,start.length()); 
            
            // A new start screen drops any data accumulated from earlier continuation screens.
            if (startFound)
            {
                // This is the start screen
                previousScreen = new char[0];
            }
            else if (cont.length() > 0)
            {
                // The continuation ID is checked at the same position. From here on, start holds
                // the continuation ID, so the range check and the log message use its length.
                start = cont;
                startFound = screenData.regionMatches(startPos,start,0,start.length());
            }
            
            if (startFound)
            {
                // The end ID is searched from the capture offset onward. If it is missing, a
                // continuation ID marks a screen that is only accumulated. If both are missing,
                // curPos stays negative and the missing end ID is logged.
                curPos = screenData.indexOf(end,offset);
                if (curPos < 0) 
                {
                    curPos = screenData.indexOf(cont,offset);
                    if (curPos >= 0)
                        parsePrintStream = true; // Only collect screen data because it may need to be sent as part of a print stream.
                }
                   
                if (curPos > startPos)
                {
                    this.logger.send_to_log("EspLinkPSEvents: processPrinting() Event Detected: From:" + fromPos + " To:" + toPos);
                    // The PS event must cover the whole start ID. Otherwise the screen counts as
                    // handled, but nothing is printed and accumulated data is dropped.
                    if (fromPos > startPos + 1 || toPos < startPos + start.length()) 
                    {
                        this.logger.send_to_log("EspLinkPSEvents: processPrinting() has detected a print screen but the PS Event does not include the Start ID. Printing is skipped.");
                        previousScreen = new char[0];
                        
                        detected = true;
                    }
                    else 
                    {
                        String screenDataTemp = screenData.substring(offset,curPos);
                      
                        // Any code other than N, L or R trims both ends.
                        if (!eRE.equals("N")) // Apply the Justification mode of the print template if the text is to be formatted before getting sent to the receiving printer. 
                        {
                            if (eRE.equals("L"))
                                screenDataTemp = StringUtil.trimLeading(screenDataTemp);
                            else if (eRE.equals("R"))
                                screenDataTemp = StringUtil.trimTrailing(screenDataTemp);
                            else
                                screenDataTemp = screenDataTemp.trim();
                        }

                        char[] currentScreen = convertLineBreaks(screenDataTemp);

                        // When conversion leaves nothing, nothing is appended or sent and detected
                        // stays false.
                        if (currentScreen.length > 0) 
                        {

                            char[] tempChars = new char[0];
                            if (previousScreen.length > 0) 
                            {
                                tempChars = new char[previousScreen.length];
                                System.arraycopy(previousScreen,0,tempChars,0,previousScreen.length);
                            }
                            // Appends the current screen after all earlier continuation screens,
                            // so the printer receives them in host order.
                            previousScreen = new char[tempChars.length + currentScreen.length];
                            System.arraycopy(tempChars,0,previousScreen,0,tempChars.length);
                            System.arraycopy(currentScreen,0,previousScreen,tempChars.length,currentScreen.length);

                            if (!parsePrintStream) 
                            {
                                // Control '1' is used when a completion or cancel action is
                                // configured, and '0' when neither is.
                                int printControl = '1';
                                if (alarmConfig.getPrintCompletionAction().length() == 0 && alarmConfig.getPrintCancelAction().length() == 0)
                                    printControl = '0';
                                
                                synchronized (previousScreen) {

                                    int openCount = 0;
                                    // Waits at most 50 polls of 100 ms, about 5 seconds, for the
                                    // printer to become free. After that it goes ahead anyway.
                                    while (session.isBusy())
                                    {
                                        if (openCount == 0)
                                            this.logger.send_to_log("EspLinkPSEvents: processPrinting() is waiting for printer to be available.");
                                        try
                                        {
                                            Thread.sleep(100);
                                        }
                                        catch(Exception ee) {} // Ignore possible exception.
                                        openCount++;
                                        if (openCount >= 50) 
                                            break;
                                    }
                                    
                                    // The printer is marked busy before it is opened so other
                                    // callers polling isPrinterBusy hold off.
                                    session.setBusy(true);
                                    session.printOpen(alarmConfig.getPrintDevice(),alarmConfig.getPrintBaudRate(),alarmConfig.getPrintDataBits(),alarmConfig.getPrintParity(),alarmConfig.getPrintStopBits(),alarmConfig.getPrintFlowControl(),alarmConfig.getPrintTimeout(),(char) printControl,alarmConfig.isPrintThrottling(),true,previousScreen.length);
                                    session.printWrite(previousScreen,alarmConfig.getPrintTimeout(),true);
                                    session.printClose(alarmConfig.getPrintCompletionAction(), alarmConfig.getPrintCancelAction());
                                    this.logger.send_to_log("EspLinkPSEvents: processPrinting() has sent printer data to device: " + new String(previousScreen));
                                    // Cleared after sending so the next print job starts empty.
                                    previousScreen = new char[0];
                                    detected = true;

                                }
                            } 
                            else 
                            {
                                this.logger.send_to_log("EspLinkPSEvents: processPrinting() has detected printing continuation screen. Collecting Data: " + new String(currentScreen));
                                // On a continuation screen the configured continue action is sent
                                // to the host after substitutions. A send failure is only logged
                                // and detected stays true.
                                String mnemonic_command = this.alarmConfig.getPrintContinueAction();
                                mnemonic_command = EspUtility.processSubstitutions(mnemonic_command,session.getDeviceName().trim(),session.getClientLocalIp(),session.getSessionName(),session.getHostName(),session.getUserId(),session.getDeviceId(),logger,session.getConnection2().getMacroList());
                                detected = true;
                                if (mnemonic_command.length() > 0) {
                                    this.logger.send_to_log("EspLinkPSEvents: processPrinting() sending mnemonic_command(" + mnemonic_command + ") to host.");
                                    try {
                                        eclPS.SendKeys(mnemonic_command);
                                    } catch (Exception sendE) {
                                        this.logger.system_out_write("EspLinkPSEvents: processPrinting() Exception: " + sendE);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                    this.logger.send_to_log("EspLinkPSEvents: processPrinting() found startID of '" + start + "' but could not find endID of '" + end + "'");
            }

        }
        else
            this.logger.send_to_log("EspLinkPSEvents: processPrinting() cannot use invalid startPos of " + startPos);
        return detected;
    }

    /**
     * Sends the screen from bufferState to apiCallCount to the device in chunks, each carrying its
     * start row and column and the cursor position.
     */
    protected void processScreenBufferUpdate3()
    {
        try
        {
            int startPos = this.bufferState;

            int body = 1;
            int footer = 0;

            int numberOfChars = this.apiCallCount;
            // Both counters are reset to their idle values before the screen is read, so an
            // exception below does not resend the same range next time. With no updates since the
            // last call, 0 < 99999 and nothing is sent.
            this.bufferState = 99999;
            this.apiCallCount = 0;
            char[] exportBuffer;
            
            if (numberOfChars < startPos)
                this.logger.send_to_log("EspLinkPSEvents: processScreenBufferUpdate() has no new ReformatListener to send to the device since the last call.");
            else
            {
                // The range from startPos to the last position is inclusive, plus one extra slot.
                // For example, start 81 and end 160 give 80 characters and an 81-slot buffer. The
                // loop below stops before the last slot, so only the range itself is sent.
                numberOfChars = numberOfChars - startPos + 1;
                numberOfChars = numberOfChars + body + footer;
                exportBuffer = new char[numberOfChars];

                this.eclPs.GetScreen(exportBuffer,numberOfChars,startPos,numberOfChars,body);

                int rows = this.eclPs.GetCursorRow();
                int cols = this.eclPs.GetCursorCol();
 
                int regionStart = 0;
            
                StringBuffer sb = new StringBuffer();

                regionStart = this.eclPs.ConvertPosToRow(startPos);
                int regionStartCol = this.eclPs.ConvertPosToCol(startPos);
                
                int blankCount = 0;
                int consecutiveBlanks = 0;
                for (int pos = 0; pos < exportBuffer.length - 1; pos++)
                {
                    // Blanks after the second in a run are subtracted from the count, so long
                    // blank stretches do not use up the 450-character budget (500 - 50). For
                    // example, 460 buffered characters that include 20 such blanks count as 441,
                    // and the chunk keeps growing.
                    if (sb.length() - consecutiveBlanks + 1 < (500 - 50)) // We can fit a few more characters
                    {
                        startPos++;
                        sb.append(exportBuffer[pos]);
                        
                        if (exportBuffer[pos] == ' ')
                            blankCount++;
                        else
                            blankCount = 0;
                        
                        if (blankCount > 2)
                            consecutiveBlanks++;
                    }
                    else // Send what we've collected so far.
                    {
                        // A 1 in the fifth argument marks an intermediate chunk and a 0 marks the
                        // final one. Rows and columns from the ECL conversions are 1-based and are
                        // sent 0-based.
                        this.session.screenBufferUpdate(regionStart - 1,regionStartCol - 1,rows - 1,cols - 1,1,sb.toString());
                        sb.setLength(0);
                        blankCount = 0;
                        consecutiveBlanks = 0;
                        // The character that did not fit is processed again into the new chunk.
                        // startPos was not advanced for it, so the region start on the next two
                        // lines points at that character.
                        pos--;
                        regionStart = this.eclPs.ConvertPosToRow(startPos);
                        regionStartCol = this.eclPs.ConvertPosToCol(startPos);
                    }
                }

                // The final chunk is always sent, even when it is empty.
                this.session.screenBufferUpdate(regionStart - 1,regionStartCol - 1,rows - 1,cols - 1,0,sb.toString());
            }
        }
        catch(ECLErr e)
        {
            this.logger.system_out_write("TalteLor ReformatListener ECL Error in processScreenBufferUpdate: " + e.GetMsgText());
        }
        catch(Exception e)
        {
            this.logger.system_out_write("TalteLor ReformatListener Exception in processScreenBufferUpdate: " + e);
        }
    }
    
    /**
     * Escape sequences go through the data stream when one exists, otherwise through SendKeys.
     * Client type 2 input starting with "]" but not "]]" is scanner data and uses the data stream
     * when one exists.
     */
    private void processVTSendKeys2(ECLPS eclPS,String keys)
    {
        try
        {
            boolean useDataStream = false;
            if (keys.length() > 0 && keys.charAt(0) == 27) // 27 is the ASCII escape value.
            {
                if (this.dataStream == null)
                    eclPS.SendKeys(keys);
                else
                {
                    this.logger.send_to_log("processVTSendKeys() is using DataStream.send('" + keys + "') to host.");
                    this.dataStream.send(keys);
                }
            }
            else
            {
                // Process DView's scanner data.
                if (this.session.getInputType() == 2 && this.dataStream != null && keys.length() >= 2 && keys.charAt(0) == ']' && keys.charAt(1) != ']')
                {
                    // This is DView's scan data.
                    this.logger.send_to_log("processVTSendKeys() is processing DView scan data.");
                    useDataStream = true;
                }
                
                if (useDataStream)
                {
                    this.logger.send_to_log("processVTSendKeys() is sending scan data using DataStream.send('" + keys + "')");
                    this.dataStream.send(keys);
                }
                else
                    eclPS.SendKeys(keys);
            }
        }
        catch(ECLErr e)
        {
            this.logger.system_out_write("TalteLor ECL Error in processVTSendKeys(" + keys + "): " + e.toString());

            //Recovery Method
            try
            {
                // Only ECL errors trigger the reset. A failed reset is only logged.
                eclPS.SendKeys("[reset]");
                this.logger.send_to_log("processVTSendKeys() is sending [reset] after ECL Error.");
            }
            catch(ECLErr e2)
            {
                this.logger.system_out_write("TalteLor ECL Error in processVTSendKeys() ECL Error Recovery: " + e2.toString());
            }

        }
        catch(Exception e)
        {
            this.logger.system_out_write("TalteLor Exception in processVTSendKeys: " + e);
        }
    }
    
    /**
     * Turns the configured line-break marker into CR LF and drops spaces that directly follow a
     * break. For example, with marker "~~", "A~~  B" becomes "A\r\nB". In "[ITE]" mode "=0D"
     * becomes CR and "=0A" becomes LF, each consuming three characters.
     */
    private char[] convertLineBreaks(String bufferData)
    {
        int i = 0;
        int op2 = 0;
        boolean n2 = false;
        String s = alarmConfig.getPrintCrlfId();
        int length = bufferData.length();
        // A one-character marker becomes two characters.
        char[] newData = new char[length * 2];
        
        while (i < length)
        {
            char actualStartDelimiter = bufferData.charAt(i);
            if (actualStartDelimiter != ' ' || !n2) // Skip spaces that follow a line break.
            {    
                if (s.equals("[ITE]"))
                {
                    if (bufferData.regionMatches(i,"=0D",0,3))
                    {
                        newData[op2++] = '\r';
                        i += 2;
                        n2 = true;
                    }
                    else if (bufferData.regionMatches(i,"=0A",0,3))
                    {
                        newData[op2++] = '\n';
                        i += 2;
                        n2 = true;
                    }
                    else
                    {
                        newData[op2++] = actualStartDelimiter;
                        n2 = false;
                    }
                }
                else
                {
                    if (s.length() > 0 && bufferData.regionMatches(i,s,0,s.length()))
                    {
                       newData[op2++] = '\r';
                       newData[op2++] = '\n';
                       // Moves past the marker minus one, because the i++ below finishes skipping
                       // it.
                       i += s.length() - 1;
                       n2 = true;
                    }
                    else
                    {
                       newData[op2++] = actualStartDelimiter;
                       n2 = false;
                    }
                }
            }
            i++;
        }

        // Trims the result to the characters actually written.
        char[] finalData = new char[op2];
        System.arraycopy(newData,0,finalData,0,op2);
        return finalData;
    }
 
    /**
     * Errors are only logged; no state is changed.
     */
    public void PSNotifyError(ECLPS ecl, ECLErr error)
    {
        this.logger.system_out_write("PSNotifyError: " + error.GetMsgText());
    }
   private Method primaryMethod = null;
   private Method secondaryMethod = null;

   public void PSNotifyEvent(ECLPSEvent theEvent) {
      // Event handling is serialized on the presentation space object. Any exception is logged and
      // swallowed, and the finally block always clears the screen flag and stamps the event time.
      synchronized(this.eclPs) {
         try {
            if (!this.session.isAwaitingAck()) {
               return;
            }

            this.setScreenFlag(true);
            this.logger.send_to_log("-------------------------------------------");
            this.logger.send_to_log("Processing presentation space update event.");
            // lastEventTime stays 0 while an event is being processed and becomes the current time
            // once it finishes.
            this.lastEventTime = 0L;
            if (this.alarmMode2 == 3) {
               int local_ring_count = theEvent.GetRingCounter();
               if (local_ring_count > 0) {
                  this.logger.send_to_log("PSNotifyEvent: ring count = " + local_ring_count);
               }
            }

            ECLPS currentPS = theEvent.GetPS();
            // The row count is compared with getRows() and the column count with
            // getCols(). If either differs, both are updated from the presentation space before
            // the session is told the new size.
            if (this.getRows() != currentPS.GetSizeRows() || this.getCols() != currentPS.GetSizeCols()) {
               this.setRows(currentPS.GetSizeRows());
               this.setCols(currentPS.GetSizeCols());
               this.session.setPsSize(this.getCols(), this.getRows());
               this.logger.send_to_log("PSNotifyEvent: New session screen size = " + this.getCols() + "x" + this.getRows());
            }

            // Screen size in positions, for example 80 columns by 24 rows gives 1920.
            this.screenSize = this.getCols() * this.getRows();
            int current_Row = currentPS.GetCursorRow();
            int current_Col = currentPS.GetCursorCol();
            int current_Pos = currentPS.GetCursorPos();
            // Every plane buffer is screenSize + 1 long, and the same length is passed to
            // GetScreen so positions line up across the text, attribute and color buffers. The
            // third argument selects the plane.
            char[] psData = new char[this.screenSize + 1];
            currentPS.GetScreen(psData, this.screenSize + 1, 1);
            char[] psHiglightsData = new char[this.screenSize + 1];
            // With highlighting off, the buffer is still passed on but is never filled.
            if (this.isHighlightingEnabled()) {
               currentPS.GetScreen(psHiglightsData, this.screenSize + 1, 4);
            }

            char[] extendedAttributeData = new char[this.screenSize + 1];
            currentPS.GetScreen(extendedAttributeData, this.screenSize + 1, 32);
            char[] colorsData = new char[this.screenSize + 1];
            // VT terminals read colors from a different plane than other terminal types.
            if (this.terminalType.startsWith("VT")) {
               currentPS.GetScreen(colorsData, this.screenSize + 1, 512);
            } else {
               currentPS.GetScreen(colorsData, this.screenSize + 1, 2);
            }

            ECLFieldList fieldsList = currentPS.GetFieldList();
            int update_Start = theEvent.GetStart();
            int update_End = theEvent.GetEnd();
            // Only ranges with end >= start widen the accumulated update region. bufferState keeps
            // the lowest start, which is why it begins at 99999, and apiCallCount keeps the
            // highest end. For events 100..200 and then 50..120 the region becomes 50..200.
            if (update_End >= update_Start) {
               if (update_Start < this.bufferState) {
                  this.bufferState = update_Start;
               }

               if (update_End > this.apiCallCount) {
                  this.apiCallCount = update_End;
               }
            }

            if (this.alarmMode2 == 3) {
               this.alarmBeepCount = theEvent.GetRingCounter();
            }

            // An empty or reversed range is treated as a single character or a cursor move.
            if (update_Start == update_End || update_End < update_Start) {
               this.logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for single character or cursor reposition");
               this.displayCurrentScreen(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
            } else if (update_Start == 1 && update_End == this.screenSize) {
               this.logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for full screen update");
               this.setMessageText("");
               // Below session version 6003 the update is always drawn. From 6003 on, it is drawn
               // only when printing is off or printing is set to also display the screen.
               if (this.session.getProtocolVersion() < 6003) {
                  this.displayCurrentScreen(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
               } else {
                  if (!this.alarmConfig.isPrintEnabled() || this.alarmConfig.isPrintEnabled() && this.alarmConfig.isPrintDisplayScreen()) {
                     this.displayCurrentScreen(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
                  }

                  // processPrinting2 runs only when printing is enabled. The fallback redraw
                  // happens only if it returned false and the screen was not already drawn above.
                  // The stored previous screen is discarded first.
                  if (this.alarmConfig.isPrintEnabled() && !this.processPrinting2(currentPS, psData, update_Start, update_End) && !this.alarmConfig.isPrintDisplayScreen()) {
                     this.previousScreen = new char[0];
                     this.displayCurrentScreen(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
                  }
               }
            } else {
               this.logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for partial screen update");
               // A partial update that reaches the last position also clears the stored
               // message, so a message shown again is new.
               if (update_End == this.screenSize) {
                  this.setMessageText("");
               }

               if (this.session.getProtocolVersion() < 6003) {
                  this.displayCurrentScreen(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
               } else {
                  if (!this.alarmConfig.isPrintEnabled() || this.alarmConfig.isPrintEnabled() && this.alarmConfig.isPrintDisplayScreen()) {
                     this.displayCurrentScreen(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
                  }

                  if (this.alarmConfig.isPrintEnabled() && !this.processPrinting2(currentPS, psData, update_Start, update_End) && !this.alarmConfig.isPrintDisplayScreen()) {
                     this.previousScreen = new char[0];
                     this.displayCurrentScreen(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
                  }
               }
            }

            // Reached only when no exception was thrown, so after a failure the previous cursor
            // position is kept.
            this.lastCursorPos = current_Pos;
         } catch (Exception e) {
            this.logger.system_out_write("TalteLor ReformatListener Exception in PSNotifyEvent: " + e);
         } finally {
            this.setScreenFlag(false);
            this.lastEventTime = (new Date()).getTime();
         }

      }
   }

   public void PSNotifyStop(ECLPS currentPS, int stopStatus) {
      this.logger.send_to_log("PSNotifyStop: Reason " + stopStatus);
   }

   public void forceRecognition() {
      this.forcedRecognition = true;
   }

   protected void deliverReformattedScreen(ECLPS currentPS) {
      if (this.currentField != null) {
         this.currentField.buildReformattedScreen2(currentPS, this.screenSize, this);
      }

   }

   protected void processForcedRecognition(boolean isHostEvent) {
      this.logger.send_to_log("recognitionForcedEvent: Processing Forced Recognition Event...");

      try {
         // Recognition is switched off when no screen matches, or when a match is shown but no
         // reformat is current. It stays on when the match is not shown or a reformat is active.
         if (this.isBlinking()) {
            int screenLength = this.getCols() * this.getRows();
            char[] textData = new char[screenLength + 1];
            this.eclPs.GetScreen(textData, screenLength, 1);
            if (this.processRecognition(this.eclPs, textData, true, 1)) {
               if (!this.screenRecognizer.matchesScreen(this.logger)) {
                  this.logger.send_to_log("recognitionForcedEvent: Recognized screen not shown.");
                  return;
               }

               if (this.currentField != null) {
                  this.logger.send_to_log("recognitionForcedEvent: Reformatted screen processed.");
                  return;
               }
            }

            this.logger.send_to_log("recognitionForcedEvent: Setting Screen Recognition to false.");
            this.setDoScreenRecognition(false);
         }
      } catch (Exception e) {
         this.logger.system_out_write("TalteLor Exception in recognitionForcedEvent: " + e);
      }

   }

   private ScreenRecognizer2 findMatchingRecognition(ECLPS currentPS, int theLength) {
      try {
         // Entries are tried in list order and the first match wins. matchedRuleIndex is 1-based
         // for logging.
         if (this.fieldList.size() <= 0) {
            return null;
         }

         for(int i = 0; i < this.fieldList.size(); ++i) {
            try {
               ScreenRecognizer2 sr = (ScreenRecognizer2)this.fieldList.get(i);
               // A nonzero start count requires the cursor on that row with its column inside
               // index..offset inclusive. A length of 0 accepts any length.
               if (sr.isRepeatMode() && ECLScreenReco.IsMatch(currentPS, sr.getEclRecognizer()) && (sr.getStartCount() == 0 || currentPS.GetCursorRow() == sr.getStartCount() && currentPS.GetCursorCol() >= sr.getIndex() && currentPS.GetCursorCol() <= sr.getOffset()) && (sr.getLength() == 0 || sr.getLength() == theLength)) {
                  sr.resetRepeatMode();
                  this.matchedRuleIndex = i + 1;
                  return sr;
               }
            } catch (ECLErr err) {
               this.logger.system_out_write("TalteLor ReformatListener ECLErr in recognitionMatchScreens: " + err.GetMsgText());
            }
         }

         return null;
      } catch (Exception e) {
         this.logger.system_out_write("TalteLor ReformatListener Exception in recognitionMatchScreens: " + e);
         return null;
      }
   }

   private boolean processRecognition(ECLPS currentPS, char[] psData, boolean isHostEvent, int theLength) {
      boolean b = false;

      try {
         ScreenRecognizer2 sr = this.findMatchingRecognition(currentPS, theLength);
         if (sr == null) {
            this.logger.send_to_log("recognitionProcess: no recognized screen found");
            // The auto-response count is reset on every unmatched screen. Exit handling runs only
            // when a screen had been recognized before.
            this.autoResponseCount = 0;
            if (this.lastScreenName.length() > 0) {
               this.processHostApisOnExit(isHostEvent, currentPS);
               // A fresh recognizer replaces the old one so no state from the exited screen
               // carries over.
               this.screenRecognizer = new ScreenRecognizer2(this.logger, this);
               this.lastScreenName = "";
               if (this.currentField != null && this.correctWindowPosition4(currentPS, currentPS.GetCursorRow(), currentPS.GetCursorCol())) {
                  this.logger.send_to_log("recognitionProcess: correctWindowPosition() updated viewport location after reformatted screen");
               }

               this.refreshOiaLine(this.oiaListener);
               this.currentField = null;
            }

            return b;
         }

         String returnScreenName = sr.getEclRecognizer().GetName();
         this.logger.send_to_log("recognitionProcess: ***** Recognized screen number " + this.matchedRuleIndex + " of " + this.fieldList.size() + ", '" + returnScreenName + "' *****");
         if (this.terminalType.startsWith("VT")) {
            this.logger.send_to_log("\r\n" + StringUtil.trimTrailing(currentPS.getTextPlane()));
         }

         // A repeated screen whose recognizer is not enabled reruns no APIs or auto-responses.
         // Values are reloaded, and the reformat is repainted unless the cursor override is set. A
         // full update is sent only for host events.
         if (!sr.isEnabled() && returnScreenName.equals(this.lastScreenName)) {
            this.logger.send_to_log("recognitionProcess: Not responding to duplicate screen");
            if (this.currentField != null) {
               if (!this.cursorOverride) {
                  this.logger.send_to_log("recognitionProcess: Painting reformatted screen.");
                  this.screenRecognizer.loadValues2(currentPS, this.logger, this.hostTextPlane);
                  this.currentField.buildReformattedScreen2(currentPS, this.screenSize, this);
                  if (isHostEvent) {
                     this.logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Not Allow Duplicates)");
                     this.deliverFullScreenUpdate(currentPS, false);
                  } else {
                     this.logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Not Allow Duplicates)");
                  }
               } else {
                  this.logger.send_to_log("recognitionProcess: Skipping reformatted screen update due to 'reformatCursorPositionOverride'.");
               }
            } else {
               this.screenRecognizer.loadValues2(currentPS, this.logger, this.hostTextPlane);
            }

            b = true;
            return b;
         }

         // Exit APIs for the previous screen run before the recognizer is switched.
         if (!returnScreenName.equals(this.lastScreenName)) {
            this.processHostApisOnExit(isHostEvent, currentPS);
         }

         this.screenRecognizer = sr;
         this.screenRecognizer.setSession(this);
         // The case count advances on host events, or on other events only while not suspended.
         if (isHostEvent || !this.isSuspended()) {
            sr.incrementCaseCount();
         }

         if (isHostEvent) {
            this.logger.send_to_log("recognitionProcess: Screen recognition instance #" + sr.getCaseCount() + ", Host Event, Show this screen = " + sr.matchesScreen(this.logger));
         } else {
            this.logger.send_to_log("recognitionProcess: Screen recognition instance #" + sr.getCaseCount() + ", Non-Host Event, Show this screen = " + sr.matchesScreen(this.logger));
         }

         this.session.setScreenRecoInactivityTimeout(this.logger, sr.getScreenIndex());
         sr.loadValues2(currentPS, this.logger, this.hostTextPlane);
         this.processHostApis(sr, isHostEvent, currentPS);
         this.processAutoResponses(currentPS, sr, isHostEvent);
         // A pending post-scan delay is cut short only when this screen sets a delay of 0 or more.
         // Failures to interrupt are ignored.
         if (sr.getPostScanDelay() >= 0 && this.session.getConnection2().isConnected()) {
            this.logger.send_to_log("recognitionProcess: Interrupting Post Scan Delay.");

            try {
               this.session.interrupt();
            } catch (Exception ignored) {
            }
         }

         // The same screen again redelivers the current reformat. A new screen records its name
         // and selects a reformat, and the OIA line is refreshed if none was selected.
         if (returnScreenName.equals(this.lastScreenName)) {
            if (this.currentField != null) {
               this.currentField.buildReformattedScreen2(currentPS, this.screenSize, this);
               if (isHostEvent) {
                  this.logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Allow Duplicates)");
                  this.deliverFullScreenUpdate(currentPS, false);
               } else {
                  this.logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Allow Duplicates)");
               }
            }
         } else {
            this.lastScreenName = returnScreenName;
            this.selectReformattedScreen(currentPS, sr);
            if (this.currentField == null) {
               this.refreshOiaLine(this.oiaListener);
            }
         }

         b = true;
      } catch (Exception e) {
         this.logger.system_out_write("TalteLor Exception in recognitionProcess: " + e);
      } finally {
         // Returning from finally means b is returned even after a caught exception. It is true
         // only on the duplicate path or a completed match.
         return b;
      }
   }
	/**
	 * Set by API 028 and cleared at the start of processHostApis.
	 */
	private boolean smartMenuPending = false;
	private int updateCount = 0;

	/*********************************************************************************
	// Process Host API
	 ********************************************************************************/
	protected void processHostApi(String command, String data,
								  ScreenRecognizer2 recognition,
								  boolean logMessage,
								  String keyword,
								  String apiDeviceType) {
		// Runs a single Host API. Unknown command codes fall through with no action. Any
		// exception, including a bad number or empty data, is logged here and not rethrown. This
		// lets a caller looping over several actions go on to the next one.
		try {
			boolean processApi = true;
			// Device type filter. Empty uses the partner setting from isApiDisplayable(). "*ALL"
			// always runs. A leading "!" runs only when the session device type name does not
			// start with the rest. Any other value must be a prefix of that name. For example,
			// "!AB" skips a device named "ABC1" and "AB" runs on it.
			if (apiDeviceType.length() == 0) {
				processApi = isApiDisplayable();
			} else if (apiDeviceType.equals("*ALL")) {
				processApi = true;
			} else if (apiDeviceType.startsWith("!")) {
				processApi = !session.getDeviceModel().startsWith(apiDeviceType.substring(1));
			} else {
				processApi = session.getDeviceModel().startsWith(apiDeviceType);
			}
			if (!processApi) {
				if (apiDeviceType.length() == 0) {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): API Number " + command +
														" is not processed because of partner configuration.");
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): API Number " + command +
														" is not processed because of Device Type Filter value of '" + apiDeviceType + "'.");
				}
				return;
			}
			if (command.equals("004")) {
				// Send Message
				data = expandTemplate(recognition.substituteVariables(data));
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Send Message '" + data + "'");
				session.adminMessage(data);
			} else if (command.equals("005")) {
				// Client Restart
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Client Restart");
				session.deviceCommand("02");
			} else if (command.equals("006")) {
				// Device Reboot
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Device Reboot");
				session.deviceCommand("03");
			} else if (command.equals("007")) {
				// Device Disconnect
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Device Disconnect");
				session.deviceCommand("07");
			} else if (command.equals("008")) {
				// Terminate Session
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Terminate Session");
				session.terminate(true);
			} else if (command.equals("009")) {
				// Radio Stats
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Radio Stats");
				session.deviceCommand("06");
			} else if (command.equals("010")) {
				// Echo Test
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Echo Test");
				session.deviceCommand("05");
			} else if (command.equals("011")) {
				// Reload Configuration
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Reload Device Configuration");
				session.deviceCommand("01");
			} else if (command.equals("012")) {
				// Remote Command
				boolean commandProcessed = true;
				// A leading "[type]" limits the remote command to matching devices. "[intent]" and
				// "[broadcast]" are command prefixes, not filters, so they are left alone.
				if (!data.startsWith("[intent]") && !data.startsWith("[broadcast]") && data.startsWith("[")) {
					// Device type filter
					String deviceType;
					int pos = data.indexOf(']', 1);
					// pos > 1 requires at least one character between the brackets. "[]..." is
					// therefore not a filter and is sent unchanged.
					if (pos > 1) {
						deviceType = data.substring(1, pos);
						// A trailing "*" is dropped, so "[AB*]" and "[AB]" both prefix-match. For
						// "[AB*]cmd" on a device of type "AB2", the command sent is "cmd".
						if (deviceType.endsWith("*")) {
							deviceType = deviceType.substring(0, deviceType.length() - 1);
						}
						// This is matched against the device configuration type, not the session
						// device type name used by the filter above.
						if (!alarmConfig.getDeviceType().startsWith(deviceType)) {
							logger.send_to_log("recognitionProcessHostAPI(" + keyword +
																"): Remote Command for Device Type '" + deviceType +
																"' does not apply to this device.");
							commandProcessed = false;
						} else {
							data = data.substring(pos + 1);
						}
					}
				}
				if (commandProcessed) {
					// The broadcast flag is taken before substitution. Line 124 tests the prefix
					// again on the substituted text.
					boolean sendingBroadcast = data.startsWith("[broadcast]");
					data = recognition.substituteVariables(data, sendingBroadcast);
					// Order is recognition variables, then template, then session substitutions,
					// then IQ variables. Each stage sees the output of the previous one.
					data = IqCommon.substituteIqVariables(EspUtility.processSubstitutions(
																						expandTemplate(data, data.startsWith("[broadcast]")),
																						session.getUserId().trim(),
																						session.getHostName(),
																						session.getMacAddress(),
																						session.getUsername(),
																						session.getDeviceId(),
																						session.getDeviceModel(),
																						logger,
																						session.getConnection2().getMacroList(),
																						true),
																						session.getSessionName(),
																						session.getConnection2().getSettings().getReconnectScript(),
																						session.getClientId(),
																						logger);
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Processing Remote Command = '" + data + "'");
					session.sendDosExec(false, false, data, false, logMessage);
				}
			} else if (command.equals("013")) {
				// Scanner Control
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Scanner Control = '" + data + "'");
				// Only '0', '1' and '2' map to commands. Other characters do nothing. Empty data
				// throws and is logged by the outer catch.
				if (data.charAt(0) == '0') {
					session.deviceCommand("09");
				} else if (data.charAt(0) == '1') {
					session.deviceCommand("10");
				} else if (data.charAt(0) == '2') {
					session.deviceCommand("24");
				}
			} else if (command.equals("014")) {
				// Beeper Volume
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Beeper = '" + data + "'");
				// Non-numeric data throws here, so the volume is left unchanged.
				int volume = Integer.parseInt(data);
				session.beep(volume);
			} else if (command.equals("016")) {
				//Update User Name
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getMacAddress(),
																							 session.getUsername(),
																							 session.getDeviceId(),
																							 session.getDeviceModel(),
																							 logger,
																							 session.getConnection2().getMacroList());
				// Truncated to 20 characters before the blank check, so only an empty result is
				// rejected.
				if (data.length() > 20) {
					data = StringUtil.left(data, 20);
				}
				if (data.length() > 0) {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Processing Update User Name = '" + data + "'");
					session.setUsername(data, "Recorded via Screen Recognition");
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Update User Name cannot record a blank User ID");
				}
			} else if (command.equals("017")) {
				// Scanner Soft-Trigger
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Scanner Soft-Trigger");
				session.deviceCommand("11");
			} else if (command.equals("018")) {
				// Set TTS
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getMacAddress(),
																							 session.getUsername(),
																							 session.getDeviceId(),
																							 session.getDeviceModel(),
																							 logger,
																							 session.getConnection2().getMacroList());
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing TTS = '" + data + "'");
				session.sendVoiceSupport("TTS", data);
			} else if (command.equals("019")) {
				// Set ASR
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing ASR = '" + data + "'");
				session.sendVoiceSupport("ASR", data);
			} else if (command.equals("020")) {
				// Set Reconnect Script
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Reconnect Script = '" + data + "'");
				session.getConnection2().getSettings().setReconnectScript(data);
			} else if (command.equals("021")) {
				// Update Device Name
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getMacAddress(),
																							 session.getUsername(),
																							 session.getDeviceId(),
																							 session.getDeviceModel(),
																							 logger,
																							 session.getConnection2().getMacroList());
				// Capped at 10 characters. Unlike 016, an empty name is still applied.
				if (data.length() > 10) {
					data = StringUtil.left(data, 10);
				}
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Update Device Name = '" + data + "'");
				session.setDeviceName(data);
				if (session.isSecureSession()) {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Recording Usage Tracking Device Name...");
					// Only usage-tracking devices queue the name update.
					UsageTracker.getInstance().queueDeviceNameUpdate(session);
				}
			} else if (command.equals("022")) {
				//Update User Variable
				int varIndex = -1;
				String varData = "";
				try {
					// Expects "N~value" or "NN~value". "3~abc" gives index 3 and value "abc".
					// "10~x" gives index 10 and value "x". Shorter data or a non-digit prefix
					// throws, is caught, and leaves the index at -1.
					if (data.charAt(1) == '~') {
						varIndex = Integer.parseInt(StringUtil.left(data, 1));
						varData = StringUtil.right(data, data.length() - 2);
					} else if (data.charAt(2) == '~') {
						varIndex = Integer.parseInt(StringUtil.left(data, 2));
						varData = StringUtil.right(data, data.length() - 3);
					}
				} catch (Exception e) {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Update User Variable Parsing Exception in '" + data + "'");
				}
				// Only 1 to 10 are accepted. -1 from a parse failure or a missing '~' lands here
				// and is logged.
				if (varIndex < 1 || varIndex > 10) {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Update User Variable found invalid index of " + varIndex);
				} else {
					varIndex = varIndex - 1; //Range 1-10 is converted to zero-based
					varData = expandTemplate(recognition.substituteVariables(varData));
					data = EspUtility.processSubstitutions(varData,
																									session.getUserId().trim(),
																									session.getHostName(),
																									session.getMacAddress(),
																									session.getUsername(),
																									session.getDeviceId(),
																									session.getDeviceModel(),
																									logger,
																									session.getConnection2().getMacroList());
					// The stored value is capped at 50 characters after substitution.
					if (data.length() > 50) {
						data = StringUtil.left(data, 50);
					}
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Processing Update User Variable Index = " + varIndex +
														", Value = '" + data + "'");
					session.setUserVariable(varIndex, data);
				}
			} else if (command.equals("023")) {
				// Set TTS Language
				data = recognition.substituteVariables(data);
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Set TTS Language = '" + data + "'");
				session.sendVoiceSupport("LANG", data);
			} else if (command.equals("024")) {
				// Record Usage Activity
				if (session.isTerminalMode()) {
					data = expandTemplate(recognition.substituteVariables(data));
					data = EspUtility.processSubstitutions(data,
																								session.getUserId().trim(),
																								session.getHostName(),
																								session.getMacAddress(),
																								session.getUsername(),
																								session.getDeviceId(),
																								session.getDeviceModel(),
																								logger,
																								session.getConnection2().getMacroList());
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Processing Usage Activity '" + data + "'");
					UsageTracker.getInstance().addActivity2(logger, session.getSessionName(), session.getClientId(),
																																session.getUsername(), data);
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Usage Activity is not enabled.");
				}
			} else if (command.equals("025")) {
				// SIP Control
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing SIP Control = '" + data + "'");
				// Values '0' to '5' each map to one command. Anything else is logged as invalid.
				if (data.charAt(0) == '0') {
					session.deviceCommand("23");
				} else if (data.charAt(0) == '1') {
					session.deviceCommand("22");
				} else if (data.charAt(0) == '2') {
					session.deviceCommand("25");
				} else 	if (data.charAt(0) == '3') {
					session.deviceCommand("26");
				} else if (data.charAt(0) == '4') {
					session.deviceCommand("27");
				} else if (data.charAt(0) == '5') {
					session.deviceCommand("28");
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): SIP Control = '" + data + "' is an invalid value.");
				}
			} else if (command.equals("026")) {
				// Clear User Name
				String currentUserId = session.getUsername().trim();
				// "[unidentified]" counts as no user, the same as blank.
				if (currentUserId.length() > 0 && !currentUserId.equals("[unidentified]")) {
					String reason = expandTemplate(recognition.substituteVariables(data));
					reason = EspUtility.processSubstitutions(reason,
																									session.getUserId().trim(),
																									session.getHostName(),
																									session.getMacAddress(),
																									session.getUsername(),
																									session.getDeviceId(),
																									session.getDeviceModel(),
																									logger,
																									session.getConnection2().getMacroList());
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Processing Clear User Name = '" + currentUserId +
														"', Reason = '" + reason + "'");
					// The current user is recorded again with the clear reason before the identity
					// is blanked. Reversing the two calls would attach the reason to an empty
					// identity.
					session.setUsername(currentUserId, reason);
					session.setUsername("", "");
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Clear User Name API cannot be processed when no user is currently recorded.");
				}
			} else if (command.equals("027")) {
				//Show Image Dialog
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getMacAddress(),
																							 session.getUsername(),
																							 session.getDeviceId(),
																							 session.getDeviceModel(),
																							 logger,
																							 session.getConnection2().getMacroList());
				String filename = "";
				// Text before the first '~' is passed as data and the rest as the filename.
				// "A~b.png" gives "A" and "b.png". Without a '~' the filename stays empty.
				int pos = data.indexOf('~');
				if (pos >= 0) {
					filename = data.substring(pos + 1);
					data = data.substring(0, pos);
				}
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Image Dialog for '" + data + "'");
				session.transferGuiImage(0, 0, 0, 0, 0, data, filename, "0", "0");
			} else if (command.equals("028")) {
				// Show SmartMenu
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Show SmartMenu (Pending Screen Update)");
				// This only sets the flag. processHostApis clears it before each run, so it
				// reflects only the current set of actions.
				smartMenuPending = true;
			} else if (command.equals("029")) {
				// Evolve Server Send
				if (LicenseManager.getInstance().getExtraSeats() != 1) {
					logger.send_to_log("recognitionProcessHostAPI() rejected an unlicensed Evolve Server Access Host API");
					return;
				}
				// Format is "uri|json", split at the first '|'. The JSON gets recognition
				// variables, template, session substitutions and IQ variables, in that order. Data
				// with no '|' is logged and nothing is sent.
				int delimPos = data.indexOf("|");
				String uri = "";
				String json = "";
				if (delimPos >= 0) {
					uri = data.substring(0, delimPos);
					if (delimPos < data.length()) {
						json = data.substring(delimPos + 1);
						json = recognition.substituteVariables(json);
						json = expandTemplate(json);
						json = EspUtility.processSubstitutions(json,
																									 session.getUserId().trim(),
																									 session.getHostName(),
																									 session.getMacAddress(),
																									 session.getUsername(),
																									 session.getDeviceId(),
																									 session.getDeviceModel(),
																									 logger,
																									 session.getConnection2().getMacroList());
						json = IqCommon.substituteIqVariables(json,
																									session.getSessionName(),
																									session.getConnection2().getSettings().getReconnectScript(),
																									session.getClientId(),
																									logger);
					}
					logger.send_to_log("recognitionProcessHostAPI: Processing Evolve Event with URI '" + uri + "' and JSON '" + json + "'");
					Reporter.getInstance().sendMessage(uri, json);
				} else {
					logger.send_to_log("recognitionProcessHostAPI: Send Evolve Event API found malformed data: " + data);
				}
			} else if (command.equals("030")) {
				// Print and Automation
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getMacAddress(),
																							 session.getUsername(),
																							 session.getDeviceId(),
																							 session.getDeviceModel(),
																							 logger,
																							 session.getConnection2().getMacroList());
				// The job is opened with the length of the fully substituted text, so the
				// substitutions must finish before this call. The job is reset right after
				// printing.
				session.printOpen(alarmConfig.getPrintDevice(),
																	alarmConfig.getPrintBaudRate(),
																	alarmConfig.getPrintDataBits(),
																	alarmConfig.getPrintParity(),
																	alarmConfig.getPrintStopBits(),
																	alarmConfig.getPrintFlowControl(),
																	alarmConfig.getPrintTimeout(),
																	'0',
																	alarmConfig.isPrintThrottling(),
																	logMessage,
																	data.length());
				session.printWrite(data.toCharArray(), alarmConfig.getPrintTimeout(), logMessage);
				session.printClose("", "");
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Printing and Automation '" + data + "'");
			} else if (command.equals("031")) {
				// SmartTiles Command
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing SmartTiles Command '" + data + "'");
				if (data.equals("[tile_show]")) {
					session.deviceCommand("30");
				} else if (data.equals("[tile_hide]")) {
					session.deviceCommand("31");
				} else if (data.equals("[tile_toggle]")) {
					session.deviceCommand("32");
				} else if (data.startsWith("[tile_show ") && data.endsWith("]")) {
					session.getConnection2().showTileFromMnemonic(data, false);
				} else if (data.startsWith("[tile_refresh ") && data.endsWith("]")) {
					session.getConnection2().showTileFromMnemonic(data, true);
				} else if (data.equals("[tile_next]")) {
					session.getConnection2().performTileAction(2);
				} else if (data.equals("[tile_prev]")) {
					session.getConnection2().performTileAction(3);
				} else if (data.equals("[tile_cycle]")) {
					session.getConnection2().performTileAction(4);
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Ignoring Unknown SmartTiles Command '" + data + "'");
				}
			} else if (command.equals("032")) {
				// Menu Control
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Menu Control = " + data);
				// '0' sends one command and any other first character sends the other.
				if (data.charAt(0) == '0') {
					session.deviceCommand("39");
				} else {
					session.deviceCommand("40");
				}
			} else if (command.equals("033")) {
				// Play Custom Sound File
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Play Custom Sound File = " + data);
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getMacAddress(),
																							 session.getUsername(),
																							 session.getDeviceId(),
																							 session.getDeviceModel(),
																							 logger,
																							 session.getConnection2().getMacroList());
				session.beep(data);
			} else if (command.equals("034")) {
				// Send host input
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Send Host Input = " + data);
				session.sendMnemonicCommand(data, true);
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in recognitionProcessHostAPI(" + keyword + "): " + e);
		}
	}

	/*********************************************************************************
	// Process the Host APIs of the recognized screen
	 ********************************************************************************/
	private void processHostApis(ScreenRecognizer2 recognition, boolean logMessage, ECLPS ps) {
		// Runs the recognized screen's Host APIs in list order. Entries whose keyword starts with
		// "*api" and "*exit" entries are skipped here.
		int actionCount;
		try {
			if (session.isStopped()) return;
			// Cleared before the actions run, so only a 028 action in this pass can set it again.
			smartMenuPending = false;

			actionCount = recognition.getActionCount();
			if (actionCount > 0) {
				// The count is re-read on each pass rather than using actionCount.
				for (int i = 0; i < recognition.getActionCount(); i++) {
					String command = recognition.getActionArgument(i);
					String data = recognition.getActionMatch(i);
					String keyword = recognition.getActionStatus(i);
					//Skip *api and *exit entries here
					if (keyword.toLowerCase().startsWith("*api") || keyword.toLowerCase().equals("*exit")) continue;
					boolean actionRequired = recognition.isActionRequired(i);
					String screenName = recognition.getActionTrigger(i);
					// Row and column must be numeric. A parse failure jumps to the outer catch and
					// skips all remaining actions.
					int actionRow = Integer.parseInt(recognition.getActionCondition(i));
					int actionCol = Integer.parseInt(recognition.getActionSelector(i));
					String deviceTypeLimite = recognition.getActionName(i);
					// Required actions run only when logMessage is true. Optional actions always
					// run. This is the same as !actionRequired || logMessage.
					if ((!actionRequired) || (actionRequired && logMessage)) {
						// The entry applies to any screen, to an unrecognized screen (an empty
						// last name), or to the exact last screen name.
						if (screenName.equals("*ANY")
								|| (screenName.equals("*UNRECOGNIZED") && lastScreenName.length() == 0)
								|| screenName.equals(lastScreenName)) {
							if (recognition.performAction(keyword, "Host API", logger)) {
								// A row or column of 0 turns off the cursor check. Otherwise the
								// cursor must be at exactly that position.
								if (actionRow == 0 || actionCol == 0 || (actionRow == ps.GetCursorRow() && actionCol == ps.GetCursorCol())) {
									// Always logs, whatever logMessage was passed in.
									this.processHostApi(command, data, recognition, true, keyword, deviceTypeLimite);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in recognitionProcessHostAPIs: " + e);
		}
	}
	
	
	/*********************************************************************************
	// Process the *exit Host APIs
	 ********************************************************************************/
	private void processHostApisOnExit(boolean logMessage, ECLPS ps) {
		// Runs only "*exit" entries from the field recognizer. Unlike processHostApis, there is no
		// performAction check before running.
		int actionCount;
		try {
			if (session.isStopped()) return;

			actionCount = screenRecognizer.getActionCount();
			if (actionCount > 0) {
				for (int i = 0; i < screenRecognizer.getActionCount(); i++) {
					String keyword = screenRecognizer.getActionStatus(i);
					if (keyword.toLowerCase().equals("*exit")) {
						String command = screenRecognizer.getActionArgument(i);
						String data = screenRecognizer.getActionMatch(i);
						boolean actionRequired = screenRecognizer.isActionRequired(i);
						String screenName = screenRecognizer.getActionTrigger(i);
						int actionRow = Integer.parseInt(screenRecognizer.getActionCondition(i));
						int actionCol = Integer.parseInt(screenRecognizer.getActionSelector(i));
						String deviceTypeLimite = screenRecognizer.getActionName(i);
						if ((!actionRequired) || (actionRequired && logMessage)) {
							if (screenName.equals("*ANY")
									|| (screenName.equals("*UNRECOGNIZED") && lastScreenName.length() == 0)
									|| screenName.equals(lastScreenName)) {
								if (actionRow == 0 || actionCol == 0 || (actionRow == ps.GetCursorRow() && actionCol == ps.GetCursorCol())) {
									this.processHostApi(command, data, screenRecognizer, true, keyword, deviceTypeLimite);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in recognitionProcessHostAPIsOnExit: " + e);
		}
	}
	
	
	
	/**
	 * Sends at most one auto-response per call: the first matcher that passes the checks.
	 */
	private void processAutoResponses(ECLPS ps, ScreenRecognizer2 recognition, boolean logMessage) {
		String autoResponse = "";

		try {
			//Allow auto-responses to be disabled
			if (session.isStopped()) return;

			if (recognition.getMatcherCount() > 0) {
				// At most 10 auto-responses are sent in a row. Reaching the limit logs and resets
				// the count, so the next call can start over. A screen with no matchers also
				// resets it.
				if (autoResponseCount < 10) {
					for (int i = 0; i < recognition.getMatcherCount(); i++) {
						boolean actionRequired = recognition.isMatcherRequired(i);
						String screenName = recognition.getMatcherTarget(i);
						// A non-numeric row or column ends the whole scan through the outer catch.
						int actionRow = Integer.parseInt(recognition.getMatcherCondition(i));
						int actionCol = Integer.parseInt(recognition.getMatcherSelector(i));
						if ((!actionRequired) || (actionRequired && logMessage)) {
							if (screenName.equals("*ANY")
									|| (screenName.equals("*UNRECOGNIZED") && lastScreenName.length() == 0)
									|| screenName.equals(lastScreenName)) {
								if (recognition.performAction(recognition.getMatcherArgument(i), "Auto Response", logger)) {
									if (actionRow == 0 || actionCol == 0 || (actionRow == ps.GetCursorRow() && actionCol == ps.GetCursorCol())) {
										try {
											autoResponse = recognition.getMatcherText(i);
											logger.send_to_log("recognitionProcessAutoResponse: Processing auto-response '" + autoResponse + "'");
											//Remove [force_recognition] and [force_reformat]
											if (autoResponse.contains("[force_recognition]")) {
												logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_recognition] which is not allowed in an auto-response.");
												autoResponse = autoResponse.replace("[force_recognition]", "");
											}
											if (autoResponse.contains("[force_reformat]")) {
												logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_reformat] which is not allowed in an auto-response.");
												autoResponse = autoResponse.replace("[force_reformat]", "");
											}
											if (autoResponse.length() != 0) {
												// "[regexgroup 0]" clears the stored regex groups
												// and sends nothing else. It still counts toward the
												// limit.
												if (autoResponse.equals("[regexgroup 0]")) {
													session.getConnection2().clearRegexMatches();
													autoResponse = "";
												}
												// Session substitutions run before recognition
												// variables and the template. This is the reverse of
												// the Host API order.
												autoResponse = EspUtility.processSubstitutions(autoResponse,
																															 session.getUserId().trim(),
																															 session.getHostName(),
																															 session.getMacAddress(),
																															 session.getUsername(),
																															 session.getDeviceId(),
																															 session.getDeviceModel(),
																															 logger,
																															 session.getConnection2().getMacroList());
												autoResponse = this.expandTemplate(recognition.substituteVariables(autoResponse));
												autoResponse = session.substituteUserVariables(autoResponse);
												// Only the part returned as remaining is typed to
												// the host. An empty result sends no keys.
												String newAutoResponse = session.getConnection2().parseVoiceScript4(autoResponse, false);
												if (newAutoResponse.length() > 0) {
													logger.send_to_log("recognitionProcessAutoResponse: Sending remaining auto-response '" + newAutoResponse + "' to host.");
													ps.SendKeys(newAutoResponse);
												}
												autoResponseCount++;
												// Returning here stops later matchers from firing on
												// the same screen update.
												return;
											} else {
												logger.send_to_log("recognitionProcessAutoResponse: Auto-response is empty. Nothing to do.");
											}
										} catch (ECLErr e) {

										}
									}
								}
							}
						}
					}
				} else {
					logger.send_to_log("recognitionProcessAutoResponse: Consecutive auto-response limit has been reached.");
					autoResponseCount = 0;
				}
			} else {
				autoResponseCount = 0;
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in recognitionProcessAutoResponse: " + e);
		}
	}
    private boolean suspended = false;
    private int emulationType;
    private Method recognitionMethod = null;

    private void selectReformattedScreen(ECLPS eclps, ScreenRecognizer2 recognizer) {
        try {
            if (recognizer.getReformatCount() > 0) {
                int rows = this.alarmConfig.getTerminalHeight();
                int columns = this.alarmConfig.getTerminalWidth();
                ScreenReformat selected = null;
                // Best-fit search runs only when isTapped() holds and either getRows()
                // differs from the terminal height, getCols() differs from the terminal width, or
                // auto-recognize is on. Every other case needs a screen of exactly the terminal
                // size. Only page 1 of a screen (reformat index 1) is ever chosen here.
                if (recognizer.isTapped() && (!recognizer.isTapped() || this.getRows() != rows || this.getCols() != columns || recognizer.isAutoRecognize())) {
                    this.logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen that will fit in " + rows + " rows and " + columns + " columns.");

                    // Keep the widest or tallest first page that still fits the terminal.
                    for(int i = 0; i < recognizer.getReformatCount(); ++i) {
                        ScreenReformat candidate = recognizer.getReformat(i);
                        if (candidate != null && candidate.getWidth() <= columns && candidate.getHeight() <= rows && candidate.getReformatIndex() == 1) {
                            // A later candidate replaces the kept one if it is larger in either
                            // dimension, so a wider but shorter screen can displace a taller one;
                            // on a tie the earlier one stays.
                            if (selected == null) {
                                selected = candidate;
                            } else if (candidate.getWidth() > selected.getWidth() || candidate.getHeight() > selected.getHeight()) {
                                selected = candidate;
                            }
                        }
                    }
                } else {
                    this.logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen with exactly " + rows + " rows and " + columns + " columns.");

                    for(int i = 0; i < recognizer.getReformatCount(); ++i) {
                        ScreenReformat candidate = recognizer.getReformat(i);
                        if (candidate != null && candidate.getWidth() == columns && candidate.getHeight() == rows && candidate.getReformatIndex() == 1) {
                            selected = candidate;
                            break;
                        }
                    }
                }

                // The GUI check runs after the choice, so a screen with field definitions is
                // dropped for a non-GUI client and no other candidate is tried; currentField is
                // then cleared as if nothing matched.
                if (selected != null && selected.hasFieldDefs() && !this.session.usesDialogs()) {
                    this.logger.send_to_log("recognitionProcessScreenReformatting: Selected screen contains GUI Elements but the client is not GUI-capable. The selected reformatted screen is ignored.");
                    selected = null;
                }

                if (selected != null) {
                    // Both searches keep only screens no larger than the terminal, so passing this
                    // test means equal in both dimensions; anything smaller is reported as
                    // upscaled.
                    if (selected.getWidth() >= columns && selected.getHeight() >= rows) {
                        this.logger.send_to_log("recognitionProcessScreenReformatting: Selected screen is an exact match at " + rows + " rows and " + columns + " columns.");
                    } else {
                        this.logger.send_to_log("recognitionProcessScreenReformatting: Selected screen will be upscaled from " + selected.getHeight() + " x " + selected.getWidth() + " to " + rows + " x " + columns + ".");
                    }

                    boolean rebuild = false;
                    if (this.currentField == null) {
                        this.logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a new reformatted screen.");
                        rebuild = true;
                    } else if (!this.currentField.equals(selected)) {
                        this.logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a different reformatted screen.");
                        rebuild = true;
                    } else {
                        this.logger.send_to_log("recognitionProcessScreenReformatting: Refreshing the same reformatted screen.");
                    }

                    if (rebuild) {
                        this.setScrollLimit(0);
                        this.setScrollOffset(0);
                        this.currentField = selected;
                        this.acceptUpdates = true;
                        this.screenDirty = false;
                        this.currentField.setFormatted(true);
                    }

                    selected.buildReformattedScreen2(eclps, this.screenSize, this);
                    // Cursor placement happens only on a rebuild, so refreshing the same screen
                    // keeps the current cursor and scroll offset.
                    if (rebuild) {
                        if (this.isEnabled()) {
                            selected.setCursorPosFirstScreen2(eclps);
                            selected.setCurrentIndex(eclps.GetCursorPos());
                        } else {
                            this.setRefreshEnabled(true);
                        }
                    }

                    this.deliverFullScreenUpdate(eclps, rebuild);
                } else {
                    this.logger.send_to_log("recognitionProcessScreenReformatting: Did not find a reformatted screen.");
                    // Cleared so callers such as getCurrentFieldInputType see no reformatted
                    // screen.
                    this.currentField = null;
                }
            } else {
                this.currentField = null;
            }
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in recognitionProcessScreenReformatting: " + e);
        }

    }

    public boolean showReformattedPage(int pageNumber) {
        boolean shown = false;

        try {
            // currentField must be set; if it is null the call fails inside the try, is logged and
            // returns false. Asking for the page already shown also returns false.
            if (pageNumber != this.currentField.getReformatIndex()) {
                int width = this.currentField.getWidth();
                int height = this.currentField.getHeight();
                this.logger.send_to_log("recognitionProcessShowReformattedPage: Looking for a screen with " + width + " columns, " + height + " rows and page number " + pageNumber);
                ScreenReformat screen = null;
                boolean found = false;

                for(int i = 0; i < this.screenRecognizer.getReformatCount(); ++i) {
                    screen = this.screenRecognizer.getReformat(i);
                    // Only pages of the current width and height qualify. The found flag is needed
                    // because screen still holds the last entry examined when no match exists.
                    if (screen.getHeight() == height && screen.getWidth() == width && screen.getReformatIndex() == pageNumber) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    this.logger.send_to_log("recognitionProcessShowReformattedPage: Building Reformatted Screen for Page Number " + screen.getReformatIndex());
                    this.currentField = screen;
                    screen.buildReformattedScreen2(this.eclPs, this.screenSize, this);
                    shown = true;
                } else {
                    this.logger.send_to_log("recognitionProcessShowReformattedPage: Did not find screen page number " + pageNumber + ".");
                }
            } else {
                this.logger.send_to_log("recognitionProcessShowReformattedPage: Already displaying screen page number " + pageNumber + ".");
            }
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in recognitionProcessShowReformattedPage: " + e);
        }

        return shown;
    }

    private void showNextReformattedPage(boolean backwards) {
        try {
            int width = this.currentField.getWidth();
            int height = this.currentField.getHeight();
            int page = this.currentField.getReformatIndex();
            // Page numbers run from 1 to 99 and wrap around in both directions.
            if (backwards) {
                if (page == 1) {
                    page = 99;
                } else {
                    --page;
                }
            } else if (page == 99) {
                page = 1;
            } else {
                ++page;
            }

            this.logger.send_to_log("recognitionProcessNextReformattedPage: Looking for a screen with " + width + " columns, " + height + " rows and page number " + page);
            ScreenReformat screen = null;
            boolean found = false;
            if (backwards) {
                // Backward search does not wrap: from page 3 it checks 2, then 1, and stops. Only
                // a start on page 1 reaches the high pages, because the step above turned it into
                // 99.
                while(page >= 1) {
                    for(int i = 0; i < this.screenRecognizer.getReformatCount(); ++i) {
                        screen = this.screenRecognizer.getReformat(i);
                        if (screen.getHeight() == height && screen.getWidth() == width && screen.getReformatIndex() == page) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }

                    --page;
                }
            } else {
                boolean wrapped = false;

                // Forward search covers page+1 to 99, then wraps once to 1 and continues. It can
                // land on the current page again when that is the only page of this size. With
                // pages 1, 2 and 3, moving forward from 3 checks 4 to 99 and then finds 1.
                while(page < 100) {
                    for(int i = 0; i < this.screenRecognizer.getReformatCount(); ++i) {
                        screen = this.screenRecognizer.getReformat(i);
                        if (screen.getHeight() == height && screen.getWidth() == width && screen.getReformatIndex() == page) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }

                    // The wrapped flag allows a single pass back through the low pages; without it
                    // page never reaches 100 and the loop never ends.
                    if (page == 99 && !wrapped) {
                        wrapped = true;
                        // Set to 0 so the increment below resumes at page 1.
                        page = 0;
                    }

                    ++page;
                }
            }

            if (found) {
                this.logger.send_to_log("recognitionProcessNextReformattedPage: Building Reformatted Screen for Page Number " + screen.getReformatIndex());
                this.currentField = screen;
                screen.buildReformattedScreen2(this.eclPs, this.screenSize, this);
            } else {
                this.logger.send_to_log("recognitionProcessNextReformattedPage: Did not find another screen page.");
            }
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in recognitionProcessNextReformattedPage: " + e);
        }

    }

    protected void resetRecognition() {
        try {
            this.screenRecognizer = new ScreenRecognizer2(this.logger, this);
            this.lastScreenName = "";
            this.currentField = null;
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in recognitionReset: " + e);
        }

    }

    private void setupRecognition() {
        try {
            this.logger.send_to_log("Setting up Screen Recognition");
            this.fieldList = new ArrayList();
            this.hostTextPlane = new ArrayList();
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in recognitionSetup: " + e);
        }

    }

    public String expandTemplate(String template) {
        return this.expandTemplate(template, false);
    }

    public String expandTemplate(String template, boolean encode) {
        String result = template.replace("%networkimagepath%", this.hostName);
        // hostTextPlane is dereferenced outside any try, so setupRecognition must have run first.
        // Only entries whose name ends in "$" are substituted, as %name%. A failure on one entry
        // skips it and the loop goes on.
        if (this.hostTextPlane.size() > 0) {
            for(int i = 0; i < this.hostTextPlane.size(); ++i) {
                ScreenVariable entry = (ScreenVariable)this.hostTextPlane.get(i);
                if (entry.getName().endsWith("$")) {
                    try {
                        String token = "%" + entry.getName() + "%";
                        boolean done = false;

                        while(true) {
                            int index = result.indexOf(token);
                            if (index < 0) {
                                done = true;
                            }

                            if (index >= 0) {
                                String value = entry.getValue();
                                if (encode) {
                                    value = value.replace(",", "[hex 2C]");
                                    value = value.replace(";", "[hex 3B]");
                                    value = value.replace("=", "[hex 3D]");
                                    value = EspUtility.encodeUnicode2(this.logger, value);
                                }

                                // Splices the value over the first occurrence of the token, then
                                // loops for the next one. For "a%X$%b" the index is 1 and the
                                // token length 4, giving left(1) "a" + value + right(6 - 1 - 4 =
                                // 1) "b".
                                result = StringUtil.left(result, index) + value + StringUtil.right(result, result.length() - index - token.length());
                            }

                            if (done) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        return result;
    }

    protected int getCurrentFieldInputType() {
        try {
            // 0 means no reformatted screen, no input fields, or no field under the cursor;
            // otherwise the field's sort order is returned.
            if (this.currentField == null) {
                return 0;
            } else if (this.currentField.getInputFields().size() == 0) {
                return 0;
            } else {
                return this.currentField.getCursorInputField() == null ? 0 : this.currentField.getCursorInputField().getSortOrder();
            }
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in reformatGetCurrentFieldInputType: " + e);
            return 0;
        }
    }

    private String extractMnemonic(String text, int start) {
        try {
            StringBuffer buffer = new StringBuffer();

            for(int i = start; i < text.length(); ++i) {
                buffer.append(text.charAt(i));
                if (text.charAt(i) == ']') {
                    break;
                }
            }

            // Without a closing ']' the result is "". A start at or past the end leaves the buffer
            // empty, so charAt(-1) throws and the catch also returns "". From index 2 of
            // "ab[enter]cd" the result is "[enter]".
            return buffer.charAt(buffer.length() - 1) == ']' ? buffer.toString() : "";
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in reformatGetMnemonic: " + e);
            return "";
        }
    }

    private String getReformatFieldText(String key) {
        // Start and end positions are inclusive, hence the +1; the text is trimmed before the
        // numeric check.
        String text = (new String(this.currentField.getChars(), this.currentField.getCursorInputField().getStartPos(), this.currentField.getCursorInputField().getEndPos() - this.currentField.getCursorInputField().getStartPos() + 1)).trim();
        this.logger.send_to_log("reformatGetReformatFieldText() collected the text '" + text + "' from position " + this.currentField.getCursorInputField().getStartPos() + " to position " + (this.currentField.getCursorInputField().getEndPos() - this.currentField.getCursorInputField().getStartPos() + 1));
        boolean numeric = false;
        double value = 0.0D;

        try {
            value = Double.parseDouble(text);
            numeric = true;
        } catch (Exception e) {
        }

        if (numeric) {
            int length = this.currentField.getCursorInputField().getLength();
            int decimals = this.currentField.getCursorInputField().getDecimalDigits();
            if (decimals > 0) {
                String pattern = StringUtil.repeat('#', length - decimals - 1) + "." + StringUtil.repeat('0', decimals);
                DecimalFormat format = new DecimalFormat(pattern);
                value = Double.parseDouble(format.format(value));
            }

            long whole = (long)value;
            long limit;
            if (decimals == 0) {
                // Length counts the decimal point when there are decimals. Length 7 with 2
                // decimals gives pattern "####.00" and limit 10^4, so 12345.678 becomes 9999.
                // Length 5 with no decimals gives limit 100000, so 123456 becomes 99999. Negative
                // values are never clamped.
                limit = (long)Math.pow(10.0D, (double)length);
            } else {
                limit = (long)Math.pow(10.0D, (double)(length - decimals - 1));
            }

            // Clamp to the largest value the field can hold.
            if (whole >= limit) {
                text = Long.toString(limit - 1L);
            } else {
                // Below the limit a whole number in a field with no decimals stays whole ("42");
                // otherwise the text is Double.toString of the value.
                text = decimals == 0 && value == whole ? Long.toString(whole) : Double.toString(value);
            }
        }

        // With the cursor before the end of the field, [eraseeof] clears the rest of the host
        // field after the typed text. This is skipped when the key itself already ends or exits
        // the field.
        if (this.currentField.getCursorPos() < this.currentField.getCursorInputField().getEndPos() && !key.equals("[eraseeof]") && !key.equals("[fldext]") && !key.equals("[field+]") && !key.equals("[field-]")) {
            text = text + "[eraseeof]";
        }

        // Field-exit-required and right-adjust fields get [fldext] appended, except when the key
        // is already an exit key, so the exit is never sent twice.
        ECLInputFieldAttribute attribute = this.session.getConnection2().getFieldAttributes(this.currentField.getCursorInputField().getSourcePosition());
        if (!key.equals("[fldext]") && !key.equals("[field+]") && !key.equals("[field-]") && attribute != null && (attribute.isFieldExitRequiredField() || attribute.isRightAdjustBlankFillField() || attribute.isRightAdjustZeroFillField())) {
            text = text + "[fldext]";
        }

        return text;
    }

    private void resetGuiFieldCursor() {
        if (this.currentField.getCursorInputField() != null && this.currentField.getCursorInputField().isGuiField()) {
            ScreenField cursor = this.findFieldByStart(this.currentField.getCursorInputField().getFieldIndex());
            // An update is sent only while the GUI field still shows a cursor, that is, an offset
            // above 0.
            if (cursor != null && cursor.getColorCode() > 0) {
                cursor.setColorCode(0);
                this.logger.send_to_log("reformatGUIFieldResetCursor: Processing GUI Field Update to Remove Cursor.");
                this.session.sendFieldUpdate(cursor);
            }
        }

    }

    protected String lookupHotSpotText(ECLPS eclps, PadBuffer hotSpots, boolean moveCursor) {
        try {
            int row = this.session.getCursorRow();
            int column = this.session.getCursorCol();
            if (row < 1) {
                return "";
            } else if (column < 1) {
                return "";
            } else if (row > this.alarmConfig.getTerminalHeight()) {
                return "";
            } else if (column > this.alarmConfig.getTerminalWidth()) {
                return "";
            } else {
                String result = "";
                String delimiters = hotSpots.getSeparators();
                char[] chars = this.currentField.getChars();
                int start = 0;
                int end = 0;

                try {
                    // Cursor row and column are 1-based; row 2, column 5 on an 80-column terminal
                    // gives index 85.
                    start = (row - 1) * this.alarmConfig.getTerminalWidth() + column - 1;
                    end = start;
                } catch (Exception e) {
                    this.logger.system_out_write("TalteLor Handler Exception in reformatLookupHotSpot: " + e.toString());
                    return "";
                }

                String text = this.currentField.getTextAt(start, this);
                // Text defined at the cursor position takes priority over delimiter words; only
                // this path also expands profile variables.
                if (text.length() > 0) {
                    result = EspUtility.processSubstitutions(text, this.session.getDeviceId().trim(), this.session.getClientLocalIp(), this.session.getUserId(), this.session.getSessionName(), this.session.getDeviceId(), this.session.getDeviceModel(), this.logger, this.session.getConnection2().getMacroList());
                    result = this.session.substituteUserVariables(result);
                    return this.screenRecognizer.substituteVariables(result, true);
                } else {
                    if ((this.terminalType.equals("5250") || this.terminalType.equals("3270")) && moveCursor) {
                        ScreenInputField field = this.findReformattedField(eclps, this.currentField.getInputFields(), start);
                        if (field != null) {
                            this.resetGuiFieldCursor();
                            this.currentField.setCursorInputField(field);
                            this.currentField.setCursorPosition(eclps, start);
                            if (field.isGuiField()) {
                                ScreenField cursor = this.findFieldByStart(field.getFieldIndex());
                                if (cursor != null) {
                                    // The GUI offset is 1-based: cursor at 85 in a field starting
                                    // at 80 gives 6. Nothing is returned as key text in that case.
                                    cursor.setColorCode(start - cursor.getPadding() + 1);
                                    this.session.sendFieldUpdate(cursor);
                                    return "";
                                }
                            }
                        }
                    }

                    // No delimiters, a delimiter under the cursor, or a position inside an input
                    // field all yield no hot spot.
                    if (delimiters.trim().length() == 0) {
                        return "";
                    } else if (delimiters.indexOf(chars[start]) >= 0) {
                        return "";
                    } else if (this.findReformattedField(eclps, this.currentField.getInputFields(), start) != null) {
                        return "";
                    } else {
                        // Widen the cursor position to the word between delimiters.
                        int i;
                        for(i = start - 1; i >= 0; --i) {
                            if (delimiters.indexOf(chars[i]) >= 0) {
                                start = i + 1;
                                break;
                            }

                            if (i == 0) {
                                start = 0;
                                break;
                            }
                        }

                        // end is exclusive. The i == chars.length test comes first so chars is
                        // never read past its end. With chars "ab 123 cd", a space delimiter and
                        // the cursor on '2' (index 4), start becomes 3, end 6 and the word is
                        // "123".
                        for(i = end + 1; i <= chars.length; ++i) {
                            if (i == chars.length || delimiters.indexOf(chars[i]) >= 0) {
                                end = i;
                                break;
                            }
                        }

                        StringBuffer buffer = new StringBuffer();
                        buffer.append(chars, start, end - start);
                        text = hotSpots.translateTapSpot(buffer.toString());
                        if (text.length() == 0 && this.session.getConnection2().isNumericField()) {
                            try {
                                // Parsing as an integer drops leading zeros, so "007" becomes "7".
                                // The suffix is added only while the number is shorter than the
                                // cursor input field. If there is no such field the exception is
                                // swallowed and the number is kept without suffix.
                                text = Integer.toString(Integer.parseInt(buffer.toString()));
                                if (hotSpots.getPad().length() > 0 && text.length() < this.currentField.getCursorInputField().getLength()) {
                                    text = text + hotSpots.getPad();
                                }
                            } catch (Exception e) {
                            }
                        }

                        text = EspUtility.processSubstitutions(text, this.session.getDeviceId().trim(), this.session.getClientLocalIp(), this.session.getUserId(), this.session.getSessionName(), this.session.getDeviceId(), this.session.getDeviceModel(), this.logger, this.session.getConnection2().getMacroList());
                        text = this.session.substituteUserVariables(text);
                        return text;
                    }
                }
            }
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in reformatLookupHotSpot: " + e);
            return "";
        }
    }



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
            displayRow = currentCopyBlock.getRow();
            for(int row = currentCopyBlock.getStartRow(); row < currentCopyBlock.getStartRow() + currentCopyBlock.getRowCount(); row++) {
                // Rows and columns are 1-based, so the buffer offset is startPos - 1. For example
                // row 3, width 80 and start column 5 give startPos 165 and offset 164.
                startPos = (row - 1) * session.getDisplayWidth();
                startPos += currentCopyBlock.getStartCol();
                screenLine = new String(unicodeScreenBuffer, startPos - 1, currentCopyBlock.getLength());
                if(!acceptUpdates && buttonList.size() > 0) {
                    // Walking backwards keeps the unvisited indexes valid while spots are removed.
                    // Spots in this block's rows and columns are queued for removal and stay
                    // queued unless a pattern finds them again.
                    for(int currentButton = buttonList.size() - 1; currentButton >= 0; currentButton--) {
						DeviceSession.TapSpot screenTapSpot = (DeviceSession.TapSpot)buttonList.get(currentButton);
						// The column range is inclusive, from startCol to startCol + width - 1.
						if(screenTapSpot.getRow() == row && screenTapSpot.getId() >= currentCopyBlock.getStartCol() && screenTapSpot.getId() <= currentCopyBlock.getStartCol() + currentCopyBlock.getLength() - 1) {
							buttonList.remove(currentButton);
							removeList.add(screenTapSpot);
						}
                    }
                }
                if(screenLine.trim().length() > 0) {
					String sourceValue = "";
                    for(int k = 0; k < session.getConnection2().getScriptRunner().getTapCount(); k++) {

						// Support for tap spot row filtering.
						// - (0,0) always runs, any other range only runs for display rows inside it.
						rStart = session.getConnection2().getScriptRunner().getTapMinRow(k);
						rEnd = session.getConnection2().getScriptRunner().getTapMaxRow(k);
						if( rStart != 0 || rEnd != 0 ) { // Range values other than (0,0) have been set.
							if(displayRow < rStart) { continue; }
							if(displayRow > rEnd) { continue; }
						}

						// Execute tap spot logic.
						sourceValue = session.getConnection2().getScriptRunner().getTapFrom(k);
						newLabel = session.getConnection2().getScriptRunner().getTapTo(k);
						if(sourceValue.startsWith("[regex]")) { // [regex] format
							try {
								String captionText = session.getConnection2().getScriptRunner().getTapCaption(k);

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
									newVal = session.getConnection2().getScriptRunner().getTapTo(k); //tap spot's value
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
										if( to <= currentCopyBlock.getLength() )
										{
											newCaption = screenLine.substring(from, to).trim();
										} else {
											logger.send_to_log("reformatProcessCopyBlockGUITapSpots() Caption end postion of " + to + " extends beyond the ScreenRegion width. Defaulting to ScreenRegion width.");
											newCaption = screenLine.substring(from, currentCopyBlock.getLength()).trim();
											to = currentCopyBlock.getLength();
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
										if(to > currentCopyBlock.getLength())
											to = currentCopyBlock.getLength();
									} else { // Nothing for [caption], use the captured regex match instead.
										newCaption = screenLine.substring( m.start(), m.end() );
										to = m.end() - m.start();
									}

									if(newVal.equals("[hide]")) {
										// Hidden spots get column and row one less than the
										// createTapSpot call below.
										session.sendXYPrint(currentCopyBlock.getStartCol() + m.start() - 1, row - 1, StringUtil.repeat(' ', to), 1);
									} else {
										newVal = newVal.replace("[button_row]", Integer.toString(row));
										DeviceSession.TapSpot scratchButton = session.newTapSpot(currentCopyBlock.getStartCol() + m.start(), row, to, 1, rgb + newCaption, newVal, 0);
										buttonUpdated = false;
										boolean buttonLoaded = true;
										// Compare to the existing button list before adding this one.
										if(checkForDuplicates) {
											for(Object button : buttonList) {
												if(((DeviceSession.TapSpot)button).getRow() == scratchButton.getRow() && ((DeviceSession.TapSpot)button).getId() == scratchButton.getId()) {
													buttonLoaded = false;
													// An existing spot at the same place is changed in
													// place. The new copy is still what gets sent to
													// addTapSpots, and unchanged duplicates are not sent
													// at all.
													if(!((DeviceSession.TapSpot)button).getHost().equals(scratchButton.getHost()) || !((DeviceSession.TapSpot)button).getValue().equals(scratchButton.getValue())) {
														// Tap spot exists and needs to change.
														((DeviceSession.TapSpot)button).setHost(scratchButton.getHost());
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
													if(((DeviceSession.TapSpot)button).getRow() == scratchButton.getRow() && ((DeviceSession.TapSpot)button).getId() == scratchButton.getId() && ((DeviceSession.TapSpot)button).getRetries() == scratchButton.getRetries()) {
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
								newVal = session.getConnection2().getScriptRunner().getTapCaption(k);
								if(newVal.length() == 0) { newVal = sourceValue; }
								newLabel = newLabel.replace("[button_row]", Integer.toString(row));
								// In this branch the caption comes from the table value, or from
								// the pattern text when that is empty. The value comes from the
								// replacement, and the width is the pattern text's length.
								// Duplicates are not added to buttonList but are still sent.
								DeviceSession.TapSpot newButton = session.newTapSpot(currentCopyBlock.getStartCol() + startPos, row, sourceValue.length(), 1, newVal, newLabel, 0);
								boolean buttonLoaded = true;
								// Compare to the existing button list before adding this one.
								if(checkForDuplicates) {
									for(Object button : buttonList) {
										if(((DeviceSession.TapSpot)button).getRow() == newButton.getRow() && ((DeviceSession.TapSpot)button).getId() == newButton.getId()) {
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
				session.sendRemoveItems(null, removeList, null, null, null);
			}
			if(addOrUpdateList.size() > 0) {
				session.sendButtons(addOrUpdateList, true);
			}

        } catch (Exception ex) {
            logger.system_out_write("reformatProcessCopyBlockGUITapSpots() Exception: " + ex);
        }

    }



    /**
     * currentField is used without a null check. A terminalType starting with "VT" selects VT
     * handling, and anything else is treated as 5250. nextInputRow > 0 means pending text goes to
     * the saved row nextInputRow and column cursorCol, and both are reset to 0 after each such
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
                    if(inputData.equals(".") && currentField.getCursorInputField() != null
						&& currentField.getCursorInputField().getGhostText().length() > 0
                        && currentField.getCursorInputField().getDecimalDigits() == 0) {
                        session.beep("double");
                        logger.send_to_log("reformatProcessInput() is rejecting period character on formatted input field with zero decimal places.");
                        return;
                    }
					inputBuffer.append(inputData);
					if(currentField.getCursorInputField() != null) {
						// VT underscore input turns on the cursor position override.
						if( terminalType.startsWith("VT") && inputData.equals("_")) {
							logger.send_to_log("reformatProcessInput() reformatCursorPositionOverride is ON due to VT Undescore input.");
							cursorOverride = true;
						}
						if(currentField.getCursorInputField().getGhostText().length() > 0) {
							// At the last position the character goes into the key buffer, the
							// finished field's row and column are saved in nextInputRow and
							// cursorCol, and moveToField picks the next field. The old field is
							// then set back so getReformatFieldText builds the finished field's
							// text. The switch to newFormattedField happens only after the host
							// answers, in the recognizeAfterInsert block.
							if(currentField.getCursorPos() == currentField.getCursorInputField().getEndPos()) {
								// Last position of the formatted field: store the char and advance to the next field.
								inputBuffer = new StringBuffer();
								currentField.getChars()[currentField.getCursorPos()] = inputData.charAt(0);
								ScreenRecognizer2.ScreenReformat.ScreenInputField tempCurrentField = currentField.getCursorInputField();
								cursorCol = tempCurrentField.getColumn();
								nextInputRow = tempCurrentField.getRow();
								newFormattedField = currentField.navigateTclInputField(input_PS, "next");
								currentField.setCursorInputField(tempCurrentField);
								inputBuffer.append(getReformatFieldText(""));
								recognizeAfterInsert = true;
								// The check keeps [enter] from being added twice.
								if(tempCurrentField.isEntry() && inputBuffer.indexOf("[enter]") < 0) {
									inputBuffer.append("[enter]");
								}
							}
						} else if(currentField.getCursorPos() == currentField.getCursorInputField().getEndPos()
							&& currentField.getCursorInputField().isEntry()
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
							} else if(currentField.getCursorInputField() != null) {
								//it's a 5250 mode to process
                                if(nextInputRow > 0) {
                                    if(session.getDeviceSettings().isClearField() && !(k == 1 && inputData.endsWith("[eraseeof]"))) {
                                        // prevents a double [eraseeof] when the input is [mnemonic][eraseeof]
                                        logger.send_to_log("reformatProcessInput() is inserting [eraseeof] for Clear Field on Data Entry.");
                                        inputBuffer.insert(0, "[eraseeof]"); //single field, inject erase at the beginning
                                    }
                                    logger.send_to_log("reformatProcessInput() is sending 5250 input '" + inputBuffer.toString() + "' to input location at row " + nextInputRow + " and col " + cursorCol);
                                    logger.send_to_log("reformatProcessInput() reformatCursorPositionOverride is ON due to 5250 destructive input with [inputloc].");
                                    cursorOverride = true;
                                    input_PS.SendKeys(inputBuffer.toString(), nextInputRow, cursorCol);
                                    nextInputRow = 0;
                                    cursorCol = 0;
                                    sentCharacters = true;
                                } else if(currentField.getCursorInputField().getGhostText().length() == 0) {
                                    //send the buffer as normal undelete, destructive input
                                    int rowToSend = currentField.getCursorInputField().getRow();
                                    // The column is the field's start column plus the offset typed
                                    // so far, e.g. column 10 with start position 400 and position
                                    // 403 gives column 13.
                                    int colToSend = (currentField.getCursorInputField().getColumn() + (currentField.getCursorPos() - currentField.getCursorInputField().getStartPos() ) );
                                    // The position moves by the typed length before any [eraseeof]
                                    // is inserted, so the inserted mnemonic never counts toward
                                    // the field position.
                                    currentField.setCursorPosition(input_PS, currentField.getCursorPos() + inputBuffer.length());
									if(session.getDeviceSettings().isClearField() && !(k == 1 && inputData.endsWith("[eraseeof]"))) {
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
							if(currentField.getCursorInputField() != null
								&& currentField.getCursorInputField().getGhostText() != null
								&& currentField.getCursorInputField().getGhostText().length() > 0) {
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
							} else if(currentField.getCursorInputField() != null) {
								if(nextInputRow > 0
									|| currentField.getCursorInputField().getGhostText().length() == 0) {
									//send the buffer as normal undelete, destructive input
									inputBuffer.append(currentChar);
								} else if(currentField.findEclField(input_PS, currentField.getCursorInputField().getRow(), currentField.getCursorInputField().getColumn()).isProtected()) {
									logger.send_to_log("reformatProcessInput() is not processing 5250 input character '" + currentChar + "' into protected reformatted field.");
								} else {
									//it's a character for a normal formatted field
									logger.send_to_log("reformatProcessInput() is processing 5250 input character '" + currentChar + "' into reformatted field.");
									if(currentField.getCursorPos() == currentField.getCursorInputField().getEndPos()) {
										inputBuffer = new StringBuffer();
										currentField.getChars()[currentField.getCursorPos()] = currentChar;
										ScreenRecognizer2.ScreenReformat.ScreenInputField tempCurrentField = currentField.getCursorInputField();
										cursorCol = tempCurrentField.getColumn();
										nextInputRow = tempCurrentField.getRow();
										newFormattedField = currentField.navigateTclInputField(input_PS, "next");
										currentField.setCursorInputField(tempCurrentField);
										inputBuffer.append(getReformatFieldText(""));
										recognizeAfterInsert = true;
										// The buffer is fresh here, so no duplicate-[enter] check
										// is needed.
										if(tempCurrentField.isEntry()) {
											inputBuffer.append("[enter]");
										}
										logger.send_to_log("reformatProcessInput() is sending 5250 input '" + inputBuffer.toString() + "' to input location at row " + nextInputRow + " and col " + cursorCol);
										input_PS.SendKeys(inputBuffer.toString(), nextInputRow, cursorCol);
										nextInputRow = 0;
										cursorCol = 0;
										sentCharacters = true;
									} else {
										//store the char in the formatted field and redraw it
										currentField.getChars()[currentField.getCursorPos()] = currentChar;
										currentField.setCursorPosition(input_PS, currentField.getCursorPos()+1);
										char[] keys = currentField.getChars();
										char[] values = currentField.getColorAttributes();
										char[] attributes = currentField.getAttributes();
										int save_r = currentField.getCursorRow();
										int save_c = currentField.getCursorColumn();
										sendLineToDevice(input_PS, currentField.getCursorRow(), currentField.getInputFields(), keys, attributes, values, save_r, save_c);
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
				} else if(nextInputRow > 0) {
					logger.send_to_log("reformatProcessInput() is sending 5250 input '" + inputBuffer.toString() + "' to host input location at row " + nextInputRow + " and col " + cursorCol);
                    input_PS.SendKeys(inputBuffer.toString(), nextInputRow, cursorCol);
                    nextInputRow = 0;
                    cursorCol = 0;
                } else if(currentField.getCursorInputField() != null) {
                    if(currentField.getCursorInputField().getGhostText().length() == 0) {
                        //send the buffer as normal undelete, destructive input
                        logger.send_to_log("reformatProcessInput() is getting currentField information...");
                        int rowToSend = currentField.getCursorInputField().getRow();
                        int colToSend = (currentField.getCursorInputField().getColumn() + (currentField.getCursorPos() - currentField.getCursorInputField().getStartPos() ) );
                        currentField.setCursorPosition(input_PS, currentField.getCursorPos() + inputBuffer.length());
                        logger.send_to_log("reformatProcessInput() is sending 5250 input '" + inputBuffer.toString() + "' to current field at row " + rowToSend + " and col " + colToSend);
                        input_PS.SendKeys(inputBuffer.toString(), rowToSend, colToSend);
                    } else if(currentField.findEclField(input_PS, currentField.getCursorInputField().getRow(), currentField.getCursorInputField().getColumn()).isProtected()) {
                        logger.send_to_log("reformatProcessInput() will not process final remaining 5250 input '" + inputBuffer.toString() + "' into protected reformatted field.");
                    } else {
                        logger.send_to_log("reformatProcessInput() should process final remaining 5250 input '" +inputBuffer.toString() + "' into reformatted field.");
                        if(currentField.getCursorPos() == currentField.getCursorInputField().getEndPos()) {
                            StringBuffer buffer = new StringBuffer();
                            // Only the first buffered character is stored in the formatted field.
                            currentField.getChars()[currentField.getCursorPos()] = inputBuffer.charAt(0);
                            ScreenRecognizer2.ScreenReformat.ScreenInputField tempCurrentField = currentField.getCursorInputField();
                            cursorCol = tempCurrentField.getColumn();
                            nextInputRow = tempCurrentField.getRow();
                            newFormattedField = currentField.navigateTclInputField(input_PS, "next");
                            currentField.setCursorInputField(tempCurrentField);
							buffer.append(getReformatFieldText(""));
                            recognizeAfterInsert = true;
                            if(tempCurrentField.isEntry()) {
                                buffer.append("[enter]");
                            }
                            logger.send_to_log("reformatProcessInput() is sending 5250 input '" + buffer.toString() + "' to input location at row " + nextInputRow + " and col " + cursorCol);
                            input_PS.SendKeys(buffer.toString(), nextInputRow, cursorCol);
                            nextInputRow = 0;
                            cursorCol = 0;
                        } else {
                            currentField.getChars()[currentField.getCursorPos()] = inputBuffer.charAt(0);
                            currentField.setCursorPosition(input_PS, currentField.getCursorPos() + 1);
                            char[] keys = currentField.getChars();
                            char[] values = currentField.getColorAttributes();
                            char[] attributes = currentField.getAttributes();
                            // Save position after the input.
                            int save_r = currentField.getCursorRow() -1;
                            int save_c = currentField.getCursorColumn() -1;
							sendLineToDevice(input_PS, currentField.getCursorRow(), currentField.getInputFields(), keys, attributes, values, save_r, save_c);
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
				currentField.setCursorInputField(newFormattedField);
				currentField.setCursorPosition(input_PS, newFormattedField.getStartPos());
				session.setCursor(currentField.getCursorColumn() - 1, currentField.getCursorRow() - 1, session.getCursorAttribute());
                int length = this.getCols() * getRows();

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

    /**
     * Process reformatted screen mnemonics from the user
     * terminal interaction input.
     *
     * @param sender   The presentation space.
     * @param mnemonic The mnemonic to process.
     */
    private void reformatProcessMnemonic2(ECLPS sender,
                                          String mnemonic) {
        // VT sessions are handled entirely in the first branch, and every path there returns.
        // Every other session goes through the chain that follows, where at most one navigation or
        // edit branch applies before the optional [cursor] handling and the refresh.
        try {
            logger.send_to_log("reformatProcessMnemonic() is processing '" + mnemonic
                    + "'");
            boolean resetHostCursor = false;
            //
            // VT terminals: the mnemonic is processed and sent to the host.
            //
            if ((terminalType.startsWith("VT"))) {
                if ((mnemonic.equals("[backspace]"))
                        || (mnemonic.equals("[char backspace]"))
                        || (mnemonic.equals("[char ndbackspace]"))) {
                    // Backspace returns before substitution, so it is never treated as text.
                    reformatProcessMnemonicBackspace(sender, mnemonic);
                    return;
                } else if ((mnemonic.equals("[enter]"))
                        || (mnemonic.equals("[home]"))
                        || (mnemonic.equals("[eof]"))
                        || ((mnemonic.startsWith("[pf"))
                        && ((mnemonic.endsWith("]"))
                        & (mnemonic.length() <= 6)))
                        || (mnemonic.equals("[help]"))
                        || (mnemonic.equals("[pageup]"))
                        || (mnemonic.equals("[pagedn]"))
                        || (mnemonic.equals("[clear]"))
                        || (mnemonic.equals("[insert]"))
                        || (mnemonic.equals("[delete]"))
                        || (mnemonic.equals("[up]"))
                        || (mnemonic.equals("[down]"))
                        || (mnemonic.equals("[left]"))
                        || (mnemonic.equals("[right]"))
                        || (mnemonic.equals("[reset]"))) {
                    //
                    // Convert the VTPF mnemonic if needed.
                    //
                    mnemonic = EspUtility.convertVtpfMnemonic(logger, mnemonic);
                    logger.send_to_log("reformatProcessMnemonic() is sending '"
                            + mnemonic + "' to host.");
                    processVTSendKeys2(sender, mnemonic);
                    return;
                } else if (mnemonic.equals("[wait]")) {
                    //
                    // Clear the last event time and wait for the screen
                    // to update.
                    //
                    this.lastEventTime = 0L;
                    this.waitForScreenUpdate();
                    return;
                } else if (mnemonic.equals("[ESC]")) {
                    logger.send_to_log("reformatProcessMnemonic() is sending ESC (0x1B) to host.");
                    // ESC is sent as a single raw character, not as a bracketed mnemonic.
                    char[] cKey = {0x1B};
                    sender.SendKeys(new String(cKey));
                    return;
                } else if (mnemonic.equals("[send]")) {
                    //
                    // No action is taken for the [send] mnemonic.
                    //
                    logger.send_to_log("reformatProcessMnemonic() has handled the [send] scripting mnemonic.");
                    return;
                }
                //
                // Process substitutions.
                //
                mnemonic = EspUtility.processSubstitutions(mnemonic,
                        session.getClientLocalIp().trim(),
                        session.getDeviceName(),
                        session.getMacAddress(),
                        session.getUserId(),
                        session.getDeviceId(),
                        session.getDeviceModel(),
                        logger,
                        session.getConnection2().getMacroList());
                //
                // Process variables.
                //
                mnemonic = screenRecognizer.substituteVariables(mnemonic);
                //
                // Process templates.
                //
                mnemonic = expandTemplate(mnemonic);
                // The order is substitutions, then variables, then both template steps. VTPF
                // conversion comes last, so mnemonics produced by the earlier steps are converted
                // as well.
                mnemonic = session.substituteUserVariables(mnemonic);
                //
                // Convert the VTPF mnemonic if needed.
                //
                mnemonic = EspUtility.convertVtpfMnemonic(logger, mnemonic);
                //
                // Send the result to the host.
                //
                logger.send_to_log("reformatProcessMnemonic() is sending '"
                        + mnemonic + "' to host.");
                processVTSendKeys2(sender, mnemonic);
                return;
            } else if (mnemonic.equals("[enter]")
                    || mnemonic.startsWith("[pf")
                    || mnemonic.equals("[pa1]")
                    || mnemonic.equals("[pa2]")
                    || mnemonic.equals("[pa3]")) {
                //
                // Move the cursor to the start position before
                // the key is sent.
                //
                currentField.setCursorPosition(sender, 0);
            }

            // These keys go to the host whether or not a reformatted field is current. Any
            // mnemonic starting with "[pf" matches here, unlike the VT test, which also requires a
            // closing ']' and at most 6 characters, so "[pf24]" matches but "[pf124]" does not.
            if (mnemonic.equals("[attn]")
                    || mnemonic.equals("[enter]")
                    || mnemonic.startsWith("[pf")
                    || mnemonic.equals("[pa1]") || mnemonic.equals("[pa2]")
                    || mnemonic.equals("[pa3]") || mnemonic.equals("[help]")
                    || mnemonic.startsWith("[page") || mnemonic.equals("[insert]")
                    || mnemonic.equals("[reset]") || mnemonic.equals("[sysreq]")) {
                logger.send_to_log("reformatProcessMnemonic() is sending '"
                        + mnemonic + "' to host.");
                sender.SendKeys(mnemonic);
            } else if (currentField.getCursorInputField() == null) {
                logger.send_to_log("reformatProcessMnemonic() is sending '"
                        + mnemonic
                        + "' to host because there is no current reformatted field.");
                sender.SendKeys(mnemonic);
            } else if (mnemonic.equals("[tab]")) {
                this.resetGuiFieldCursor();
                ScreenInputField nextCursorPosition = currentField.navigateTclInputField(
                        sender, "next");
                currentField.setCursorPosition(
                        sender, currentField.getCursorInputField().getStartPos());
                //
                // Update the character offset of the field cursor.
                //
                if (nextCursorPosition.isGuiField()) {
                    ScreenField src = findFieldByStart(nextCursorPosition.getStartPos());
                    if (src != null) {
                        // Offset 1 is the first character of the newly entered field.
                        src.setColorCode(1);
                        session.sendFieldUpdate(src);
                    }
                } else {
                    session.setCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.getCursorAttribute());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[backtab]")) {
                // Backtab moves to the previous field only when the cursor is already at the start
                // of the current field. Otherwise it returns to the start of the current field.
                if (currentField.getCursorPos() == currentField
                        .getCursorInputField().getStartPos()) {
                    this.resetGuiFieldCursor();
                    ScreenInputField nextCursorPosition = currentField.navigateTclInputField(
                            sender,
                            "previous");
                    currentField.setCursorPosition(
                            sender, currentField.getCursorInputField().getStartPos());
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (nextCursorPosition.isGuiField()) {
                        ScreenField src = findFieldByStart(nextCursorPosition.getStartPos());
                        if (src != null) {
                            src.setColorCode(1);
                            session.sendFieldUpdate(src);
                        }
                    }
                } else {
                    currentField.setCursorPosition(
                            sender, currentField.getCursorInputField().getStartPos());
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (currentField.getCursorInputField().isGuiField()) {
                        ScreenField src = findFieldByStart(currentField.getCursorInputField().getStartPos());
                        if (src != null) {
                            src.setColorCode(1);
                            session.sendFieldUpdate(src);
                        }
                    }
                }
                // For a non-input field, the GUI cursor is moved by screen coordinates. moveCursor
                // takes 0-based column and row, hence the subtraction of 1.
                if (!currentField.getCursorInputField().isGuiField()) {
                    session.setCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.getCursorAttribute());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[bof]")) {
                currentField.setCursorPosition(
                        sender, currentField.getCursorInputField().getStartPos());
                //
                // Update the character offset of the field cursor.
                //
                if (currentField.getCursorInputField().isGuiField()) {
                    ScreenField src = findFieldByStart(currentField.getCursorInputField().getStartPos());
                    if (src != null) {
                        src.setColorCode(1);
                        session.sendFieldUpdate(src);
                    }
                } else {
                    session.setCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.getCursorAttribute());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[eof]")) {
                currentField.setCursorPosition(
                        sender, currentField.getCursorInputField().getEndPos());
                //
                // Update the character offset of the field cursor.
                //
                if (currentField.getCursorInputField().isGuiField()) {
                    ScreenField src = findFieldByStart(currentField.getCursorInputField().getStartPos());
                    if (src != null) {
                        // An offset equal to the field length puts the field cursor on its last
                        // character, which matches the end position set above.
                        src.setColorCode(currentField.getCursorInputField().getLength());
                        session.sendFieldUpdate(src);
                    }
                } else {
                    session.setCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.getCursorAttribute());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[home]")) {
                this.resetGuiFieldCursor();
                ScreenInputField nextCursorPosition = currentField.navigateTclInputField(
                        sender, "first");
                // [home] takes the start position from the navigation result rather than from
                // getCursorInputField().
                currentField.setCursorPosition(
                        sender, nextCursorPosition.getStartPos());
                //
                // Update the character offset of the field cursor.
                //
                if (nextCursorPosition.isGuiField()) {
                    ScreenField src = findFieldByStart(nextCursorPosition.getStartPos());
                    if (src != null) {
                        src.setColorCode(1);
                        session.sendFieldUpdate(src);
                    }
                } else {
                    session.setCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.getCursorAttribute());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[backspace]")
                    | mnemonic.equals("[char backspace]")
                    | mnemonic.equals("[char ndbackspace]")) {
                reformatProcessMnemonicBackspace(sender, mnemonic);
            } else if (mnemonic.equals("[fldext]")
                    || mnemonic.equals("[field+]")
                    || mnemonic.equals("[field-]")
                    || mnemonic.equals("[clear]")
                    || mnemonic.equals("[erinp]")
                    || mnemonic.equals("[delete]")
                    || mnemonic.equals("[erasefld]")
                    || mnemonic.equals("[eraseeof]")) {
                //
                // [erasefld] uses the 5250 input location override when
                // one has been set.
                //
                if (mnemonic.equals("[erasefld]")) {
                    if (nextInputRow > 0) {
                        //
                        // Use 5250 override cursor location.
                        //
                        logger.send_to_log("reformatProcessInput() is sending 5250 input '"
                                + mnemonic + "' to input location at row "
                                + nextInputRow + " and col " + cursorCol);
                        sender.SendKeys(mnemonic, nextInputRow, cursorCol);
                    } else {
                        reformatProcessMnemonicAtHostPosition(sender, mnemonic);
                    }
                } else {
                    // Every edit mnemonic except [erasefld] clears screenDirty before it is sent
                    // at the cursor.
                    screenDirty = false;
                    reformatProcessMnemonicAtHostPosition(sender, mnemonic);
                }
            } else if (mnemonic.equals("[up]")) {
                // Moving up subtracts the scroll step, for example position 85 with a step of 80
                // gives 5. A target of 0 or less is ignored, as is a null result from
                // findCursorPosition.
                int target = currentField.getCursorPos() - session.getDisplayWidth();
                if (target > 0) {
                    ScreenInputField nextFieldPosition = findReformattedField(
                            sender, currentField.getInputFields(), target);
                    if (nextFieldPosition != null) {
                        this.resetGuiFieldCursor();
                        currentField.setCursorInputField(nextFieldPosition);
                        currentField.setCursorPosition(sender, target);
                        //
                        // Update the character offset of the field cursor.
                        //
                        if (nextFieldPosition.isGuiField()) {
                            ScreenField src = findFieldByStart(nextFieldPosition.getStartPos());
                            if (src != null) {
                                // The field cursor offset is 1-based within the field: with a
                                // field start of 3 and a target of 5, the offset is 3.
                                src.setColorCode(target - nextFieldPosition.getStartPos() + 1);
                                session.sendFieldUpdate(src);
                            }
                        } else {
                            session.setCursor(currentField.getCursorColumn() - 1,
                                    currentField.getCursorRow() - 1, session.getCursorAttribute());
                        }
                        resetHostCursor = true;
                    }
                }
            } else if (mnemonic.equals("[down]")) {
                // Moving down has no upper-bound test here, so only a null result from
                // findCursorPosition stops it.
                int target = currentField.getCursorPos() + session.getDisplayWidth();
                ScreenInputField nextFieldPosition = findReformattedField(
                        sender, currentField.getInputFields(), target);
                if (nextFieldPosition != null) {
                    this.resetGuiFieldCursor();
                    currentField.setCursorInputField(nextFieldPosition);
                    currentField.setCursorPosition(sender, target);
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (nextFieldPosition.isGuiField()) {
                        ScreenField src = findFieldByStart(nextFieldPosition.getStartPos());
                        if (src != null) {
                            src.setColorCode(target - nextFieldPosition.getStartPos() + 1);
                            session.sendFieldUpdate(src);
                        }
                    } else {
                        session.setCursor(currentField.getCursorColumn() - 1,
                                currentField.getCursorRow() - 1, session.getCursorAttribute());
                    }
                    resetHostCursor = true;
                }
            } else if (mnemonic.equals("[left]")) {
                // At the field start, [left] wraps to the end of the previous field. Otherwise it
                // steps back one position, and the offset is recomputed from the new position.
                if (currentField.getCursorPos() == currentField
                        .getCursorInputField().getStartPos()) {
                    this.resetGuiFieldCursor();
                    currentField.navigateTclInputField(sender, "previous");
                    currentField.setCursorPosition(
                            sender, currentField.getCursorInputField().getEndPos());
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (currentField.getCursorInputField().isGuiField()) {
                        ScreenField src = findFieldByStart(currentField.getCursorInputField().getStartPos());
                        if (src != null) {
                            src.setColorCode(currentField.getCursorInputField().getLength());
                            session.sendFieldUpdate(src);
                        }
                    }
                } else {
                    currentField.setCursorPosition(
                            sender, currentField.getCursorPos() - 1);
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (currentField.getCursorInputField().isGuiField()) {
                        ScreenField src = findFieldByStart(currentField.getCursorInputField().getStartPos());
                        if (src != null) {
                            src.setColorCode(currentField.getCursorPos()
                                    - currentField.getCursorInputField().getStartPos() + 1);
                            session.sendFieldUpdate(src);
                        }
                    }
                }
                if (!currentField.getCursorInputField().isGuiField()) {
                    session.setCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.getCursorAttribute());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[right]")) {
                // At the field end, [right] wraps to the start of the next field. Otherwise it
                // steps forward one position.
                if (currentField.getCursorPos() == currentField
                        .getCursorInputField().getEndPos()) {
                    this.resetGuiFieldCursor();
                    currentField.navigateTclInputField(sender, "next");
                    currentField.setCursorPosition(
                            sender, currentField.getCursorInputField().getStartPos());
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (currentField.getCursorInputField().isGuiField()) {
                        ScreenField src = findFieldByStart(currentField.getCursorInputField().getStartPos());
                        if (src != null) {
                            src.setColorCode(1);
                            session.sendFieldUpdate(src);
                        }
                    }
                } else {
                    currentField.setCursorPosition(
                            sender, currentField.getCursorPos() + 1);
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (currentField.getCursorInputField().isGuiField()) {
                        ScreenField src = findFieldByStart(currentField.getCursorInputField().getStartPos());
                        if (src != null) {
                            src.setColorCode(currentField.getCursorPos()
                                    - currentField.getCursorInputField().getStartPos() + 1);
                            session.sendFieldUpdate(src);
                        }
                    }
                }
                if (!currentField.getCursorInputField().isGuiField()) {
                    session.setCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.getCursorAttribute());
                }
                resetHostCursor = true;
            } else if (mnemonic.startsWith("[inputloc ")) {
                //
                // Record the row and column to which the next input is
                // sent, and turn the mnemonic into a [cursor ...] mnemonic.
                //
                nextInputRow = 0;
                cursorCol = 0;
                // "[inputloc " is 10 characters, so "[inputloc 5,12]" leaves "5,12]". The row is
                // the text before the comma and must be at least one character. The column is the
                // text between the comma and ']', which here is 12. A value that is not a number
                // makes parseInt throw, and that exception is only logged by the generic catch.
                mnemonic = StringUtil.right(
                        mnemonic, mnemonic.length() - 10);
                int firstPos = mnemonic.indexOf(',');
                if (firstPos >= 1) {
                    nextInputRow = Integer.parseInt(
                            StringUtil.left(mnemonic, firstPos).trim());
                    int lastPos = mnemonic.indexOf(']');
                    if (lastPos >= 1) {
                        cursorCol = Integer.parseInt(StringUtil.mid(
                                mnemonic, firstPos + 1, (lastPos - firstPos - 1)).trim());
                    }
                }
                if ((nextInputRow >= 1) && (nextInputRow <= rowCount)
                        && (cursorCol >= 1) && (cursorCol <= columnCount)) {
                    //
                    // Syncronize the 5250 override with reformatted GUI screen
                    //
                    logger.send_to_log(
                            "reformatProcessMnemonic() will send next input to row "
                                    + nextInputRow + ", column  " + cursorCol);
                    // A valid input location is rewritten as "[cursor row,col]", so the [cursor
                    // block below also moves the cursor there. nextInputRow and cursorCol stay set
                    // afterwards, and later [erasefld] mnemonics are sent to that row and column
                    // while nextInputRow is above zero.
                    mnemonic = "[cursor " + nextInputRow + ","
                            + cursorCol + "]";
                } else {
                    logger.send_to_log(
                            "reformatProcessMnemonic() INVALID next input row "
                                    + nextInputRow + ", column  " + cursorCol + " is ignored");
                    // Both values go back to 0 when either is out of range, so [erasefld] falls
                    // back to sendMnemonicAtCursor.
                    nextInputRow = 0;
                    cursorCol = 0;
                }
            } else if (mnemonic.equals("[reset_host_cursor]")) {
                // The current field's row and column are turned into a [cursor] mnemonic for the
                // block below. With no current field, the mnemonic is left unchanged and no branch
                // below acts on it.
                if (this.getCurrentFieldInfo() != null) {
                    int hostRow = this.getCurrentFieldInfo().getRow();
                    int hostCol = this.getCurrentFieldInfo().getColumn();
                    logger.send_to_log(
                            "reformatProcessMnemonic() is transforming "
                                    + "[reset_host_cursor] to [cursor " + hostRow + "," + hostCol + "]");
                    mnemonic = "[cursor " + hostRow + "," + hostCol + "]";
                } else {
                    logger.send_to_log(
                            "reformatProcessMnemonic() is ignoring [reset_host_cursor] "
                                    + "with no current reformatted field.");
                }
            }
            //
            // Move cursor to where user intended.
            //
            if (mnemonic.startsWith("[cursor ")) {
                // These are locals, so a [cursor] mnemonic never changes the input location
                // override held in nextInputRow and cursorCol.
                int cursorRow2 = 0;
                int cursorCol2 = 0;
                // "[cursor " is 8 characters, so "[cursor 3,40]" leaves "3,40]". The comma is at 1
                // and ']' is at 4, so the column text is 4 - 1 - 1 = 2 characters long, which is
                // "40".
                mnemonic = StringUtil.right(
                        mnemonic, mnemonic.length() - 8);
                int firstPos = mnemonic.indexOf(',');
                if (firstPos >= 1) {
                    cursorRow2 = Integer.parseInt(
                            StringUtil.left(mnemonic, firstPos).trim());
                    int lastPos = mnemonic.indexOf(']');
                    if (lastPos >= 1) {
                        cursorCol2 = Integer.parseInt(StringUtil.mid(
                                mnemonic, firstPos + 1, (lastPos - firstPos - 1)).trim());
                    }
                }
                // The row is bounded by rowCount and the column by columnCount, both starting at 1.
                // Out-of-range or unparsed values (left at 0) are only logged. Nothing moves, and
                // resetHostCursor keeps whatever an earlier branch set.
                if ((cursorRow2 >= 1) && (cursorRow2 <= rowCount)
                        && (cursorCol2 >= 1) && (cursorCol2 <= columnCount)) {
                    //
                    // Syncronize the cursor override with reformatted GUI screen
                    //
                    logger.send_to_log(
                            "reformatProcessMnemonic() will use reformatCursorPositionOverride "
                                    + "to send cursor to row " + cursorRow2 + ", column  " + cursorCol2);
                    // The session's cursor row and column are set before moveMouse is called, and
                    // resetHostCursor forces the field state refresh below.
                    cursorOverride = true;
                    resetHostCursor = true;
                    session.setCursorColumn(cursorCol2);
                    session.setCursorRow(cursorRow2);
                    this.moveMouse(sender, false);
                } else {
                    logger.send_to_log("reformatProcessMnemonic() INVALID cursor row "
                            + cursorRow2 + ", column  "
                            + cursorCol2 + " is ignored");
                }
            }
            //
            // Refresh the field state from the host screen.
            //
            if (resetHostCursor) {
                // The refresh builds two snapshots of getCols() * getRows() characters
                // each: the screen text, and a second plane whose request value differs for VT
                // sessions. Together with the host field list and the host cursor, they are passed
                // to updateFieldState. It runs at most once per mnemonic, after every cursor move
                // above, so the field cursor and the GUI reflect the final position.
                int numPos = getCols() * getRows();
                char[] chArr = new char[numPos];
                char[] chArr2 = new char[numPos];
                sender.GetScreen(chArr, numPos, 32);

                if (terminalType.startsWith("VT")) {
                    sender.GetScreen(chArr2, numPos,
                            512);
                } else {
                    sender.GetScreen(chArr2, numPos, 2);
                }
                ECLFieldList efl = sender.GetFieldList();
                this.updateFieldState(efl, chArr, chArr2,
                        getHostCursorLocation(sender), sender.getShowCursor());
            }
        } catch (ECLErr ee) {
            logger.system_out_write("TalteLor ECL Error in "
                    + "reformatProcessMnemonic(" + mnemonic + "): " + ee.toString());
            try {
                // After a host error, [reset] is tried once. A failure of that attempt is only
                // logged, and other exceptions are only logged with no reset.
                sender.SendKeys("[reset]");
                logger.send_to_log("reformatProcessMnemonic() is sending "
                        + "[reset] after ECL Error.");
            } catch (ECLErr ee2) {
                logger.system_out_write(
                        "TalteLor ECL Error in reformatProcessMnemonic() ECL Error Recovery: "
                                + ee2.toString());
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor Exception in "
                    + "reformatProcessMnemonic: " + e);
        }
    }
   private String savedText = "";
   private char markerChar = '\u0080';
   private int lastIndex = 0;
   private int cachedCount;
   private int pendingCount = 0;
   private boolean stateFlag = false;

   /**
    * Handles one key mnemonic from the device against the current reformatted screen. Navigation
    * keys flush the text of the field being left before moving. Host keys are sent with the field
    * text in front of them. Edit keys change the local copy and redraw the device line.
    */
   private void processMnemonic(ECLPS eps, String mnemonic) {
      try {
         this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is processing '" + mnemonic + "'");
         boolean sendToHost = false;
         this.actionKey = true;
         // Non-action keys bypass the reformatted field. They go to the host as they are, with no
         // flush and no screen refresh. Every other branch dereferences currentField and its
         // cursor input field, so both must be set for any other mnemonic. A NullPointerException
         // there is only logged by the generic catch.
         if (!mnemonic.equals("[attn]") && !mnemonic.equals("[help]") && !mnemonic.equals("[insert]") && !mnemonic.equals("[reset]") && !mnemonic.equals("[sysreq]")) {
            if (!mnemonic.equals("[enter]") && !mnemonic.startsWith("[pf") && !mnemonic.equals("[pa1]") && !mnemonic.equals("[pa2]") && !mnemonic.equals("[pa3]") && !mnemonic.startsWith("[page")) {
               if (mnemonic.equals("[tab]")) {
                  // Find the next field, but flush the data of the current field first.
                  ScreenInputField oldInputField = this.currentField.getCursorInputField();
                  // navigateEclInputField also moves the cursor input field. The old field is
                  // saved first and restored on the next line so the flush below goes to the field
                  // being left. nextInputField is installed only after the flush.
                  ScreenInputField nextInputField = this.currentField.navigateTclInputField(eps, "next");
                  this.currentField.setCursorInputField(oldInputField);
                  // A protected host field is never written, but the cursor still moves on and the
                  // refresh still runs.
                  if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                  } else {
                     String message = this.getReformatFieldText("");
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [tab] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                     eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [tab] is calling reformatWaitForScreenUpdate()");
                     // Every flush clears lastEventTime right before waitForScreenUpdate(). Keep
                     // the two together and after SendKeys.
                     this.lastEventTime = 0L;
                     this.waitForScreenUpdate();
                  }

                  // In every navigation branch resetGuiFieldCursor runs after the flush and before
                  // the new cursor field is set.
                  this.resetGuiFieldCursor();
                  this.currentField.setCursorInputField(nextInputField);
                  this.currentField.setCursorPosition(eps, nextInputField.getStartPos());
                  // Zero-fill fields place the device cursor through moveToField with a one-based
                  // offset. Other fields use placeCursor with a zero-based column and row, column
                  // first.
                  if (nextInputField.isGuiField()) {
                     ScreenField fld = this.findFieldByStart(nextInputField.getFieldIndex());
                     if (fld != null) {
                        fld.setColorCode(1);
                        this.session.sendFieldUpdate(fld);
                     }
                  } else {
                     this.session.setCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorAttribute());
                  }

                  sendToHost = true;
               } else if (mnemonic.equals("[backtab]")) {
                  // Backtab at the field start flushes and moves to the previous field. Anywhere
                  // else it only returns to the start of the current field, with no flush.
                  if (this.currentField.getCursorPos() == this.currentField.getCursorInputField().getStartPos()) {
                     if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                        this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                     } else {
                        String message = this.getReformatFieldText("");
                        this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                        eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                        this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is calling reformatWaitForScreenUpdate()");
                        this.lastEventTime = 0L;
                        this.waitForScreenUpdate();
                     }

                     this.resetGuiFieldCursor();
                     this.currentField.navigateTclInputField(eps, "previous");
                     this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getStartPos());
                     if (this.currentField.getCursorInputField().isGuiField()) {
                        ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getFieldIndex());
                        if (fld != null) {
                           fld.setColorCode(1);
                           this.session.sendFieldUpdate(fld);
                        }
                     }
                  } else {
                     this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getStartPos());
                     if (this.currentField.getCursorInputField().isGuiField()) {
                        ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getFieldIndex());
                        if (fld != null) {
                           fld.setColorCode(1);
                           this.session.sendFieldUpdate(fld);
                        }
                     }
                  }

                  // For non-zero-fill fields this covers both paths above, after navigation has
                  // settled the cursor input field.
                  if (!this.currentField.getCursorInputField().isGuiField()) {
                     this.session.setCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorAttribute());
                  }

                  sendToHost = true;
               } else if (mnemonic.equals("[bof]")) {
                  this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getStartPos());
                  if (this.currentField.getCursorInputField().isGuiField()) {
                     ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getFieldIndex());
                     if (fld != null) {
                        fld.setColorCode(1);
                        this.session.sendFieldUpdate(fld);
                     }
                  } else {
                     this.session.setCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorAttribute());
                  }

                  sendToHost = true;
               } else if (mnemonic.equals("[eof]")) {
                  // An offset equal to the field length puts the zero-fill cursor on the last
                  // cell, for example 6 for a 6-cell field.
                  this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getEndPos());
                  if (this.currentField.getCursorInputField().isGuiField()) {
                     ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getFieldIndex());
                     if (fld != null) {
                        fld.setColorCode(this.currentField.getCursorInputField().getLength());
                        this.session.sendFieldUpdate(fld);
                     }
                  } else {
                     this.session.setCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorAttribute());
                  }

                  sendToHost = true;
               } else if (mnemonic.equals("[home]")) {
                  if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                  } else {
                     String message = this.getReformatFieldText("");
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [home] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                     eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [home] is calling reformatWaitForScreenUpdate()");
                     this.lastEventTime = 0L;
                     this.waitForScreenUpdate();
                  }

                  this.resetGuiFieldCursor();
                  ScreenInputField firstInputField = this.currentField.navigateTclInputField(eps, "first");
                  this.currentField.setCursorPosition(eps, firstInputField.getStartPos());
                  if (firstInputField.isGuiField()) {
                     ScreenField fld = this.findFieldByStart(firstInputField.getFieldIndex());
                     if (fld != null) {
                        fld.setColorCode(1);
                        this.session.sendFieldUpdate(fld);
                     }
                  } else {
                     this.session.setCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorAttribute());
                  }

                  sendToHost = true;
               } else if (!mnemonic.equals("[backspace]") && !mnemonic.equals("[char backspace]")) {
                  if (!mnemonic.equals("[eraseeof]") && !mnemonic.equals("[erasefld]")) {
                     if (!mnemonic.equals("[clear]") && !mnemonic.equals("[erinp]") && !mnemonic.equals("[delete]")) {
                        if (!mnemonic.equals("[fldext]") && !mnemonic.equals("[field+]") && !mnemonic.equals("[field-]")) {
                           if (mnemonic.equals("[up]")) {
                              // Up steps back one row by getRowStep(); position 170 with a step of
                              // 80 targets 90. A result of 0 or less is rejected. A target that
                              // lies in no input field leaves everything unchanged, with no
                              // refresh.
                              int i = this.currentField.getCursorPos() - this.session.getDisplayWidth();
                              if (i > 0) {
                                 ScreenInputField targetInputField = this.findReformattedField(eps, this.currentField.getInputFields(), i);
                                 if (targetInputField != null) {
                                    if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                                       this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                    } else {
                                       String message = this.getReformatFieldText("");
                                       this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                       eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                                       this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is calling reformatWaitForScreenUpdate()");
                                       this.lastEventTime = 0L;
                                       this.waitForScreenUpdate();
                                    }

                                    this.resetGuiFieldCursor();
                                    this.currentField.setCursorInputField(targetInputField);
                                    this.currentField.setCursorPosition(eps, i);
                                    if (targetInputField.isGuiField()) {
                                       ScreenField fld = this.findFieldByStart(targetInputField.getFieldIndex());
                                       if (fld != null) {
                                          // The offset is one-based within the target field: i =
                                          // 130 in a field starting at 125 gives 6.
                                          fld.setColorCode(i - targetInputField.getStartPos() + 1);
                                          this.session.sendFieldUpdate(fld);
                                       }
                                    } else {
                                       this.session.setCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorAttribute());
                                    }

                                    sendToHost = true;
                                 }
                              }
                           } else if (mnemonic.equals("[down]")) {
                              // Down has no range check of its own. A null result from
                              // findReformattedField leaves everything unchanged.
                              int i = this.currentField.getCursorPos() + this.session.getDisplayWidth();
                              ScreenInputField targetInputField = this.findReformattedField(eps, this.currentField.getInputFields(), i);
                              if (targetInputField != null) {
                                 if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                 } else {
                                    String message = this.getReformatFieldText("");
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [down] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                    eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [down] is calling reformatWaitForScreenUpdate()");
                                    this.lastEventTime = 0L;
                                    this.waitForScreenUpdate();
                                 }

                                 this.resetGuiFieldCursor();
                                 this.currentField.setCursorInputField(targetInputField);
                                 this.currentField.setCursorPosition(eps, i);
                                 if (targetInputField.isGuiField()) {
                                    ScreenField fld = this.findFieldByStart(targetInputField.getFieldIndex());
                                    if (fld != null) {
                                       fld.setColorCode(i - targetInputField.getStartPos() + 1);
                                       this.session.sendFieldUpdate(fld);
                                    }
                                 } else {
                                    this.session.setCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorAttribute());
                                 }

                                 sendToHost = true;
                              }
                           } else if (mnemonic.equals("[left]")) {
                              // At the field start, left flushes and moves to the end of the
                              // previous field. Otherwise it steps one cell back without flushing.
                              if (this.currentField.getCursorPos() == this.currentField.getCursorInputField().getStartPos()) {
                                 if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                 } else {
                                    String message = this.getReformatFieldText("");
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [left] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                    eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [left] is calling reformatWaitForScreenUpdate()");
                                    this.lastEventTime = 0L;
                                    this.waitForScreenUpdate();
                                 }

                                 this.resetGuiFieldCursor();
                                 this.currentField.navigateTclInputField(eps, "previous");
                                 this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getEndPos());
                                 if (this.currentField.getCursorInputField().isGuiField()) {
                                    ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getFieldIndex());
                                    if (fld != null) {
                                       fld.setColorCode(this.currentField.getCursorInputField().getLength());
                                       this.session.sendFieldUpdate(fld);
                                    }
                                 }
                              } else {
                                 this.currentField.setCursorPosition(eps, this.currentField.getCursorPos() - 1);
                                 if (this.currentField.getCursorInputField().isGuiField()) {
                                    ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getFieldIndex());
                                    if (fld != null) {
                                       fld.setColorCode(this.currentField.getCursorPos() - this.currentField.getCursorInputField().getStartPos() + 1);
                                       this.session.sendFieldUpdate(fld);
                                    }
                                 }
                              }

                              if (!this.currentField.getCursorInputField().isGuiField()) {
                                 this.session.setCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorAttribute());
                              }

                              sendToHost = true;
                           } else if (mnemonic.equals("[right]")) {
                              // At the field end, right flushes and moves to the start of the next
                              // field. Otherwise it steps one cell forward without flushing.
                              if (this.currentField.getCursorPos() == this.currentField.getCursorInputField().getEndPos()) {
                                 if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                 } else {
                                    String message = this.getReformatFieldText("");
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [right] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                    eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [right] is calling reformatWaitForScreenUpdate()");
                                    this.lastEventTime = 0L;
                                    this.waitForScreenUpdate();
                                 }

                                 this.resetGuiFieldCursor();
                                 this.currentField.navigateTclInputField(eps, "next");
                                 this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getStartPos());
                                 if (this.currentField.getCursorInputField().isGuiField()) {
                                    ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getFieldIndex());
                                    if (fld != null) {
                                       fld.setColorCode(1);
                                       this.session.sendFieldUpdate(fld);
                                    }
                                 }
                              } else {
                                 this.currentField.setCursorPosition(eps, this.currentField.getCursorPos() + 1);
                                 if (this.currentField.getCursorInputField().isGuiField()) {
                                    ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getFieldIndex());
                                    if (fld != null) {
                                       fld.setColorCode(this.currentField.getCursorPos() - this.currentField.getCursorInputField().getStartPos() + 1);
                                       this.session.sendFieldUpdate(fld);
                                    }
                                 }
                              }

                              if (!this.currentField.getCursorInputField().isGuiField()) {
                                 this.session.setCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorAttribute());
                              }

                              sendToHost = true;
                           } else if (mnemonic.startsWith("[inputloc ")) {
                              // "[inputloc row,col]" is turned into a "[cursor row,col]" mnemonic below.
                              this.nextInputRow = 0;
                              // nextInputRow and cursorCol are fields. They keep the last parsed
                              // row and column after the method returns and are zeroed when the
                              // location is rejected.
                              this.cursorCol = 0;
                              // "[inputloc " is 10 characters. The remainder "5,12]" has the comma
                              // (char 44) at index 1 and ']' (char 93) at index 4, giving row 5
                              // and column 12. A comma at index 0, or no comma, leaves the row 0.
                              // A missing ']' leaves the column 0. Both are rejected below.
                              // Non-numeric text throws NumberFormatException, which only the
                              // generic catch logs.
                              mnemonic = StringUtil.right(mnemonic, mnemonic.length() - 10);
                              int c = mnemonic.indexOf(44);
                              if (c >= 1) {
                                 this.nextInputRow = Integer.parseInt(StringUtil.left(mnemonic, c).trim());
                                 int r = mnemonic.indexOf(93);
                                 if (r >= 1) {
                                    this.cursorCol = Integer.parseInt(StringUtil.mid(mnemonic, c + 1, r - c - 1).trim());
                                 }
                              }

                              // A valid location is rewritten as "[cursor r,c]" so the shared
                              // cursor handling after this chain applies it. Rows must lie in
                              // 1..rowCount and columns in 1..columnCount. A rejected location
                              // leaves mnemonic as the stripped remainder, which does not start
                              // with "[cursor ", so it is dropped.
                              if (this.nextInputRow >= 1 && this.nextInputRow <= this.rowCount && this.cursorCol >= 1 && this.cursorCol <= this.columnCount) {
                                 this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() will send next input to row " + this.nextInputRow + ", column  " + this.cursorCol);
                                 mnemonic = "[cursor " + this.nextInputRow + "," + this.cursorCol + "]";
                              } else {
                                 this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() INVALID next input row " + this.nextInputRow + ", column  " + this.cursorCol + " is ignored");
                                 this.nextInputRow = 0;
                                 this.cursorCol = 0;
                              }
                           } else if (mnemonic.equals("[reset_host_cursor]")) {
                              // With no current field info the mnemonic stays unchanged, so the
                              // [cursor] handling below never sees it.
                              if (this.getCurrentFieldInfo() != null) {
                                 int r = this.getCurrentFieldInfo().getRow();
                                 int c = this.getCurrentFieldInfo().getMaxValue();
                                 this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is transforming [reset_host_cursor] to [cursor " + r + "," + c + "]");
                                 mnemonic = "[cursor " + r + "," + c + "]";
                              } else {
                                 this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is ignoring [reset_host_cursor] with no current reformatted field.");
                              }
                           }
                        } else if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                           this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                        } else {
                           // [fldext], [field+] and [field-] blank the local copy from the cursor
                           // through the end position inclusive before formatting. The cells past
                           // the cursor are therefore sent as blanks.
                           for (int j = this.currentField.getCursorPos(); j <= this.currentField.getCursorInputField().getEndPos(); ++j) {
                              this.currentField.setScreenChar(' ', j);
                           }

                           String message = this.getReformatFieldText(mnemonic);
                           // Nothing is flushed when the formatted text is empty, but the key
                           // itself still goes to the host at the cursor below.
                           if (message.length() > 0) {
                              this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with " + mnemonic + " is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                              eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                              this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with " + mnemonic + " is calling reformatWaitForScreenUpdate()");
                              this.lastEventTime = 0L;
                              this.waitForScreenUpdate();
                           }

                           this.reformatProcessMnemonicAtHostPosition(eps, mnemonic);
                        }
                     } else if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                        this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                     } else {
                        // [clear], [erinp] and [delete] pass straight to the host at the cursor,
                        // with no flush and no refresh.
                        this.reformatProcessMnemonicAtHostPosition(eps, mnemonic);
                     }
                  } else if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                  } else {
                     // [eraseeof] blanks from the cursor and [erasefld] from the field start,
                     // through the end position inclusive. Only the local copy and the device line
                     // change here. The host receives the blanks with the next flush of this
                     // field.
                     int startBlank = this.currentField.getCursorPos();
                     if (mnemonic.equals("[erasefld]")) {
                        startBlank = this.currentField.getCursorInputField().getStartPos();
                     }

                     for (int i = startBlank; i <= this.currentField.getCursorInputField().getEndPos(); ++i) {
                        this.currentField.setScreenChar(' ', i);
                     }

                     char[] attrs = this.currentField.getChars();
                     char[] colorAttrs = this.currentField.getColorAttributes();
                     char[] attributes = this.currentField.getAttributes();
                     int r = this.currentField.getCursorRow() - 1;
                     int c = this.currentField.getCursorColumn() - 1;
                     this.sendLineToDevice(eps, this.currentField.getCursorRow(), this.currentField.getInputFields(), attrs, attributes, colorAttrs, r, c);
                     sendToHost = true;
                  }
               } else if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                  this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
               } else if (this.currentField.getCursorPos() > this.currentField.getCursorInputField().getStartPos()) {
                  // Move the cursor back one position and shift the rest of the field left.
                  this.currentField.setCursorRowCol(this.currentField.getCursorRow() - 1, this.currentField.getCursorColumn() - 2);

                  // Shifts the rest of the field one cell left over the removed character, and the
                  // last cell is blanked below. The call above passes row - 1 and column - 2: the
                  // same row and one cell left, in zero-based terms. For field cells 10..14
                  // holding "ABCDE" with the cursor on 12, the cursor moves to 11 and the cells
                  // become "ACDE ".
                  for (int r = this.currentField.getCursorPos(); r < this.currentField.getCursorInputField().getEndPos(); ++r) {
                     this.currentField.setScreenChar(this.currentField.getChars()[r + 1], r);
                  }

                  this.currentField.setScreenChar(' ', this.currentField.getCursorInputField().getEndPos());
                  char[] attrs = this.currentField.getChars();
                  char[] colorAttrs = this.currentField.getColorAttributes();
                  char[] attributes = this.currentField.getAttributes();
                  int r = this.currentField.getCursorRow();
                  int c = this.currentField.getCursorColumn();
                  this.sendLineToDevice(eps, this.currentField.getCursorRow(), this.currentField.getInputFields(), attrs, attributes, colorAttrs, r, c);
                  sendToHost = true;
               } else if (mnemonic.equals("[char backspace]")) {
                  String message = this.getReformatFieldText("");
                  this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [char backspace] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                  eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                  this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [char backspace] is calling reformatWaitForScreenUpdate()");
                  this.lastEventTime = 0L;
                  this.waitForScreenUpdate();
                  this.resetGuiFieldCursor();
                  this.currentField.navigateTclInputField(eps, "previous");
                  this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getEndPos());
                  if (this.currentField.getCursorInputField().isGuiField()) {
                     ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getFieldIndex());
                     if (fld != null) {
                        fld.setColorCode(fld.getMaxLength());
                        this.session.sendFieldUpdate(fld);
                     }
                  } else {
                     this.session.setCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorAttribute());
                  }

                  sendToHost = true;
               }
            } else {
               // Host keys clear actionKey. If the host field is protected, message stays the bare
               // mnemonic, so the key still reaches the host without field data. Otherwise field
               // text and key go in one SendKeys, with the data ahead of the key.
               this.actionKey = false;
               String message = mnemonic;
               if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                  this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
               } else {
                  message = this.getReformatFieldText(mnemonic);
                  message = message + mnemonic;
                  this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
               }

               eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
            }
         } else {
            this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is sending Non-Action key '" + mnemonic + "' to host.");
            this.actionKey = false;
            eps.SendKeys(mnemonic);
         }

         // Handles "[cursor r,c]" whether it arrived directly (it matches no branch above) or was
         // produced from [inputloc] or [reset_host_cursor]. "[cursor " is 8 characters, and
         // parsing follows the same rules as [inputloc].
         if (mnemonic.startsWith("[cursor ")) {
            int r = 0;
            int c = 0;
            mnemonic = StringUtil.right(mnemonic, mnemonic.length() - 8);
            int comma = mnemonic.indexOf(44);
            if (comma >= 1) {
               r = Integer.parseInt(StringUtil.left(mnemonic, comma).trim());
               int m = mnemonic.indexOf(93);
               if (m >= 1) {
                  c = Integer.parseInt(StringUtil.mid(mnemonic, comma + 1, m - comma - 1).trim());
               }
            }

            // Only an in-range location sets cursorOverride, moves the session cursor and forces
            // the refresh. Zero or out-of-range values are logged and ignored.
            if (r >= 1 && r <= this.rowCount && c >= 1 && c <= this.columnCount) {
               this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() will use reformatCursorPositionOverride to send cursor to row " + r + ", column  " + c);
               this.actionKey = false;
               this.cursorOverride = true;
               sendToHost = true;
               this.session.setCursorColumn(c);
               this.session.setCursorRow(r);
               this.moveMouse(eps, false);
            } else {
               this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() INVALID cursor row " + r + ", column  " + c + " is ignored");
            }
         }

         // sendToHost only triggers this re-read of the host screen and field list; no keys are
         // sent here. Branches that only pass keys to the host leave it false: host keys, [clear],
         // [erinp], [delete], [fldext], [field+] and [field-].
         if (sendToHost) {
            // Each buffer holds getCols() * getRows() cells, one char per cell for each
            // plane read.
            int sLen = this.getCols() * this.getRows();
            char[] screen = new char[sLen];
            char[] attrs = new char[sLen];
            eps.GetScreen(screen, sLen, 32);
            // VT terminal types read the second buffer with a different plane value than other
            // types.
            if (this.terminalType.startsWith("VT")) {
               eps.GetScreen(attrs, sLen, 512);
            } else {
               eps.GetScreen(attrs, sLen, 2);
            }

            this.updateFieldState(eps.GetFieldList(), screen, attrs, this.getHostCursorLocation(eps), eps.getShowCursor());
         }
      } catch (ECLErr err) {
         // On an ECL error [reset] is sent to the host. If that fails too, the second error is
         // only logged. Other exceptions, including parse errors, are logged without a reset.
         this.logger.system_out_write("TalteLor ECL Error in reformatProcessMnemonicIntoReformattedField(" + mnemonic + "): " + err.toString());

         try {
            eps.SendKeys("[reset]");
            this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is sending [reset] after ECL Error.");
         } catch (ECLErr recoveryErr) {
            this.logger.system_out_write("TalteLor ECL Error in reformatProcessMnemonicIntoReformattedField() ECL Error Recovery: " + recoveryErr.toString());
         }
      } catch (Exception ex) {
         this.logger.system_out_write("TalteLor Exception in reformatProcessMnemonicIntoReformattedField: " + ex);
      }

   }
    private boolean reformatSkipHostCursorEvent = false;
    private int screenId;
    private boolean reformatActive = false;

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
            waitForScreenUpdate();

            // Restore the field only when the screen was not redrawn. After a redraw the old field
            // may not belong to the new screen.
            if (screenDirty == false) {
                currentField.setCursorInputField(timerField);
            }

            // Field-exit keys move to the start of the next field, but only on an unchanged
            // screen.
            if (mnemonic.equals("[fldext]") || mnemonic.equals("[field+]") || mnemonic.equals("[field-]")) {
                if (screenDirty == false) {
                    currentField.navigateTclInputField(eclps, "next");
                    currentField.setCursorPosition(eclps, currentField.getCursorInputField().getStartPos());

                    // moveCursor takes the column first and is 0-based, while the reformatted row
                    // and column are 1-based.
                    session.setCursor(currentField.getCursorColumn() - 1, currentField.getCursorRow() - 1,
                        session.getCursorAttribute());
                }

            } else if (mnemonic.equals("[clear]") || mnemonic.equals("[erinp]")) {
                currentField.navigateTclInputField(eclps, "first");
                currentField.setCursorPosition(eclps, currentField.getCursorInputField().getStartPos());

                session.setCursor(currentField.getCursorColumn() - 1, currentField.getCursorRow() - 1,
                    session.getCursorAttribute());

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
                    int min = timerField.getFieldIndex();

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

                    nextField = currentField.navigateTclInputField(eclps, "previous");
                    currentField.setCursorPosition(eclps, nextField.getEndPos());

                    // Zero-fill fields show their GUI cursor at the far end, so it is set to
                    // getMaxValue() and pushed to the device.
                    if (nextField.isGuiField()) {
                        ScreenField theField = findFieldByStart(currentField.getCursorInputField().getFieldIndex());

                        if (theField != null) {
                            theField.setColorCode(theField.getMaxLength());
                            session.sendFieldUpdate(theField);
                        }
                    }

                    int sr = currentField.getCursorInputField().getColumnOffset();
                    int sc = currentField.getCursorInputField().getMaxValue() +
                        currentField.getCursorInputField().getLength() - 1;
                    // Set before every send that uses a reformat cursor position override.
                    cursorOverride = true;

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

                    cursorOverride = true;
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
                cursorOverride = true;
                eclps.SendKeys("[left]");
                return;
            }

            resetGuiFieldCursor();

            ScreenInputField nextField = currentField.navigateTclInputField(eclps, "previous");
            currentField.setCursorPosition(eclps, nextField.getEndPos());

            if (nextField.isGuiField()) {
                ScreenField theField = findFieldByStart(currentField.getCursorInputField().getFieldIndex());
                if (theField != null) {
                    theField.setColorCode(theField.getMaxLength());
                    session.sendFieldUpdate(theField);
                }
            }

            int sr = currentField.getCursorInputField().getColumnOffset();
            int sc = currentField.getCursorInputField().getMaxValue() +
                currentField.getCursorInputField().getLength() - 1;
            cursorOverride = true;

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
                        if (timerField.isGuiField()) {
                            // Get the GUI field to see if an update needs to be sent
                            // based on the current position and length of the zero fill field.
                            ScreenField theField = findFieldByStart(timerField.getFieldIndex());

                            if (theField != null) {
                                // The GUI cursor is 1-based. Past getMaxValue() it wraps to 0.
                                inc = inc+1;
                                if (inc > theField.getMaxLength()) inc = 0;

                                if (theField.getColorCode() != inc) {
                                    theField.setColorCode(inc);
                                    logger.send_to_log("reformatUpdateCursorFromHostEvent: Processing GUI Field Update (VT).");
                                    session.sendFieldUpdate(theField);
                                }
                            }
                        } else {
                            // Only non-zero-fill fields move the device cursor.
                            session.setCursor(currentField.getCursorColumn() - 1,
                                currentField.getCursorRow() - 1, session.getCursorAttribute());
                        }

                        scanComplete = true;
                        logger.send_to_log(("reformatUpdateCursorFromHostEvent has converted VT Host Cursor Pos " +
                            hostPos + " to Reformatted Cursor Pos " + currentField.getCursorPos()));
                    } else {
                        // Was zero fill
                        if (timerField.isGuiField()) {
                            // Reset the starting cursor position in the GUI since
                            // this field is not being used.
                            ScreenField theField = findFieldByStart(timerField.getFieldIndex());

                        	if (theField != null) {
                        		if (theField.getColorCode() > 0) {
                        			theField.setColorCode(0);
                        			session.sendFieldUpdate(theField);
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
	                        if (timerField.isGuiField()) {

	                            // Get the GUI field to see if an update needs to be sent
	                            // based on the current position of the zero fill field.
	                            ScreenField theField = findFieldByStart(timerField.getFieldIndex());

	                            if (theField != null) {
	                                // The GUI cursor is 1-based here, and unlike the VT branch it
	                                // is not wrapped.
	                                inc = inc + 1;

	                                if (theField.getColorCode() != inc) {
	                                    theField.setColorCode(inc);
	                                    session.sendFieldUpdate(theField);
	                                }
	                            }
	                        }

	                        logger.send_to_log(("reformatUpdateCursorFromHostEvent has converted Host Cursor Pos " +
	                            hostPos + " to Reformatted Cursor Pos " + currentField.getCursorPos()));

	                        scanComplete = true;
	                    } else {
	                        // Was zero fill
	                        if (timerField.isGuiField()) {
	                            // Reset the starting cursor position in the GUI since
	                            // this field is not being used.
	                            ScreenField theField = findFieldByStart(timerField.getFieldIndex());

	                            if (theField != null) {
	                                if (theField.getColorCode() > 0) {
	                                    theField.setColorCode(0);
	                                    session.sendFieldUpdate(theField);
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
                // Each type "2" capture covers getCount() slots, each columnCount apart. Index j is
                // 1-based.
                for (Iterator i = pendingFields.iterator(); i.hasNext();) {

                    FieldCapture pField = (FieldCapture) i.next();

                    if (pField.getType().equals("2")) {

                        int checkPos = eclps.ConvertRowColToPos(pField.getStartRow(), pField.getStartCol());
                        int length = pField.getWidth();

                        for (int j = 1; j <= pField.getLength2(); j++) {
                            // The upper bound includes checkPos + length, so each slot matches
                            // length + 1 positions. With checkPos 100, length 4 and stride 80,
                            // slot 1 is 100 to 104 and slot 2 is 180 to 184.
                            if ((hostPos >= checkPos) && (hostPos <= (checkPos + length))) {
                                // The device is notified only when the index actually changes.
                                if (pField.getMatchIndex() != j) {
                                    pField.setMatchIndex(j);
                                    session.sendMenuSelect(pField.getStartRow(), pField.getStartCol(), pField.getMatchIndex());
                                }
                                break;
                            } else {
                                checkPos = checkPos + columnCount;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.system_out_write(("TalteLor Exception in reformatUpdateCursorFromHostEvent: " + e));
        }
    }
    
    
    /**
     * Applies a host screen update between two positions to the reformatted screen.
     * @param eclps
     * @param startPos
     * @param endPos
     * @param screenChars 
     * @param cursorPos
     */
       
    private void reformatScreenFromHostEvent(ECLPS eclps, int startPos, int endPos, char[] screenChars, int cursorPos)
    {
        // Positions here are 1-based and inclusive at both ends. All buffers read from the host
        // are sized screenSize + 1 for that reason. oldscreen is read at most once per event, and
        // only when a tap spot rule falls in the updated range.
        char[] oldscreen = null;
        boolean needTextUpdate = false;
        boolean needCursorUpdate = false;
        
        try
        {
            logger.send_to_log("reformatUpdateScreenFromHostEvent: Processing host event from position " + startPos + " to " + endPos + "...");
            
            /*
             * Graphical Button update portion
             */
            if (endPos > startPos)
            {
                if (currentField.getLiteralCount() > 0)
                {
                    ArrayList buttonsToAdd = new ArrayList();
                    ArrayList removedButtons = new ArrayList();
                    ArrayList removedCaptions = new ArrayList();
                   
                                        
                    //Remueve todos los buttons que estan en esta region que sera actualizada para que 
                    //no se queden buttons molestos.
                    if (buttonList.size() > 0)
                    {
                        // Walks backward so that removing by index does not skip the next element.
                        for (int i = buttonList.size() - 1; i >= 0; i--)
                        {
                            DeviceSession.TapSpot tap = (DeviceSession.TapSpot) buttonList.get(i);
                            
                            if (tap.getFlags() >= startPos && tap.getFlags() <= endPos)
                            {
                                buttonList.remove(i);
                                removedButtons.add(tap);
                            }
                        }                  
                    }

                    for (int i = 0; i < currentField.getLiteralCount(); i++)
                    {
                        ScreenRecognizer2.ScreenReformat.ScreenLiteral br = currentField.getLiteral(i);

                        if (br != null)
                        {
                            if (br.getPattern().length() > 0)
                            {
                                // Rules anchored at row or column 0 are not tied to a screen
                                // position and are skipped.
                                if (br.getColumn() > 0 && br.getRow() > 0)
                                {
                                    int eventPos = eclps.ConvertRowColToPos(br.getRow(), br.getColumn());

                                    if (eventPos >= startPos && eventPos <= endPos)
                                    {                                        
                                        String updatedHostCode = br.getCaption();
                                        String updatedCommand = br.getText();
                                        
                                        if (oldscreen == null)
                                        {
                                            oldscreen = new char[screenSize + 1];                                            
                                            eclps.GetScreen(oldscreen, screenSize + 1, 1);
                                        }
                                        
                                        // This is a character count, not a position. With 80
                                        // columns and a rule at column 10, 70 characters are
                                        // searched starting at column 10. A rule column wider than
                                        // the screen gives a negative count, which throws.
                                        int searchEndPos = getCols() - br.getColumn();
                                        // Screen positions are 1-based, so position p is at index
                                        // p - 1 in the buffer.
                                        String searchString = new String(oldscreen, eventPos - 1, searchEndPos);
                                        Pattern pattern = Pattern.compile(br.getPattern());
                                        Matcher matcher = pattern.matcher(searchString);

                                        // Only the first match in the rest of the row is used.
                                        if (matcher.find() == true)
                                        {
                                            String oldHostcode = "";
                                            
                                            if (updatedHostCode.startsWith("[rgb ") == true)
                                            {
                                                // With no closing bracket, indexOf gives -1, so
                                                // prefixEnd becomes 0, nothing is split off and the
                                                // code is used as is. indexOf never returns an index
                                                // at or past the length, so this test always passes.
                                                int prefixEnd = updatedHostCode.indexOf(']', 5);

                                                if (prefixEnd < updatedHostCode.length())
                                                {
                                                    /*                                                    
                                                    Split off the rgb prefix.
                                                    */
                                                    prefixEnd++;
                                                    oldHostcode = updatedHostCode.substring(0, prefixEnd);
                                                    updatedHostCode = updatedHostCode.substring(prefixEnd);
                                                }
                                            }

                                            int startOffsetB = 0;
                                            int lengthA = 0;

                                            // Accepts "[caption n]" or "[caption offset,length]".
                                            // The length floor of 11 is the 9-character prefix
                                            // plus at least one digit and the closing bracket. For
                                            // example, "[caption 2,5]" gives offset 2 and length
                                            // 5, while "[caption 5]" gives offset 0 and length 5.
                                            // Any text after the bracket becomes the caption code.
                                            if (updatedHostCode.length() >= 11 && updatedHostCode.startsWith("[caption ") == true)
                                            {
                                                try
                                                {
                                                    int bracketPos = updatedHostCode.indexOf(']');

                                                    if (bracketPos >= 0)
                                                    {
                                                        String stringA = updatedHostCode.substring(9, bracketPos);
                                                        String[] offsetAndLength = stringA.split(",");

                                                        if (offsetAndLength.length == 2)
                                                        {
                                                            startOffsetB = Integer.parseInt(offsetAndLength[0].trim());
                                                            lengthA = Integer.parseInt(offsetAndLength[1].trim());
                                                        }
                                                        else
                                                        {
                                                            lengthA = Integer.parseInt(updatedHostCode.substring(9, bracketPos));
                                                        }

                                                        updatedHostCode = updatedHostCode.substring(bracketPos + 1);
                                                    }
                                                }
                                                catch (Exception exception)
                                                {
                                                    // On a parse failure only lengthA is reset.
                                                    // startOffsetB may already hold a parsed value, and
                                                    // updatedHostCode keeps its bracketed prefix because
                                                    // the strip at 156 is not reached.
                                                    lengthA = 0;
                                                }
                                            }

                                            // Re-matching against the matched text alone lets
                                            // group references such as $1 in the command expand
                                            // from this match. A literal $ or backslash in the
                                            // command is read as a reference or escape. A bad
                                            // reference throws, and the outer catch ends
                                            // processing of this event.
                                            Matcher overwrite = pattern.matcher(searchString.substring(matcher.start(), matcher.end()));

                                            if (overwrite.find() == true)
                                            {
                                                updatedCommand = overwrite.replaceAll(updatedCommand);
                                            }
                                          
                                            if (lengthA > 0 && updatedHostCode.length() == 0)
                                            {
                                                /*
                                                A tap spot caption code has been set, but we still need a caption!
                                                */
                                                int captionOffset = matcher.end() + startOffsetB;
                                                // Example: a match ending at 12 with offset 2 and
                                                // length 5 takes searchString characters 14 to 18
                                                // (end index 19), trimmed. Only the start is
                                                // clamped. An end past the search string, or one
                                                // before the start, throws and ends this event's
                                                // processing.
                                                int endOffsetB = matcher.end() + startOffsetB + lengthA;

                                                if (captionOffset < 0)
                                                {
                                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Graphical Button Caption offset of " + startOffsetB + " added to the match end position of " + matcher.end() + " is a negative value. Defaulting caption start to zero.");
                                                    captionOffset = 0;
                                                }                                                
                                                updatedHostCode = searchString.substring(captionOffset, endOffsetB).trim();
                                            }
                                            else if (updatedHostCode.length() > 0)
                                            {
                                                Matcher captionMatcher = pattern.matcher(searchString.substring(matcher.start(), matcher.end()));

                                                if (captionMatcher.find() == true)
                                                {
                                                    updatedHostCode = captionMatcher.replaceAll(updatedHostCode);
                                                }
                                            }
                                            else
                                            {
                                                // Without a caption code, the matched screen text
                                                // itself becomes the caption.
                                                updatedHostCode = searchString.substring(matcher.start(), matcher.end());
                                             
                                            }
                                            // Any rgb prefix split off above is put back in front
                                            // of the final caption.
                                            String hostCode = oldHostcode + updatedHostCode;
                                            DeviceSession.TapSpot spot = session.newTapSpot(br.getColumn(), br.getRow(), br.getWidth(), br.getHeight(), hostCode, updatedCommand, eventPos);
     
                                            // Tap spots are keyed by X and Y alone. An existing
                                            // spot is updated in place and kept in buttonList,
                                            // while the new object is what gets sent. A spot with
                                            // unchanged code and command is not resent.
                                            boolean makeChanges = false;
                                            boolean buttonExists = false;
                                                                                        
                                            /*
                                             For multiple values with identical tap spot X and Y coordinates, 
                                             there must only be one tap spot entry.
                                             */
                                          
                                            for (Iterator it = buttonList.iterator(); it.hasNext();)                             
                                            {
                                                DeviceSession.TapSpot button = (DeviceSession.TapSpot)it.next();
                                                                                                                                                    
                                                if (button.getId() == spot.getId())
                                                {
                                                    if (button.getY() == spot.getY())
                                                    {
                                                        buttonExists = true;
                                                        
                                                        if (button.getHost().equals(spot.getHost()) == false || button.getHint().equals(spot.getHint()) == false)
                                                        {
                                                            button.setHost(spot.getHost());
                                                            button.setHint(spot.getHint());
                                                            makeChanges = true;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                                                                        
                                            if (buttonExists == false || makeChanges == true)
                                            {                                                
                                                if (buttonExists == false)
                                                {
                                                    buttonList.add(spot);
                                                }
                                                buttonsToAdd.add(spot);

                                                // When updates are not accepted, a button recreated
                                                // at the same X and Y is taken back off the removal
                                                // list, so the device never sees it removed.
                                                if (acceptUpdates == false)
                                                {
                                                    for (Iterator it = removedButtons.iterator(); it.hasNext();)
                                                    {
                                                        DeviceSession.TapSpot match = (DeviceSession.TapSpot)it.next();
                                                        
                                                        if (match.getId() == spot.getId())
                                                        {
                                                            if (match.getY() == spot.getY())
                                                            {
                                                                // Removing from the list while iterating works only
                                                                // because the loop breaks right away; carrying on
                                                                // would throw ConcurrentModificationException.
                                                                removedButtons.remove(match);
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
                        }
                    }
                    
                    if (removedButtons.size() > 0 || removedCaptions.size() > 0)
                    {
                        // Removals go out before the additions at 274. A spot that was removed and
                        // then recreated at the same place therefore ends up present on the
                        // device. Nothing is ever added to removedCaptions in this method, so only
                        // removed buttons trigger this call.
                        session.sendRemoveItems(removedCaptions, removedButtons, null, null, null);                        
                    }
                    
                    if (buttonsToAdd.size() > 0)
                    {
                        session.sendButtons(buttonsToAdd, true);
                    }
                }      
                
                /*
                * Send Host Variable Values to Device
                */
                if (currentField.getBorderCount() > 0)
                {
                    for (int i = 0; i < currentField.getBorderCount(); i++)
                    {
                        ScreenRecognizer2.ScreenReformat.ScreenBorder ctr = currentField.getBorder(i);

                        if (ctr != null)
                        {
                            String hostCaptionA = ctr.getCaption();                            

                            // A text rule is re-evaluated only when its host code refers to
                            // positions in the updated range.
                            if (screenRecognizer.overlapsVariable(eclps, startPos, endPos, hostCaptionA) == true)
                            {
                                // Substitution order matters: rule variables first, then the
                                // template, then device and host values. The command additionally
                                // gets dynamic text formatting.
                                String hostCaptionB = screenRecognizer.substituteVariables(hostCaptionA);
                                hostCaptionB = expandTemplate(hostCaptionB);
                                
                                String command2 = EspUtility.processSubstitutions(hostCaptionB, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceId(), session.getDeviceModel(), logger, session.getConnection2().getMacroList());
                                String commandA = screenRecognizer.substituteVariables(ctr.getText());
                                commandA = expandTemplate(commandA);
                                commandA = EspUtility.processSubstitutions(commandA, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceId(), session.getDeviceModel(), logger, session.getConnection2().getMacroList());
                                commandA = session.substituteUserVariables(commandA);
                                boolean colorListItemFound = false;
                                boolean valueChanged = false;
                                
                                for (Iterator it = colorList.iterator(); it.hasNext();)
                                {
                                    DeviceSession.CaptionVariable variable = (DeviceSession.CaptionVariable)it.next();
                                    
                                    // Caption variables are keyed by type and number. A value is
                                    // sent only when it is new or its caption or command changed.
                                    if (variable.getColumn() == ctr.getType())
                                    {
                                        if (variable.getRow() == ctr.getThickness())
                                        {
                                            colorListItemFound = true;                                            
                                            if (variable.getName().equals(command2) == false || variable.getValue().equals(commandA) == false)
                                            {
                                                variable.setName(command2);
                                                variable.setValue(commandA);
                                                valueChanged = true;
                                            }
                                            break;
                                        }                                        
                                    }
                                }
                                
                                if (colorListItemFound == false || valueChanged == true)
                                {
                                    if (colorListItemFound == false)
                                    {
                                        colorList.add(session.newCaptionVariable(ctr.getThickness(), ctr.getType(), command2, commandA));
                                    }

                                    session.transferGuiImage(ctr.getRow(), ctr.getColumn(), ctr.getHeight(), ctr.getWidth(), ctr.getThickness(), command2, commandA, ctr.getStyle(), ctr.getFillStyle());                                    
                                }
                            }
                        }
                    }
                }          

                if (currentField.getGuiLabelCount() > 0)
                {              
                    ArrayList graphicFields = new ArrayList();
                    
                    for (int i = 0; i < currentField.getGuiLabelCount(); i++)
                    {
                        ScreenRecognizer2.ScreenReformat.GuiLabel fieldRule = currentField.getGuiLabel(i);

                        if (fieldRule != null)
                        {
                            String initialHostcode = fieldRule.getText();
                            
                            if (screenRecognizer.overlapsVariable(eclps, startPos, endPos, initialHostcode) == true)
                            {
                                // Same substitution order as text rules, except the host code gets
                                // no device or host value substitution.
                                String useThisHostCode = expandTemplate(screenRecognizer.substituteVariables(initialHostcode));                                
                                String adjustedCommandCode = expandTemplate(screenRecognizer.substituteVariables(fieldRule.getFontName()));

                                adjustedCommandCode = EspUtility.processSubstitutions(adjustedCommandCode, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceId(), session.getDeviceModel(), logger, session.getConnection2().getMacroList());                                                                                                         
                                adjustedCommandCode = session.substituteUserVariables(adjustedCommandCode);
                                
                                DeviceSession.GraphicField gfield = session.newGraphicField(fieldRule.getColumn(), fieldRule.getRow(), fieldRule.getWidth(), fieldRule.getHeight(), fieldRule.getForeground(), fieldRule.getBackground(), fieldRule.getFontSize(), fieldRule.getAlignment(), fieldRule.getCaption(session.getLanguage()), useThisHostCode, adjustedCommandCode);
                                boolean buttonExists = false;
                                boolean valueChanged = false;
                                
                                // Graphic fields are keyed by X and Y. An unchanged field is not
                                // resent.
                                for (Iterator it = fieldItems.iterator(); it.hasNext();)
                                {
                                    DeviceSession.GraphicField tffile = (DeviceSession.GraphicField)it.next();
                                    
                                    if (tffile.getX() == gfield.getX())
                                    {
                                        if (tffile.getY() == gfield.getY())
                                        {
                                            buttonExists = true;                                            
                                            if (tffile.getHeader().equals(gfield.getHeader()) == false || tffile.getFooter().equals(adjustedCommandCode) == false)
                                            {
                                                tffile.setHeader(gfield.getHeader());
                                                tffile.setFooter(adjustedCommandCode);
                                                valueChanged = true;
                                            }
                                            break;
                                        }
                                    }                                    
                                }
                                
                                if (buttonExists == false || valueChanged == true)
                                {
                                    if (buttonExists == false)
                                    {
                                        fieldItems.add(gfield);                                        
                                    }
                                    graphicFields.add(gfield);
                                }
                            }
                        }
                    }
                    
                    if (graphicFields.size() > 0)
                    {
                        session.sendLabels(graphicFields, true);
                    }
                }
                
                if (pendingFields.size() > 0)
                {
                    for (Iterator it = pendingFields.iterator(); it.hasNext();)
                    {
                        DeviceSession.FieldCapture field = (DeviceSession.FieldCapture)it.next();
                        boolean fieldRegionChanged = false;
                        int fecPos = eclps.ConvertRowColToPos(field.getStartRow(), field.getStartCol());
                        int strideLengthA = field.getWidth();
                        
                        for (int i = 0; i < field.getLength2(); i++)
                        {                            
                            // A line counts as touched when either end of the update falls within
                            // it, including the position one past its length, or when the update
                            // spans it. Example: a field at 161, length 10, stride 80 and 3 lines
                            // checks 161-171, 241-251 and 321-331. An update from 100 to 200
                            // matches the first line by spanning it.
                            if ((startPos >= fecPos && startPos <= (fecPos + strideLengthA)) || (endPos >= fecPos && endPos <= (fecPos + strideLengthA)))
                            {
                                fieldRegionChanged = true;                                
                            }
                            else if (startPos < fecPos && endPos > (fecPos + strideLengthA))
                            {
                                fieldRegionChanged = true;
                            }
                            
                            if (fieldRegionChanged == true)
                            {
                                break;
                            }
                            else
                            {
                                // Each further line of the field starts columnCount positions
                                // later.
                                fecPos += columnCount;
                            }
                        }
                        
                        if (fieldRegionChanged == true)
                        {
                            char[] attributesA = new char[screenSize + 1];
                            char[] fbColors = new char[screenSize + 1];                            
                       
                            // VT terminals read the attribute data from a different plane than
                            // other terminal types.
                            if (terminalType.startsWith("VT") == true)
                            {
                                eclps.GetScreen(attributesA, screenSize + 1, 512);
                            }
                            else
                            {
                                eclps.GetScreen(attributesA, screenSize + 1, 2);
                            }
                            
                            eclps.GetScreen(fbColors, screenSize + 1, 32);                                
                            // Lines are cut from the characters passed in with the event, not from
                            // a fresh read.
                            ArrayList defaultLines = field.readFields(screenChars, columnCount);
                     
                            // Lines and background are each sent only when they actually changed.
                            if (field.differsFrom(defaultLines) == true)
                            {
                                field.setFields(defaultLines);
                                session.sendMenuItems(field.getStartRow(), field.getStartCol(), field.getFields());  
                            }
                            
                            int oldBg = field.getMatchIndex();
                            field.findMatch(fbColors, attributesA, eclps.GetCursorRow(), columnCount);                          

                            if (oldBg != field.getMatchIndex())
                            {
                                session.sendMenuSelect(field.getStartRow(), field.getStartCol(), field.getMatchIndex());                                
                            }
                        }
                    }
                }              
                
                /*
                 * Copy Tap Region
                 */                
                for (Iterator it = currentField.getRegions().iterator(); it.hasNext();)
                {
                    boolean fieldRegionChanged = false;
                    ScreenRecognizer2.ScreenReformat.ScreenRegion cop = (ScreenRecognizer2.ScreenReformat.ScreenRegion)it.next();
                    int fecPos = eclps.ConvertRowColToPos(cop.getRow(), cop.getColumn());
                    int strideLengthA = cop.getLength();

                    for (int i = 0; i < cop.getRowCount(); i++)
                    {                            
                        if ((startPos >= fecPos && startPos <= (fecPos + strideLengthA)) || (endPos >= fecPos && endPos <= (fecPos + strideLengthA)))
                        {
                            fieldRegionChanged = true;                                
                        }
                        else if (startPos < fecPos && endPos > (fecPos + strideLengthA))
                        {
                            fieldRegionChanged = true;
                        }

                        if (fieldRegionChanged == true)
                        {                            
                            break;
                        }
                        else
                        {
                            fecPos += columnCount;
                        }
                    }
                        
                    if (fieldRegionChanged == true)
                    {
                        needTextUpdate = true;
                     
                        // Only copy blocks that carry tap spots need them rebuilt. The text itself
                        // goes out with the single send at the end.
                        if (cop.hasTapSpots() == true)
                        {
                            reformatCopyBlockTapSpots(eclps, currentField.getChars(), cop, true);
                        }
                    }
                }
                
                // Variable rules only need checking when no copy block has already forced a text
                // update.
                if (needTextUpdate == false)
                {
                    if (currentField.getVariableCount() > 0)
                    {
                        for (int i = 0; i < currentField.getVariableCount(); i++)
                        {
                            ScreenRecognizer2.ScreenReformat.ScreenVariableRef br = currentField.getVariableRef(i);

                            if (br != null)
                            {
                                if (screenRecognizer.overlapsVariable(eclps, startPos, endPos, br.getVariableToken()) == true)
                                {
                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Telnet text update required due to affected reformat variable.");
                                    needTextUpdate = true;                                        
                                    break;
                                }
                            }
                        }                     
                    }                    
                }
                                     
                               
                // Checked after this event's tap spots are processed, so buttons created just now
                // count. With no buttons, the request stays pending for a later event.
                if (this.smartMenuPending == true)
                {                                        
                    if (buttonList.size() > 0)
                    {
                        logger.send_to_log("sendScreenLinesToDevice: Processing pending Show SmartMenu Host API");                                                               
                        session.deviceCommand("29");                                            
                        smartMenuPending = false;
                    }
                    else
                    {
                        logger.send_to_log("sendScreenLinesToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");                                                                
                    }
                }
            }
            
            if (terminalType.startsWith("VT") == true)
            {
                // For VT terminals the cursor regions are checked on every event, including
                // single-position ones.
                ArrayList cursors = currentField.getInputFields();

                for (int i = 0; i < cursors.size(); i++)
                {
                    ScreenRecognizer2.ScreenReformat.ScreenInputField dCrs = (ScreenRecognizer2.ScreenReformat.ScreenInputField)cursors.get(i);
                    // A region with row or column 0 falls back to the screen's default cursor
                    // position.
                    int initialPos = currentField.getDefaultCursorPosition();

                    if (dCrs.getColumn() > 0 && dCrs.getRow() > 0)
                    {
                        initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn());
                    }

                    int finalPos = initialPos + dCrs.getLength() - 1;

                    // Example: a region at 100 with length 5 covers 100 to 104. An update from 90
                    // to 100 touches it. A cursor at 102 touches it only if the cursor moved since
                    // the last recorded position.
                    if ((endPos >= initialPos && startPos <= finalPos) || (cursorPos != this.lastCursorPos && (cursorPos >= initialPos && cursorPos <= finalPos)))
                    {
                        /*
                        The update or the cursor move touches this cursor region.
                        */                        
                        if (dCrs.isGuiField() == true)
                        {
                            // When the GUI field update reports false, the cursor is set from the
                            // host instead.
                            if (updateFieldsFromHost(initialPos, screenChars, cursorPos) == false)
                            {
                                reformatUpdateCursorFromHostEvent(eclps, cursorPos);
                            }                           
                        }
                        else
                        {    
                            int targetStart = dCrs.getStartPos();
                            int targetEnd = targetStart + dCrs.getLength() - 1;
                            int sourcePos = dCrs.getSourcePosition();
                            
                            for (int j = targetStart; j <= targetEnd; j++)
                            {
                                // screenChars is 1-based like the host positions, hence sourcePos
                                // - 1.
                                currentField.setScreenChar(screenChars[sourcePos - 1], j);
                                sourcePos++;
                            }
                            needTextUpdate = true;
                            reformatUpdateCursorFromHostEvent(eclps, cursorPos);
                            needCursorUpdate = false;
                        }
                    }
                }            
            }
            else
            {
                boolean cursorFound = false;           //changed through logic
                ArrayList cursors = currentField.getInputFields();

                /*
                update of a single character.
                */
                if (startPos == endPos)
                {
                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Processing single character update.");
                    // Set before the scan, so a single-position event never falls into the
                    // multiple-field search below, even when no region contains it.
                    cursorFound = true;

                    for (int i = 0; i < cursors.size(); i++)
                    {                        
                        ScreenRecognizer2.ScreenReformat.ScreenInputField dCrs = (ScreenRecognizer2.ScreenReformat.ScreenInputField)cursors.get(i);
                        int initialPos = 0;
                        int finalPos = 0;

                        // An empty format marks a plain region whose characters map one to one
                        // into the text buffer.
                        if (dCrs.getGhostText().length() == 0)
                        {
                            try
                            {
                                // If the conversion throws, initialPos stays 0 and the > 0 test
                                // below skips the region.
                                initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn());
                                finalPos = initialPos + dCrs.getLength() - 1;
                            }
                            catch (Exception exception)
                            {
                            }

                            if (initialPos > 0 && finalPos > 0)
                            {
                                if (startPos >= initialPos && startPos <= finalPos)
                                {                    
                                    // Example: a region at host 200 with target start 50 maps an
                                    // update at 203 to offset 3. That is buffer index 53 and
                                    // target column plus 3.
                                    int offset = startPos - initialPos;
                                    int selectedPos = dCrs.getStartPos() + offset;
                                    currentField.setScreenChar(screenChars[startPos - 1], selectedPos);
                                    int dRow = dCrs.getColumnOffset();
                                    int dCol = dCrs.getMaxValue() + offset;
                                    
                                    // A cursor override left by an earlier multiple-field event is
                                    // consumed here, and the cursor is resent from the host.
                                    if (cursorOverride == true)
                                    {
                                        logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single character update.");
                                        cursorOverride = false;
                                        reformatUpdateCursorFromHostEvent(eclps, cursorPos);
                                    }
                                    else if (dCrs.isGuiField() == true)
                                    {
                                        if (updateFieldsFromHost(initialPos, screenChars, cursorPos) == false)
                                        {
                                        }                                    
                                        // Cursor row and column are 1-based in currentField and
                                        // zero-based on the device. Column comes first.
                                        session.setCursor((currentField.getCursorColumn() - 1), (currentField.getCursorRow() - 1), session.getCursorAttribute());
                                    }
                                    else
                                    {
                                        /*
                                        We're not forcing a section update. We're using the more direct approach.
                                        */
                                        int xi = (currentField.getCursorRow() - 1);
                                        int yi = (currentField.getCursorColumn() - 1);
                                        fieldsDirty = false;
                                        attrCode = '\u0080';
                                        defaultChar2 = '\u0080';
                                        dirtyFlag = false;
                                        graphicsChanged = false;
                                        char[] charDisplay = getReformattedScreenCharacter(eclps, currentField.getInputFields(), currentField.getChars(), currentField.getColorAttributes(), currentField.getAttributes(), selectedPos);
                                        String charStr = new String(charDisplay);
                                        // Column comes before row, both zero-based. Despite the
                                        // names, yi holds the cursor column and xi the cursor row.
                                        session.sendXYPrintC((dCol - 1), (dRow - 1), charStr, 1, yi, xi, session.getCursorAttribute());
                                    }
    
                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Single character update completed.");
                                    break;
                                }                       
                            }
                        }
                        else
                        {            
                            try
                            {
                                // The input field is looked up one position before the converted
                                // position. If the conversion throws, initialPos stays 0 and the
                                // lookup still runs at 0.
                                initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn()) - 1;
                            }
                            catch (Exception exception)
                            {
                            }

                            if (initialPos >= 0)
                            {
                                ECLInputFieldAttribute t5250field = session.getConnection2().getFieldAttributes(initialPos);

                                if (t5250field != null)
                                {
                                    finalPos = t5250field.getEndPos();

                                    if (startPos >= initialPos && startPos <= finalPos)
                                    {                        
                                        // A touched reformatted field forces a rebuild and a full
                                        // screen send. Returning here skips the text send at the
                                        // end.
                                        currentField.buildReformattedScreen2(eclps, screenSize, this);
                                        deliverFullScreenUpdate(eclps, false);
                                        return;
                                    }
                                }
                            }
                        }                                                
                    }
                }
                else
                {
                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Looking for single field update...");

                    for (int i = 0; i < cursors.size(); i++)
                    {
                        ScreenRecognizer2.ScreenReformat.ScreenInputField dCrs = (ScreenRecognizer2.ScreenReformat.ScreenInputField)cursors.get(i);
                        int initialPos = 0;
                        int finalPos = 0;                        

                        if (dCrs.getGhostText().length() == 0)  //not a reformatted field
                        {
                            try
                            {
                                initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn());
                                finalPos = initialPos + dCrs.getLength() - 1;
                            }
                            catch (Exception exception)
                            {
                            }

                            if (initialPos > 0 && finalPos > 0)
                            {
                                // The update must lie wholly inside one region. Partial overlaps
                                // fall through to the multiple-field search.
                                if (startPos >= initialPos && endPos <= finalPos)
                                {                          
                                    cursorFound = true;        
                                    
                                    // Example: a region at 300 with target start 40 maps an update
                                    // from 302 to 305 onto buffer indexes 42 to 45.
                                    int selectedStartPos = dCrs.getStartPos() + (startPos - initialPos);
                                    int selectedEndPos = selectedStartPos + (endPos - startPos);
                          
                                    for (int j = selectedStartPos; j <= selectedEndPos; j++)
                                    {
                                        // startPos doubles as the source index here and is
                                        // advanced on each pass, so after this loop it no longer
                                        // holds the event's start. Nothing later in this method
                                        // reads it.
                                        currentField.setScreenChar(screenChars[startPos - 1], j);                                      
                                        startPos++;
                                    }

                                    if (dCrs.isGuiField() == true)
                                    {                                                                
                            
                                        logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single field update. (GUI)");
                               
                                        cursorOverride = false;
                                        // The override is cleared whether or not the GUI field
                                        // takes the update. The cursor is set only when it does
                                        // not.
                                        if (updateFieldsFromHost(initialPos, screenChars, cursorPos) == false)
                                        {
                                            session.setCursor((currentField.getCursorColumn() - 1), (currentField.getCursorRow() - 1), session.getCursorAttribute());
                                        }
                                       
                                    }
                                    else
                                    {
                                        /*
                                        The update relates to a single field on the screen; send only that line.
                                        */
                                        char[] controlChars = currentField.getChars();
                                        char[] cc = currentField.getAttributes();
                                        char[] cl = currentField.getColorAttributes();

                                        if (cursorOverride == true)
                                        {
                                            logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single field update. (Non-GUI)");
                                            cursorOverride = false;
                                            reformatUpdateCursorFromHostEvent(eclps, cursorPos);
                                        }
                                        
                                        int xi = currentField.getCursorRow();
                                        int yi = currentField.getCursorColumn();
                                        // Only the target row of this region is resent, not the
                                        // whole screen.
                                        sendLineToDevice(eclps, dCrs.getColumnOffset(), currentField.getInputFields(), controlChars, cl, cc, xi, yi);
                                    }
                                                                        
                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Single field update completed.");
                                    break;
                                }
                            }
                        }
                        else
                        {                            
                            try
                            {
                                initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn()) - 1;
                            }
                            catch (Exception exception)
                            {
                            }

                            if (initialPos >= 0)
                            {
                                ECLInputFieldAttribute t5250field = session.getConnection2().getFieldAttributes(initialPos);

                                if (t5250field != null)
                                {
                                    finalPos = t5250field.getEndPos();

                                    if (startPos >= initialPos && endPos <= finalPos)
                                    {                         
                                        currentField.buildReformattedScreen2(eclps, screenSize, this);
                                        deliverFullScreenUpdate(eclps, false);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                                
            
                if (cursorFound == false)
                {
                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Looking for multiple field update...");
                    // The flag is raised before the scan. It is cleared when a GUI field takes the
                    // update, or at the end once the cursor has been resent. If no region matches,
                    // it stays raised until the next single-character or single-field update,
                    // which resends the cursor and clears it.
                    cursorOverride = true;
                    
                    for (int i = 0; i < cursors.size(); i++)
                    {
                        ScreenRecognizer2.ScreenReformat.ScreenInputField dCrs = (ScreenRecognizer2.ScreenReformat.ScreenInputField)cursors.get(i);
                        int initialPos = 0;
                        int finalPos = 0;

                        try
                        {
                            initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn());
                            finalPos = initialPos + dCrs.getLength() - 1;
                        }
                        catch (Exception exception)
                        {
                           
                        }

                        if (initialPos > 0 && finalPos > 0)
                        {
                            // A region counts as touched when its first or last position falls
                            // inside the updated range.
                            if (initialPos >= startPos && initialPos <= endPos || finalPos >= startPos && finalPos <= endPos)
                            {
                                if (dCrs.getGhostText().length() == 0)  //not a reformatted field
                                {                                    
                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating non-reformatted field starting at Host Position " + initialPos + ".");

                                    if (dCrs.isGuiField() == true)
                                    {                        
                                        cursorFound = true;
                                        // A true result means the GUI field update handled the
                                        // cursor, so no override is needed.
                                        if (updateFieldsFromHost(initialPos, screenChars, cursorPos) == false)
                                        {
                                            session.setCursor((currentField.getCursorColumn() - 1), (currentField.getCursorRow() - 1), session.getCursorAttribute());
                                        }
                                        else
                                        {
                                            cursorOverride = false;
                                        }
                                    }
                                    else
                                    {   
                                        cursorFound = true;
                                        needTextUpdate = true;                                        
                                        
                                        // Copies from successive host positions starting at the
                                        // region's first position, one per target index.
                                        for (int j = dCrs.getStartPos(); j <= dCrs.getEndPos(); j++)
                                        {
                                            currentField.setScreenChar(screenChars[initialPos - 1], j);
                                            initialPos++;
                                        }                                     
                                    }
                                }
                                else
                                {
                                    /*
                                    This is a reformatted field: rebuild and resend the whole screen.
                                    */
                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Forcing fullscreen update due to reformatted numeric field in a multi-field screen event.");
                                    // Any touched reformatted region abandons the per-field work.
                                    // Buffer edits already made for earlier regions are covered by
                                    // the rebuild.
                                    currentField.buildReformattedScreen2(eclps, screenSize, this);
                                    deliverFullScreenUpdate(eclps, false);
                                    return;
                                }
                            }
                        }
                    }       
                    
                    // The cursor is resent at most once, however many regions matched.
                    if (cursorFound == true)
                    {
                        if (cursorOverride == true)
                        {
                            logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from multiple field update.");
                            cursorOverride = false;
                            reformatUpdateCursorFromHostEvent(eclps, cursorPos);
                        }                        
                        logger.send_to_log("reformatUpdateScreenFromHostEvent: Multiple field update completed.");
                    }                    
                }                
            }
    
            // All buffer edits made during this event go out in this single send.
            if (needTextUpdate == true)
            {
                logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating telnet text now...");
                sendReformattedText(eclps, currentField.getInputFields(), currentField.getChars(), currentField.getColorAttributes(), currentField.getAttributes(), currentField.getCursorRow(), currentField.getCursorColumn(), needCursorUpdate);
            }            
        }
        catch (Exception e)
        {
            // Any exception ends processing of this event with only a log entry. Anything already
            // sent to the device stays.
            logger.system_out_write("TalteLor Exception in reformatUpdateScreenFromHostEvent: " + e);
        }       
    }
    private boolean stayCurrentScreen = false;
    private ScreenRecognizer2.ScreenReformat.ScreenRefresh currentEntry = null;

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
                final char[] charValue = getReformattedScreenCharacter(hll, templates, chars, attribs, colors, delta + loop3);
                buf.append(charValue);
            }
            // The line is empty only when the terminal width is zero or less.
            if (buf.length() > 0) {
                setCursorAttributes(offset, endOffset, hll.getShowCursor());
                session.sendXYPrintC(0, row - 1, buf.toString(), 1, getMessageRow(), getMessageCol(), getMessageWidth());
            }
            if (currentField.getInputFields().size() > 0) {
                for (int loop4 = 0; loop4 < currentField.getInputFields().size(); loop4++) {
                    final ScreenRecognizer2.ScreenReformat.ScreenInputField ip =
                            (ScreenRecognizer2.ScreenReformat.ScreenInputField) currentField
                                    .getInputFields().get(loop4);
                    // A field is kept when its offset falls from delta to delta + cols, with both
                    // ends included.
                    if (ip == null || !ip.isVisible() || ip.getStartPos() < delta || ip.getStartPos() > delta + cols) {
                        continue;
                    }
                    selectedField = findFieldByStart(ip.getStartPos());
                    if (selectedField == null) {
                        continue;
                    }
                    final int screenCursor = currentField.getCursorPos();
                    int cursorPos = 0;
                    final int selectedFieldLen = ip.getLength();
                    // The cursor position is 1-based within the field, and 0 means the cursor is
                    // outside it. For a field at offset 160 with the cursor at 163, this gives 4.
                    // A cursor just past the end gives length + 1.
                    if (screenCursor >= ip.getStartPos() && screenCursor <= ip.getStartPos() + selectedFieldLen) {
                        cursorPos = screenCursor - ip.getStartPos() + 1;
                    }
                    // Read the value before the loop below blanks it, or it would always be
                    // spaces.
                    currentValue = new String(currentField.getChars(), ip.getStartPos(), selectedFieldLen);
                    // blank the field out of the reformatted screen text
                    for (int loop5 = 0; loop5 < selectedFieldLen; loop5++) {
                        // The row text was already sent above, so this blanking only affects later
                        // reads of the same screen characters.
                        currentField.setScreenChar(' ', ip.getStartPos() + loop5);
                    }
                    // The device field is changed in place and sent only when the cursor position
                    // or value differs.
                    if (selectedField.getColorCode() != cursorPos || !selectedField.getValue().equals(currentValue)) {
                        selectedField.setColorCode(cursorPos);
                        selectedField.setValue(currentValue);
                        logger.send_to_log("sendReformattedLineToDevice: Processing GUI Field Update.");
                        session.sendFieldUpdate(selectedField);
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
                session.sendRemoveItems(changedFields, buttonList, colorList, fieldItems, pendingFields);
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
                if (currentField.getRefreshSettings() != null) {
                    bt = currentField.getRefreshSettings();
                }
                if (bt != null) {
                    String pushMsg = bt.getLabel().trim();
                    if (pushMsg.length() > 0) {
                        final boolean isActive = bt.isPersistent();
                        final int imageSizing = bt.getInterval();
                        final int imagePlacement = bt.getDelay();
                        if (isActive && bt != currentEntry) {
                            currentEntry = bt;
                        }
                        pushMsg = EspUtility.processSubstitutions(expandTemplate(screenRecognizer.substituteVariables(
                                pushMsg)), session.getDeviceName().trim(), session.getClientLocalIp(), session.getUsername(),
                                session.getGroup(), session.getHostName(), session.getDeviceModel(), logger,
                                session.getConnection2().getMacroList());
                        // URLs and "[rgb " values are passed to the device as they are, with a CRC
                        // of 0. Anything else is treated as a local file.
                        if (pushMsg.toLowerCase().startsWith("http://") || pushMsg.toLowerCase().startsWith(
                                "https://") || pushMsg.toLowerCase().startsWith("ftp://") || pushMsg.toLowerCase().startsWith(
                                "[rgb ")) {
                            session.sendBackground(isActive, imageSizing, imagePlacement, 0L, pushMsg,
                                    session.isResumed());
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
                                final long crc = ImageCrcCache.getInstance().getGUIImageCRC(logger, imagePath);
                                if (crc > 0L) {
                                    // a zero response means the device needs the image uploaded
                                    if (session.sendBackground(isActive, imageSizing, imagePlacement, crc, filename,
                                            session.isResumed()) == 0) {
                                        BufferedInputStream ins = null;
                                        boolean closePending = false;
                                        try {
                                            boolean uploadFile = true;
                                            // get the size of the file
                                            final long length = imageFile.length();
                                            ins = new BufferedInputStream(new FileInputStream(
                                                    imageFile), bufferSize);
                                            final byte[] buffer = new byte[bufferSize];
                                            // open the remote file
                                            closePending = true;
                                            if (session.openFile(0, "imagecache\\" + filename, length,
                                                    session.isResumed())) {
                                                int bytesRead;
                                                while ((bytesRead = ins.read(buffer, 0, bufferSize)) != -1) {
                                                    final int fwReturnValue =
                                                            session.writeFileData(buffer, bytesRead, session.isResumed());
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
                                            session.closeFile(uploadFile, session.isResumed());
                                            closePending = false;
                                            if (uploadFile) {
                                                session.sendBackground(isActive, imageSizing, imagePlacement, crc, filename,
                                                        session.isResumed());
                                            }
                                        } catch (final Exception exc) {
                                            logger.system_out_write("sendReformattedScreenToDevice() GUIBackgroundImage Exception - " + exc);
                                        } finally {
                                            try {
                                                if (closePending)
                                                    session.closeFile(false, session.isResumed());
                                                if (ins != null)
                                                    ins.close();
                                            } catch (final Exception closeError) {
                                                logger.system_out_write("sendReformattedScreenToDevice() GUIBackgroundImage Exception - " + closeError);
                                            }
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
                } else if (session.isBackgroundPending()) {
                    // This is sent with fixed values when neither this screen nor a persistent
                    // earlier one supplies a background, but the device still reports one.
                    session.sendBackground(true, 100, 1, 0L, "[update_background]", session.isResumed());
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
                                expandTemplate(screenRecognizer.substituteVariables(currentValue)),
                                session.getDeviceName().trim(), session.getClientLocalIp(), session.getUsername(),
                                session.getGroup(), session.getHostName(), session.getDeviceModel(),
                                logger, session.getConnection2().getMacroList(), true);
                        currentValue = session.substituteUserVariables(currentValue);
                        fontName = EspUtility.processSubstitutions(expandTemplate(screenRecognizer.substituteVariables(
                                graphicField.getFontName())), session.getDeviceName().trim(), session.getClientLocalIp(),
                                session.getUsername(), session.getGroup(), session.getHostName(), session.getDeviceModel(),
                                logger, session.getConnection2().getMacroList(), true);
                        fontName = session.substituteUserVariables(fontName);
                        final DeviceSession.GraphicField gf =
                                session.newGraphicField(graphicField.getColumn(), graphicField.getRow(),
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
                                if (!gfi1.getHeader().equals(currentValue) ||
                                        !gfi1.getFooter().equals(gf.getFooter())) {
                                    gfi1.setHeader(currentValue);
                                    gfi1.setFooter(gf.getFooter());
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
                graphicFields.add(session.newGraphicField(0, 0, 0, 0, 0, 0, 0, 0, "", "", ""));
            }
            if (graphicFields.size() > 0) {
                // The flag is false right after a full rebuild and true on incremental calls.
                session.sendLabels(graphicFields, !acceptUpdates);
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
                                session.newFieldCapture(sm.getRow(), sm.getColumn(),
                                        sm.getHeight(), sm.getWidth(),
                                        sm.getOffset(), sm.getLength(),
                                        sm.getType(), sm.getColor(), sm.getStyle());
                        boolean addMatch = true;
                        boolean updateCurrent = false;
                        // Captures are keyed by id and type. An existing capture is updated and
                        // resent only when its matches against the host screen changed.
                        for (final DeviceSession.FieldCapture fc1 : (ArrayList<DeviceSession.FieldCapture>) pendingFields) {
                            if (fc1.getStartRow() == pendingField.getStartRow() &&
                                    fc1.getType() == pendingField.getType()) {
                                addMatch = false;
                                final ArrayList matches = fc1.readFields(screenChars, columnCount);
                                if (fc1.differsFrom(matches)) {
                                    pendingField.setFields(matches);
                                    pendingField.findMatch(screenColors, screenAttribs,
                                            hll.GetCursorRow(), columnCount);
                                    fc1.setFields(pendingField.getFields());
                                    fc1.setMatchIndex(pendingField.getMatchIndex());
                                    updateCurrent = true;
                                }
                                break;
                            }
                        }
                        if (addMatch || updateCurrent) {
                            if (addMatch) {
                                pendingField.setFields(pendingField.readFields(screenChars,
                                        columnCount));
                                pendingField.findMatch(screenColors, screenAttribs,
                                        hll.GetCursorRow(), columnCount);
                                pendingFields.add(pendingField);
                                session.sendMenuBlockDefine(pendingField);
                            }
                            session.sendMenuItems(pendingField.getStartRow(), pendingField.getStartCol(),
                                    pendingField.getFields());
                            session.sendMenuSelect(pendingField.getStartRow(), pendingField.getStartCol(),
                                    pendingField.getMatchIndex());
                        } else {
                            // Matches are unchanged here. The state is sent only if updateState
                            // changed it.
                            final int currentState = pendingField.getMatchIndex();
                            pendingField.findMatch(screenColors, screenAttribs,
                                    hll.GetCursorRow(), columnCount);
                            if (currentState != pendingField.getMatchIndex()) {
                                session.sendMenuSelect(pendingField.getStartRow(),
                                        pendingField.getStartCol(),
                                        pendingField.getMatchIndex());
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
                                    expandTemplate(screenRecognizer.substituteVariables(button.getCaption())),
                                    session.getDeviceName().trim(), session.getClientLocalIp(), session.getUsername(),
                                    session.getGroup(), session.getHostName(), session.getDeviceModel(),
                                    logger, session.getConnection2().getMacroList(), true);
                            currentValue = session.substituteUserVariables(currentValue);
                            String command = button.getText();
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
                                            if (tp.getRate() == button.getRow() &&
                                                    tp.getId() == button.getColumn()) {
                                                buttonTapSpots.add(session.newTapSpot(button.getColumn(),
                                                        button.getRow(), button.getWidth(),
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
                                        expandTemplate(screenRecognizer.substituteVariables(command)),
                                        session.getDeviceName().trim(), session.getClientLocalIp(), session.getUsername(),
                                        session.getGroup(), session.getHostName(), session.getDeviceModel(), logger,
                                        session.getConnection2().getMacroList(), true);
                                commandValue = session.substituteUserVariables(commandValue);
                                final DeviceSession.TapSpot ts =
                                        session.newTapSpot(button.getColumn(), button.getRow(),
                                                button.getWidth(), button.getHeight(),
                                                currentValue, commandValue, cp);
                                boolean addField = true;
                                boolean changed = false;
                                // Matching by top and left only happens on incremental calls.
                                // After a full rebuild buttonList starts empty, so every button is
                                // added.
                                if (!acceptUpdates) {
                                    for (final DeviceSession.TapSpot tp : (ArrayList<DeviceSession.TapSpot>) buttonList) {
                                        if (tp.getRate() == ts.getRate() &&
                                                tp.getId() == ts.getId()) {
                                            addField = false;
                                            // Only caption and command are compared. A change in
                                            // width or height alone is not resent.
                                            if (!tp.getHost().equals(ts.getHost())
                                                    || !tp.getHint().equals(ts.getHint())) {
                                                tp.setHost(ts.getHost());
                                                tp.setHint(ts.getHint());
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
                    rollList.add(session.newTapSpot(0, 0, 0, 0, "", "", 0));
                }
                // Deletions go to the device before the new and changed tap spots.
                if (buttonTapSpots.size() > 0) {
                    session.sendRemoveItems(null, buttonTapSpots, null, null, null);
                }
                if (rollList.size() > 0) {
                    session.sendButtons(rollList, !acceptUpdates);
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
                    final int fieldInputData = ip.getFieldIndex();
                    int cursorPos = 0;
                    // VT sessions compare the host cursor with the field position, and only they
                    // set cursorFound for sendReformattedText. Other terminal types use the
                    // reformatted cursor within offset to endOffset.
                    if (terminalType.startsWith("VT")) {
                        final int reportedCursorPos = hll.GetCursorPos();
                        if (reportedCursorPos >= ip.getStartPos() && reportedCursorPos <= ip.getStartPos() + ip.getLength()) {
                            cursorPos = reportedCursorPos - ip.getStartPos() + 1;
                            cursorFound = true;
                        }
                    } else if (currentField.getCursorPos() >= ip.getStartPos() && currentField.getCursorPos() <= ip.getEndPos()) {
                        cursorPos = currentField.getCursorPos() - ip.getStartPos() + 1;
                    }
                    // The value must be read before the blanking loop. The blanked characters also
                    // keep field contents out of the text that sendReformattedText sends at the
                    // end of this method, so that call has to stay after this loop.
                    String fieldValue = new String(currentField.getChars(), ip.getStartPos(), fieldLen);
                    for (int loop5 = 0; loop5 < fieldLen; loop5++) {
                        currentField.setScreenChar(' ', ip.getStartPos() + loop5);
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
                            fieldValue = StringUtil.repeat(' ', fieldLen);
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
                            } else if (session.getDeviceSettings().getEmulation().startsWith("VT")) {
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
                    final DeviceSession.ScreenField selectedField = session.newScreenField(ip.getFieldIndex(), ip.getFlags(), fieldLen,
                            fieldInputData, ip.getStartPos(), fieldStartPos, cursorPos,
                            ip.isHidden(), fieldValue, fn, prefix);
                    changedFields.add(selectedField);
                    changeList.add(selectedField);
                }
            }
            // Here oldChangeCount is taken before the clear, so an empty field entry is added only
            // when the previous call had fields and this one has none.
            if (changedFields.size() == 0 && oldChangeCount > 0) {
                changeList.add(session.newScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
            }
            if (changeList.size() > 0) {
                session.sendFields(changeList, false);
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
                                expandTemplate(screenRecognizer.substituteVariables(currentValue)),
                                session.getDeviceName().trim(), session.getClientLocalIp(), session.getUsername(),
                                session.getGroup(), session.getHostName(), session.getDeviceModel(),
                                logger, session.getConnection2().getMacroList());
                        tokenName = EspUtility.processSubstitutions(expandTemplate(screenRecognizer.substituteVariables(
                                screenBox.getStyle())), session.getDeviceName().trim(), session.getClientLocalIp(),
                                session.getUsername(), session.getGroup(), session.getHostName(), session.getDeviceModel(),
                                logger, session.getConnection2().getMacroList());
                        tokenName = session.substituteUserVariables(tokenName);
                        boolean addField = true;
                        boolean changed = false;
                        for (final DeviceSession.CaptionVariable cv : (ArrayList<DeviceSession.CaptionVariable>) colorList) {
                            if (cv.getColumn() != screenBox.getColumn() || cv.getRow() != screenBox.getRow()) {
                                continue;
                            }
                            // A border already tracked at this row and column is rewritten and
                            // resent on every call, whether or not its text or style changed.
                            addField = false;
                            if (cv.getName().equals(currentValue) && !cv.getValue().equals(tokenName)) {
                            }
                            cv.setName(currentValue);
                            cv.setValue(tokenName);
                            changed = true;
                            break;
                        }
                        if (addField || changed) {
                            if (addField) {
                                colorList.add(session.newCaptionVariable(screenBox.getRow(), screenBox.getColumn(),
                                        currentValue, tokenName));
                            }
                            session.transferGuiImage(screenBox.getRow(), screenBox.getColumn(), screenBox.getHeight(),
                                    screenBox.getWidth(), screenBox.getThickness(), currentValue, tokenName,
                                    screenBox.getStyle(), screenBox.getFillStyle());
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
                    session.deviceCommand("29");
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

  //----------------------------------------------------------------------------
  /**
    * Looks for the configured VT alarm character on screen and sounds the
    * alarm according to alarmMode2.
   * <p>
    * When called from the session thread, a matching VT alarm character is
    * blanked out of charData if the configuration asks to hide it.
    *
    * @return true only if the VT alarm character was blanked out.
    *
  **/
  private boolean soundAlarm2(ECLPS eclPS, char[] charData, int addr1,
                              int addr2, boolean request_isFromSession) {
   try {
    boolean found_disp_notify = false;

    // Outside VT, calls from the session thread do nothing
    if( !terminalType.startsWith("VT") && request_isFromSession) {
      return( found_disp_notify );
    }

    // This returns before the VT check, so "none" also stops the alarm character from being
    // hidden.
    if(alarmConfig.getAlarmHandling().equals("none")) return( found_disp_notify );

    // ============= Are we a VT protocol terminal type ====================
    if( terminalType.startsWith("VT") ) {
      // VT pseudo-notify
      // If screen data matches the VT alarm character, play alarm sound.
      // If hide, then overwrite on screen area with a space.
      char vt_alarm_char    = alarmConfig.getVtAlarmChar();
      int  vt_alarm_row     = alarmConfig.getVtAlarmRow();
      int  vt_alarm_col     = alarmConfig.getVtAlarmCol();
      boolean vt_alarm_hide = alarmConfig.isVtAlarmHideId();
      // A space would match blank screen area, and a row or column of zero or less means no VT
      // alarm is configured.
      if ((vt_alarm_row > 0) && (vt_alarm_col > 0) &&
          (vt_alarm_char != (char) 0x20)) { // otherwise nothing to do
        int cursor_pos = 0;
        try {
          cursor_pos = eclPS.ConvertRowColToPos(vt_alarm_row, vt_alarm_col);
          // charData is read at cursor_pos - 1, so positions are treated as 1-based; the address
          // must also lie within addr1..addr2.
          if((cursor_pos > 0) && (cursor_pos < (charData.length - 1)) &&
             (cursor_pos >= addr1) && (cursor_pos <= addr2) &&
             isAlarmAllowed() ) {
            // match
            char data = charData[cursor_pos - 1];
            if(data==vt_alarm_char) {
              // Session-thread calls only blank the character and never play a sound; other
              // callers only play it and never blank.
              if(request_isFromSession) {
                if(vt_alarm_hide) {
                  charData[cursor_pos - 1] = (char)0x20;
                  return true;
                }
              } else {
                session.beep(alarmConfig.getAlarmHandling());
                found_disp_notify = true;
              }
            }
          }
        } catch (Exception cr2p) {
          logger.system_out_write(
            "TalteLor ReformatListener soundAlarm() " +
            "could not ConvertRowColToPos(" + alarmConfig.getVtAlarmRow() +
            ", " + alarmConfig.getVtAlarmCol() +
            ")");
        }
      }
    } // VT pseudo-notify

    // A VT alarm already sounded skips the mode-based alarm, so one screen sounds once;
    // session-thread calls never reach it.
    if((!found_disp_notify) && !request_isFromSession && alarmMode2 > 0)
    {
    switch( alarmMode2 )
    {
      case 2:  // Beep, count taken from the emulator
      case 3:  // Beep, configured count
        int num_beeps2;
        if (alarmMode2==3) {
          num_beeps2 = alarmBeepCount;
        } else {
          // Unboxing a null result throws, which the outer handler logs and turns into false.
          num_beeps2 = (Integer)alarmCountMethod.invoke(eclPS);
        }
        if (num_beeps2 > 0) {
          for(int tnt = 0; tnt < num_beeps2; ++tnt) {
            logger.send_to_log("soundAlarm: Sending esp_Beep()");
            session.beep(alarmConfig.getAlarmHandling());
          }
          // Only mode 2 acknowledges the emulator's alarm, and only after at least one beep; mode
          // 3 uses the fixed configured count.
          if (alarmMode2==2) {
            clearAlarmMethod.invoke(eclPS);
          }
        }
        break;
      case 1:   // Sound only while the emulator reports an alarm
        boolean alarm_exists = (Boolean)alarmCheckMethod.invoke(eclPS);
        if( alarm_exists ) {
          session.beep(alarmConfig.getAlarmHandling());
          clearAlarmMethod.invoke(eclPS);
        }
        break;
      default:
        logger.send_to_log("soundAlarm: Alarm is set to none");
    } // switch alarm type
    } // if we didn't find one already
    // Returns false even after playing a sound, because true means only that the character was
    // blanked.
    return( false );
   } catch (Exception e) {
      logger.system_out_write("TalteLor ReformatListener Exception in soundAlarm: " + e);
      return( false );
   }
  }

  //----------------------------------------------------------------------------
  public void soundTone() {
   try {
     session.beep(alarmConfig.getMessageAudible());
   } catch (Exception e) {
      logger.system_out_write("TalteLor ReformatListener Exception in soundTone: " + e);
   }
  }

  private void waitAwhile4(long msec) {
    try {
      Thread.sleep(msec);
    } catch (InterruptedException i) {
      logger.send_to_log("waitAwhile(" + msec + ") interrupted ***");
    }
  }

  //----------------------------------------------------------------------------
  protected void triggerScreenBufferUpdate() {
   try {
      bufferState = 1;
      // For example, 80 columns with emulation type 2 gives 160.
      apiCallCount = (getCols() * getRows());
      logger.send_to_log("triggerScreenBufferUpdate: Setting buffer from 1 to " + apiCallCount);
   } catch (Exception e) {
      logger.system_out_write("TalteLor ReformatListener Exception in triggerScreenBufferUpdate: " + e);
   }
  }
		private int cursorRow;

		private Method statusCheckMethod = null;



		//------- Cursor Support Methods Reformat
		//========================================================================


		private boolean updateFieldsFromHost(int devPos, char[] chars, int cursorPos) {
			// Updates the GUI field whose start equals devPos from the screen text and cursor. The
			// loop stops at the first such field; fields after it are not visited, and fields
			// before it only get their cursor index updated on VT sessions. Returns whether the
			// last field checked holds the cursor past its first cell.
			logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating GUI Field(s).");
			boolean result = false;
			DeviceSession.ScreenField curr_field;
			String s;
			int i = 0, k;
			boolean fieldChange;

			while (i < changedFields.size()) {

				curr_field = (DeviceSession.ScreenField) changedFields.get(i);

				if (curr_field.getPadding() != devPos) {
					if (terminalType.startsWith("VT")) {
						if (cursorPos + 1 >= curr_field.getPadding() && cursorPos + 1 <= curr_field.getPadding() + curr_field.getLength()) {
							k = cursorPos + 1 - curr_field.getPadding();
							if (k > curr_field.getLength())
								k = 0;
							if (k != curr_field.getColorCode()) {
								curr_field.setColorCode(k);
								logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update on Cursor Pos.");
								session.sendFieldUpdate(curr_field);
							}
							//Test for valid cursor position and update GUI field in screen reformat
							result = k > 0;
							if (result)
								currentField.setCursorRowCol(curr_field.getRow() - 1, curr_field.getColumn() + k - 2);
						} else if (curr_field.getColorCode() > 0) {
							curr_field.setColorCode(0);
							logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update to Remove Cursor.");
							session.sendFieldUpdate(curr_field);
						}
					}
					++i;
					continue;
				}



				// Field start positions are 1-based and the char array is 0-based.
				s = new String(chars, curr_field.getPadding() - 1, curr_field.getLength());  //Get String from screen
				fieldChange = false;
				if (!s.equals(curr_field.getText())) {
					fieldChange = true;
					curr_field.setText(s);
				}

				k = 0;
				if (cursorPos + 1 >= curr_field.getPadding() && cursorPos + 1 <= curr_field.getPadding() + curr_field.getLength()) {
					// k is the cursor's offset in the field, 0 to getLength(); cursorPos is
					// 0-based, hence the +1. E.g. start 161, length 10, cursorPos 163 gives 3, and
					// the reformatted cursor goes to row getRow()-1, column getColumn()+1. k is 0
					// both outside the field and when cursorPos+1 equals the start, so neither
					// counts as a hit.
					k = cursorPos + 1 - curr_field.getPadding();
				}
				if (k > curr_field.getLength())
					k = 0;
				if (k != curr_field.getColorCode()) {
					fieldChange = true;
					curr_field.setColorCode(k);
				}

				if (fieldChange) {
					if ((curr_field.getText().trim()).length() == 0 && curr_field.getTrimmed().trim().length() > 0) { //Set initial field default text
						// An empty field with default text shows that text behind a "[ghost]"
						// prefix.
						curr_field.setText("[ghost]" + curr_field.getTrimmed());
					}
					logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update on Host Pos.");
					session.sendFieldUpdate(curr_field);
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
				setRows(ps.GetSizeRows());
				setCols(ps.GetSizeCols());
				// If getStartCol() plus the device width passes the host width, the limit becomes
				// host width minus device width, e.g. 132 - 40 = 92.
				if ((getStartCol() + alarmConfig.getTerminalWidth()) > getCols())
					setScrollLimit(getCols() - alarmConfig.getTerminalWidth());
				// Same cap for rows, e.g. a 24-row host and a 16-row device give 8.
				if ((getStartRow() + alarmConfig.getTerminalHeight()) > getRows())
					setScrollOffset(getRows() - alarmConfig.getTerminalHeight());
				int imaginarySize = 1;
				int buffSize = getCols() * getRows();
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
				logger.system_out_write("Acme ReformatListener Exception in refreshCurrentScreen: " + e);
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
								session.terminate(true);
							return;
						}
						logger.send_to_log("refreshOIALine: detected Disconnected Session, displaying message.");
						// The notice and the wait run on their own thread, so the eclPs lock is
						// released on return. It polls isReadOnly() once a second for up to 30
						// seconds before ending the session.
						Thread t = new Thread() {
							public void run() {

								int row = getMessageLocation(2);
								if (session.usesDialogs()) {
									session.sendDialog("SESSION TERMINATED", "This session was ended by the host.", "OK", "[key=003100]", "", "");
								} else {
									session.sendXYPrint(0, row, " SESSION TERMINATED", 6);
									session.sendXYPrintC(0, row + 1, " Press any key... ", 6, 0, 0, 3);
								}
								for (int i = 0; i < 30; i++) {
									waitAwhile4(1000);
									if (isReadOnly()) {
										break;
									}
								}
								forceRecognition();
								if (session != null) {
									session.terminate(false);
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
							session.sendXYPrintC(0, alarmConfig.getTerminalHeight(), " ", 5, getCursorCol(), getCursorRow(), session.getCursorAttribute());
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
								reformatUpdateCursorFromHostEvent(eclPs, eclPs.GetCursorPos());
								cursorOverride = false;
								if (!alarmConfig.isDisplayOia()) { //Send cursor position if OIA not being used
//Set Screen Cursor Shape and Column Row
									setCursorAttributes(currentField.getCursorRow(), currentField.getCursorColumn(), eclPs.getShowCursor());
									if (currentField.isDirty() || currentField.getInputFields().size() > 0) {
										logger.send_to_log("refreshOIALine: OIA not displayed, updating reformatted cursor position at row " + currentField.getCursorRow() + " and col " + currentField.getCursorColumn() + ".");
										session.setCursor(getCursorCol(), getCursorRow(), session.getCursorAttribute());
									} else {
										logger.send_to_log("refreshOIALine: Reformatted Cursor not needed.");
									}
								}
							}
						}
					}
					// With the OIA off nothing is written; only the inhibit state is noted, as
					// screenDirty for 5250/3270.
					if (!alarmConfig.isDisplayOia()) {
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

					if ( session.usesDialogs()  &&  debugEnabled  &&  ( !terminalType.startsWith("VT") ||  alarmConfig.isDebugOia()) ) {
						session.sendOiaStatus(oia.isInhibited(), (oia.isUnowned() || oia.isLocked()), oia.isMessageWaiting(), oia.isInsertMode(), (char) c, cursorC, cursorR, destRow, destCol);

					} else {
						// The tracking layout is "[", then for non-VT the four flag cells I, L, M,
						// ^ and the status char, then viewport col/row and cursor row/col, then
						// "]". The other layout is four 5-character cells like
						// "[INH][LCK][MSG][INS]", 20 characters, sent only for 5250/3270.
						StringBuffer oiaCell = new StringBuffer();
						if (alarmConfig.isDebugOia()) {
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
								logger.send_to_log("refreshOIALine: [INH] due to " + oia.inhibitText(session.getConnection2().getEclSession().GetOIA().InputInhibited()));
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
						if (oiaCell.length() > alarmConfig.getTerminalWidth())
							oiaCell.setLength(alarmConfig.getTerminalWidth());

						if (hasReformattedFields()) { //If fields have been reformatted do not send host cursor position
//Set Screen Cursor Shape and Column Row
							setCursorAttributes(currentField.getCursorRow(), currentField.getCursorColumn(), eclPs.getShowCursor());

							logger.send_to_log("refreshOIALine: sending OIA with reformatted cursor position at row " + currentField.getCursorRow() + " and col " + currentField.getCursorColumn() + ".");
							session.sendXYPrintC(0, alarmConfig.getTerminalHeight(), oiaCell.toString(), 6, getCursorCol(), getCursorRow(), session.getCursorAttribute());
						} else {
//Set Screen Cursor Shape and Column Row
							setCursorAttributes(eclPs.GetCursorRow(), eclPs.GetCursorCol(), eclPs.getShowCursor());

							logger.send_to_log("refreshOIALine: sending OIA with host cursor position at row " + getCursorRow() + " and col " + getCursorCol() + ".");
							session.sendXYPrintC(0, alarmConfig.getTerminalHeight(), oiaCell.toString(), 6, getCursorCol(), getCursorRow(), session.getCursorAttribute());
						}
					}
				} catch (Exception e) {
					// Exceptions whose message is the text "java.lang.NullPointerException" are
					// not logged; those with no message are.
					if (e.getMessage() == null)
						logger.system_out_write("Acme ReformatListener Exception in refreshOIALine: " + e);
					else if (!e.getMessage().equals("java.lang.NullPointerException"))
						logger.system_out_write("Acme ReformatListener Exception in refreshOIALine: " + e);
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


				if (!alarmConfig.isDebugOia())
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

				if ( session.usesDialogs()  &&  debugEnabled ) {
					// Flags come from apiRegistry, not from an OIA passed in.
					session.sendOiaStatus(oiaListener.isInhibited(), (oiaListener.isUnowned() || oiaListener.isLocked()), oiaListener.isMessageWaiting(), oiaListener.isInsertMode(), (char) c, cursorC, cursorR, destRow, destCol);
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
					if (cursorCell.length() > (alarmConfig.getTerminalWidth() - offSet))
						cursorCell.setLength(alarmConfig.getTerminalWidth() - offSet);

					if (hasReformattedFields()) { //If fields have been reformatted do not send host cursor position
//Set Screen Cursor Shape and Column Row
						setCursorAttributes(currentField.getCursorRow(), currentField.getCursorColumn(), show);

						session.sendXYPrintC(offSet, alarmConfig.getTerminalHeight(), cursorCell.toString(), 2, getCursorCol(), getCursorRow(), session.getCursorAttribute());
					} else {
//Set Screen Cursor Shape and Column Row
						setCursorAttributes(eclPs.GetCursorRow(), eclPs.GetCursorCol(), show);

						session.sendXYPrintC(offSet, alarmConfig.getTerminalHeight(), cursorCell.toString(), 2, getCursorCol(), getCursorRow(), session.getCursorAttribute());
					}
				}
			} //try
			catch (Exception e) {
				logger.system_out_write("Acme ReformatListener Exception in refreshOIACursor: " + e);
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
								startIndex = eclPs.ConvertRowColToPos(curr_field.getColumnOffset(), curr_field.getMaxValue());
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
					sendScreenToDevice(eclPs, myCurrent.getInputFields(), tmpArray, attribArray, colorArray, cursorRow, cursorCol);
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
				int rows = alarmConfig.getTerminalHeight();
				int maxRows = rows;
				int cols = alarmConfig.getTerminalWidth();
				int hostRows = getRows();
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
					session.clearScreen();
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
					session.sendRemoveItems( changedFields, buttonList, colorList, fieldItems, pendingFields );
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

				if (session.isBackgroundPending()) {
					session.sendBackground(true, 100, 1, 0L, "[update_background]", session.isResumed());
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
				// Host buffer index of the viewport's top-left cell: getStartRow() whole host rows
				// down plus getStartCol() cells across, e.g. 2 * 80 + 10 = 170.
				int cursor = startRow * getCols() + startCol;

				if (rows > getRows())
					rows = getRows(); //Restrict the rows to the host rows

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
									session.sendXYPrintC(0, firstRow, sb.toString(), 1, 0, 0, 3);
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
						session.sendXYPrintC(0, firstRow, sb.toString(), 1, 0, 0, 3);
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
					for (int row = getRows() + 1; row <= maxRows; row++) {
						if (sb.length() - sbPos + 2 < 450) {
							sb.append(spaces);
							sbPos += cols;
						} else {
							session.sendXYPrintC(0, firstRow, sb.toString(), 1, 0, 0, 3);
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
					session.sendXYPrintC(0, firstRow, sb.toString(), 1, getCursorCol(), getCursorRow(), session.getCursorAttribute());
				}
				cursorRowOut = true; // the first screen is displayed (isSuspended)


				// Shared sessions of user id "SLADMIN" get no GUI fields, tap spots or SmartMenu.
				if ( session.isSharedSession() && session.getUserId().equals("SLADMIN") ) {
					// Do Nothing
				} else {
					if ( session.usesDialogs() ) { //Process GUI Fields
						if ( terminalType.equals( "5250" ) || terminalType.equals( "3270" ) ) {
							if ( guiFieldsEnabled )
								processGuiFields5250(1, getRows(), fl, chars, getStartRow(), getStartCol(), rows, cols, hostRows, hostCols, eclPs.GetCursorPos());
						} else if ( fieldMode > 0 ) { //VT Support
							processGuiFieldsVT(1, getRows(), chars, fieldPlane, getStartRow(), getStartCol(), rows, cols, hostRows, hostCols, eclPs.GetCursorPos());
						}

						if (autoUpdate) {
							processGUITapSpots2(1, getRows(), chars, fl, getStartRow(), getStartCol(), rows, cols, hostRows, hostCols);
						}
						// The SmartMenu request stays pending across screens until one has
						// graphical buttons.
						if ( smartMenuPending ) { //Process pending Show SmartMenu API
							if ( buttonList.size() > 0 ) {
								logger.send_to_log("sendEntireScreenToDevice: Processing pending Show SmartMenu Host API");
								session.deviceCommand("29"); //Show SmartMenu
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

    private int scrollOffset;
    private int scrollLimit;
    private EclOiaStatusListener oiaListener;
    private boolean sendPending = false;
    private int promptCol = 0;
    private int limitCount = 0;
    private int mode = 0;
    private boolean screenFlag = false;
    private boolean protectedField = false;
    private boolean numericField = false;
    private boolean highIntensity = false;
    private int fieldLength = 0;
    private int lastKeyIndex = -1;
    private boolean recognitionEnabled = false;
    private boolean recognized = false;
    private boolean utf8Enabled = false;
    private String hostApiFlag = "false";
    protected int colorMask = 128;
    protected int attributeMask = 128;
    private char hostKey = '\u00ff';
    private boolean utf8 = false;
    private static final char EXTENDED_CHAR = '\u00fc';
    private char hostApiSeparator = '~';
    private boolean longMode = false;
    private String modeName = "B";
    private boolean autoRefresh = false;
    private boolean textMode = false;
    private int requestCount = 0;
    private boolean refreshEnabled = true;
    private boolean queued = false;
    private boolean screenChanged = false;
    private boolean keyPending = false;
    private boolean reformatSent = false;
    private boolean hostReady = false;
    int screenCount = 1;

    private void sendReformattedText(ECLPS source, ArrayList ef, char[] chars, char[] raw, char[] extra, int curpos, int startpos, boolean cond) {
        int rx = alarmConfig.getTerminalHeight(),
                cx = alarmConfig.getTerminalWidth();
        StringBuffer buff = new StringBuffer(0),
                buff2 = new StringBuffer(0);
        int y1 = -1, y2 = -1, len = 0;
        blankRun = 0;
        blankRunTotal = 0;
        try {
            // While updates are not accepted, only a dirty reformatted screen is redrawn.
            if (acceptUpdates == false) {
                if (currentField.isDirty() == false) {
                    return;
                }
            }
            fieldsDirty = false;
            attrCode = '\200';
            defaultChar2 = '\200';
            dirtyFlag = false;
            graphicsChanged = false;
            int diff = 0;

            for (int y = 0; y < rx; y++) {
                for (int x = 0; x < cx; x++) {
                    if (y1 < 0) {
                        y1 = y;
                    }

                    if (y != y2) {
                        if (buff2.length() > 0) {
                            // Text is sent in chunks of fewer than 450 characters.
                            if ((buff.length() - len) + buff2.length() - blankRunTotal < 450) {
                                buff.append(buff2);
                                // len adds up the blankRunTotal of rows already in buff, so
                                // buff.length() - len is the size checked against the limit.
                                len += blankRunTotal;
                            } else {
                                // The held row does not fit. Send what is buffered, reset the
                                // attribute state, and step diff and y back one row so the held
                                // row is formatted again from its first column into an empty
                                // chunk.
                                session.sendXYPrintC(0, y1, buff.toString(), 1, 0, 0, 3);
                                buff.setLength(0);
                                len = 0;
                                attrCode = '\200';
                                defaultChar2 = '\200';
                                dirtyFlag = false;
                                graphicsChanged = false;
                                diff -= cx;
                                y--;
                                y1 = -1;
                            }
                            buff2.setLength(0);
                            blankRunTotal = 0;
                        }
                        y2 = y;

                    } // end if (y != y2)

                    buff2.append(getReformattedScreenCharacter(source, ef, chars, raw, extra, diff + x));

                } // end inner for(x = 0;...)
                diff += cx;
            } // end for (int y...)

            if (buff2.length() > 0) {
                if ((buff.length() - len) + buff2.length() + blankRunTotal < 450) {
                    buff.append(buff2);
                } else {
                    session.sendXYPrintC(0, y1, buff.toString(), 1, 0, 0, 3);
                    buff.setLength(0);
                    attrCode = '\200';
                    defaultChar2 = '\200';
                    dirtyFlag = false;
                    graphicsChanged = false;
                    // Only the last row was held back, so after the flush it is formatted again
                    // from its first cell. With rx = 24 and cx = 80, diff is 1920 here, so ii
                    // starts at 1840 and y1 becomes row 23.
                    int ii = diff - cx;
                    y1 = rx - 1;
                    int lastRow = y1;
                    for (int k = 0; k < cx; k++, ii++) {
                        buff.append(getReformattedScreenCharacter(source, ef, chars, raw, extra, ii));
                    }
                }
            }

            if (buff.length() > 0) {
                setCursorAttributes(curpos, startpos, source.getShowCursor());
                // Without cond, the message row, column and width are sent only while the
                // reformatted screen is dirty or has input fields.
                if (cond) {
                    session.sendXYPrintC(0, y1, buff.toString(), 1, 0, 0, 3);
                } else if (currentField.isDirty() != true && currentField.getInputFields().size() == 0) {
                    session.sendXYPrintC(0, y1, buff.toString(), 1, 0, 0, 3);
                } else {
                    session.sendXYPrintC(0, y1, buff.toString(), 1, getMessageRow(), getMessageCol(), getMessageWidth());
                }
            }
        } catch (Exception e) {
            logger.system_out_write("TermLink Exception in sendReformattedTelnetTextToDevice: " + e);
        }
    }

    /**
     * Sends the single host position ii to the device. When that is all that changed, it only
     * updates GUI fields or the cursor.
     */
    private void sendScreenCharacter(ECLPS source, ECLFieldList eclfielelist, int x, int y, int ii, char[] chars, char[] raw, char[] extra, char[] attrs, int CursorRow, int CursorCol, int cursorPos) {
        try {
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            int rx = alarmConfig.getTerminalHeight(),
                    cx = alarmConfig.getTerminalWidth();
            logger.send_to_log("sendScreenCharacterToDevice: running...");
            // A recognized screen either takes the reformatted path or, if it no longer matches,
            // produces no update at all.
            if (isBlinking()) {
                screenRecognizer.updateVariable(source, ii, logger, hostTextPlane);
                if (hasReformattedFields()) {
                    reformatScreenFromHostEvent(source, ii, ii, chars, cursorPos);
                    return;
                } else if (screenRecognizer.matchesScreen(logger) == false) {
                    logger.send_to_log("sendScreenCharacterToDevice: Recognized screen not shown.");
                    return;
                }
            }

            boolean flag1 = false, flag2 = false;
            if (session.usesDialogs() && changedFields.size() > 0) {
                for (int j = 0; j < changedFields.size(); j++) {
                    DeviceSession.ScreenField g = (DeviceSession.ScreenField) changedFields.get(j);
                    // The range is inclusive at both ends, so a field at 10 with length 5 matches
                    // ii from 10 through 15.
                    if (ii >= g.getPadding() && ii <= g.getPadding() + g.getLength()) {
                        // For non-VT terminals the field start is used one lower as an index into
                        // chars. For VT the start is used as is and cursorPos is lowered by one,
                        // and that lowered value holds for every later field and check in this
                        // method.
                        String s = new String(chars, g.getPadding() - 1, g.getLength());
                        if (terminalType.startsWith("VT")) {
                            s = new String(chars, g.getPadding(), g.getLength());
                            cursorPos--;
                        }
                        g.setText(s);
                        int l = 0;
                        // The offset counts from the field start: with cursorPos 11 and start 10
                        // it is 2. A cursor outside the field gives 0.
                        if (cursorPos + 1 >= g.getPadding() && cursorPos + 1 <= g.getPadding() + g.getLength()) {
                            l = ((cursorPos + 1) - g.getPadding());
                        }
                        g.setColorCode(l);
                        session.sendFieldUpdate(g);
                        flag2 = l > 0;
                        flag1 = true;
                    } else if (g.getColorCode() > 0) {
                        g.setColorCode(0);
                        session.sendFieldUpdate(g);
                    } else if (cursorPos + 1 >= g.getPadding() && cursorPos + 1 <= g.getPadding() + g.getLength()) {
                        int k = (cursorPos + 1) - g.getPadding();
                        if (terminalType.startsWith("VT")) {
                            k--;
                        }
                        g.setColorCode(k);
                        session.sendFieldUpdate(g);
                        flag2 = k > 0;
                    }
                }

                // The changed field already shows its text and the cursor inside it, so nothing
                // else is drawn.
                if (flag1 && flag2) {
                    return;
                }
            }

            try {
                // x1 holds the row and y1 the column. On an ECL error both become -1, which fails
                // the window check below.
                x1 = source.ConvertPosToRow(ii);
                y1 = source.ConvertPosToCol(ii);
            } catch (ECLErr exception) {
                logger.system_out_write("TermLink ReformatListener ECL Error in sendScreenCharacterToDevice: " + exception.GetMsgText());
                x1 = -1;
                y1 = -1;
            }
            x2 = x1 - getStartRow();
            y2 = y1 - getStartCol();
            // Positions outside the device window only move the cursor, and not even that when the
            // cursor sits in a GUI field or has not moved.
            if (x2 < 1 || x2 > rx || y2 < 1 || y2 > cx) {
                if (flag2 || lastCursorPos == cursorPos) {
                    return;
                }
                setCursorAttributes(CursorRow, CursorCol, source.getShowCursor());
                session.setCursor(getMessageRow(), getMessageCol(), getMessageWidth());
                return;
            }
            fieldsDirty = false;
            attrCode = '\200';
            defaultChar2 = '\200';
            dirtyFlag = false;
            graphicsChanged = false;
            setCursorAttributes(CursorRow, CursorCol, source.getShowCursor());
            if (flag1 == false) {
                // ii is 1-based here, so the arrays are indexed at ii - 1. writeText takes the
                // column and then the row, both 0-based on the device.
                char[] ac = getScreenCharacter(eclfielelist, chars, raw, extra, attrs, ii - 1, y2 == 1, y2 == cx, y2 <= getCols());
                String s1 = new String(ac);
                session.sendXYPrintC(y2 - 1, x2 - 1, s1, 1, getMessageRow(), getMessageCol(), getMessageWidth());
                return;
            } else if (flag2 || lastCursorPos == cursorPos + 1) {
                return;
            }
            setCursorAttributes(CursorRow, CursorCol, source.getShowCursor());
            session.setCursor(getMessageRow(), getMessageCol(), getMessageWidth());
        } catch (Exception exception1) {
            logger.system_out_write("TermLink Exception in sendScreenCharacterToDevice: " + exception1);
        }
    }

    /**
     * Sends host positions from getPageStart(ii) up to one row width past getPageStart(cc) to the
     * device in chunks. It then refreshes the GUI tap spots and fields for the host rows touched.
     */
    private void sendScreenLines(ECLPS source, ECLFieldList eclfielelist, int x, int y, int ii, int cc, char[] chars,
                                 char[] raw, char[] extra, char[] attrs, int CursorRow, int CursorCol, int cursorPos) {
        try {
            int firstRow = -1, y3 = 0;
            int rx = alarmConfig.getTerminalHeight(),
                    cx = alarmConfig.getTerminalWidth();
            int cols = getCols();
            StringBuffer buff = new StringBuffer(0),
                    buff2 = new StringBuffer(0);
            int lastRow = -1;
            // Taken before recognition runs, so the check below can see a currentField that
            // recognition cleared.
            boolean cond = currentField != null;
            blankRun = 0;
            blankRunTotal = 0;
            int len = 0;
            reformatSent = false;

            logger.send_to_log("sendScreenLinesToDevice: running...");

            if (isBlinking()) {
                boolean isAllowed = isApiAllowed();
                if (isAllowed) {
                    boolean flag1 = processRecognition(source, chars, false, ii);
                    if (flag1 && !screenRecognizer.matchesScreen(logger) && !hasReformattedFields()) {
                        logger.send_to_log("sendScreenLinesToDevice: Recognized screen not shown.");
                        return;
                    }
                    logger.send_to_log("sendScreenLinesToDevice: Setting Screen Recognition to false.");
                    setDoScreenRecognition(false);
                }
                if (hasReformattedFields()) {
                    if (reformatSent) {
                        logger.send_to_log("sendScreenLinesToDevice: Reformatted Screen has already been sent to the device.");
                        return;
                    } else {
                        reformatScreenFromHostEvent(source, ii, cc, chars, cursorPos);
                        return;
                    }
                }
            }

            if (cond && (currentField == null)) {
                // Leaving a reformatted screen: resend the whole screen instead of only the changed lines.
                logger.send_to_log("sendEntireScreenToDevice: Forcing full screen update on transition from reformatted screen.");

                sendEntireScreenToDevice(source, eclfielelist, chars, raw, extra, attrs, CursorRow, CursorCol);
                return;
            }
            int startPos = getPageStart(ii);
            int endPos = getPageStart(cc) + getCols();
            fieldsDirty = false;
            attrCode = '\200';
            defaultChar2 = '\200';
            dirtyFlag = false;
            graphicsChanged = false;
            int startbyte = 0;
            boolean w_drawn = false;
            int firstLine = 0, lastLine = 0;
            // pos is 0-based, while ConvertPosToRow and ConvertPosToCol take pos + 1.
            for (int pos = startPos; pos < endPos; pos++) {
                int x2, y2;
                try {
                    x2 = source.ConvertPosToRow(pos + 1);
                    y2 = source.ConvertPosToCol(pos + 1);
                } catch (ECLErr exception) {
                    logger.system_out_write("TermLink ReformatListener ECL Error in sendScreenLinesToDevice: " + exception.GetMsgText());
                    x2 = -1;
                    y2 = -1;
                }
                // firstLine and lastLine are host rows, not device rows. They select which GUI
                // elements are replaced below.
                if (firstLine == 0) {
                    firstLine = x2;
                }
                lastLine = x2;
                int x3 = x2 - getStartRow();
                y3 = y2 - getStartCol();
                // Rows only grow with pos, so once past the device bottom nothing later can be
                // shown.
                if (x3 > rx) {
                    break;
                }
                if (x3 < 1 || x3 > rx || y3 < 1 || y3 > cx) {
                    continue;
                }
                if (firstRow < 0) {
                    firstRow = x3;
                    startbyte = pos;
                }
                if (x3 != lastRow) {
                    if (buff.length() > 0) {
                        // When the device is wider than the host, each finished row is padded with
                        // cx - cols filler cells. A 132-column device on an 80-column host adds
                        // 52.
                        if (cx > cols && y2 == 1) {
                            for (int i1 = cols; i1 < cx; i1++) {
                                buff.append(getScreenCharacter(eclfielelist,
                                        chars, raw, extra, attrs, 0, y3 == 1, y3 == cx, false));
                            }
                        }
                        // Text is sent in chunks of fewer than 450 characters.
                        if (buff2.length() - len + buff.length() - blankRunTotal < 450) {
                            buff2.append(buff);
                            len += blankRunTotal;
                        } else {
                            session.sendXYPrintC(0, firstRow - 1, buff2.toString(), 1, 0, 0, 3);
                            w_drawn = true;
                            buff2.setLength(0);
                            len = 0;
                            attrCode = '\200';
                            defaultChar2 = '\200';
                            dirtyFlag = false;
                            graphicsChanged = false;
                            // The held row did not fit. After the flush, pos steps back one host
                            // row so the row is classified again with the reset state.
                            pos -= getCols();
                            firstRow = -1;
                        }
                        buff.setLength(0);
                        blankRunTotal = 0;
                    }
                    lastRow = x3;
                    startbyte = pos;
                }
                buff.append(getScreenCharacter(eclfielelist, chars, raw, extra, attrs,
                        pos, y3 == 1, y3 == cx, true));
            }

            if (buff.length() > 0) {
                if (cx > cols) {
                    for (int ii1 = cols; ii1 < cx; ii1++) {
                        buff.append(getScreenCharacter(eclfielelist,
                                chars, raw, extra, attrs, 0, y3 == 1, y3 == cx, false));
                    }
                }
                // If the last row does not fit, buff2 is flushed and the last row is classified
                // again from startbyte.
                if ((buff2.length() - len) + buff.length() - blankRunTotal >= 450) {
                    session.sendXYPrintC(0, firstRow - 1, buff2.toString(), 1, 0, 0, 3);
                    w_drawn = true;
                    buff2.setLength(0);
                    attrCode = '\200';
                    defaultChar2 = '\200';
                    dirtyFlag = false;
                    graphicsChanged = false;
                    firstRow = lastRow;
                    for (int pos = startbyte; pos < endPos; pos++) {
                        int x2, y2;
                        try {
                            x2 = source.ConvertPosToRow(pos + 1);
                            y2 = source.ConvertPosToCol(pos + 1);
                        } catch (ECLErr exception1) {
                            logger.system_out_write("TermLink ReformatListener ECL Error in sendScreenLinesToDevice: " + exception1.GetMsgText());
                            x2 = -1;
                            y2 = -1;
                        }
                        int x3 = x2 - getStartRow();
                        y3 = y2 - getStartCol();
                        if (x3 > rx) {
                            break;
                        }
                        if (x3 >= 1 && x3 <= rx && y3 >= 1 && y3 <= cx) {
                            buff2.append(getScreenCharacter(eclfielelist,
                                    chars, raw, extra, attrs, pos, y3 == 1, y3 == cx, y3 <= cols));
                        }
                    }
                    if (cx > cols) {
                        for (int ii1 = cols; ii1 < cx; ii1++) {
                            buff2.append(getScreenCharacter(eclfielelist,
                                    chars, raw, extra, attrs, 0, y3 == 1, y3 == cx, false));
                        }
                    }
                } else {
                    buff2 = buff2.append(buff);
                }
            }
            if (buff2.length() > 0) {
                setCursorAttributes(CursorRow, CursorCol, source.getShowCursor());
                session.sendXYPrintC(0, firstRow - 1, buff2.toString(), 1, getMessageRow(), getMessageCol(), getMessageWidth());
                w_drawn = true;
            }
            // The cursor is moved only when no text went out and the cursor position changed.
            if (w_drawn == false && lastCursorPos != cursorPos) {
                setCursorAttributes(CursorRow, CursorCol, source.getShowCursor());
                session.setCursor(getMessageRow(), getMessageCol(), getMessageWidth());
            }
            if (session.isBackgroundPending()) {
                session.sendBackground(true, 100, 1, 0L, "[update_background]", session.isResumed());
            }
            if (session.isSharedSession()) {
                // The SLADMIN user gets no GUI tap spot or field processing.
                if (session.getUserId().equals("SLADMIN")) {
                    return;
                }
            }

            if (session.usesDialogs()) {
                ArrayList g = new ArrayList();
                ArrayList g2 = new ArrayList();
                if (autoUpdate == true && buttonList.size() > 0) {
                    int i2 = 0;
                    // The loop walks backwards so remove does not skip the element after a removed
                    // one.
                    for (i2 = buttonList.size() - 1; i2 >= 0; i2--) {
                        DeviceSession.TapSpot tapspot = (DeviceSession.TapSpot) buttonList.get(i2);
                        if (tapspot.getRow() >= firstLine && tapspot.getRow() <= lastLine) {
                            buttonList.remove(i2);
                            g.add(tapspot);
                        }
                    }
                }

                if ((guiFieldsEnabled == true || fieldMode > 0) && changedFields.size() > 0) {
                    int i2 = 0;
                    for (i2 = changedFields.size() - 1; i2 >= 0; i2--) {
                        DeviceSession.ScreenField screenField = (DeviceSession.ScreenField) changedFields.get(i2);
                        if (screenField.getRow() >= firstLine && screenField.getRow() <= lastLine) {
                            changedFields.remove(i2);
                            g2.add(screenField);
                        } else if (terminalType.equals("5250") && session.getConnection2().getFieldAttributes(screenField.getPadding() - 1) == null) {
                            changedFields.remove(i2);
                            g2.add(screenField);
                        }
                    }
                }

                if (g.size() > 0 || g2.size() > 0) {

                    session.sendRemoveItems(g2, g, null, null, null);
                }
                if (autoUpdate == true) {
                    processGUITapSpots2(firstLine, lastLine, chars, eclfielelist, getStartRow(), getStartCol(), rx, cx, getRows(), cols);
                }
                if (terminalType.equals("5250") || terminalType.equals("3270")) {
                    if (guiFieldsEnabled == true) {
                        processGuiFields5250(firstLine, lastLine, eclfielelist, chars, getStartRow(), getStartCol(), rx, cx, getRows(), cols, cursorPos);
                    }
                } else if (fieldMode > 0) {
                    processGuiFieldsVT(firstLine, lastLine, chars, raw, getStartRow(), getStartCol(), rx, cx, getRows(), cols, cursorPos);
                }
                // The SmartMenu request stays pending until a screen with buttons arrives. Only
                // then is host API 29 run and the flag cleared.
                if (smartMenuPending == true) {
                    if (buttonList.size() > 0) {
                        logger.send_to_log("sendScreenLinesToDevice: Processing pending Show SmartMenu Host API");
                        session.deviceCommand("29");
                        smartMenuPending = false;
                        return;
                    } else {
                        logger.send_to_log("sendScreenLinesToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
                        return;
                    }
                }
            }
            return;
        } catch (Exception exception2) {
            logger.system_out_write("TermLink Exception in sendScreenLinesToDevice: " + exception2);
        }
    }

    public void setRecognized(boolean flag) {
        recognized = flag;
    }

    public void setScreenCount(int queued) {
        screenCount = queued;
    }

    public void setRecognitionEnabled(boolean pages) {
        recognitionEnabled = pages;
    }

    public void setHostApiFlag(String RequestTag) {
        hostApiFlag = RequestTag;
    }

    public void setHostApiMode(String HostAction) {
        hostApiMode = HostAction;
    }

    protected void setCurrentField(ScreenRecognizer2.ScreenReformat currentField) {
        this.currentField = currentField;
    }

    /**
     * Derives the attribute flags for cursor position curpos, which is 1-based, so the arrays are
     * indexed at curpos - 1.
     */
    private void updateFieldState(ECLFieldList ecls, char[] chars, char[] raw, int curpos, boolean query) {
        ECLField fl = fieldAtPosition(ecls, curpos);
        // No field at the cursor counts as protected, with every other flag off.
        if (fl == null) {

            setProtectedField(true);
            setNumericField(false);
            setAtFieldStart(false);
            setHidden(false);
            setHighIntensity(false);
        } else {

            setProtectedField(fl.isProtected());
            setNumericField(fl.isNumeric());
            setAtFieldStart(fl.GetStart() == curpos);

            boolean hidden = (fl.getAttribute() & 0x40) == 0x40;
            int lastKind = getLastKind();

            // Kind 0 never hides and 8 follows the field's high intensity. Kind 9 tests bit 0x10
            // of the character unless the field attribute has bit 0x40, and any other value hides
            // when the raw character equals it.
            switch (lastKind) {
                default:
                    setHidden((raw[curpos - 1] == lastKind));
                    break;
                case 0:
                    setHidden(false);
                    break;
                case 8:
                    setHidden(fl.IsHighIntensity());
                    break;
                case 9:
                    setHidden(((byte) chars[curpos - 1] & 0x10) == 0x10 && !hidden);
                    break;
            }

            int messageState = getMessageState();
            // Same selection as for hidden, but kind 9 skips the field attribute test.
            switch (messageState) {
                default:
                    setHighIntensity((raw[curpos - 1] == messageState));
                    break;
                case 0:
                    setHighIntensity(false);
                    break;
                case 8:
                    setHighIntensity(fl.IsHighIntensity());
                    break;
                case 9:
                    setHighIntensity(((byte) chars[curpos - 1] & 0x10) == 0x10);
                    break;
            }
        }

        if ((alarmConfig.isDebugOia())) {
            refreshOiaCursor(query);
        }
    }

    private void setAtFieldStart(boolean flag) {
        atFieldStart = flag;
    }

    public void setHighIntensity(boolean flag) {
        highIntensity = flag;
    }

    private void setNumericField(boolean flag) {
        numericField = flag;
    }

    protected boolean isCursorOnNumericField() {
        return numericField;
    }

    private void setProtectedField(boolean flag) {
        protectedField = flag;
    }

    public void setHidden(boolean flag) {
        hidden = flag;
    }

    protected void setVtScreen(DSVT Vt) {
        dataStream = Vt;
    }

    private void setCursorVisible(boolean flag) {
        cursorVisible = flag;
    }

    protected void setQueued(boolean flag) {
        queued = flag;
    }

    public void setDoScreenRecognition(boolean dorecognition) {
        logger.send_to_log("setDoScreenRecognition: Setting to " + dorecognition);
        allowApi = dorecognition;
    }

    /**
     * Only ever turns Enhanced RLE on, and false leaves it as it is. The log line appears only on
     * the first switch.
     */
    public void setEnhancedRle(boolean rle) {
        if (rle == true) {
            if (!enhancedRle) {
                logger.send_to_log("TermLink session is now configured for Enhanced RLE support.");
            }
            enhancedRle = true;
        }
    }

    private void setTextMode(boolean flag) {
        textMode = flag;
    }

    public void setHostApiAvailable(boolean flag) {
        hostApiAvailable = flag;
    }

    /**
     * Sets autoUpdate, which decides whether sendScreenLines replaces tap spots.
     */
    protected void setSendFields(boolean flag) {
        autoUpdate = flag;
    }

    /**
     * Sets guiFieldsEnabled, which decides whether 5250 and 3270 GUI fields are processed.
     */
    protected void setSendLines(boolean onlyIfNewContent) {
        guiFieldsEnabled = onlyIfNewContent;
    }

    /**
     * A fieldMode above 0 enables VT GUI field processing and removal of changed fields.
     */
    protected void setPendingLines(int mode) {
        fieldMode = mode;
    }

    protected void setHostName(String HostName) {
        hostName = HostName;
    }

    protected void setSendAll(boolean checkTimeout) {
        debugEnabled = checkTimeout;
    }

    private void setRows(int queued) {
        rowCount = queued;
    }

    protected void setFillChar(char separator) {
        fillChar = separator;
    }

    public void setLongMode(boolean flag) {
        longMode = flag;
    }

    /**
     * Stores the 0-based position of the given row and column. ECLPS positions start at 1, so row
     * 2, column 1 on an 80-column screen gives 81, stored as 80. A non-positive result keeps the
     * previous value, and an error resets it to 1.
     */
    public void setHostApiLocation(int location, int separator) {
        try {
            int pos = eclPs.ConvertRowColToPos(location, separator);
            if (pos > 0) {
                hostApiLocation = pos - 1;
            }
        } catch (Exception exception) {
            logger.system_out_write("TermLink ReformatListener setHostAPILocation() could not ConvertRowColToPos(" + location + ", " + separator + ")");
            hostApiLocation = 1;
        }
    }

    /**
     * Integer.decode accepts decimal, 0x, # and leading-0 octal forms, so "126", "0x7E" and "#7E"
     * all give '~'. The result is narrowed to a char. Any parse failure, null included, falls back
     * to '~'.
     */
    public void setHostApiSeparator(String int1) {
        try {
            hostApiSeparator = (char) Integer.decode(int1).intValue();
        } catch (Exception exception) {
            logger.system_out_write("TermLink ReformatListener setHostAPISeparator() could not Integer.decode(" + int1 + ")");
            hostApiSeparator = '~';
        }
    }

    public void setHostApiList(ArrayList hostApiList) {
        this.fieldList = hostApiList;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private void setInputIndex(int startbyte) {
        inputIndex = startbyte;
    }

    private void setFieldLength(int endbyte) {
        fieldLength = endbyte;
    }

    private void setFieldStart(int fieldStart) {
        this.fieldStart = fieldStart;
    }

    public void setMessageText(String message) {
        this.messageText = message;
    }

    private void setScreenFlag(boolean flag) {
        screenFlag = flag;
    }

    /**
     * Negative counts are clamped to 0.
     */
    private void setScrollLimit(int scrollCount) {
        if (scrollCount < 0) {
            scrollCount = 0;
        }
        scrollLimit = scrollCount;
    }

    /**
     * Negative offsets are clamped to 0.
     */
    private void setScrollOffset(int scrollTimeout) {
        if (scrollTimeout < 0) {
            scrollTimeout = 0;
        }
        scrollOffset = scrollTimeout;
    }

    protected int getLastIndex() {
        return lastKeyIndex;
    }

    /** The hidden-field display kind: the beep-after-inhibited setting stored by setMode. */
    private int getLastKind() {
        return mode;
    }

    /** Alarms need one of the alarm methods found at start (alarmMode2 1 to 3). */
    private boolean isAlarmAllowed() {
        return alarmMode2 != 0;
    }

    /** setRecognitionEnabled stores whether the screen and connection allow color. */
    private boolean isHighlightingEnabled() {
        return recognitionEnabled;
    }

    /** setSendPending stores whether the viewport is locked. */
    private boolean isReformatNeeded() {
        return sendPending;
    }

    /** Swaps the foreground and background halves of a color attribute. */
    private char reverseColor(char attr) {
        return (char) (((attr & 0x0f) << 4) | ((attr >> 4) & 0x0f));
    }

    private void setLastKeyIndex(int lastKeyIndex) {
        this.lastKeyIndex = lastKeyIndex;
    }

    protected void setOiaListener(EclOiaStatusListener oiaListener) {
        this.oiaListener = oiaListener;
    }

    public void setHostApiEnabled(boolean flag) {
        blinking = flag;
    }

    protected void setScreenChanged(boolean flag) {
        screenChanged = flag;
    }

    public void resetRequestCount() {
        requestCount = 0;
    }

    /**
     * Turning the redraw on sets bufferState to 1 and apiCallCount to getCols() times
     * getRows(). Turning it off leaves both unchanged.
     */
    protected void setFullRedraw(boolean flag) {
        fullRedraw = flag;
        if (fullRedraw) {
            bufferState = 1;
            apiCallCount = getCols() * getRows();
        }
    }

    public void setLimitCount(int limitTimeout) {
        limitCount = limitTimeout;
    }

    protected void setModeName(String flag) {
        modeName = flag;
    }

    /**
     * Combines the two values as high * 16 + low, so 3 and 10 give 58. Nothing changes if either
     * value is -1 or both are equal.
     */
    protected void buildHostKey(int low, int high) {
        if (low != -1 && high != -1 && low != high) {
            hostKey = (char) (high * 16 + low);
        }
    }

    /**
     * A VT-UTF8 terminal type keeps UTF-8 on whatever flag is.
     */
    public void setUtf8Enabled(boolean flag) {
        utf8Enabled = flag;
        setUtf8(terminalType.equals("VT-UTF8") || flag);
    }

    public void setAutoRefresh(boolean flag) {
        autoRefresh = flag;
    }

    protected void setRefreshEnabled(boolean flag) {
        refreshEnabled = flag;
    }

    private void setUtf8(boolean flag) {
        utf8 = flag;
    }

    /**
     * Stored 0-based, so row 1 becomes 0.
     */
    public void setPromptRow(int promptField) {
        promptRow = promptField - 1;
    }

    public void setSendPending(boolean flag) {
        this.sendPending = flag;
    }

    /**
     * Stored 0-based, so column 1 becomes 0.
     */
    public void setPromptCol(int promptPos) {
        promptCol = promptPos - 1;
    }

    private void setCols(int int1) {
        columnCount = int1;
    }
}
