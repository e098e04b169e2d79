// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.event.ECLPSEvent), which cannot be
// had here: only the members that this project calls.
package com.ibm.eNetwork.ECL.event;

import com.ibm.eNetwork.ECL.ECLPS;

/** An update of the positions GetStart() to GetEnd() (1-based, inclusive) of a presentation space. */
public class ECLPSEvent {

    private final ECLPS ps;
    private final int start;
    private final int end;

    public ECLPSEvent(ECLPS ps) {
        this(ps, 1, ps.GetSize());
    }

    public ECLPSEvent(ECLPS ps, int start, int end) {
        this.ps = ps;
        this.start = start;
        this.end = end;
    }

    public ECLPS GetPS() {
        return ps;
    }

    public int GetStart() {
        return start;
    }

    public int GetEnd() {
        return end;
    }

    /** Alarms the host sounded with this update: there is no host, so always 0. */
    public int GetRingCounter() {
        return 0;
    }
}
