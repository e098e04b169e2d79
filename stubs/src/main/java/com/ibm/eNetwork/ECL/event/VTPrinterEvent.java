// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.event.VTPrinterEvent), which cannot
// be had here: only the members that this project calls. Without a host no print job ever runs, so
// the stand-in raises none.
package com.ibm.eNetwork.ECL.event;

public class VTPrinterEvent {

    /** status(): 1 printer started, 2 print file done (name() is the file), 3 ready, 4 error. */
    private final int status;
    private final String name;

    public VTPrinterEvent(int status, String name) {
        this.status = status;
        this.name = name;
    }

    public int status() {
        return status;
    }

    public String name() {
        return name;
    }
}
