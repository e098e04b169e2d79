package com.taltelor.VTCL;

/**
 * Configuration class which contains all API <-> static configuration value pairs.
 **/
public class Config extends com.taltelor.common.Config
{
	// Conversion array to go from Windows color array values to session color array values.
	public static int[] XLATE_TO_SL_COLORS = {
	0x00,
	0x04,
	0x02,
	0x06,
	0x01,
	0x05,
	0x03,
	0x07,
	0x08,
	0x09,
	0x0A,
	0x0B,
	0x0C,
	0x0D,
	0x0E,
	0x0F
	};
	/**
	 * Color values run 0 to 15, one for each entry of XLATE_TO_SL_COLORS. That table swaps entries
	 * 1 and 4 and entries 3 and 6 and keeps the rest unchanged; for example COLOR_RED (1)
	 * translates to 0x04.
	 */
	public static int COLOR_BLACK = 0;
	public static int COLOR_RED = 1;
	public static int COLOR_GREEN = 2;
	public static int COLOR_YELLOW = 3;
	public static int COLOR_BLUE = 4;
	public static int COLOR_MAGENTA = 5;
	public static int COLOR_CYAN = 6;
	public static int COLOR_WHITE = 7;
	public static int COLOR_GRAY = 8;
	public static int COLOR_MAROON = 9;
	public static int COLOR_DARK_GREEN = 10;
	public static int COLOR_OLIVE = 11;
	public static int COLOR_DARK_BLUE = 12;
	public static int COLOR_PURPLE = 13;
	public static int COLOR_TEAL = 14;
	public static int COLOR_SILVER = 15;

	/** Host name */
	public static final String VT_HOST = "SESSION_HOST";
	
	/** Host Port */
	public static final String VT_HOST_PORT = "SESSION_HOST_PORT";

	/** Carrage return line feed on(true) or off(false) */
	public static final String SESSION_VT_NEW_LINE = "SESSION_VT_NEW_LINE";

	/** Local echo on (true) or off(false) */
	public static final String SESSION_VT_LOCAL_ECHO = "SESSION_VT_LOCAL_ECHO";

	/** Session Identifier */
	public static final String SL_SESSION_ID = "SL_SESSION_ID";

	/** Amount of rows to be assigned to the VT emulation PS */
	public static final String VT_ROWS = "rows";

	/** Amount of columns to be assigned to the VT emulation PS */
	public static final String VT_COLS = "cols";

	/** Amount of pages to be assigned to the VT emulation PS */
	public static final String VT_PAGES = "pages";

	/** VT Model */
	public static final String VT_MODEL = "model";

	/** VT Model value that will be reported out by client when a SB type request is received. */
	public static final String VT_MODEL_UI = "modelui";

	/** VT Software Name*/
	public static final String VT_SOFTWARE = "software";

	/** VT TTS (Text to Speech) flag*/
	public static final String VT_TTS = "tts";

	/** Orientation of screen */
	public static final String VT_ORIENTATION = "orientation";

	/** Stay on Tty param */
	public static final String VT_STAYON = "stay_on";

	/** Force capital chars */
	public static final String VT_FORCECAPS = "caps";

	/** Debug Network Traffic param */
	public static final String VT_DEBUG = "debug_network_traffic";

	/** Debug interface level param */
	public static final String VT_DEBUG_LEVEL = "debug_level";

	/** max log file size param */
	public static final String VT_MAX_LOG_FILE_SIZE = "max_log_file_size";

	/** Column Scroll */
	public static final String VT_XOFFSET = "xoffset";

	/** Function Keys Enabled at startup */
	public static final String VT_FUNCKEYS = "showfkeys";

	/** QWERTY Keys Enabled at startup */
	public static final String VT_QWERTYKEYS = "showqwerty";

	/** Number Keys Enabled at startup */
	public static final String VT_NUMBERKEYS = "shownumber";

	/** Background color (Valid value form 0x0000 to 0x000F) */
	public static final String VT_BACKGROUND_COLOR = "background_color";

	/** Foreground color (Valid value form 0x0000 to 0x000F) */
	public static final String VT_FOREGROUND_COLOR = "foreground_color";

	/** should the session be closed when a disconnect occurs */
	public static final String VT_CLOSE_SLSESSION_ON_DISCONNECT = "close_slsession_on_disconnect";

	/** Session code page to use (UTF-8, US-ASCII, etc) */
	public static final String VT_CODE_PAGE = "SESSION_CODE_PAGE";

	/** Client version */
	public static final String VT_CLIENT_VERSION = "client_version";

	/** Log file name */
	public static final String VT_LOG_FILE_NAME = "log_file_name";
	
	/** should the session log to stdout */
	public static final String VT_LOG_TO_STDOUT_ALSO = "log_to_stdout_also";

	/** should the session data stream be printed */
	public static final String VT_BINARY_PRINT = "printBinaryData";

	/** Where to save the printer data */
	public static final String VT_PRINT_FILE_NAME = "printFileName";

	/** Constructor */
	public Config()
	{
		// The session id defaults to the construction time in milliseconds, so two Configs built
		// in the same millisecond get the same id.
		setProperty(SL_SESSION_ID, String.valueOf(System.currentTimeMillis()));

		// ttm items that need to be constrainded
		 setProperty(VT_BACKGROUND_COLOR, COLOR_BLACK);
		 // By default text is white (7) on a black (0) background.
		 setProperty(VT_FOREGROUND_COLOR, COLOR_WHITE);

		// Apply default property values.
		setProperty(VT_ROWS,24);
		// These 24 by 80 defaults are independent of Consts.DEF_ROWS and DEF_COLS, which are 16 by
		// 30.
		setProperty(VT_COLS,80);
		setProperty(VT_DEBUG,Boolean.FALSE);
		 setProperty(VT_FUNCKEYS, Boolean.FALSE);
		 setProperty(VT_QWERTYKEYS, Boolean.FALSE);
		 // Number keys take the string "none" as their default, while the other key sets take a
		 // Boolean.
		 setProperty(VT_NUMBERKEYS, "none");

	}

	/**
	 * Returns the configuration file URL.
	 *
	 * @return the configuration file URL
	 */
	 @Override
	protected String getConfigURL()
	{
		return "";
	}

	/**
	 * Returns the stored color index. Unless it is changed, this is COLOR_BLACK (0) from the
	 * constructor.
	 */
	public int getBackgroundColor(){
		return this.getPropertyInt(VT_BACKGROUND_COLOR);
	}


	public int getForegroundColor(){
		return this.getPropertyInt(VT_FOREGROUND_COLOR);
	}


	public String getHost(){
		// Falls back to "localhost" when no host is set. The trim is done on read, because setHost
		// stores the value untrimmed.
		return this.getPropertyString(VT_HOST,"localhost").trim();
	}

	/**
	 * Returns this so setters can be chained.
	 */
	public Config setHost(String strHost){
		this.setProperty(VT_HOST,strHost);
		return this;
	}


	public boolean getBinaryPrint(){
		return this.getPropertyBoolean(VT_BINARY_PRINT);
	}
	public String getPrintFileName(){
		// The constructor sets no default for the print file name.
		return this.getPropertyString(VT_PRINT_FILE_NAME);
	}
}
