/*
 * Pairs a printer name with one of the four status codes defined here. There are no setters, so
 * both values are fixed at construction, and the event is delivered to a VTCLPrinterListener.
 */
package com.taltelor.VTCL;

public class VTCLPrinterEvent {
    public final static int STARTED = 1;
    public final static int STOPPED = 2;
    public final static int READY = 3;
    public final static int ERROR = 4;

    private int statusCode;
    private String printerName;

    public VTCLPrinterEvent(int statusCode, String printerName) {
        this.statusCode = statusCode;
        this.printerName = printerName;
    }

    public int status() {
        return statusCode;
    }

    public String name() {
        return printerName;
    }
}
