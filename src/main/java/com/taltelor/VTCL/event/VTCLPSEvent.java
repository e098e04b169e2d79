package com.taltelor.VTCL.event;

import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.emulations.views.Screen;

/**
 * Implementation of VTCLEvent specific to the VTCLPS communication class.
 * Contains information about the event occurring, such as the start and end
 * positions in the buffer and the cursor visibility.
 * 
 */
public class VTCLPSEvent extends VTCLEvent {
	/** index in buffer of the starting and ending position */
	private int start, end;

	/** Cursor visibility, also returned as the event type */
	private int cursorVisible;

	/** Ring counter taken from the PS when the event was created */
	private int ringCounter;

	/**
	 * Positions are stored zero-based. The getters add one and the setters subtract one, so
	 * callers always see one-based values.
	 */
	public VTCLPSEvent(VTCLPS c, int start, int end, int cursor) {
		super(c);
		ringCounter = 0;
		cursorVisible = cursor;
		this.start = start;
		this.end = end;
		// The counter is read from the PS once, here. Later rings are not reflected in this event.
		ringCounter = c.getAndResetRingCounter();
	}

	public int GetCursorVisible() {
		return cursorVisible;
	}

	public int GetEnd() {
		return end + 1;
	}

	/**
	 * With a buffer width of 80, end 161 gives column 161 % 80 + 1 = 2, and GetEndRow gives 161 /
	 * 80 + 1 = 3.
	 */
	public int GetEndCol() {
		int npos = end % GetPS()._getScreen().getBufferWidth();
		return npos + 1;
	}

	public int GetEndRow() {
		Screen Screen = GetPS()._getScreen();
		int nrow = end / Screen.getBufferWidth();
		return nrow + 1;
	}

	public VTCLPS GetPS() {
		return (VTCLPS) GetSource();
	}

	public int GetStart() {
		return start + 1;
	}

	public int GetType() {
		return cursorVisible;
	}

	public void SetStart(int npos) {
		start = npos - 1;
	}

	public int GetStartRow() {
		Screen Screen = GetPS()._getScreen();
		int nrow = start / Screen.getBufferWidth();
		return nrow + 1;
	}

	public int GetStartCol() {
		int npos = start % GetPS()._getScreen().getBufferWidth();
		return npos + 1;
	}

	public void SetEnd(int npos) {
		end = npos - 1;
	}

	public int GetRingCounter() {
		return ringCounter;
	}
}
