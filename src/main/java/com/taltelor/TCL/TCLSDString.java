/*
 * Describes text expected at a screen row and column, with case-sensitive and optional-match
 * flags. Matching is not inverted until SetInvertMatch turns it on. The text and its position
 * can't be changed after construction.
 */
package com.taltelor.TCL;

public class TCLSDString extends TCLScreenDescriptor {

	private String text;        // text string to search for
	private int    row;           // row to search on
	private int    col;           // column to search on
	private boolean caseSense;        // case-sensitive string match
	private boolean opt;             // optional match
	private int length;
	private boolean inverse = false;

	public TCLSDString(String text, int row, int col, boolean caseSense, boolean opt) {
		this.text = text;
		// Length is taken from the text here, so a null text throws NullPointerException.
		this.length = text.length();
		this.row = row;
		this.col = col;
		this.caseSense = caseSense;
		this.opt = opt;
	}
	
	public String getText() {
		return this.text;
	}

	public int getLeng() {
		return this.length;
	}

	public int getRow() {
		return this.row;
	}

	public int getCol() {
		return this.col;
	}	
	
	public boolean getInverse() {
		return this.inverse;
	}

	public boolean isCaseSense() {
		return this.caseSense;
	}
	
	public boolean isOpt() {
		return this.opt;
	}

	public void SetInvertMatch(boolean value) {
		this.inverse = value;
	}
}
