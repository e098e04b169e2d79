package com.taltelor.VTCL.event;

import com.taltelor.VTCL.VTCLPS;

/**
 * VTCLProtocolNotifyEvent provides a wrapper to provide contextual
 * information about a particular event originating from a specific protocol.
 * Can be used by different protocols pass their specific information out
 * to the notifying application.
 * 
 */
public class VTCLProtocolNotifyEvent extends VTCLEvent
{
    /** Message code which the recipient will need to differentiate between the multitude of events */
    private int msg;
    
    /** Need to store extra information for the protocol events being relayed out */
    private Object payload;
    
    /** Ring counter taken from the PS when the event was created */
    private int ringCounter;
    
    /**
     * This constructor leaves the payload null. The ring counter is read from the PS once, when
     * the event is built.
     */
    public VTCLProtocolNotifyEvent(VTCLPS c, int msg) 
    {
        super(c);
        ringCounter = 0;
        this.msg = msg;
        ringCounter = c.getAndResetRingCounter();
    }
    
    public VTCLProtocolNotifyEvent(VTCLPS c, int msg, Object payload)
    {
    	// Delegating keeps the ring counter read to a single call per event.
    	this(c,msg);
        this.payload = payload;
    }
    
    public Object getPayload()
    {
    	return payload;
    }
    
    public int getMsg()
    {
    	return msg;
    }
    
    public int GetRingCounter() 
    {    
        return ringCounter;
    }
}
