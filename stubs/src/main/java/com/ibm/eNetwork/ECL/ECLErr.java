// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.ECLErr), which cannot be had here:
// only the members that this project calls. Unchecked here, so every catch of it stays valid.
package com.ibm.eNetwork.ECL;

/** The stand-in raises it only with message number 1: a position outside the presentation space. */
public class ECLErr extends RuntimeException {

    private final int msgNumber;
    private final String location;

    public ECLErr(int msgNumber, String msgText, String location) {
        super(msgText);
        this.msgNumber = msgNumber;
        this.location = location;
    }

    public int GetMsgNumber() {
        return msgNumber;
    }

    public String GetMsgText() {
        return getMessage();
    }

    public String GetLocation() {
        return location;
    }
}
