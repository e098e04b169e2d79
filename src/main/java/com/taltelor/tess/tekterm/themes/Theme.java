/*
 * Abstract base for colour themes. It holds two int type constants and string keys naming colour
 * roles: the cursor, plus normal, reverse, focus, edit and button foregrounds and backgrounds. It
 * declares no methods; ClassicTheme adds the palette lookup getTESSColor.
 */
package com.taltelor.tess.tekterm.themes;

public abstract class Theme {

    public static final int TYPE_CLASS_NUMBER = 4;
    public static final int TYPE_NULL = 5;
    
    public static final String CURSOR_COLOR = "CURSOR_COLOR";
    public static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";
    public static final String FOREGROUND_COLOR = "FOREGROUND_COLOR";
    public static final String REVERSE_BACKGROUND = "REVERSE_BACKGROUND";
    public static final String REVERSE_FOREGROUND = "REVERSE_FOREGROUND";
    public static final String FOCUS_BACKGROUND = "FOCUS_BACKGROUND";
    public static final String FOCUS_FOREGROUND = "FOCUS_FOREGROUND";
    public static final String EDIT_BACKGROUND = "EDIT_BACKGROUND";
    public static final String EDIT_FOREGROUND = "EDIT_FOREGROUND";
    public static final String BACKGROUND_BUTTON = "BACKGROUND_BUTTON";
    public static final String FOREGROUND_BUTTON = "FOREGROUND_BUTTON";
}
