package com.taltelor.VTCL.event;

import com.taltelor.VTCL.VTCLPS;

/**
 * <code>VTCLProtocolListener</code> should be implemented by any classes
 * which implement different protocols to allow them the register off events
 * out of the <code>VTCLPS</code> class.
 * 
 */
public interface VTCLProtocolListener {
    /**
     * <code>ProtocolNotifyEvent</code> is the callback which is called when
     * a particular event for the type of protocol has fired off.
     *
     * @param evt a <code>VTCLProtocolNotifyEvent</code> value
     */
    void ProtocolNotifyEvent(VTCLPS communicator, VTCLProtocolNotifyEvent evt);
}
