/*
 * Prints the work files that the printer listener announces. On a file-opened event it reads the
 * whole file, sends it to the device session under a per-device lock, and then deletes the file.
 * Other status events are only logged. The lock map is static, so all handlers built around the
 * same DeviceSession run their print jobs one after another, while different devices print in
 * parallel.
 */
package com.midaro;

import com.taltelor.VTCL.VTCLPrinterEvent;
import com.taltelor.VTCL.VTCLPrinterListener;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class PrinterEventHandler implements VTCLPrinterListener
{
	static final String COPYRIGHT = "(c) Copyright 2001-2024 Acme Software. All rights reserved.";

	/** One lock per device, so jobs for one device wait for each other and not for others. */
	private static final Map<DeviceSession, Object> PRINT_LOCKS = Collections.synchronizedMap(new WeakHashMap<>());

	/**
	 * computeIfAbsent on a synchronized map runs under the map's lock, so callers asking at the
	 * same time for one device get the same lock object. Weak keys let the entry go once the
	 * session is no longer referenced elsewhere.
	 */
	static Object printLock(DeviceSession device) {
		return PRINT_LOCKS.computeIfAbsent(device, d -> new Object());
	}

	private TalteLorLogger logger;
	private DeviceSession printer;
	private EspLinkDevice settings;

	public PrinterEventHandler(TalteLorLogger logger, DeviceSession printer, EspLinkDevice settings)
	{
		this.logger = logger;
		this.printer = printer;
		this.settings = settings;
	}

	public void TCLPrinterNotification(VTCLPrinterEvent a_evt)
	{
		switch (a_evt.status()) {
		case 3: // ready
			logger.send_to_log("VTACL Printer Ready");
			break;
		case 2: // print file opened
			try {
				String workFileName = a_evt.name();
				logger.send_to_log("VTACL Printer Opening Print File: " + workFileName);
				File workFile = new File(workFileName);
				if (workFile.exists()) {
					if (workFile.canRead()) {
						FileInputStream reader = new FileInputStream(workFileName);
						String buffer = "";
						try {
							byte[] tmp = new byte[400];
							int n = reader.read(tmp);
							while (n != -1) {
								// ISO-8859-1 maps each byte to one char, so a 400-byte chunk never
								// splits a character and buffer.length() equals the file's byte
								// count. For example, a 1000-byte file is read as 400+400+200
								// bytes and sent as 1000 chars.
								buffer = buffer + new String(tmp, 0, n, "8859_1");
								n = reader.read(tmp);
							}
						} finally {
							reader.close();
						}
						if (buffer.length() > 0) {
							synchronized (printLock(printer)) {
								int waitcount = 0;
								while (printer.isBusy()) {
									// Wait up to 5 seconds for the device to
									// become available.
									if (waitcount == 0)
										logger.send_to_log("VTACL Printer is waiting for printer to be available.");

									try {
										Thread.sleep(100);
									} catch (Exception e) {
									}

									waitcount++;
									// After the 50th 100 ms poll the loop exits, and the job below
									// is still sent even if the device reports busy.
									if (waitcount >= 50)
										break; // got tired of waiting.
								}

								printer.setBusy(true);
								// The length given to printOpen is the same char count written
								// next. Open, write and close all happen inside the lock, so no
								// other job for this device can interleave.
								printer.printOpen(settings.getPrintDevice(), settings.getPrintBaudRate(),
										settings.getPrintDataBits(), settings.getPrintParity(),
										settings.getPrintStopBits(), settings.getPrintFlowControl(),
										settings.getPrintTimeout(), '0', settings.isPrintThrottling(), true,
										buffer.length());
								printer.printWrite(buffer.toCharArray(), settings.getPrintTimeout(), true);
								printer.printClose("", "");
							}
							logger.send_to_log("VTACL Printer has sent data to device: " + buffer);
						} else {
							logger.send_to_log("VTACL Print File was empty");
						}
					} else {
						logger.send_to_log("VTACL Print File not readable");
					}
				} else {
					logger.send_to_log("VTACL Print File not found");
				}
				logger.send_to_log("VTACL Printer Deleting Print Work File");
				// Reached whether the file was printed, empty or unreadable; after an exception
				// the catch deletes it.
				workFile.delete();
			} catch (Exception e) {
				// Any failure in reading or printing ends here, and the file is deleted by the
				// event's name because workFile is out of scope.
				logger.system_out_write("Acme TACL Print Events: TACL Printer Processing Failed: " + e);
				new File(a_evt.name()).delete();
			}
			break;

		case 1: // started
			logger.send_to_log("VTACL Printer Started");
			break;
		case 4: // error
			logger.send_to_log("VTACL Printer Error");

			break;
		default:
			break;
		}
	}

}
