/*
 * Stores one row as parallel per-column arrays of character, foreground, background, style and a
 * boolean flag, each sized to cols.
 */
package com.taltelor.VTCL.emulations.views;

public class ScreenLine {
	public char[]  mText;
	public int[]    mColors;
	public int[]    mBackColor;
	public int[]    mStyle;
	public boolean[]    mMDT;
	public int 		cols;
	public ScreenLine(int mColumns){
		cols = mColumns;
		mText = new char[mColumns];
		mColors = new int[mColumns];
		mBackColor = new int[mColumns];
		mStyle = new int[mColumns];
		mMDT = new boolean[mColumns];
	}
}
