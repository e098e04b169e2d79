package com.midaro;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The server side of one VT-SMARTTE, TESS or 5250 (ECL) device session, started behind the
 * licence check (and, for TESS, the Java 1.8 gate), both of which stay in force: run in a working
 * directory holding config/, it builds the DeviceSession for a device on 127.0.0.1 and does what
 * DeviceSession.runVtaclSession() or runTessSession() does, the code's own join of the device
 * session and VtaclSession or TaclSession, entering VtaclSession.runSession() or
 * TaclSession.run2() after their seat check (checkConnection): the keyboard map, startSession,
 * the session loop and the clean-up of their finally blocks. For 5250 it builds the
 * TalteLorSession as startInitialSession() does and goes on as TalteLorSession.startSession()
 * does after its checkConnection(). It then prints ENDED. Arguments: VT, TESS or 5250, the
 * device's UDP port, and "usage" for usage tracking as config/espadmin.xml sets it.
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
        if (tess)
            session.setDeviceId("7");
        if (!session.getDeviceConfig(false))
            throw new IllegalStateException("no device configuration");
        if (args.length > 2)
            track(session);
        TalteLorLogger logger = new TalteLorLogger("logs/HostSessionMain.log", false, 0);
        EspLinkDevice group = new EspLinkDevice(session, logger);
        set(session, "config", group);
        TalteLorHost host = new TalteLorHost(logger, session, group, "Default");
        if (tess)
            runTess(session, group, host);
        else if (args[0].equals("VT"))
            runVt(session, group, host);
        else
            runEcl(session, group, host);
        if (args.length > 2) {
            // DeviceSession.run()'s finally pushes the session's statistics; the updaters write them.
            UsageTracker.getInstance().addStatistics2(session, "");
            Thread.sleep(3000);
        }
        System.out.println("ENDED");
        System.exit(0);
    }

    private static void runTess(DeviceSession session, EspLinkDevice group, TalteLorHost host) throws Exception {
        call(session, "setTclActive", true);
        call(session, "setTessActive", true);
        TaclSession tess = new TaclSession(session, group, session.getLogLevel() > 0, 0,
                session.isDataTraceEnabled(), session.isScreenTraceEnabled());
        tess.setConfig(host);
        call(session, "setTessSession", tess);
        boolean started = false;
        try {
            PadBuffer keys = new PadBuffer((Boolean) call(tess, "isConnected"), tess.getLogger(),
                    group.getDeviceType(), host.getEmulation(), session, host.getTapSpots());
            set(tess, "keyMapper", keys);
            keys.loadKeyMenuTESS2();
            started = (Boolean) call(tess, "startSession", host.getAddress(), host.getPort(false));
            if (started) {
                tess.processMnemonic("start", "");
                call(tess, "processSession");
                tess.processMnemonic("end", "");
            }
        } finally {
            session.terminate();
            if (started) {
                call(tess, "unregisterListeners");
                tess.getTclSession().disconnect();
                tess.getTclSession().dispose();
            }
            session.disconnect(false, false, true, true);
        }
        tess.releaseResources();
    }

    private static void runEcl(DeviceSession session, EspLinkDevice group, TalteLorHost host) throws Exception {
        TalteLorSession ecl = new TalteLorSession(session, group, session.getLogLevel() > 0, 0,
                session.isDataTraceEnabled(), session.isScreenTraceEnabled());
        call(session, "setProbeSession", ecl);
        set(ecl, "settings", host);
        boolean started = false;
        try {
            session.setPsSize(session.getDisplayWidth(), session.getRowCount());
            PadBuffer keys = new PadBuffer((Boolean) call(ecl, "isOpen"), ecl.getLogger(),
                    group.getDeviceType(), host.getEmulation(), session, host.getTapSpots());
            set(ecl, "barcodeValidator", keys);
            keys.loadKeyMenu2();
            started = (Boolean) call(ecl, "startSessionTelnet", host.getAddress(), host.getPort(false),
                    group.getWorkstationId());
            if (started) {
                call(ecl, "registerListeners", ecl.getEclSession());
                ecl.translate("start", "");
                call(ecl, "processTelnetSession");
                ecl.translate("end", "");
            }
        } finally {
            session.terminate();
            if (started) {
                ((ReformatListener) get(ecl, "controller")).forceRecognition();
                call(ecl, "unregisterListeners");
                ecl.getEclSession().disconnect();
                ecl.getEclSession().dispose();
            }
            session.disconnect(false, false, true, true);
        }
        ecl.releaseReferences();
    }

    private static void runVt(DeviceSession session, EspLinkDevice group, TalteLorHost host) throws Exception {
        call(session, "setVtaclActive", true);
        VtaclSession vt = new VtaclSession(session, group, session.getLogLevel() > 0, 0,
                session.isDataTraceEnabled(), session.isScreenTraceEnabled());
        vt.setSettings(host);
        call(session, "setVtaclSession", vt);
        boolean started = false;
        try {
            session.setPsSize(session.getDisplayWidth(), session.getRowCount());
            PadBuffer keys = new PadBuffer((Boolean) call(vt, "isSessionActive"), vt.getLogger(),
                    group.getDeviceType(), "VT-SMARTTE", session, host.getTapSpots());
            set(vt, "keyboardMap", keys);
            if (!group.isDebugOia()) {
                group.setDisplayOia(false);
                group.setDebugOia(false);
            }
            keys.loadKeyMenuVT2();
            started = (Boolean) call(vt, "startSession", host.getAddress(), host.getPort(false));
            if (started) {
                call(vt, "initListeners", vt.getSession());
                if (session.isSecureSession())
                    UsageTracker.getInstance().addSession2(session);
                vt.sendCommand("start", "");
                call(vt, "processInput");
                vt.sendCommand("end", "");
                if (session.isSecureSession())
                    UsageTracker.getInstance().queueSessionEnded(session);
            }
        } finally {
            session.terminate();
            if (started) {
                call(vt, "unregisterListeners");
                vt.getSession().disconnect();
                vt.getSession().dispose();
            }
            session.disconnect(false, false, true, true);
        }
        vt.release();
    }

    /**
     * Usage tracking as the server runs it: its settings (ServerConfig, which reads config/ and
     * takes System.out for its log), UsageTracker started with them, the settings ServerConfig gives
     * a new session (its SLUID and MAC from the connect request), and the device registered as
     * DeviceSession.run() does before the host session.
     */
    private static void track(DeviceSession session) throws Exception {
        PrintStream out = System.out;
        ServerConfig settings = new ServerConfig();
        System.setOut(out);
        UsageTracker.getInstance().start(settings);
        session.setPrompt("00AA00000001");
        session.setMacAddress("00AA00000001");
        session.setConnected(settings.isConnected());
        session.setSecureSession(settings.isSecureSession());
        session.setAuthMode((String) call(settings, "getEncryptionType"));
        session.setUsageTrackingEnabled(settings.isCacheEnabled());
        session.setAuditLogger(settings.getLogger());
        session.setRetryCount((Integer) call(settings, "getMaxRetries"));
        session.setTerminalMode((Boolean) call(settings, "isTerminalMode"));
        session.setConnectTime(System.currentTimeMillis());
        if (session.isEncrypted())
            UsageTracker.getInstance().registerDeviceUsage(session);
        // The USAGE row is written by its own thread; in the server the host menu comes between.
        Thread.sleep(1000);
    }

    /**
     * The child JVM that runs this class for the emulation (VT, TESS or 5250) and the device's UDP
     * port in dir (a ServerProcess.workingDirectory, given files/ for print spools), with the given
     * files (name, text, name, text, ...) written over its config/.
     */
    static ProcessBuilder process(Path dir, String emulation, int devicePort, String... files) throws IOException {
        Files.createDirectories(dir.resolve("files"));
        for (int i = 0; i < files.length; i += 2)
            Files.writeString(dir.resolve("config").resolve(files[i]), files[i + 1]);
        return ServerProcess.java(dir, HostSessionMain.class.getName(), emulation, Integer.toString(devicePort));
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object get(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** Calls the target's own (possibly private) method of that name and number of arguments. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
