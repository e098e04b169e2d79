package com.taltelor.TCL.event;

import com.taltelor.TCL.TCLErr;
import com.taltelor.TCL.TCLPS;

/**
 * Provides Java interface to TCLPSListener events.<br>
 */
public interface TCLPSListener {
	/**
	 * Notification of a PS update event.  The TCLPSEvent object
	 * <code>event</code> contains more information, 
	 * such as the location of the first updated character,
	 * the location of the last updated character,
	 * the current state of the PS cursor,
	 * and a reference to the PS object where the event occurred.
	 *  
	 * @param event A TCLPSEvent object containing information about the PS update event
	 */
	public void PSNotifyEvent(TCLPSEvent event);
	
	/**
	 * Notification that a PS stopped.
	 * 
	 * @param session The PS session that stopped
	 * @param reason The reason the PS stopped
	 */
	public void PSNotifyStop(TCLPS session, int reason);
	
	/**
	 * Notification of an error in a PS.
	 * 
	 * @param session The PS session that stopped
	 * @param error The reason the PS stopped
	 */
	public void PSNotifyError(TCLPS session, TCLErr error);
}
