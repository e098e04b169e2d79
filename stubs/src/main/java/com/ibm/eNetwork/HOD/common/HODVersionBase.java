// Stands in for IBM's host access library (com.ibm.eNetwork.HOD.common.HODVersionBase), which cannot
// be had here: only the member that this project calls.
package com.ibm.eNetwork.HOD.common;

public class HODVersionBase {

    /** The stand-in's own version string; it names no IBM release. */
    public static String getVersionStringWithOutJava() {
        return "0.1 stand-in";
    }
}
