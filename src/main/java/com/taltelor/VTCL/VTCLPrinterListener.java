/*
 * Receives status changes for a printer as VTCLPrinterEvent objects.
 */
package com.taltelor.VTCL;

public interface VTCLPrinterListener {
    void TCLPrinterNotification( VTCLPrinterEvent evt);
}
