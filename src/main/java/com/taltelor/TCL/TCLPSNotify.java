package com.taltelor.TCL;

/**
 * The interface for receiving PS related notificatons.
 * 
 */
public interface TCLPSNotify {
	/**
	 * Notification for a PS event.
	 * 
	 * @param ev The TCLPS Object that fired the event
	 */
	public void NotifyEvent(TCLPS ev);
	
	/**
	 * Notification for a PS stop event.
	 * 
	 * @param ev The TCLPS Object that fired the event
	 * @param reason The reason the PS stopped
	 */
	public void NotifyStop(TCLPS ev, int reason);
	
	/**
	 * Notification for a PS error.
	 * 
	 * @param ev The TCLPS Object that fired the event
	 * @param status The PS error status
	 */
	public void NotifyError(TCLPS ev, TCLErr status);
}
