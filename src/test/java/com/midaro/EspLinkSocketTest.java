/*
 * Checks the link socket's framing in queued mode by pairing it with a plain DatagramSocket on
 * loopback. The peer reads the raw frames the link sends and writes hand-built frames back with
 * packet(). Each frame is a six-byte header (0xEE, the type, then sequence and acknowledgement as
 * little-endian 16-bit numbers) in front of the body, and the link's receive hands back the body
 * alone. The three cases cover numbering with repeat dropping, the resend of unacknowledged frames
 * after a sync together with the queue limit, and the same resend and limit once the sequence
 * passes 0xFFFF.
 */
package com.midaro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The packet rules of a device session's socket (queued mode), against a plain UDP peer. */
@Timeout(30)
class EspLinkSocketTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @BeforeAll
    static void logs() throws IOException {
        Files.createDirectories(Paths.get("logs"));   // the socket logs to logs/ExampleSocket.<id>.log
    }

    @Test
    void framesCarrySequenceAndAcknowledgementAndSkipRepeats() throws Exception {
        try (EspLinkSocket link = new EspLinkSocket(false, 0, "test", LOOPBACK, false, 32);
             DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            // Queued mode is what numbers, holds and resends frames; every case turns it on before
            // its first send.
            link.setQueued(true);
            link.setSoTimeout(3000);
            peer.setSoTimeout(3000);
            send(link, "one", peer);
            // The first frame out carries sequence 0 and acknowledgement 0, as nothing has been
            // received yet; the six header bytes come before the three of "one".
            assertArrayEquals(new byte[] {(byte) 0xEE, 2, 0, 0, 0, 0, 'o', 'n', 'e'}, receive(peer));
            // Data 1, the same again, then 2: the repeat is dropped; the next frame acknowledges 2.
            peer.send(frame(2, 1, 0, "a", link));
            assertEquals("a", text(link));
            peer.send(frame(2, 1, 0, "a", link));
            peer.send(frame(2, 2, 0, "b", link));
            assertEquals("b", text(link));
            send(link, "two", peer);
            // The link's second frame takes sequence 1 and acknowledges 2, the last data sequence
            // it returned; the repeated 1 changed nothing.
            assertArrayEquals(new byte[] {(byte) 0xEE, 2, 1, 0, 2, 0, 't', 'w', 'o'}, receive(peer));
        }
    }

    @Test
    void syncResendsWhatTheDeviceMissedAndAFullQueueStopsSending() throws Exception {
        try (EspLinkSocket link = new EspLinkSocket(false, 0, "test", LOOPBACK, false, 32);
             DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            link.setQueued(true);
            link.setSoTimeout(3000);
            // The short peer timeout is what ends the tally loop below once the link stops
            // sending.
            peer.setSoTimeout(500);
            // Without acknowledgement, 27 frames (0-26) go out; the 28th brings an immediate sync
            // (type 4) and waits in the queue with the next ones, up to 32; the 34th is refused.
            for (int i = 0; i < 33; i++) {
                send(link, "p" + i, peer);
            }
            IOException full = assertThrows(IOException.class, () -> send(link, "p33", peer));
            assertEquals("Packet Queue is Full", full.getMessage());
            int data = 0;
            int immediate = 0;
            try {
                while (true) {
                    byte[] f = receive(peer);
                    // Byte 1 is the frame type: data frames (2) and immediate syncs (4) are
                    // counted apart, and any other type is ignored.
                    data += f[1] == 2 ? 1 : 0;
                    immediate += f[1] == 4 ? 1 : 0;
                }
            } catch (SocketTimeoutException end) {
                // all read
            }
            assertEquals(27, data);
            assertEquals(2, immediate);
            // A sync acknowledging 30 brings 31 and 32 (never sent), then the data behind it is returned.
            peer.send(frame(1, 0, 30, "", link));
            peer.send(frame(2, 1, 30, "x", link));
            assertEquals("x", text(link));
            // Each body starts after the six-byte header and is three characters long here.
            assertEquals("p31", new String(receive(peer), 6, 3, StandardCharsets.ISO_8859_1));
            assertEquals("p32", new String(receive(peer), 6, 3, StandardCharsets.ISO_8859_1));
        }
    }

    @Test
    void afterTheSequenceWrapsASyncStillResendsAndTheQueueStillFills() throws Exception {
        try (EspLinkSocket link = new EspLinkSocket(false, 0, "test", LOOPBACK, false, 32);
             DatagramSocket peer = new DatagramSocket(0, LOOPBACK)) {
            link.setQueued(true);
            link.setSoTimeout(3000);
            // 0 to FFFD, acknowledged as they go by the device's data frames
            int data = 0;
            // The loop sends 65534 frames. Every sixteenth one (i = 15, 31, ... 65519, which is
            // 4095 of them) and the last, 0xFFFD, is answered by a device data frame acknowledging
            // it, so data ends at 4096 and everything up to 0xFFFD counts as received.
            for (int i = 0; i <= 0xFFFD; i++) {
                send(link, "p", peer);
                if (i % 16 == 15 || i == 0xFFFD) {
                    peer.send(frame(2, ++data, i, "d", link));
                    assertEquals("d", text(link));
                }
            }
            // FFFE, FFFF, 0 and 1 are not acknowledged
            for (int i = 0; i < 4; i++) {
                send(link, "w" + i, peer);
            }
            // With a 300 ms timeout this drains what the link already sent, so the frames read
            // after the sync are the resends.
            peer.setSoTimeout(300);
            try {
                while (true) {
                    receive(peer);
                }
            } catch (SocketTimeoutException drained) {
                // what the peer had not read yet
            }
            peer.setSoTimeout(3000);
            // A sync (type 1) acknowledging 0xFFFD across the wrap; its acknowledgement bytes are
            // FD FF, and it asks for FFFE, FFFF, 0 and 1 again.
            peer.send(frame(1, data, 0xFFFD, "", link));
            peer.send(frame(2, ++data, 0xFFFD, "x", link));
            assertEquals("x", text(link));
            for (int i = 0; i < 4; i++) {
                byte[] f;
                // Frames of other types, such as syncs, may come between the resends and are
                // skipped.
                do {
                    f = receive(peer);
                } while (f[1] != 2);
                assertEquals("w" + i, new String(f, 6, 2, StandardCharsets.ISO_8859_1));
            }
            // 4 waiting: the 28 after them fill the queue of 32
            for (int i = 0; i < 28; i++) {
                send(link, "q", peer);
            }
            // The 29th send here is the one refused.
            assertThrows(IOException.class, () -> send(link, "q", peer));
        }
    }

    /**
     * Only the body is given; the link adds the header with its own sequence and acknowledgement.
     */
    private static void send(EspLinkSocket link, String text, DatagramSocket peer) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        link.send(new DatagramPacket(b, b.length, LOOPBACK, peer.getLocalPort()));
    }

    private static byte[] receive(DatagramSocket peer) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        peer.receive(p);
        // The 512-byte buffer is trimmed to the length actually received, so whole frames compare
        // exactly.
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    private static String text(EspLinkSocket link) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        // The link returns the body alone, so a frame's six header bytes never show in the text.
        link.receive(p);
        return new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
    }

    /**
     * The frame is addressed to the link's own port, as a device's frame would be.
     */
    private static DatagramPacket frame(int type, int seq, int ack, String text, EspLinkSocket link) {
        byte[] f = packet(type, seq, ack, text.getBytes(StandardCharsets.ISO_8859_1));
        return new DatagramPacket(f, f.length, LOOPBACK, link.getLocalPort());
    }

    /** A link packet: 0xEE, the type (1 acknowledgement, 2 data), sequence and acknowledgement (LE16), the body. */
    static byte[] packet(int type, int seq, int ack, byte[] body) {
        byte[] f = new byte[body.length + 6];
        f[0] = (byte) 0xEE;
        f[1] = (byte) type;
        // Low byte first: sequence 0x1234 is written as 0x34 then 0x12. Only the low 16 bits of
        // each number are kept, so 0x10001 would go out as 1.
        f[2] = (byte) seq;
        f[3] = (byte) (seq >> 8);
        f[4] = (byte) ack;
        f[5] = (byte) (ack >> 8);
        System.arraycopy(body, 0, f, 6, body.length);
        return f;
    }
}
