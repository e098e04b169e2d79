package com.taltelor.TCL;

/**
 * Callback through which printer status events reach implementers.
 */
public interface TCLPrinterListener {
	public void TCLPrinterNotification(TCLPrinterEvent hci);
}
