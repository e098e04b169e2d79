package com.taltelor.VTCL.event;

import com.taltelor.VTCL.VTCLErr;
import com.taltelor.VTCL.VTCLPS;

/**
 * <code>VTCLPSListener</code> is a simple interface for a class to implement to
 * be notified of <code>VTCLPSEvent</code>s.
 * 
 */

public interface VTCLPSListener {
	/**
	 * <code>PSNotifyEvent</code> is the callback to notify the listener that a
	 * particular event has occurred.
	 * 
	 * @param evt
	 *            a <code>VTCLPSEvent</code> value
	 */
	void PSNotifyEvent(VTCLPSEvent evt);

	/*
	 * Stop notification with its notification value
	 */
	void PSNotifyStop(VTCLPS communicator, int ntfInt);

	/*
	 * Error notification with its error
	 */
	void PSNotifyError(VTCLPS communicator, VTCLErr errorCode);
}
