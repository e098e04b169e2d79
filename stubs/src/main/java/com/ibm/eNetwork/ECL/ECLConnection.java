// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLConnection), which cannot be had
// here: only the members that this project calls. The stand-in opens no secure connections, so the
// JSSE mode is only kept.
package com.ibm.eNetwork.ECL;

public class ECLConnection {

    private static boolean useJSSENonFIPSMode = false;

    public static void setUseJSSENonFIPSMode(boolean on) {
        useJSSENonFIPSMode = on;
    }
}
