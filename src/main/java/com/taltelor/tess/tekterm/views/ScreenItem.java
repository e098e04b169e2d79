/*
 * One character cell with its colours, style bits and redraw flag.
 */
package com.taltelor.tess.tekterm.views;

public class ScreenItem{
	
	public int fg;
	public int bg;
	public int style;
	public char ch;
	public boolean modified;
}
