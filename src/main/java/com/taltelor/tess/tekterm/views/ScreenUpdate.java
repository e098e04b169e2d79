/*
 * Carries a start and end position for a screen update; a negative start means there is nothing to
 * update.
 */
package com.taltelor.tess.tekterm.views;

public class ScreenUpdate {
	private int startPos = -1;
	private int endPos = -1;

	
	public ScreenUpdate(int start, int end) {
		startPos = start;
		endPos = end;		
	}
	
	public int getStartPos()
	{
		return startPos;
	}
	
	public int getEndPos()
	{
		return endPos;
	}
	
	public boolean hasUpdates()
	{
		return (startPos >= 0);
	}
}
