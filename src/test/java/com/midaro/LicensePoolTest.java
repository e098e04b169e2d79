package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** The licence pool client against the refusing pool stand-in (standin.pool.PoolServer). */
class LicensePoolTest {

    @Test
    void poolIsAskedAtStartAndOnItsIntervalAndItsRefusalKeepsNoKey() throws Exception {
        Path dir = Files.createTempDirectory("pool");
        Path out = dir.resolve("pool.txt");
        int port = ServerProcess.freePort();
        Process pool = ServerProcess.java(dir, "standin.pool.PoolServer", "" + port, "1").redirectOutput(out.toFile()).start();
        try {
            while (!Files.readString(out).contains("listening")) Thread.sleep(50);
            try (ServerProcess server = ServerProcess.start(config -> {
                Files.writeString(config.resolve("esppooladmin.xml"), "<esppooladmin><pool enabled=\"Y\" ip=\"127.0.0.1\" port=\""
                    + port + "\" interval=\"1\"/></esppooladmin>");
                Path admin = config.resolve("espadmin.xml");
                Files.writeString(admin, Files.readString(admin).replace("mode=\"0\"", "mode=\"1\""));
            }, "com.midaro.ServerMain", "", "")) {
                List<String> requests = List.of();
                for (int i = 0; i < 200 && requests.size() < 4; i++) {
                    Thread.sleep(100);
                    requests = Files.readAllLines(out).stream().filter(l -> l.startsWith("request")).collect(Collectors.toList());
                }
                // At start (request type 1) and on the interval (2), one single and one dual lease each.
                String blank = "~0000~" + " ".repeat(23) + "~'";
                assertEquals(List.of("1~1", "2~1", "1~2", "2~2"), requests.stream().map(r -> r.substring(34, 37)).collect(Collectors.toList()));
                assertTrue(requests.stream().allMatch(r -> r.startsWith("request 127.0.0.1 'AA~01~TEST0001~") && r.endsWith(blank)), requests.toString());
                String log = server.log("BluefieldPoolRequest.log");
                assertTrue(log.contains("Response Action Code   = 0"), log);
                // The blank key of a refusal is no key: nothing new, no keyring written.
                assertFalse(log.contains("new pool license key"), log);
                assertFalse(Files.exists(server.dir.resolve("config/esppool.xml")));
                // The code keeps the interval at 10 minutes or more, whatever config and reply say.
                assertTrue(server.log("TalteLorPoolInterval.log").contains("Waiting 10 minutes"));
            }
        } finally {
            pool.destroy();
        }
    }
}
