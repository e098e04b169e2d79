package com.midaro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaro.DeviceSessionTest.Handheld;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Device management from the program's start with the shipped settings: the devices database
 * opens, a device in a session is recorded in DEVICE (behind the licence, DeviceManagementMain)
 * and is found managed again when it next connects.
 */
@Timeout(180)
class DeviceManagementTest {

    /** Admin statistics 06: the managed device count and whether the admin database is ready. */
    private static final Pattern COUNTS = Pattern.compile("~[AB]~\\d{5}~(\\d{5})~([YN])~");

    @Test
    void connectingDeviceIsRecordedAndFoundAgainOnItsNextConnect() throws Exception {
        try (ServerProcess server = ServerProcess.start(DeviceManagementMain.class);
             Handheld device = new Handheld(server)) {
            Files.writeString(server.dir.resolve("config/hosts.xml"), DeviceSessionTest.HOSTS);
            Files.writeString(server.dir.resolve("config/reload.xml"), "<reload/>");
            assertTrue(server.log("TalteLorDM.log").contains("The DEVICE table has been created."));
            device.start();
            assertTrue(counts(server).equals("00000Y"), counts(server));
            device.choose(3);
            device.await("44");   // in the browser session, the enable asks for the system information
            assertTrue(console(server, "ENABLE ~Success~"), Files.readString(server.dir.resolve("console.txt")));
            assertTrue(counts(server).equals("00001Y"), counts(server));
            device.send("AA~16~");
            assertTrue(device.sessionEnds());

            device.start();
            assertTrue(console(server, "MANAGED ID" + device.mac), Files.readString(server.dir.resolve("console.txt")));
            device.choose(4);
            device.await("16");
        }
    }

    private static String counts(ServerProcess server) throws Exception {
        Matcher m = COUNTS.matcher(server.request("A8~06~", 3000));
        return m.find() ? m.group(1) + m.group(2) : "";
    }

    private static boolean console(ServerProcess server, String line) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (Files.readString(server.dir.resolve("console.txt")).contains(line))
                return true;
            Thread.sleep(200);
        }
        return false;
    }
}
