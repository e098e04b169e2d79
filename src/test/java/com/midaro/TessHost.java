package com.midaro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a Tess host (none can be had): accepts one terminal on 127.0.0.1 and speaks the
 * protocol as com.taltelor.tess.tekterm.emulators.Tess parses it. Frames in both directions end
 * with FF EF; {@link #next} returns what the terminal sent, frame by frame, as ISO-8859-1 text
 * without the terminator.
 */
final class TessHost implements AutoCloseable {

    static final String END = "\u00ff\u00ef";

    private final ServerSocket server;
    private final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<>();
    private volatile Socket socket;

    TessHost() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread reader = new Thread(this::read, "tess-host");
        reader.setDaemon(true);
        reader.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void read() {
        try {
            socket = server.accept();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int previous = -1;
            for (int b; (b = in.read()) >= 0; previous = b) {
                if (previous == 0xFF && b == 0xEF) {
                    byte[] bytes = frame.toByteArray();
                    frames.add(new String(bytes, 0, bytes.length - 1, StandardCharsets.ISO_8859_1));
                    frame.reset();
                    b = -1;
                } else {
                    frame.write(b);
                }
            }
            frames.add("<closed>");
        } catch (IOException e) {
            frames.add("<closed>");
        }
    }

    /** The next frame the terminal sent (without FF EF), or null after the timeout. */
    String next(long millis) throws InterruptedException {
        return frames.poll(millis, TimeUnit.MILLISECONDS);
    }

    /** Sends the text as ISO-8859-1 bytes, as it stands (add {@link #END} where a frame ends). */
    void send(String text) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (socket == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
    }

    /** Sends host commands as one H frame. */
    void host(String commands) throws Exception {
        send("H" + commands + END);
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
