package com.midaro;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

/**
 * The server as TalteLor starts it, with device management's licence taken on by the test.
 * Recording a device in DEVICE (admin request 17, Z 02) needs a device management licence (the
 * server's DM licence flag and LicenseManager's device seats), which no key grants here. So this
 * does what that request does after its licence check: for each device in a BROWSER session that
 * is not managed, one device seat, then DeviceManager.deviceManagementEnable2, printing
 * "ENABLE reply". A session that was found managed on connect is printed as "MANAGED id". Test-only.
 */
public final class DeviceManagementMain {

    public static void main(String[] args) throws Exception {
        PrintStream out = System.out;   // the server sends System.out to its log
        Thread enabler = new Thread(() -> {
            Set<DeviceSession> seen = new HashSet<>();
            try {
                while (true) {
                    Thread.sleep(200);
                    if (TalteLor.service.getSessions() == null)
                        continue;
                    for (Object o : TalteLor.service.getSessions().toArray()) {
                        DeviceSession session = (DeviceSession) o;
                        if (session.isDmEnabled() && seen.add(session)) {
                            out.println("MANAGED " + session.getDeviceId());
                        } else if (session.isClosing() && !session.isDmEnabled() && seen.add(session)) {
                            LicenseManager.getInstance().setDeviceSeats(1);
                            out.println("ENABLE " + DeviceManager.getInstance().deviceManagementEnable2(session, "TAG1", 15000, true));
                        }
                    }
                }
            } catch (InterruptedException e) {
                // the server stops
            }
        }, "enabler");
        enabler.setDaemon(true);
        enabler.start();
        TalteLor.main(args);
    }
}
