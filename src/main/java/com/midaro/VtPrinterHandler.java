/*
 * Handles printer events from a VT session. Status codes 1, 3 and 4 are only logged. Code 2 names
 * a print work file, looked up as given and then with ".txt" appended, whose content is read as
 * ISO-8859-1 text, written to the device through the DeviceSession's printOpen, printWrite and
 * printClose sequence using settings from EspLinkDevice, and then deleted. The device work runs
 * while holding the object PrinterEventHandler.printLock returns for the session, and the
 * session's busy flag is polled before writing.
 */
package com.midaro;

import com.ibm.eNetwork.ECL.event.VTPrinterEvent;
import com.ibm.eNetwork.ECL.event.VTPrinterListener;

import java.io.File;
import java.io.FileInputStream;

public final class VtPrinterHandler implements VTPrinterListener 
{
    static final String copyright      = "(c) Copyright 2001-2024 Examplesoft Inc. All rights reserved.";
    private TalteLorLogger logger             = null;
    private DeviceSession    session            = null;
    private EspLinkDevice    printerState       = null;

    public VtPrinterHandler(TalteLorLogger logger, DeviceSession session, EspLinkDevice printerState) {
	this.logger            = logger;
	this.session           = session;
 	this.printerState      = printerState;
    }


    public void VTPrinterNotification (VTPrinterEvent printerEvent) {
	// Any status outside 1 to 4 matches no case and is ignored.
	int evtType = printerEvent.status();
        String filename = printerEvent.name();

        switch (evtType) {

                case 1:
                        logger.send_to_log("VT Printer Started");
                break;

                case 3:
                        logger.send_to_log("VT Printer Ready");
                break;

                case 2:
                        try {
                                logger.send_to_log("VT Printer Opening Print File: "+filename);
                                File printFile = new File(filename);
                                // If the name as given does not exist, ".txt" is appended, so
                                // "job7" becomes "job7.txt". filename itself is updated, so the
                                // stream and the delete in the catch both use the suffixed name.
                                if (!printFile.exists()) {
                                	filename = filename + ".txt";
                                	printFile = new File(filename);
                                }
                                // A file that is not found or not readable only produces a log
                                // line, and both paths still reach the delete after this branch.
                                if ( (printFile.exists() == true) ) {
                                    if ( (printFile.canRead() == true) ) {
                                        FileInputStream fRead = new FileInputStream(filename);
                                        String printMsg = "";
                                        // The stream is closed in the finally even when a read
                                        // throws.
                                        try {

                                        byte[] fileBuffer = new byte[400];
                                        int bytesRead = fRead.read(fileBuffer);
                                        while(bytesRead != -1) {
                                                // Decoding each chunk as ISO-8859-1 turns every byte
                                                // into one char, so printMsg.length() equals the
                                                // file size. A 900-byte file read as 400, 400 and
                                                // 100 bytes yields 900 chars, which is the length
                                                // given to printOpen.
                                                printMsg += new String(fileBuffer, 0, bytesRead,"8859_1");
                                                bytesRead = fRead.read(fileBuffer);
                                        }
                                        } finally { fRead.close(); }

                                        if (printMsg.length() > 0)
                                        {       synchronized (PrinterEventHandler.printLock(session)) {
                                                        int counter = 0;
                                                        // wait at most 50 x 100 ms for the printer to become available
                                                        while ( (session.isBusy() == true) ) {
                                                                if ( counter == 0 )
                                                                logger.send_to_log("VT Printer is waiting for printer to be available.");
                                                                try { Thread.sleep(100); } catch (Exception e) {}
                                                                counter++;
                                                                // Once the counter reaches 50 the loop breaks, and
                                                                // printing goes ahead even if the session still
                                                                // reports busy.
                                                                if (counter >= 50 )
                                                                break;
                                                        }
                                                        // The busy flag is set before opening, so other
                                                        // callers polling isBusy see the device as taken.
                                                        session.setBusy(true);
                                                        session.printOpen(printerState.getPrintDevice(),
																 printerState.getPrintBaudRate(),
																 printerState.getPrintDataBits(),
																 printerState.getPrintParity(),
																 printerState.getPrintStopBits(),
																 printerState.getPrintFlowControl(),
																 printerState.getPrintTimeout(),
																 '0',
																 printerState.isPrintThrottling(),
																 true,
																 printMsg.length());
                                                        session.printWrite(printMsg.toCharArray(),
																  printerState.getPrintTimeout(),
																  true);
                                                        // The completion and cancel actions for close come
                                                        // from the EspLinkDevice print settings.
                                                        session.printClose(printerState.getPrintCompletionAction(),printerState.getPrintCancelAction());
                                                }
                                        // The full print text is logged only after the lock has
                                        // been released.
                                        logger.send_to_log("VT Printer has sent data to device: " + printMsg);
                                        }
                                        else {
                                                        logger.send_to_log("VT Print File was empty");
                                        }

                                    }
                                    else {
                                                logger.send_to_log("VT Print File not readable");
                                    }
                                }
                                else {
                                    logger.send_to_log("VT Print File not found");
                                }
                                // The work file is deleted whether it was sent, empty or
                                // unreadable. After an exception the catch deletes it.
                                logger.send_to_log("VT Printer Deleting Print Work File");
                                printFile.delete();
                	} catch (Exception e) {
                        	// Any exception from reading or printing is logged, and the work file
                        	// is deleted under its possibly suffixed name.
                        	logger.system_out_write("Examplesoft Print Events: VT Printer Processing Failed: " + e);
                        	new File(filename).delete();
                	}
                break;

                case 4:
                        logger.send_to_log("VT Printer Error");
                break;

        }
    }


}
