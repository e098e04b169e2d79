/*
 * Listener callbacks for connection errors, connected-state changes and stops, each receiving the
 * connection.
 */
package com.taltelor.TCL;

public interface TCLCommNotify {
	public void NotifyError(TCLConnection connection , TCLErr err);

	public void NotifyEvent(TCLConnection connection, boolean connected);

	public void NotifyStop(TCLConnection connection, int i);

}
