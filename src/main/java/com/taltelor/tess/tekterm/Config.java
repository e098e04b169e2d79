/*
 * Holds the terminal's settings as named properties on top of com.taltelor.common.Config. The
 * string constants are the property keys, and the constructor stores a default for most of them
 * through setProperty. The typed getters read values back through getPropertyInt,
 * getPropertyBoolean and getPropertyString. Colors are stored as the small integer codes of the
 * COLOR_* table, and getTessColor passes those codes through unchanged. For keys the constructor
 * leaves unset, such as the host name and the cursor emulation flag, the fallback comes from the
 * default passed in the getter.
 */
package com.taltelor.tess.tekterm;

/**
 * Property storage and lookup come from the base class, so every setProperty and getProperty* call
 * in this class reads and writes that shared store.
 */
public class Config extends com.taltelor.common.Config
{
    /**
     * Each constant below is a lookup key, and the string on the right is what is stored and
     * searched for. Renaming a Java constant changes nothing at run time, but changing a string
     * breaks lookups of any value stored under the old string.
     */
    public final static String TESS_HOST                 = "host";          // Host hostname
    public final static String TESS_HOST_PORT            = "port";          // Host port
    public final static String TESS_ID                   = "id";            // Host ID
    public final static String TESS_ROWS                 = "rows";          // Screen rows
    public final static String TESS_COLS                 = "cols";          // Screen columns
    public final static String TESS_PAGES                = "pages";         // Screen pages

    public final static String TESS_MODEL                = "model";         // Host model
    public final static String TESS_MODEL_UI             = "modelui";       // Terminal model
    public final static String TESS_SOFTWARE             = "software";      // Host software id
    public final static String TESS_TTS                  = "tts";           // Text to speech
    public final static String TESS_ORIENTATION          = "orientation";   // Orientation
    public final static String TESS_STAYON               = "stay_on";       // Stay on
    public final static String TESS_FORCECAPS            = "caps";          // Force caps
    /**
     * The key string is "debug_network_traffic", not "debug" as in Consts.PREF_DEBUG, so the two
     * constants address different properties.
     */
    public final static String TESS_DEBUG                = "debug_network_traffic";          // Debug logging
    /**
     * The constructor stores no default for this key.
     */
    public final static String TESS_DEBUG_LEVEL          = "debug_level";            // Debug log level
	public final static String TESS_MAX_LOG_FILE_SIZE   = "max_log_file_size";      // Max log file size
    public final static String TESS_XOFFSET              = "xoffset";       // X offset
    public final static String TESS_ENTRYINVIEW          = "entryinview";   // Entry in view
    public final static String TESS_TEKUI                = "tekui";         // Tek UI
    public final static String TESS_FUNCKEYS             = "showfkeys";     // Show function keys
    public final static String TESS_QWERTYKEYS           = "showqwerty";     // Show QWERTY keys
    public final static String TESS_NUMBERKEYS           = "shownumber";     // Show number keys
    public final static String TESS_BLINK_CURSOR         = "blink_cursor";  // Cursor blinks.
    public final static String TESS_BLOCK_CURSOR         = "block_cursor";  // Cursor is block by default, unless turned off.
    public final static String TESS_CURSOR_COLOR_BG      = "cursor_color";
    public final static String TESS_CURSOR_COLOR_FG      = "cursor_foreground_color";
    public final static String TESS_BACKGROUND_COLOR     = "background_color";
    public final static String TESS_FOREGROUND_COLOR     = "foreground_color";
    public final static String TESS_REVERSE_BACKGROUND   = "reverse_background_color";
    public final static String TESS_REVERSE_FOREGROUND   = "reverse_foreground_color";
    public final static String TESS_FOCUS_BACKGROUND     = "focus_background_color";
    public final static String TESS_ENABLE_FOCUS_COLORS  = "enable_focus_colors";
    public final static String TESS_FOCUS_FOREGROUND     = "focus_foreground_color";
    public final static String TESS_EDIT_BACKGROUND      = "edit_background_color";
    public final static String TESS_EDIT_FOREGROUND      = "edit_foreground_color";
    public final static String TESS_BACKGROUND_BUTTON    = "background_button";
    public final static String TESS_FOREGROUND_BUTTON    = "foreground_button";
    public final static String TESS_ADVISORY_BACKGROUND  = "advisory_background";
    public final static String TESS_ADVISORY_FOREGROUND  = "advisory_foreground";
    public final static String TESS_LOCK_B_BACKGROUND    = "lock_b_background";
    public final static String TESS_LOCK_B_FOREGROUND    = "lock_b_foreground";
    public final static String TESS_LOCK_H_BACKGROUND    = "lock_h_background_color";
    public final static String TESS_LOCK_H_FOREGROUND    = "lock_h_foreground";
    public final static String TESS_UNLOCKED_ENABLE      = "unlocked_enable";
    public final static String TESS_UNLOCKED_BACKGROUND  = "unlocked_background_color";
    public final static String TESS_UNLOCKED_FOREGROUND  = "unlocked_foreground";
    public final static String TESS_HEY_YOU_BACKGROUND   = "hey_you_background_color";
    public final static String TESS_HEY_YOU_FOREGROUND   = "hey_you_foreground";
    /**
     * Read back by getFillCharacter, which uses only the first character of the stored string.
     */
    public final static String TESS_FILL_CHARACTER       = "fill_character";
    public final static String TESS_SESSION_AUTO_RECONNECT  = "session_auto_reconnect";
    /**
     * The constructor stores no default for this key.
     */
    public final static String TESS_CLOSE_SLSESSION_ON_DISCONNECT = "close_slsession_on_disconnect";
    public final static String TESS_CODE_PAGE            = "code_page";
    /**
     * The constructor stores no default for this key, so getEmulateCursor falls back to true.
     */
    public final static String TESS_EMULATE_CURSOR       = "emulate_cursor";
	public final static String TESS_CLIENT_VERSION       = "client_version";
	public final static String TESS_LOG_FILE_NAME = "log_file_name";
	public final static String TESS_LOG_TO_STDOUT_ALSO = "log_to_stdout_also";

	// Print
	public final static String TESS_BINARY_PRINT = "printBinaryData";
	/**
	 * The constructor stores no default for this key, and getPrintFileName passes no fallback.
	 */
	public final static String TESS_PRINT_FILE_NAME = "printFileName";
	
	// Scanner
	public final static String TESS_SCANNER_CONTINUE_IN_NEXT_FIELD = "scanner_continue_in_next_field";
	public final static String TESS_SCANNER_APPEND_ENTER = "scanner_append_enter";
	public final static String TESS_SCANNER_APPEND_F0 = "scanner_append_f0";
	public final static String TESS_SCANNER_MIXED_AIAG = "scanner_mixed_aiag";
	public final static String TESS_SCANNER_REJECT_IF_ALPHA = "scanner_reject_if_alpha";
	public final static String TESS_SCANNER_BEAM_LOCKOUT = "scanner_beam_lockout";

	// Fields
	public final static String TESS_FIELDS_FIELD_ORDER  = "field_order";
	public final static String TESS_FIELDS_ENTER_TO_F0  = "enter_to_f0";
	public final static String TESS_FIELDS_ENTER_ON_ARROW  = "enter_on_arrow";
	public final static String TESS_FIELDS_VALID_NUMS    = "valid_nums";
	public final static String TESS_FIELDS_ENTRY_MODE = "entry_mode";

	//Ping
	public final static String TESS_PPP_TIMEOUT = "ppp_timeout";
	
    /**
     * @see com.taltelor.common.Config#getConfigURL()
     */
    protected String getConfigURL() {
        return "";
    }

    public Config()
    {
        // The constructor stores no default for TESS_HOST, TESS_EMULATE_CURSOR, TESS_DEBUG_LEVEL,
        // TESS_MAX_LOG_FILE_SIZE or TESS_PRINT_FILE_NAME. Reading those keys depends on the
        // getter's own fallback or on the base class.
        setProperty(TESS_HOST_PORT, 9999);
        setProperty(TESS_ID, 1);
        // A 10 by 26 screen, which differs from Consts.DEF_ROWS and Consts.DEF_COLS (16 and 30).
        // Code reading from Consts instead of this property gets a different size.
        setProperty(TESS_ROWS, 10);
        setProperty(TESS_COLS, 26);
        setProperty(TESS_PAGES, 16);
        setProperty(TESS_MODEL, 200);
        setProperty(TESS_MODEL_UI, "SL TEK");
        setProperty(TESS_SOFTWARE, 70);
        setProperty(TESS_TTS, true);
        setProperty(TESS_ORIENTATION, 0);
        setProperty(TESS_STAYON, true);                 // stay on
        setProperty(TESS_DEBUG, false);
        setProperty(TESS_XOFFSET, 0);

        // Numerics are allowed everywhere by default.
        setProperty(TESS_FIELDS_VALID_NUMS, "0123456789+-%*/.,$");
        setProperty(TESS_FIELDS_ENTRY_MODE, 10);

        setProperty(TESS_ENTRYINVIEW, true);            // Entry in view enabled by default.
        setProperty(TESS_TEKUI, false);                 // SLTek UI

        setProperty(TESS_FUNCKEYS, false);              // Disable Function keys by default.
        setProperty(TESS_QWERTYKEYS, false);            // Disable Qwerty keys by default.
        // Stored as the string "none", unlike the boolean function key and QWERTY key flags above
        // it.
        setProperty(TESS_NUMBERKEYS, "none");           // Hide number keys by default.
        setProperty(TESS_BLINK_CURSOR, false);
        setProperty(TESS_BLOCK_CURSOR, true);
        // Color properties hold integer codes from the COLOR_* table below. Here BLUE is 1 and
        // WHITE is 7. The static fields are set when the class loads, before any constructor reads
        // them.
        setProperty(TESS_CURSOR_COLOR_BG,    COLOR_BLUE);    // Mobile TESS Default Blue Cursor
        setProperty(TESS_CURSOR_COLOR_FG,    COLOR_WHITE);

        setProperty(TESS_BACKGROUND_COLOR,        COLOR_WHITE);
        setProperty(TESS_FOREGROUND_COLOR,        COLOR_BLACK);
        setProperty(TESS_REVERSE_BACKGROUND,      COLOR_BLACK);
        setProperty(TESS_REVERSE_FOREGROUND,      COLOR_WHITE);
        setProperty(TESS_BACKGROUND_BUTTON,       COLOR_SILVER);
        setProperty(TESS_FOREGROUND_BUTTON,       COLOR_BLACK);

        // The focus colors on the next lines are stored even while this flag is false. Turning on
        // the highlight therefore needs only the flag, and the yellow and black pair is then
        // already in place.
        setProperty(TESS_ENABLE_FOCUS_COLORS, false);

        setProperty(TESS_FOCUS_BACKGROUND,  COLOR_YELLOW);
        setProperty(TESS_FOCUS_FOREGROUND,  COLOR_BLACK);

        setProperty(TESS_EDIT_BACKGROUND,         COLOR_WHITE);
        setProperty(TESS_EDIT_FOREGROUND,         COLOR_BLACK);

        setProperty(TESS_ADVISORY_BACKGROUND,     COLOR_WHITE);
        setProperty(TESS_ADVISORY_FOREGROUND,     COLOR_BLACK);

        setProperty(TESS_LOCK_B_BACKGROUND,       COLOR_GREEN);
        setProperty(TESS_LOCK_B_FOREGROUND,       COLOR_BLACK);

        setProperty(TESS_LOCK_H_BACKGROUND,       COLOR_YELLOW);
        setProperty(TESS_LOCK_H_FOREGROUND,       COLOR_BLACK);

        // Same pattern as the focus colors: the green and black pair is stored while the enable
        // flag stays false.
        setProperty(TESS_UNLOCKED_ENABLE, false);
        setProperty(TESS_UNLOCKED_BACKGROUND, COLOR_GREEN);
        setProperty(TESS_UNLOCKED_FOREGROUND, COLOR_BLACK);

        setProperty(TESS_HEY_YOU_BACKGROUND,   COLOR_BLACK);
        setProperty(TESS_HEY_YOU_FOREGROUND,   COLOR_WHITE);

        setProperty(TESS_SESSION_AUTO_RECONNECT, true);
        // Stored as a charset name string. The constructor gives no getter for it, so it is read
        // by key through the base class.
        setProperty(TESS_CODE_PAGE, "ISO-8859-1");

        // A one-character string, which getFillCharacter turns into a char.
        setProperty(TESS_FILL_CHARACTER, ".");

        setProperty(TESS_FORCECAPS, false);
        setProperty(TESS_FIELDS_ENTER_ON_ARROW, true);
		setProperty(TESS_CLIENT_VERSION, "9.1.43913.0");

		setProperty(TESS_BINARY_PRINT, false);

		setProperty(TESS_SCANNER_CONTINUE_IN_NEXT_FIELD, true);
		setProperty(TESS_SCANNER_APPEND_ENTER, true);
		setProperty(TESS_SCANNER_APPEND_F0, false);
		setProperty(TESS_SCANNER_MIXED_AIAG, false);
		setProperty(TESS_SCANNER_REJECT_IF_ALPHA, false);
		setProperty(TESS_SCANNER_BEAM_LOCKOUT, false);

		setProperty(TESS_FIELDS_FIELD_ORDER, true);
		setProperty(TESS_PPP_TIMEOUT, 0);
    }

    /**
     * The codes run 0 to 15, one per color, and are what every color property in the constructor
     * holds. They are not final, so assigning a new value changes the default only for Config
     * objects built after that assignment.
     */
    public static int COLOR_BLACK = 0;
    public static int COLOR_BLUE = 1;
    public static int COLOR_GREEN = 2;
    public static int COLOR_TURQUOISE = 3;
    public static int COLOR_RED = 4;
    public static int COLOR_PINK = 5;
    public static int COLOR_YELLOW = 6;
    public static int COLOR_WHITE = 7;
    public static int COLOR_GRAY = 8;
    public static int COLOR_MAROON = 9;
    public static int COLOR_DARK_GREEN = 10;
    public static int COLOR_OLIVE = 11;
    public static int COLOR_DARK_BLUE = 12;
    public static int COLOR_PURPLE = 13;
    public static int COLOR_TEAL = 14;
    public static int COLOR_SILVER = 15;

	/**
	 * These getters pass no fallback. What they return for a missing key is decided by the base
	 * class, but every key they read is stored in the constructor.
	 */
	public int getBackgroundColor() { return getPropertyInt(TESS_BACKGROUND_COLOR); }
	public int getForegroundColor() { return getPropertyInt(TESS_FOREGROUND_COLOR); }
	public int getReverseBackgroundColor() { return getPropertyInt(TESS_REVERSE_BACKGROUND); }
	public int getReverseForegroundColor() { return getPropertyInt(TESS_REVERSE_FOREGROUND); }
	/**
	 * Only the first character counts. A stored "ab" gives 'a', and a missing key gives '.' from
	 * the fallback.
	 */
	public char getFillCharacter() { return getPropertyString(TESS_FILL_CHARACTER, ".").charAt(0); }
	public int getCursorBGColor() { return getPropertyInt(TESS_CURSOR_COLOR_BG); };
	public int getCursorFGColor() { return getPropertyInt(TESS_CURSOR_COLOR_FG); };
	/**
	 * Returns the code it is given, so 7 stays 7. Callers get a TESS color from a COLOR_* code
	 * with no mapping.
	 */
	public int getTessColor(int col) { return (col); };
	public String getHost() {
		// The constructor stores no host, so without an explicit setting this returns "localhost".
		return getPropertyString(TESS_HOST, "localhost");
	}
	public boolean getHilightCurrentFieldEnabled() { return getPropertyBoolean(TESS_ENABLE_FOCUS_COLORS); };
	/**
	 * Returns the stored focus background even when getHilightCurrentFieldEnabled is false.
	 * Callers check that flag themselves.
	 */
	public int getHighlightCurrentFieldBGColor() { return getPropertyInt(TESS_FOCUS_BACKGROUND); };
	public int getHilightCurrentFieldFGColor() { return getPropertyInt(TESS_FOCUS_FOREGROUND); };
	public int getEditBackgroundColor() { return getPropertyInt(TESS_EDIT_BACKGROUND); };
	public int getEditForegroundColor() { return getPropertyInt(TESS_EDIT_FOREGROUND); };
	public int getAdvisoryBGColor() { return getPropertyInt(TESS_ADVISORY_BACKGROUND); };
	public int getAdvisoryFGColor() { return getPropertyInt(TESS_ADVISORY_FOREGROUND); };
	public int getHeyYouBGColor() { return getPropertyInt(TESS_HEY_YOU_BACKGROUND); }
	public int getHeyYouFGColor() { return getPropertyInt(TESS_HEY_YOU_FOREGROUND); }
	public int getLockBBGColor() { return COLOR_RED; }
	public int getLockBFGColor() { return COLOR_BLACK; };
	/**
	 * Unlike the two getters just above, these read the TESS_LOCK_H_* properties, so their
	 * defaults are yellow and black.
	 */
	public int getLockHBGColor() { return getPropertyInt(TESS_LOCK_H_BACKGROUND); };
	public int getLockHFGColor() { return getPropertyInt(TESS_LOCK_H_FOREGROUND); };
	public boolean getUnlockedEnable() { return getPropertyBoolean(TESS_UNLOCKED_ENABLE); };
	/**
	 * Returns the stored color whether or not getUnlockedEnable is true.
	 */
	public int getUnlockedBBGColor() { return getPropertyInt(TESS_UNLOCKED_BACKGROUND); };
	public int getUnlockedBFGColor() { return getPropertyInt(TESS_UNLOCKED_FOREGROUND); };
	/**
	 * The true fallback applies because the constructor never stores TESS_EMULATE_CURSOR.
	 */
	public boolean getEmulateCursor() { return getPropertyBoolean(TESS_EMULATE_CURSOR, true); }
	public boolean getBlinkCursor() { return getPropertyBoolean(TESS_BLINK_CURSOR); }
	public boolean getBlockCursor() { return getPropertyBoolean(TESS_BLOCK_CURSOR); }
	public boolean getEnterOnArrow() { return getPropertyBoolean(TESS_FIELDS_ENTER_ON_ARROW); };
	/**
	 * Default false, from the constructor.
	 */
	public boolean getBinaryPrint() { return getPropertyBoolean(TESS_BINARY_PRINT); }
	/**
	 * No fallback is given, and the constructor stores no value for this key.
	 */
	public String getPrintFileName() { return getPropertyString(TESS_PRINT_FILE_NAME); }
	
}
