package com.taltelor.TCL.event;

import com.taltelor.TCL.TCLPS;
import com.taltelor.tess.tekterm.views.Screen;

/**
 * Provides information about Presentation Services events.
 */
public class TCLPSEvent extends TCLEvent {
	/**
	 * Positions are stored zero-based, while the Get and Set accessors use one-based values, so
	 * SetStart(1) stores 0.
	 */
	private int cursorVisible, startPos, endPos;
	private int ringCounter = 0;

	public TCLPSEvent(TCLPS ps, int start, int end, int cursorVisible) {
		super(ps);
		this.cursorVisible = cursorVisible;
		this.startPos = start;
		this.endPos = end;
		// The PS counter is taken through getAndResetRingCounter when the event is built, not when
		// it is read.
		this.ringCounter  = ps.getAndResetRingCounter();
	}
	
	public int GetCursorVisible() { return this.cursorVisible; }
	/**
	 * Returns the end position of a PS update event.
	 *
	 * @return The end position 
	 */
	public int GetEnd() { return this.endPos+1; }
	/**
	 * Returns the end column of a PS update event.
	 *
	 * @return The end column 
	 */
	public int GetEndCol() { return (this.endPos % this.GetPS()._getScreen().getBufferWidth())+1; }
	/**
	 * With a buffer width of 80, zero-based position 85 gives row 2, column 6.
	 */
	public int GetEndRow() { return (this.endPos / this.GetPS()._getScreen().getBufferWidth())+1; }
	public TCLPS GetPS() { return (TCLPS)this.GetSource(); }
	/**
	 * Returns the start position of a PS update event.
	 *
	 * @return The start position
	 */
	public int GetStart() { return this.startPos+1; }
	/**
	 * Returns the same value as GetCursorVisible.
	 */
	public int GetType() { return this.cursorVisible; }
	public void SetStart(int i) {
		this.startPos = i-1;
	}
	public int GetStartRow() {
		Screen crtScreen = this.GetPS()._getScreen();
		return (this.startPos/crtScreen.getBufferWidth())+1;
	}
	
	public int GetStartCol() {
		Screen crtScreen = this.GetPS()._getScreen();
		return (this.startPos%crtScreen.getBufferWidth())+1;
	}
	
	public void SetEnd(int i) {
		this.endPos = i-1; 
	}
	
	public int GetRingCounter() {
		return this.ringCounter;
	}
}
