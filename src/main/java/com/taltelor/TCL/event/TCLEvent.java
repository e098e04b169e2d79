package com.taltelor.TCL.event;

/**
 * Base class for TCL events; holds the object the event came from.<br>
 */
public class TCLEvent {
	private Object source;
	
	public TCLEvent(Object obj) {
		this.source = obj;
	}
	
	public Object GetSource() { return this.source; }
	/**
	 * Throws NullPointerException if the event was created with a null source.
	 */
	public String toString() {
		return super.toString() + ":  " + this.source.toString();
	}
}
