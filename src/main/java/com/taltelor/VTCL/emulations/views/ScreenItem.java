/*
 * One screen cell: character, colours, style bits and a changed flag.
 */
package com.taltelor.VTCL.emulations.views;

public class ScreenItem {
	public int   fg;
	public int   bg;
	public int   style;
	public char  ch;
	public boolean modified;
}
