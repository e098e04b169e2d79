package com.taltelor.VTCL.common.Interfaces;

/**
 * The type of keyboard map to request.
 * Can be <CODE>KEYBOARD_TYPE_CURRENT</CODE>, <CODE> KEYBOARD_TYPE_QWERTYSHIFTED</CODE>, <CODE> KEYBOARD_TYPE_QWERTY</CODE>, <CODE> KEYBOARD_TYPE_NUMBERSYMBOL</CODE>, <CODE> KEYBOARD_TYPE_CTRL</CODE>, <CODE> KEYBOARD_TYPE_FUNCTION</CODE>, or <CODE> KEYBOARD_TYPE_NUMPAD</CODE>.
 */
public interface IKeyboardConstants {
    /**
     * Zero selects the current map and specific maps are negative. -5 and -7 are not assigned.
     */
    int KEYBOARD_TYPE_CURRENT = 0;
    int KEYBOARD_TYPE_QWERTYSHIFTED = -1;
    int KEYBOARD_TYPE_QWERTY = -2;
    int KEYBOARD_TYPE_NUMBERSYMBOL = -3;
    int KEYBOARD_TYPE_CTRL = -4;
    int KEYBOARD_TYPE_FUNCTION = -6;
    int KEYBOARD_TYPE_NUMPAD = -8;

}
