/*
 * Collects shared int and String codes as interface fields, which Java makes public, static and
 * final, so a class implementing the interface can use them unqualified. Callers compile these
 * constant values into their own code, so changing a number means rebuilding every user. Codes are
 * grouped by name prefix, and the same small numbers recur across groups, so a value only has
 * meaning next to its group. The groups are plain ints, so nothing stops a value from one group
 * being passed where another is expected.
 */
package com.taltelor.common;

/**
 * Shared constants.<br>
 */
public interface TalteLorCommon
{
	public static final String	COPYRIGHTSTRING = "\u00c2\u00a9 Copyright 2001-2024 Example Vendor Inc. All rights reserved.";
	
	/* Server build levels */
	public static final int SERVER_BUILD_RENEGOTIATE = 132;
	public static final int SERVER_BUILD_FAST_SWITCHING = 134;
	public static final int SERVER_BUILD_ATTRIBUTES = 140;
	/**
	 * SERVER_BUILD_ATTRIBUTES and SERVER_BUILD_SCANLENGTH3 are both 140, so a test against one
	 * level always gives the same answer for the other.
	 */
	public static final int SERVER_BUILD_SCANLENGTH3 = 140;
	public static final int SERVER_BUILD_DISCONNECT_STATUS = 143;
	
	
	/* Values of client states */
	public static final int	CLIENT_STATE_NOT_CONNECTED			= 0;
	/**
	 * Client states cover 0 through 11 with no gaps, but they are not declared in numeric order:
	 * OUT_OF_RANGE is 11 yet appears before SESSION_ENDED at 5, so the next free value is 12.
	 */
	public static final int	CLIENT_STATE_CONNECTED				= 1;
	public static final int	CLIENT_STATE_CONNECTING				= 2;
	public static final int	CLIENT_STATE_ESP_MENU				= 3;
	public static final int	CLIENT_STATE_LINKING				= 4;
	public static final int	CLIENT_STATE_OUT_OF_RANGE			= 11;
	public static final int	CLIENT_STATE_SESSION_ENDED			= 5;
	public static final int	CLIENT_STATE_ADMIN_MSG				= 6;
	public static final int	CLIENT_STATE_SWITCHING_SESSION		= 7;
	public static final int	CLIENT_STATE_ECHO_TEST				= 8;
	public static final int	CLIENT_STATE_SCAN_TEST				= 9;
	public static final int	CLIENT_STATE_LOAD_TEST				= 10;

	/* Values of client Exit states */
	public static final int	CLIENT_EXIT_NORMAL					= 0;
	public static final int	CLIENT_EXIT_NOT						= 1;
	/**
	 * Exit codes skip 2: NORMAL is 0, NOT is 1 and RESTART is 3.
	 */
	public static final int	CLIENT_EXIT_RESTART					= 3;

	/* Values of client disconnection states */
	public static final int	CLIENT_DIS_SERVICE					= 100;
	/**
	 * Disconnect reasons step by 10 from 100 to 220, so none of them equals a client state or exit
	 * value above.
	 */
	public static final int	CLIENT_DIS_OOR_ABORT				= 110;
	public static final int	CLIENT_DIS_OOS_ABORT				= 120;
	public static final int	CLIENT_DIS_NETM_ABORT				= 130;
	public static final int	CLIENT_DIS_SCRIPT					= 140;
	public static final int	CLIENT_DIS_FROM_USER				= 150;
	public static final int	CLIENT_DIS_SWITCH_SESS				= 160;
	public static final int	CLIENT_DIS_FROM_ADMIN				= 170;
	public static final int	CLIENT_DIS_CLIENT_EXIT				= 180;
	public static final int	CLIENT_DIS_SESSION_ENDED			= 190;
	public static final int	CLIENT_DIS_TRANSFER_SESS			= 200;
	public static final int	CLIENT_DIS_SERVERS_LIST				= 210;
	public static final int	CLIENT_DIS_RECONNECT				= 220;

	/* Values of client Blink Mode */
	public static final int	CLIENT_BLINK_HIDE					= 0;
	public static final int	CLIENT_BLINK_REVERSE				= 1;

	/* Values of client host cursor state */
	public static final int	CLIENT_CURSOR_SERVER				= 0;
	public static final int	CLIENT_CURSOR_BLOCK					=  1; 
	public static final int	CLIENT_CURSOR_UNDERLINE				= 2;
	public static final int	CLIENT_CURSOR_NONE					= 3;
	
	/* Modes of beeping notification */
	public static final int	CLIENT_BEEP_SCAN					= 0;
	/**
	 * Beep modes run 0 to 4 with SCAN at 0, so an int field that was never assigned reads as
	 * CLIENT_BEEP_SCAN.
	 */
	public static final int	CLIENT_BEEP_SHORT					= 1;
	public static final int	CLIENT_BEEP_LONG					= 2;
	public static final int	CLIENT_BEEP_DOUBLE					= 3;
	public static final int	CLIENT_BEEP_VIBRATE					= 4;

	/**
	 * GUI element codes run 0 to 4, with ALL at 0 and each single element kind at 1 to 4.
	 */
	public static final int CLIENT_GUI_ELEMENT_ALL				= 0;
	public static final int CLIENT_GUI_ELEMENT_SCREEN			= 1;
	public static final int CLIENT_GUI_ELEMENT_BUTTON			= 2;
	public static final int CLIENT_GUI_ELEMENT_FIELD			= 3;
	public static final int CLIENT_GUI_ELEMENT_LABEL			= 4;

	public static final int CLIENT_GUI_BACKGROUND_CENTER		= 0;
	public static final int CLIENT_GUI_BACKGROUND_STRETCH		= 1;
	public static final int CLIENT_GUI_BACKGROUND_TILE			= 2;
	public static final int CLIENT_GUI_BACKGROUND_SOLID			= 3;
	
	public static final String ORIGINAL_DEFAULT_PASSWORD  = "<ORIGINAL_DEFAULT_PASSWORD>";
	public final static String TALTELOR_BDP   = "<TALTELOR_BDP>";
	
	/*Admin Modes*/
	public static final int ADMIN_MODE_NONE						=0;
	/**
	 * Admin modes run 0 to 4, and NONE at 0 is the value an unassigned int field holds.
	 */
	public static final int ADMIN_MODE_MONITOR 					=1;
	public static final int ADMIN_MODE_SHARE					=2;
	public static final int ADMIN_MODE_TAKECONTROL 				=3;
	public static final int ADMIN_MODE_CONSOLE 					=4;
	
	//Lock Orientation Items
	public static final int ORIENTATION_LOCK_ALLOW_ROTATION			= 0;
	public static final int ORIENTATION_LOCK_AT_CONNECTION			= 1;
	public static final int ORIENTATION_LOCK_PORTRAIT				= 2;
	public static final int ORIENTATION_LOCK_LANDSCAPE				= 3;
	public static final int ORIENTATION_LOCK_REVERSE_PORTRAIT		= 4;
	public static final int ORIENTATION_LOCK_REVERSE_LANDSCAPE		= 5;
		
	
	//Zoom and Pan Items
	public static final int ZOOM_PAN_DISABLE						= 0;
	public static final int ZOOM_PAN_ENABLE							= 1;
	public static final int ZOOM_PAN_ZOOM_ONLY						= 2;
	public static final int ZOOM_PAN_PAN_ONLY						= 3;
	
	//-------------------------------------------------------------------------
	//Keyboard Style Items
	//-------------------------------------------------------------------------
	public static final int	KEYBOARD_STYLE_QWERTY_DISABLED		= -1;
	/**
	 * All five keyboard style groups below use -1 for DISABLED and 99 for CUSTOM. Their numbered
	 * layouts reuse the same small numbers from group to group.
	 */
	public static final int	KEYBOARD_STYLE_QWERTY_STANDARD		= 0;
	public static final int	KEYBOARD_STYLE_QWERTY_SMALL			= 1;
	public static final int	KEYBOARD_STYLE_QWERTY_AZERTY		= 2;
	public static final int	KEYBOARD_STYLE_QWERTY_FULL			= 3;
	public static final int	KEYBOARD_STYLE_QWERTY_4COL			= 4;
	public static final int	KEYBOARD_STYLE_QWERTY_4ROW_FULL		= 5;
	public static final int	KEYBOARD_STYLE_QWERTY_4COL_FULL		= 6; 
	public static final int	KEYBOARD_STYLE_QWERTY_WHS1			= 7;
	public static final int	KEYBOARD_STYLE_QWERTY_CUSTOM		= 99;

	public static final int	KEYBOARD_STYLE_NUMPAD_DISABLED		= -1;
	/**
	 * Numpad styles start at FULL = 1 and have no 0, unlike the QWERTY, NUMSYM, CTRL and FKEYS
	 * groups, so a zero numpad value matches no style.
	 */
	public static final int	KEYBOARD_STYLE_NUMPAD_FULL			= 1;
	public static final int	KEYBOARD_STYLE_NUMPAD_2ROW			= 2;
	public static final int	KEYBOARD_STYLE_NUMPAD_3ROW			= 3;
	public static final int	KEYBOARD_STYLE_NUMPAD_2COL			= 4;
	public static final int	KEYBOARD_STYLE_NUMPAD_5ROW			= 5;
	public static final int	KEYBOARD_STYLE_NUMPAD_3COL			= 6;
	public static final int	KEYBOARD_STYLE_NUMPAD_WHS1			= 7;
	public static final int	KEYBOARD_STYLE_NUMPAD_CUSTOM		= 99;

	public static final int	KEYBOARD_STYLE_NUMSYM_DISABLED		= -1;
	/**
	 * WHS1 is 2 here because AZERTY takes 1; it is 1 in CTRL and FKEYS and 7 in QWERTY and NUMPAD.
	 */
	public static final int	KEYBOARD_STYLE_NUMSYM_STANDARD		= 0;
	public static final int	KEYBOARD_STYLE_NUMSYM_AZERTY		= 1;
	public static final int	KEYBOARD_STYLE_NUMSYM_WHS1			= 2;
	public static final int	KEYBOARD_STYLE_NUMSYM_CUSTOM		= 99;

	public static final int	KEYBOARD_STYLE_CTRL_DISABLED		= -1;
	public static final int	KEYBOARD_STYLE_CTRL_STANDARD		= 0;
	public static final int	KEYBOARD_STYLE_CTRL_WHS1			= 1;
	public static final int	KEYBOARD_STYLE_CTRL_CUSTOM			= 99;

	public static final int	KEYBOARD_STYLE_FKEYS_DISABLED		= -1;
	public static final int	KEYBOARD_STYLE_FKEYS_STANDARD		= 0;
	public static final int	KEYBOARD_STYLE_FKEYS_WHS1			= 1;
	public static final int	KEYBOARD_STYLE_FKEYS_CUSTOM			= 99;
	
	/**
	 * Three fit-to-display choices take 0 to 2 and the zoom factors take 3 to 6, so zoom factor n
	 * is 2 + n; for example, factor 4 is 6.
	 */
	public static final int SESSION_FITS_DISPLAY_HEIGHT			= 0;
	public static final int SESSION_FITS_DISPLAY_WIDTH			= 1;
	public static final int SESSION_FITS_DISPLAY_BEST			= 2;
	public static final int SESSION_FITS_ZOOM_FACTOR_1			= 3;
	public static final int SESSION_FITS_ZOOM_FACTOR_2			= 4;
	public static final int SESSION_FITS_ZOOM_FACTOR_3			= 5;
	public static final int SESSION_FITS_ZOOM_FACTOR_4			= 6;
	
	public static final int DEMO_MODE_NONE						= 0;
	public static final int DEMO_MODE_HANDHELD					= 1;
	public static final int DEMO_MODE_TABLET					= 2;
	public static final int DEMO_MODE_WEARABLE					= 3;
	
	// Check Version mode options
	public static final int CHECK_ONCE_PER_SESSION				= 0;
	/**
	 * Version check modes run 0 to 2, and ONCE_PER_SESSION at 0 is what an unset int holds.
	 */
	public static final int CHECK_ONCE_PER_DAY					= 1;
	public static final int CHECK_ALWAYS						= 2;
		
	public static final int VOICE_DISABLED			= 0;
	public static final int VOICE_ANDROID_TTS		= 1;
	/**
	 * Voice codes are not contiguous: 0, 1 and then 10, so a loop or range check over 0 to 2
	 * misses the last one.
	 */
	public static final int VOICE_ACCUSPEECH		= 10;
}
