package com.taltelor.VTCL;

import com.taltelor.VTCL.event.VTCLEvent;

/**
 * VTCL session comm event.
 *
 */
public class VTCLCommEvent extends VTCLEvent
{
	private boolean status;

	/**
	 * Constructor. 
	 * @param source Source object (session).
	 * @param status The status of the connection.
	 */
	public VTCLCommEvent(Object source, boolean status)
	{
		super(source);
		// The status is fixed at construction, and connected() returns it unchanged.
		this.status = status;
	}
	
	/**
	 * Returns the connection status.
	 * @return true if connected, false if not
	 */
	public boolean connected()
	{
		return status;
	}
}
