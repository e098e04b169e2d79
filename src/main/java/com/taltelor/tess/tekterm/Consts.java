package com.taltelor.tess.tekterm;

/**
 * Message codes, bundle parameter keys, preference keys and their defaults for the terminal.
 */
public class Consts
{
	/**
	 * How much to offset the keycodes
	 * 
	 */
        public final static int KEYCODE_OFFSET = 10485760;
                
	/**
	 * Broadcast intent for data capture.
	 */
	public final static String CAPTURE_INTENT = "com.zebra.ses.tekterm.DATACAPTURE";	

	// UI Look
	public final static int MSG_INVALIDATE = 0;	
        /**
         * Message codes are fixed offsets from MSG_INVALIDATE (0), currently 0 to 26. A new code
         * needs the next unused offset (27) so that no two messages share a value.
         */
        public final static int MSG_TESS_SHOW_KEYBOARD = MSG_INVALIDATE + 1;
	public final static int MSG_TESS_SET_INPUTTYPE = MSG_INVALIDATE + 2;
	public final static int MSG_TESS_SHOW_WORKING = MSG_INVALIDATE + 3;
	public final static int MSG_TESS_ALERT = MSG_INVALIDATE + 4;
	public final static int MSG_TESS_UPDATE_CURSORPOS = MSG_INVALIDATE + 5;
	public final static int MSG_TESS_SHOW_FKEYS = MSG_INVALIDATE + 6;
	public final static int MSG_RESETPOSITION = MSG_INVALIDATE + 7; 
	public final static int MSG_DRAW_TEXT = MSG_INVALIDATE + 8;
	public final static int MSG_DRAW_CURSOR = MSG_INVALIDATE + 9;
	public final static int MSG_TESS_LOCK_H = MSG_INVALIDATE + 10;
	public final static int MSG_TESS_SHOW_CURSOR = MSG_INVALIDATE + 11;
	public final static int MSG_TESS_CLEAR_SCREEN = MSG_INVALIDATE + 12; 
	/**
	 * HEY_YOU, ADVISORY and UNIMPLEMENTED all use the same "message" bundle key; only the message
	 * code tells them apart.
	 */
	public final static int MSG_TESS_HEY_YOU = MSG_INVALIDATE + 13; 
	/** "message" (String)*/
	public final static String MSG_TESS_HEY_YOU_PARAM_MESSAGE = "message";
	/** "responseSize" (int)*/
	public final static String MSG_TESS_HEY_YOU_PARAM_RESPONSE_SIZE = "responseSize";
	public final static int MSG_TESS_ADVISORY = MSG_INVALIDATE + 14; 
	/** "message" (String)*/
	public final static String MSG_TESS_ADVISORY_PARAM_MESSAGE = "message";
	/** "fg" (int)*/
	public final static String MSG_TESS_ADVISORY_PARAM_FG = "fg";
	/** "bg" (int)*/
	public final static String MSG_TESS_ADVISORY_PARAM_BG = "bg";
	/** HDC M 9*/
	public final static int MSG_TESS_VIBRATE = MSG_INVALIDATE + 15;
	/** "dutyCycle" (int)*/
	public final static String MSG_TESS_VIBRATE_PARAM_DUTY_CYCLE = "dutyCycle";
	/** "count" (int)*/
	public final static String MSG_TESS_VIBRATE_PARAM_COUNT = "count";
	/** "time" (int)*/
	public final static String MSG_TESS_VIBRATE_PARAM_TIME = "time";
	/** HDC Z 20 HDZ 20 */
	public final static int MSG_TESS_SOUND = MSG_INVALIDATE + 16;
	/** "sound" (int)*/
	public final static String MSG_TESS_SOUND_PARAM_SOUND = "sound";
	/** HDC V x */
	public final static int MSG_TESS_SCANNER_ENABLE = MSG_INVALIDATE + 17;
	/** "enabled" (boolean)*/
	public final static String MSG_TESS_SCANNER_ENABLE_PARAM_ENABLED = "enabled";
	/** HDC C 7*/
	public final static int MSG_TESS_BELL = MSG_INVALIDATE + 18;
	/** "isError" (boolean)*/
	public final static String MSG_TESS_BELL_PARAM_IS_ERROR = "isError";
	/** Inform when received message can't be interpreted*/
	public final static int MSG_TESS_UNIMPLEMENTED = MSG_INVALIDATE + 19;
	/** "message" (String)*/
	public final static String MSG_TESS_UNIMPLEMENTED_PARAM_MESSAGE = "message";
	/** "cmd" (String)*/
	public final static String MSG_TESS_UNIMPLEMENTED_PARAM_HOST_CMD = "cmd";
	/** Inform when connected to the host*/
	public final static int MSG_TESS_CONNECTED = MSG_INVALIDATE + 20;
	/** Inform when lost connection to the host or failed to restore lost connection*/
	public final static int MSG_TESS_DISCONNECTED = MSG_INVALIDATE + 21;
	/** Inform when connection to the host failed*/
	public final static int MSG_TESS_CONNECT_FAILED = MSG_INVALIDATE + 22;
	/** print */
	public final static int MSG_TESS_PRINT = MSG_INVALIDATE + 23;
	/** "printFileName" (String)*/
	public final static String MSG_TESS_PRINT_FILE_NAME = "printFileName";
	/** Inform when we need to show the numeric pad **/
	public final static int MSG_TESS_SHOW_NUMPAD = MSG_INVALIDATE + 24;
	/** Inform when we need to show the numeric + symbol pad **/
	public final static int MSG_TESS_SHOW_NUMSYM = MSG_INVALIDATE + 25;
	/**
	 * Highest code in use: 26.
	 */
	public final static int MSG_INVALIDATE_STATUSBAR = MSG_INVALIDATE + 26;

	/**
	 * DEF_MODE is MODE_TESS.
	 */
	public final static int MODE_TESS   = 0;
	public final static int MODE_VT220  = 1;

	// Themes.
    public final static int THEME_CLASSIC = 0;

    // Preferences
    public final static String PREFERENCES = "tek-term";

    /**
     * These keys are stored under the "tek-term" preferences name. Some coincide with Config key
     * strings.
     */
    public final static String PREF_TITLE    = "title";

    // Host connection.
    public final static String PREF_HOST     = "host";          // Host hostname
    public final static String PREF_ID       = "id";            // Host ID
    public final static String PREF_PORT     = "port";          // Host port
    public final static String PREF_ROWS     = "rows";          // Screen rows
    public final static String PREF_COLS     = "cols";          // Screen columns
    public final static String PREF_PAGES    = "pages";         // Screen pages

    // Menu options
    public final static String PREF_MODEL    = "model";         // Host model
    public final static String PREF_SOFTWARE = "software";      // Host software id
    public final static String PREF_FONTSIZE = "fontsize";      // FontSize
    public final static String PREF_THEME    = "theme";         // Theme

    // Printing
    public final static String PREF_PRINTERIP   = "printer_ip";
    public final static String PREF_PRINTERPORT = "printer_port";

    // Miscellaneous
    public final static String PREF_TTS      = "tts";           // Text to speech
    public final static String PREF_ORIENTATION = "orientation";// Orientation
    public final static String PREF_STAYON   = "stay_on";       // Stay on
    public final static String PREF_FORCECAPS= "caps";          // Force caps
    /**
     * "debug" here differs from Config.TESS_DEBUG ("debug_network_traffic").
     */
    public final static String PREF_DEBUG    = "debug";         // Debugging
    public final static String PREF_MODE     = "termmode";      // Mode TESS or VT220?
    public final static String PREF_XOFFSET  = "xoffset";       // X offset

    // Admin Mode
    public final static String PREF_ADMINMODE   = "admin_mode";             // Admin mode
    public final static String PREF_ADMINPASS   = "admin_password";         // Admin password

    // Tek-Droid
    public final static String PREF_VALIDNUMS   = "valid_nums";             // Valid numbers
    public final static String PREF_ENTRYINVIEW = "entryinview";            // Entry in view
    public final static String PREF_TEKUI       = "tekui";                  // User Interface
    public final static String PREF_FUNCKEYS    = "showfkeys";              // Show function keys

    // Macros
    public final static String PREF_USER_PARAM  = "user_parameter";

    // Defaults
    public final static String DEF_TITLE     = "Tek-Droid";
    public final static String DEF_HOST      = "localhost";
    public final static int DEF_ID = 1;
    public final static int DEF_PORT = 9999;
    /**
     * Defaults here are 16 x 30, but Config seeds 10 x 26.
     */
    public final static int DEF_ROWS = 16;
    public final static int DEF_COLS = 30;
    public final static int DEF_PAGES = 16;

    // Host
    public final static int DEF_MODEL        = 28;
    /**
     * An int, whereas Config stores TESS_MODEL_UI as the string "SL TEK".
     */
    public final static int DEF_MODELUI      = 248;
    public final static int DEF_SOFTWARE     = 70;

    // Menu options
    public final static int DEF_FONTSIZE     = 0;
    public final static int DEF_THEME        = 0;

    // Printing
    public final static String DEF_PRINTERIP = "192.168.0.1";
    public final static int DEF_PRINTERPORT = 6101;

    // Miscellaneous
    public final static boolean DEF_TTS      = true;
    public final static int DEF_ORIENTATION  = 0;
    public final static boolean DEF_STAYON   = true;
    /**
     * true here, but Config seeds TESS_FORCECAPS as false.
     */
    public final static boolean DEF_FORCECAPS= true;
    public final static boolean DEF_DEBUG    = false;
    public final static int DEF_MODE         = MODE_TESS;
    public final static int DEF_XOFFSET      = 0;

    // Admin Mode
    public final static boolean DEF_ADMINMODE       = false;
    public final static String DEF_ADMINPASS        = "zebra";

    // Tek-Droid
    public final static String DEF_VALIDNUMS        = "0123456789+%*/.$"; // No minus or comma.
    public final static boolean DEF_ENTRYINVIEW     = true;
    public final static boolean DEF_TEKUI           = false;
    public final static boolean DEF_FUNCKEYS        = false;

    // Macros
    public final static int DEF_USER_PARAM  = 0;

    /**
     * Keycodes for various tess values
     *
     */
    public final static int KEYCODE_F1               = 1;
    /**
     * F1 to F12 are 1 to 12, so function key n has code n.
     */
    public final static int KEYCODE_F12              = 12;
    /**
     * 72 is the character code of 'H'.
     */
    public final static int KEYCODE_H                = 72;	
}
