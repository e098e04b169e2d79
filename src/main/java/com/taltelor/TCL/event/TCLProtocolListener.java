package com.taltelor.TCL.event;

import com.taltelor.TCL.TCLPS;

/**
 * Callback for protocol events raised on a TCLPS.
 */
public interface TCLProtocolListener 
{
	/**
	 * Notifies callers that an event associated with a protocol 
	 * has occurred.
	 *
	 * @param protocol The protocol object to which this event is associated
	 * @param event Information about the event that occurred
	 */
	public void ProtocolNotifyEvent(TCLPS protocol, TCLProtocolNotifyEvent event);
}
