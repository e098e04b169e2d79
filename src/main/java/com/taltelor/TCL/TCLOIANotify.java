package com.taltelor.TCL;

/**
 * The interface for TCLOIANotifications.
 */
public interface TCLOIANotify {
  /**
   * Handler for OIA events.
   *
   * @param oia The TCLOIA Object that fired the event
   */
	public void NotifyEvent(TCLOIA oia, int newStatus, int changedMask, String data);

  /**
   * Handler for the stop event.
   *
   * @param oia The TCLOIA Object that fired the event
   * @param reason The reason the session was stopped
   */
	public void NotifyStop(TCLOIA oia, int reason);

  /**
   * Handler for OIA error events.
   *
   * @param oia The TCLOIA Object that fired the event
   * @param status The error status
   */
	public void NotifyError(TCLOIA oia, TCLErr status);

}
