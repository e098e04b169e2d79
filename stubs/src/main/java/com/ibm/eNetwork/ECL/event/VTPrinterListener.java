// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.event.VTPrinterListener), which
// cannot be had here: the listener for VT print jobs, as this project implements it.
package com.ibm.eNetwork.ECL.event;

public interface VTPrinterListener {

    void VTPrinterNotification(VTPrinterEvent event);
}
