// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.vt.PDVT), which cannot be had here:
// only the members that this project calls. Without a host no print job ever runs, so the
// listeners are only held.
package com.ibm.eNetwork.ECL.vt;

import com.ibm.eNetwork.ECL.event.VTPrinterListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PDVT {

    private final List<VTPrinterListener> listeners = new CopyOnWriteArrayList<VTPrinterListener>();

    public void addVTPrinterListener(VTPrinterListener listener) {
        listeners.add(listener);
    }

    public void removeVTPrinterListener(VTPrinterListener listener) {
        listeners.remove(listener);
    }
}
