package com.midaro;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * The server side of one VT-SMARTTE or TESS device session, started behind the licence check
 * (and, for TESS, the Java 1.8 gate), both of which stay in force: run in a working directory
 * holding config/, it builds the DeviceSession for a device on 127.0.0.1 and runs
 * DeviceSession.runVtaclSession() or runTessSession(), the code's own join of the device session
 * and VtaclSession or TaclSession, then prints ENDED. Arguments: VT or TESS, the device's UDP port.
 *
 * DeviceSession.run() would first connect and register the device (processConnect2 opens the
 * session's own socket and processRegistration2 queues it), pick the host through a probe session
 * (vtaclHost or tessHost) and build the device group; those members are private, so they are set
 * here. The TESS id comes from the device database (DeviceManager.setDeviceId), which does not
 * open here.
 */
public final class HostSessionMain {

    public static void main(String[] args) throws Exception {
        boolean tess = args[0].equals("TESS");
        new File("logs").mkdir(); // as ServerConfig does at start
        InetAddress lo = InetAddress.getLoopbackAddress();
        EspLinkSocket serverSocket = new EspLinkSocket(false, 0, "", lo, 0, false, 32);
        // The fifth argument is the device's UDP port, as ServerConfig passes it; the eighth the
        // logging mode 1 (session logs on).
        DeviceSession session = new DeviceSession(serverSocket, lo, "", "", Integer.parseInt(args[1]), "0001",
                "127.0.0.1", 1, 0, false, 0, 1, "", "", "");
        EspLinkSocket link = new EspLinkSocket(false, 0, "", lo, false, 32);
        link.setQueued(true);
        set(session, "connection", link);
        // As ServerConfig does for the administrator's console, which needs no seat.
        session.setTrustedHost(true);
        if (tess)
            session.setDeviceId("7");
        if (!session.getDeviceConfig(false))
            throw new IllegalStateException("no device configuration");
        TalteLorLogger logger = new TalteLorLogger("logs/HostSessionMain.log", false, 0);
        EspLinkDevice group = new EspLinkDevice(session, logger);
        set(session, "config", group);
        set(session, tess ? "tessHost" : "vtaclHost", new TalteLorHost(logger, session, group, "Default"));
        Method run = DeviceSession.class.getDeclaredMethod(tess ? "runTessSession" : "runVtaclSession");
        run.setAccessible(true);
        run.invoke(session);
        System.out.println("ENDED");
        System.exit(0);
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
