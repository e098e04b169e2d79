/*
 * Reacts to protocol notifications for one device session. It records cursor visibility, turns
 * scanner messages on or off through device commands, and sounds the bell according to the
 * device's alarm setting. Each event is handled inside a lock on the handler, so notifications
 * arriving on different threads are processed one at a time.
 */
package com.midaro;

import com.taltelor.VTCL.VTCLPS;
import com.taltelor.common.MessageParameters;
import com.taltelor.VTCL.event.VTCLProtocolListener;
import com.taltelor.VTCL.event.VTCLProtocolNotifyEvent;

public final class ProtocolEventHandler implements VTCLProtocolListener {
    static final String COPYRIGHT = "(c) Copyright 2001-2024 Acme Software. All rights reserved.";

    private TalteLorLogger logger;
    private DeviceSession printer;
    private boolean cursorVisible = false;

    /**
     * The first argument is the logger, and the session is stored through setPrinter.
     */
    public ProtocolEventHandler(TalteLorLogger a_printer, DeviceSession session) {
        logger = a_printer;
        setPrinter(session);
    }

    public void ProtocolNotifyEvent(VTCLPS a_SourceProtocol, VTCLProtocolNotifyEvent a_pEvent) {
        synchronized (this) {
            MessageParameters msgParams = null;
            // Only MessageParameters payloads are cast here. Any other payload type leaves
            // msgParams null, which the scanner case logs as null.
            if (a_pEvent.getPayload() instanceof MessageParameters) {
                msgParams = (MessageParameters) a_pEvent.getPayload();
            }
            switch (a_pEvent.getMsg()) {
                case 11: // show cursor
                    // The show-cursor payload must be a Boolean rather than MessageParameters, and
                    // it is unboxed directly.
                    cursorVisible = (Boolean) a_pEvent.getPayload();
                    logger.send_to_log("ProtocolNotifyEvent: MSG_VT_SHOW_CURSOR = " + cursorVisible);
                    break;
                case 17: // scanner enable
                    if (msgParams != null) {
                        // Only an "enabled" value of exactly 1 counts as enabled; 0 or any other
                        // number sends "09".
                        boolean enabled = (msgParams.getInteger("enabled") == 1 ? true : false);

                        logger.send_to_log("ProtocolNotifyEvent: MSG_VT_SCANNER_ENABLE = " + enabled);

                        if (enabled == true)
                            printer.deviceCommand("10"); // (enable scanner messages)
                        else
                            printer.deviceCommand("09");
                    } else {
                        logger.send_to_log("ProtocolNotifyEvent: MSG_VT_SCANNER_ENABLE = null");
                    }
                    break;
                case 18: // bell
                    logger.send_to_log("ProtocolNotifyEvent: MSG_VT_BELL");
                    // The device group's alarm setting decides the bell sound, with or without an
                    // active session; "none" plays nothing.
                    if (printer.isSessionActive()) {
                        if (!printer.getEspLinkDevice().getAlarmHandling().equals("none"))
                            printer.beep(printer.getEspLinkDevice().getAlarmHandling());
                    } else if (!printer.getEspLinkDevice().getAlarmHandling().equals("none")) {
                        printer.beep(printer.getEspLinkDevice().getAlarmHandling());
                    }
                    break;
                default:
                    // Unrecognised message numbers are written with system_out_write instead of
                    // send_to_log and are otherwise ignored.
                    logger.system_out_write("Unhandled VTACL Protocol Message msg = " + a_pEvent.getMsg());
            }
        }
    }

    /**
     * Returns the flag last set by a show-cursor event, which stays false until one arrives.
     */
    protected boolean getCursorVisible() {
        return cursorVisible;
    }

    private void setPrinter(DeviceSession printer) {
        this.printer = printer;
    }
}
