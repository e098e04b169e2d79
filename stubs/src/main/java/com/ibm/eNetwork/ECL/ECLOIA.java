// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLOIA), which cannot be had here:
// only the members that this project calls.
package com.ibm.eNetwork.ECL;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The operator information area of a session. Its status bits are the stand-in's own:
 * INHIBITED while the session is not connected or an attention key is with the host (system
 * wait), INSERT_MODE while insert mode is on.
 */
public class ECLOIA {

    static final int INHIBITED = 0x20;
    static final int INSERT_MODE = 0x8000;

    private final ECLSession session;
    private final List<ECLOIANotify> listeners = new CopyOnWriteArrayList<ECLOIANotify>();
    private volatile boolean insertMode = false;
    private volatile boolean systemWait = false;

    ECLOIA(ECLSession session) {
        this.session = session;
    }

    public void RegisterOIAEvent(ECLOIANotify listener) {
        listeners.add(listener);
    }

    public void UnregisterOIAEvent(ECLOIANotify listener) {
        listeners.remove(listener);
    }

    public boolean IsInsertMode() {
        return insertMode;
    }

    /**
     * 0 when input is allowed; 2 (communication check) while the session is not connected, else 1
     * (system wait) while an attention key is with the host.
     */
    public int InputInhibited() {
        return !session.IsCommReady() ? 2 : systemWait ? 1 : 0;
    }

    /** The caller tells the listeners afterwards, with notifyChange(INSERT_MODE). */
    void toggleInsertMode() {
        insertMode = !insertMode;
    }

    /** Sets or ends the system wait of an attention key and tells the listeners. */
    void setSystemWait(boolean wait) {
        systemWait = wait;
        notifyChange(INHIBITED);
    }

    void notifyChange(int changed) {
        int status = (session.IsCommReady() && !systemWait ? 0 : INHIBITED) | (insertMode ? INSERT_MODE : 0);
        for (ECLOIANotify listener : listeners) {
            listener.NotifyEvent(this, status, changed, "");
        }
    }

    void notifyStop(int reason) {
        for (ECLOIANotify listener : listeners) {
            listener.NotifyStop(this, reason);
        }
        listeners.clear();
    }
}
