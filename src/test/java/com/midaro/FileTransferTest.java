/*
 * Starts one server and two device processes in BROWSER sessions, each with its own files folder
 * under the server's working directory, and keeps them for every case. Each device's session id is
 * read from the A1 line it prints. An admin request naming that id (or, for a package, none)
 * returns a transfer port. On that port, put opens the file, verification and status connections
 * in turn, and get reads everything back after a one-byte acknowledgement. The cases check where
 * files land, what a get returns, the unpacking of a zip, and the long-name request with its CRC
 * and path.
 */
package com.midaro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Files to and from a device (FileTransfer through admin requests 0C and 11, from 127.0.0.1
 * authorized as 0E would authorize it): two stand-in devices in BROWSER sessions, each keeping its
 * files in its own folder.
 */
@Timeout(180)
class FileTransferTest {

    /**
     * Filled with (byte)(i * 7), so i = 37 gives 259, stored as 3. Neighbouring bytes always
     * differ by 7, so a shifted or cut copy fails the comparisons.
     */
    private static final byte[] DATA = new byte[1000];
    /**
     * Shared by all cases: set up once in start() and released in stop().
     */
    private static ServerProcess server;
    private static Process one;
    private static Process two;
    private static String oneId;
    private static String twoId;

    @BeforeAll
    static void start() throws Exception {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 7);
        }
        server = ServerProcess.start(AuthorizedServerMain.class);
        Files.writeString(server.dir.resolve("config/hosts.xml"), DeviceSessionTest.HOSTS);
        Files.writeString(server.dir.resolve("config/reload.xml"), "<reload/>");
        Files.createDirectories(server.dir.resolve("files")); // ships with the server
        one = device("one");
        // sessionId waits for the device's browser line, so each id is read once that session runs
        // and before the next device starts.
        oneId = sessionId("one");
        two = device("two");
        twoId = sessionId("two");
    }

    @AfterAll
    static void stop() throws Exception {
        // The devices are stopped first, then the server.
        one.destroy();
        two.destroy();
        server.close();
    }

    /** The stand-in device with its folder, choosing the BROWSER host (3); its output goes to NAME.txt. */
    private static Process device(String name) throws IOException {
        Files.createDirectories(server.dir.resolve(name));
        // Each device gets its own id string and, with -files, the folder made just above, so a
        // file put on one must not show up in the other's folder.
        Process p = ServerProcess.java(server.dir, "standin.device.Device", "127.0.0.1", Integer.toString(server.port),
            name.equals("one") ? "00FF00000001" : "00FF00000002", "-files", name)
            .redirectOutput(server.dir.resolve(name + ".txt").toFile()).start();
        // Typed on the device's standard input to pick host 3 from its menu.
        p.getOutputStream().write("menu 3\n".getBytes());
        p.getOutputStream().flush();
        return p;
    }

    /** The session id from the A1 that the device prints, once its browser session runs. */
    private static String sessionId(String name) throws Exception {
        Path out = server.dir.resolve(name + ".txt");
        // Polls the output file up to 200 times, 100 ms apart (about 20 seconds), until the
        // browser line appears.
        for (int i = 0; i < 200 && !Files.readString(out).contains("[browser]"); i++) {
            Thread.sleep(100);
        }
        String text = Files.readString(out);
        int a1 = text.indexOf("<< A1~");
        // The id is the five characters right after the six of "<< A1~".
        return text.substring(a1 + 6, a1 + 11);
    }

    private static int transferPort(String request) throws IOException {
        // The reply's characters 6 to 10, after a six-character prefix, are the port number: a
        // reply of "A9~0C~49152~" would give 49152.
        return Integer.parseInt(server.request(request, 3000).substring(6, 11));
    }

    /** DP: the file, the verification connection (closed by the server), then the statuses. */
    private static String put(String request, byte[] data) throws IOException {
        int port = transferPort(request);
        InetAddress lo = InetAddress.getLoopbackAddress();
        // Closing this socket marks the end of the file data.
        try (Socket file = new Socket(lo, port)) {
            file.getOutputStream().write(data);
        }
        try (Socket verification = new Socket(lo, port)) {
            // Reads one byte, or the end of stream, before the server closes this connection.
            verification.getInputStream().read();
        }
        try (Socket status = new Socket(lo, port)) {
            // Reads until the server closes, so every status line is in the result.
            return new String(status.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** DG: all that comes back, the one chunk (under the 1024-byte buffer) acknowledged by one byte. */
    private static String get(String request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), transferPort(request))) {
            // The one byte acknowledges the single chunk; readAllBytes then waits for the server
            // to close.
            socket.getOutputStream().write(1);
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    void putOnTheNamedDeviceOnly() throws Exception {
        // The name field is eight characters padded with spaces, and the file comes out as
        // test.bin in the named device's folder only.
        assertEquals("A9~0B~XFER COMPLETE: 0~", put("A8~0C~" + oneId + "~DP~test    ~bin~", DATA));
        assertArrayEquals(DATA, Files.readAllBytes(server.dir.resolve("one/test.bin")));
        assertFalse(Files.exists(server.dir.resolve("two/test.bin")));
    }

    @Test
    void getFromTheDeviceAndAMissingFileIsReported() throws Exception {
        Files.write(server.dir.resolve("two/back.dat"), DATA);
        String length = "A9~0B~FILE LENGTH: 1000~";
        // ISO-8859-1 maps each byte to one character, so the raw file bytes can be compared inside
        // the string; the length line comes twice before them.
        assertEquals(length + length + new String(DATA, StandardCharsets.ISO_8859_1), get("A8~0C~" + twoId + "~DG~back    ~dat~"));
        assertEquals("A9~0B~OPEN ERROR: File Not Found~", get("A8~0C~" + twoId + "~DG~missing ~dat~"));
    }

    @Test
    void aPackageUnpacksEveryFileAfterAFolderEntry() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // A folder entry with no data comes first, and the file behind it must still be
            // unpacked.
            out.putNextEntry(new ZipEntry("pkg/"));
            out.putNextEntry(new ZipEntry("pkg/a.txt"));
            out.write(DATA);
        }
        // The package request names no session, and the name is left-justified in a 55-character
        // field; the result lands in pkg/ under the server's working directory.
        int port = transferPort(String.format("A8~0B~Z~%-55s~", "pkg.zip"));
        InetAddress lo = InetAddress.getLoopbackAddress();
        try (Socket file = new Socket(lo, port)) {
            file.getOutputStream().write(zip.toByteArray());
        }
        try (Socket verification = new Socket(lo, port)) {
            // Reading to the end waits until the server closes this connection, before the
            // unpacked file is checked.
            verification.getInputStream().readAllBytes();
        }
        assertArrayEquals(DATA, Files.readAllBytes(server.dir.resolve("pkg/a.txt")));
    }

    @Test
    void longNameRequestPutsTheFileAtItsPath() throws Exception {
        CRC32 crc = new CRC32();
        crc.update(DATA);
        String path = "\\app\\data\\pay.bin";
        // The fields after DP are 22 spaces, the CRC of DATA as eight uppercase hex digits, the
        // path length in three digits (017 for this 17-character path), then the path itself.
        String request = String.format("A8~11~%s~DP~%22s%08X~%03d~%s~", oneId, "", crc.getValue(), path.length(), path);
        // The first put fails because one/app/data does not exist yet. The same request succeeds
        // once it does, with the backslash path mapped under the device's folder.
        assertEquals("A9~0B~WRITE ERROR: File could not be saved to the specified folder on the device.~", put(request, DATA));
        Files.createDirectories(server.dir.resolve("one/app/data"));
        assertEquals("A9~0B~XFER COMPLETE: 0~", put(request, DATA));
        assertArrayEquals(DATA, Files.readAllBytes(server.dir.resolve("one/app/data/pay.bin")));
    }
}
