/*
 * Event that carries a TCLErr with its source, returned unchanged by errorEvent().
 */
package com.taltelor.TCL;

import com.taltelor.TCL.event.TCLEvent;

public class TCLErrorEvent extends TCLEvent {
	
	private TCLErr error;

	public TCLErrorEvent(Object source, TCLErr error) {
		super(source);
		
		this.error = error;
	}
	
	public TCLErr errorEvent() {
		return error;
	}

}
