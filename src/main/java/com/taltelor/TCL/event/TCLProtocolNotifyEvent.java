/*
 * Carries a protocol message code, an optional payload and a ring count from a TCLPS to
 * TCLProtocolListener callbacks.
 */
package com.taltelor.TCL.event;

import com.taltelor.TCL.TCLPS;

public class TCLProtocolNotifyEvent extends TCLEvent
{
	private int msg;
	private Object payload;
	private int ringCounter  = 0;
	
	public TCLProtocolNotifyEvent(TCLPS protocol, int msg)
	{
		super(protocol);
		this.msg = msg;
		// Reads getAndResetRingCounter once, when the event is built.
		this.ringCounter  = protocol.getAndResetRingCounter();
	}
	
	public TCLProtocolNotifyEvent(TCLPS protocol, int msg, Object payload)
	{
		this(protocol, msg);
		// The two-argument constructor leaves payload null.
		this.payload = payload;
	}
	
	public Object getPayload()
	{
		return this.payload;
	}
	
	public int getMsg()
	{
		return this.msg;
	}
	
	public int GetRingCounter() {
		return this.ringCounter;
	}
}
