/*
 * Holds an inclusive range of cell positions, row*width+col; hasUpdates only checks that start is
 * non-negative.
 */
package com.taltelor.VTCL.emulations.views;

public class ScreenUpdate {
	private int startPos = -1;
	private int endPos = -1;
	
	public ScreenUpdate(int start, int end){
		startPos    = start;
		endPos      = end;
	}

	public int getStartPos() {
		return startPos;
	}
	
	public int getEndPos() {
		return endPos;
	}
	
	public boolean hasUpdates() {
		if(startPos>=0) return true;
		return false;
	}
}
