package com.taltelor.VTCL;

/**
 * The interface for VTCLOIANotifications.
 */
public interface VTCLOIANotify {
  /**
   * Handler for OIA events.
   *
   * @param oia The VTCLOIA Object that fired the event
   */
	public void NotifyEvent(VTCLOIA oia, int newStatus, int changedMask, String data);

  /**
   * Handler for the stop event.
   *
   * @param oia The VTCLOIA Object that fired the event
   * @param reason The reason the session was stopped
   */
	public void NotifyStop(VTCLOIA oia, int reason);

  /**
   * Handler for OIA error events.
   *
   * @param oia The VTCLOIA Object that fired the event
   * @param status The error status
   */
	public void NotifyError(VTCLOIA oia, VTCLErr status);

}
