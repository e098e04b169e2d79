package com.taltelor.VTCL;

/**
 * Message ids and their parameter keys. Ids 10, 13 to 15 and 19 are not assigned here.
 */
public class Consts {
    
	/**
	 * Implement editors UI commands
	 */
	public static final int MSG_INVALIDATE = 0;
	/**
	 * Need to show the keyboard
	 */
	public static final int MSG_VT_SHOW_KEYBOARD = 1;
	/**
	 * Sets the input type
	 */
	public static final int MSG_VT_SET_INPUTTYPE = 2;
	/**
	 * Implement editors UI commands
	 */
	public static final int MSG_VT_SHOW_WORKING = 3;
	/**
	 * Perform an alert notification to the user
	 */
	public static final int MSG_VT_ALERT = 4;
	/**
	 * Updated cursor position
	 */
	public static final int MSG_VT_UPDATE_CURSORPOS = 5;
	
	public static final int MSG_VT_SHOW_FKEYS = 6;
	
	public static final int MSG_RESETPOSITION = 7;
	
	public static final int MSG_DRAW_TEXT = 8;
	public static final int MSG_DRAW_CURSOR = 9;

	public static final int MSG_VT_SHOW_CURSOR = 11;

	public static final int MSG_VT_CLEAR_SCREEN = 12;
	
	public static final int MSG_VT_SOUND = 16;
	/**
	 * Each PARAM constant is named after the message id above it.
	 */
	public static final String MSG_VT_SOUND_PARAM_SOUND = "sound";
	
	public static final int MSG_VT_SCANNER_ENABLE = 17;
	public static final String MSG_VT_SCANNER_ENABLE_PARAM_ENABLED = "enabled";
	
	public static final int MSG_VT_BELL = 18;
	public static final String MSG_VT_BELL_PARAM_IS_ERROR = "isError";
	public static final int MSG_VTACL_CONNECTED = 20;
	public static final int MSG_VTACL_DISCONNECTED = 21;
	public static final int MSG_VTACL_CONNECT_FAILED = 22;
	
	public static final int MSG_VT_PRINT = 23;
	/**
	 * Same text as Config.VT_PRINT_FILE_NAME.
	 */
	public static final String MSG_VT_PRINT_FILE_NAME = "printFileName";
	
	public static final int MSG_VT_SHOW_NUMPAD = 24;
	public static final int MSG_VT_SHOW_NUMSYM = 25;
	
	public static final int MSG_DELAYED_INVALIDATE = 26;
	
	// Usable Preference Keys
	public static final String PREF_ROWS = "rows";
	/**
	 * Same strings as Config.VT_ROWS and Config.VT_COLS.
	 */
	public static final String PREF_COLS = "cols";
	
	//Default Values
	public static final int DEF_ROWS = 16;
	/**
	 * The Config constructor does not use these; it defaults to 24 by 80.
	 */
	public static final int DEF_COLS = 30;
}
