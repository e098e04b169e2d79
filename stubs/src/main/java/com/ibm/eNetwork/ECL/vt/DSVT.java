// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.vt.DSVT), which cannot be had here:
// only the members that this project calls.
package com.ibm.eNetwork.ECL.vt;

import com.ibm.eNetwork.ECL.ECLPS;

/** The VT data stream of a presentation space. */
public class DSVT {

    private final ECLPS ps;

    public DSVT(ECLPS ps) {
        this.ps = ps;
    }

    /**
     * Sends data as it is, with no mnemonics: there is no host behind it, so it is typed at the
     * cursor ("[" and "]" doubled so that SendKeys takes them as text).
     */
    public void send(String data) {
        ps.SendKeys(data.replace("[", "[[").replace("]", "]]"));
    }
}
