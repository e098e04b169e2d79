// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLOIANotify), which cannot be had
// here: the listener for the operator information area, as this project implements it.
package com.ibm.eNetwork.ECL;

public interface ECLOIANotify {

    /** status holds the current status bits and chg the bits that changed (see ECLOIA). */
    void NotifyEvent(ECLOIA oia, int status, int chg, String psText);

    void NotifyError(ECLOIA oia, ECLErr err);

    /** No more events come from oia; in this stand-in reason 1 means the session was disposed. */
    void NotifyStop(ECLOIA oia, int reason);
}
