/*
 * Defines integer codes for keyboard types; the negative codes skip -5 and -7.
 */
package com.taltelor.common.Interfaces;

//  KEYBOARD TYPE CUSTOM VALUES have negative integer value

public interface IKeyboardConstants {

	public static final int KEYBOARD_TYPE_CURRENT = 0;

	public static final int KEYBOARD_TYPE_QWERTYSHIFTED = -1;
	public static final int KEYBOARD_TYPE_QWERTY = -2;
	public static final int KEYBOARD_TYPE_NUMBERSYMBOL = -3;
	/**
	 * Interface fields are implicitly public static final, so these are constants like those
	 * above.
	 */
	public static int KEYBOARD_TYPE_CTRL = -4;

	public static int KEYBOARD_TYPE_FUNCTION = -6;

	public static int KEYBOARD_TYPE_NUMPAD = -8;
}
