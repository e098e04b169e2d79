// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLScreenReco), which cannot be had
// here: only the member that this project calls.
package com.ibm.eNetwork.ECL;

public class ECLScreenReco {

    /** Whether the presentation space matches every part of the screen description. */
    public static boolean IsMatch(ECLPS ps, ECLScreenDesc desc) {
        return desc.matches(ps);
    }
}
