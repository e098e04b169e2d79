package com.taltelor.VTCL.event;

/**
 * Simple class used by the listeners of the VTCLPS class for passing notify
 * events and extracting the source of the notification.
 * 
 */
public class VTCLEvent {

	private Object source;

	public VTCLEvent(Object c) {
		source = c;
	}

	public Object GetSource() {
		return source;
	}

	/**
	 * toString calls the source's own toString, so it needs a non-null source.
	 */
	public String toString() {
		return super.toString() + ":  " + source.toString();
	}
}
