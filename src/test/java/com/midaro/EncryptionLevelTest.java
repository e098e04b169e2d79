package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A device session at encryption levels 2 (Blowfish) and 3 (Twofish, BCFIPS): the server as
 * TalteLor starts it, with its keys put in place (KeyedServerMain), and the stand-in device at that
 * level. The server names the level in 20, keys the link with the session key of 36, sends its
 * shared key in 47, then the host menu; the device's keyed answers build the menu and its exit
 * ends the session.
 */
@Timeout(120)
class EncryptionLevelTest {

    @Test
    void blowfishLevel2() throws Exception {
        session("2");
    }

    @Test
    void twofishLevel3() throws Exception {
        session("3");
    }

    private static void session(String level) throws Exception {
        try (ServerProcess server = ServerProcess.start(config -> ServerProcess.edit(config, "encryptlevel=\"0\"", "encryptlevel=\"" + level + "\""),
                KeyedServerMain.class.getName(),
                "first-key-16char", "second-key-16chr")) {
            Process device = ServerProcess.java(server.dir, "standin.device.Device", "127.0.0.1",
                Integer.toString(server.port), "00AA0000000" + level, "-level", level).start();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(device.getInputStream(),
                    StandardCharsets.ISO_8859_1)); OutputStream in = device.getOutputStream()) {
                String code = await(out, "<< A1~").substring(6, 11);
                assertTrue(await(out, "[set device configuration]").matches(".*] \\d{4}~\\d{3}~" + level + "~.*"));
                await(out, "[shared key]");
                await(out, "[menu] Select a Host");
                await(out, "[choose]");
                in.write("exit\n".getBytes(StandardCharsets.ISO_8859_1));
                in.flush();
                String ended = "A9~05~" + code + "~N~";
                for (int i = 0; i < 40 && !ended.equals(server.request("A8~05~" + code + "~", 1000)); i++) {
                    Thread.sleep(250);
                }
                assertEquals(ended, server.request("A8~05~" + code + "~", 1000));
            } finally {
                device.destroy();
            }
        }
    }

    /** The device's next output line holding this text. */
    private static String await(BufferedReader out, String text) throws Exception {
        StringBuilder seen = new StringBuilder();
        for (String line; (line = out.readLine()) != null; seen.append(line).append('\n')) {
            if (line.contains(text)) {
                return line;
            }
        }
        throw new AssertionError("no " + text + " in\n" + seen);
    }
}
