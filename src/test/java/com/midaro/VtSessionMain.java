package com.midaro;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * The server side of one VT-SMARTTE device session, started behind the licence check (which stays
 * in force): run in a working directory holding config/, it builds the DeviceSession for a device
 * on 127.0.0.1 and runs DeviceSession.runVtaclSession(), the code's own join of the device session
 * and VtaclSession, then prints ENDED. Argument: the device's UDP port.
 *
 * DeviceSession.run() would first connect and register the device (processConnect2 opens the
 * session's own socket and processRegistration2 queues it), pick the host through a probe session
 * (vtaclHost) and build the device group; those members are private, so they are set here.
 */
public final class VtSessionMain {

    public static void main(String[] args) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        EspLinkSocket serverSocket = new EspLinkSocket(false, 0, "", lo, 0, false, 32);
        // The fifth argument is the device's UDP port, as ServerConfig passes it.
        DeviceSession session = new DeviceSession(serverSocket, lo, "", "", Integer.parseInt(args[0]), "0001",
                "127.0.0.1", 1, 0, false, 0, 1, "", "", "");
        EspLinkSocket link = new EspLinkSocket(false, 0, "", lo, false, 32);
        link.setQueued(true);
        set(session, "connection", link);
        // As ServerConfig does for the administrator's console, which needs no seat.
        session.setTrustedHost(true);
        if (!session.getDeviceConfig(false))
            throw new IllegalStateException("no device configuration");
        TalteLorLogger logger = new TalteLorLogger("logs/VtSessionMain.log", false, 0);
        EspLinkDevice group = new EspLinkDevice(session, logger);
        set(session, "config", group);
        set(session, "vtaclHost", new TalteLorHost(logger, session, group, "Default"));
        Method run = DeviceSession.class.getDeclaredMethod("runVtaclSession");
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
