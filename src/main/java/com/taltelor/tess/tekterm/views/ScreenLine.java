/*
 * Stores one screen row as parallel per-column arrays of character, colors, style and MDT flag,
 * each sized to the column count.
 */
package com.taltelor.tess.tekterm.views;

public class ScreenLine {
	public char[] mText;
	public int[] mColors;
	public int[] mBackColor;
	public int[] mStyle;
	public boolean[] mMDT;
	public int cols;
	
	public ScreenLine(int columns)
	{
		cols = columns;
		mText = new char[cols];
		mColors = new int[cols];
		mBackColor = new int[cols];
		mStyle = new int[cols];
		mMDT = new boolean[cols];
	}
}
