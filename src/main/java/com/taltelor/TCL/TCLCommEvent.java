/*
 * Event carrying a connection's connected/disconnected flag alongside its source, read back
 * through connected().
 */
package com.taltelor.TCL;

import com.taltelor.TCL.event.TCLEvent;

public class TCLCommEvent extends TCLEvent {
	
	private boolean connectionStatus;
	
	public TCLCommEvent(Object source, boolean status) {
		super(source);
		
		this.connectionStatus = status;
	}
	
	public boolean connected() {
		return connectionStatus;
	}

}
