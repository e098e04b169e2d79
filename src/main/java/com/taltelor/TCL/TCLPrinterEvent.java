/*
 * Carries a printer status code, meant to be one of the constants below, and a printer name; both
 * are set in the constructor and only read afterwards.
 */
package com.taltelor.TCL;

public class TCLPrinterEvent {
	public static final int STARTED = 0x01;
	public static final int STOPPED = 0x02;
	public static final int READY   = 0x03;
	public static final int ERROR   = 0x04;
    
    private int status;
    private String name;

    public TCLPrinterEvent(int status, String name) {
        this.status = status;
        this.name    = name;
    }

    public int status() { return status; }

    public String name() { return name; }
}
