package com.taltelor.VTCL;

/**
 * The communication notification interface.
 *
 */
public interface VTCLCommNotify
{
	/**
	 * Called when a communication error occured.
	 * @param connection the VTCLConnection that generated the event.
	 * @param e the error object.
	 */
	void NotifyError(VTCLConnection connection, VTCLErr e);
	/**
	 * Called when there is a communication event
	 * @param connection the VTCLConnection that generated the event.
	 * @param evt true, started or synched.
	 */
	void NotifyEvent(VTCLConnection connection, boolean evt);
	/**
	 * Called when a communication stop event occured.
	 * @param connection the VTCLConnection that generated the event.
	 * @param strat stop reason
	 */
	void NotifyStop(VTCLConnection connection, int strat);
}
