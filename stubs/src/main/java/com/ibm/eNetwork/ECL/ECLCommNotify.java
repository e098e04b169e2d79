// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLCommNotify), which cannot be had
// here: the listener for a session's communication state, as this project implements it.
package com.ibm.eNetwork.ECL;

public interface ECLCommNotify {

    /** The connection became ready (true) or stopped being ready (false). */
    void NotifyEvent(ECLConnection conn, boolean ready);

    void NotifyError(ECLConnection conn, ECLErr err);

    /** No more events come from conn; in this stand-in reason 1 means the session was disposed. */
    void NotifyStop(ECLConnection conn, int reason);
}
