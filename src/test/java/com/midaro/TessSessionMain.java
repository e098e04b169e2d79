package com.midaro;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;

/**
 * The server side of one TESS device session, started behind the Java 1.8 gate and the licence
 * check (both stay in force; the same start as VtSessionMain): run in a working directory holding
 * config/, it builds the DeviceSession for a device on 127.0.0.1 and runs
 * DeviceSession.runTessSession(), the code's own join of the device session and TaclSession, then
 * prints ENDED. Argument: the device's UDP port.
 *
 * DeviceSession.run() would first connect and register the device, pick the host through a probe
 * session (tessHost) and build the device group; those members are private, so they are set here.
 * The TESS id comes from the device database (DeviceManager.setDeviceId), which does not open here.
 */
public final class TessSessionMain {

    public static void main(String[] args) throws Exception {
        InetAddress lo = InetAddress.getLoopbackAddress();
        EspLinkSocket serverSocket = new EspLinkSocket(false, 0, "", lo, 0, false, 32);
        DeviceSession session = new DeviceSession(serverSocket, lo, "", "", Integer.parseInt(args[0]), "0001",
                "127.0.0.1", 1, 0, false, 0, 1, "", "", "");
        EspLinkSocket link = new EspLinkSocket(false, 0, "", lo, false, 32);
        link.setQueued(true);
        set(session, "connection", link);
        // As ServerConfig does for the administrator's console, which needs no seat.
        session.setTrustedHost(true);
        session.setDeviceId("7");
        if (!session.getDeviceConfig(false))
            throw new IllegalStateException("no device configuration");
        TalteLorLogger logger = new TalteLorLogger("logs/TessSessionMain.log", false, 0);
        EspLinkDevice group = new EspLinkDevice(session, logger);
        set(session, "config", group);
        set(session, "tessHost", new TalteLorHost(logger, session, group, "Default"));
        Method run = DeviceSession.class.getDeclaredMethod("runTessSession");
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
