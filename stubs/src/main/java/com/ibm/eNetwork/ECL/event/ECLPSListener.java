// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.event.ECLPSListener), which cannot be
// had here: the listener for presentation space updates, as this project implements it.
package com.ibm.eNetwork.ECL.event;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;

public interface ECLPSListener {

    void PSNotifyEvent(ECLPSEvent event);

    void PSNotifyError(ECLPS ps, ECLErr err);

    /** No more events come from ps; in this stand-in reason 1 means the session was disposed. */
    void PSNotifyStop(ECLPS ps, int reason);
}
