package com.taltelor.TCL;

/**
 * Screen descriptor for one attribute character at a row and column on a given plane. opt marks
 * the match as optional.
 */
public class TCLSDAttrib extends TCLScreenDescriptor {
	
	private char attrib; // attribute char to search for
	private int row; // row to search on
	private int col; // column to search on
 	private int plane; // plane to search on
	private boolean opt; // optional match

	/**
	 * Values are stored as given, with no range checks on row, col or plane.
	 */
	public TCLSDAttrib(char attrib, int row, int col, int plane, boolean opt) {
		this.attrib = attrib;
		this.row = row;
		this.col = col;
		this.plane = plane;
		this.opt = opt;
	}

	public char getAttrib() {
		return this.attrib;
	}

	public void setAttrib(char attrib) {
		this.attrib = attrib;
	}

	public int getRow() {
		return this.row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getCol() {
		return this.col;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public int getPlane() {
		return this.plane;
	}

	public void setPlane(int plane) {
		this.plane = plane;
	}

	public boolean isOpt() {
		return this.opt;
	}

	public void setOpt(boolean opt) {
		this.opt = opt;
	}


}
