/*
 * Handles printer events from a TCL session. Status codes 1, 3 and 4 are only logged. Code 2 names
 * a print work file, whose content is read as ISO-8859-1 text, written to the device through the
 * DeviceSession's printOpen, printWrite and printClose sequence with settings from EspLinkDevice,
 * and then deleted. The device work runs while holding the object PrinterEventHandler.printLock
 * returns for the session, and the session's busy flag is polled before printing.
 */
package com.midaro;

import com.taltelor.TCL.TCLPrinterEvent;
import com.taltelor.TCL.TCLPrinterListener;

import java.io.File;
import java.io.FileInputStream;

public final class TaclPrinterHandler implements TCLPrinterListener
{
	static final String copyright      = "(c) Copyright 2001-2024 Examplesoft Inc. All rights reserved.";
	private TalteLorLogger			 logger           	  = null;
	private DeviceSession				 session       		  = null;
	private EspLinkDevice			     printerState         = null;

        public TaclPrinterHandler(TalteLorLogger logger, DeviceSession session, EspLinkDevice printerState) {
		this.logger            = logger;
		this.session           = session;
    	this.printerState      = printerState;
	}

	public void TCLPrinterNotification(TCLPrinterEvent printerEvent)
	{
		// status() selects the branch, and any code other than 1 to 4 matches no case and does
		// nothing.
		int evtType = printerEvent.status();
        String filename = printerEvent.name();

        switch (evtType) {

        case 1:
        	logger.send_to_log("TACL Printer Started");
            break;

        case 3:
        	logger.send_to_log("TACL Printer Ready");
            break;

        case 2:

        	try {
            	logger.send_to_log("TACL Printer Opening Print File: "+filename);

            	File printFile = new File(filename);

            	// A missing or unreadable file only produces a log line, and either way control
            	// reaches the delete below.
            	if ( (printFile.exists() == true) ) {

            		if ( (printFile.canRead() == true) ) {
            			FileInputStream fRead = new FileInputStream(filename);
            			String printMsg = "";
            			// The finally closes the stream even when a read throws.
            			try {

            			// Each chunk of up to 400 bytes is decoded as ISO-8859-1, one char per
            			// byte, so printMsg.length() equals the file size. A 1000-byte file gives
            			// 1000 chars, which is also the length passed to printOpen.
            			byte[] fileBuffer = new byte[400];
            			int bytesRead = fRead.read(fileBuffer);
            			while(bytesRead != -1) {
            				printMsg += new String(fileBuffer, 0, bytesRead,"8859_1");
            				bytesRead = fRead.read(fileBuffer);
            			}
            			} finally { fRead.close(); }

            			if (printMsg.length() > 0) {
            				synchronized (PrinterEventHandler.printLock(session)) {
            					int counter = 0;

            					// wait at most 50 x 100 ms for the printer to become available
            					while ( (session.isBusy() == true) ) {
            						if ( counter == 0 )
            							logger.send_to_log("TACL Printer is waiting for printer to be available.");
            						try { Thread.sleep(100); } catch (Exception e) {}
            						counter++;
									// After the 50th poll the loop exits, and printing proceeds
									// even if isBusy still returns true.
									if (counter >= 50 ){
										break;

									}
            					}
            					// The busy flag is set before opening, so callers that poll
            					// isBusy, such as the loop above, see the device as in use.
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
								session.printClose("","");
            				}
            			logger.send_to_log("TACL Printer has sent data to device: " + printMsg);
            			}
            			else {
            				logger.send_to_log("TESS Print File was empty");
            			}

            		}
            		else {
						logger.send_to_log("TESS Print File not readable");
					}
            	}
            	else {
					logger.send_to_log("TESS Print File not found");
				}

            	logger.send_to_log("TACL Printer Deleting Print Work File");
            	// The work file is deleted on every outcome; after an exception thrown earlier in
            	// this block the catch deletes it.
            	printFile.delete();
        	} catch (Exception e) {
            	// Any exception, including one from opening or reading the file, is logged, and
            	// the work file is deleted by name.
            	logger.system_out_write("Examplesoft TACL Print Events: TACL Printer Processing Failed: " + e);
            	new File(filename).delete();
        	}
            break;

        case 4:
        	logger.send_to_log("TACL Printer Error");
            break;

        }
	}
}
