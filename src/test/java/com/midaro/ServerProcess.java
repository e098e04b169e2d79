package com.midaro;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The server as its users start it: `java com.midaro.TalteLor nogui` in a temporary working
 * directory holding a copy of config/, with the UDP and iQ ports moved to free ones.
 */
final class ServerProcess implements AutoCloseable {

    final Path dir;
    final int port;
    final int iqPort;
    private final Process process;

    private ServerProcess(Path dir, int port, int iqPort, Process process) {
        this.dir = dir;
        this.port = port;
        this.iqPort = iqPort;
        this.process = process;
    }

    /** Starts the server; each pair of arguments (text, replacement) edits config/espadmin.xml. */
    static ServerProcess start(String... edits) throws Exception {
        Path dir = workingDirectory("taltelor");
        Path config = dir.resolve("config");
        int port = freePort();
        int iqPort = freePort();
        Path admin = config.resolve("espadmin.xml");
        String xml = Files.readString(admin)
            .replace("port=\"3006\"", "port=\"" + port + "\"")
            .replace("port=\"8099\"", "port=\"" + iqPort + "\"");
        for (int i = 0; i < edits.length; i += 2) {
            xml = xml.replace(edits[i], edits[i + 1]);
        }
        Files.writeString(admin, xml);
        Process process = java(dir, "com.midaro.TalteLor", "nogui")
            .redirectOutput(dir.resolve("console.txt").toFile())
            .start();
        ServerProcess server = new ServerProcess(dir, port, iqPort, process);
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline && process.isAlive()) {
            if (server.request("AZ", 500) != null) {
                return server;
            }
        }
        server.close();
        throw new IllegalStateException("the server did not answer the primer: " + server.log("TalteLorManager.log"));
    }

    /** A new temporary working directory holding a copy of the project's config/. */
    static Path workingDirectory(String prefix) throws IOException {
        Path dir = Files.createTempDirectory(prefix);
        Path config = dir.resolve("config");
        Files.createDirectories(config);
        try (Stream<Path> files = Files.list(Paths.get("config"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, config.resolve(file.getFileName()));
            }
        }
        return dir;
    }

    /** A JVM on this class path that runs the arguments (main class first) in dir, errors merged into its output. */
    static ProcessBuilder java(Path dir, String... args) {
        String[] command = new String[args.length + 3];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, command, 3, args.length);
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends one datagram from a new socket and returns the reply's text after the 6-byte packet header, or null. */
    String request(String text, int timeoutMillis) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMillis);
            byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
            socket.receive(reply);
            byte[] body = Arrays.copyOfRange(reply.getData(), 6, reply.getLength());
            return new String(body, StandardCharsets.ISO_8859_1);
        } catch (SocketTimeoutException noReply) {
            return null;
        }
    }

    String log(String name) throws IOException {
        Path file = dir.resolve("logs").resolve(name);
        return Files.exists(file) ? Files.readString(file, StandardCharsets.ISO_8859_1) : "";
    }

    boolean isAlive() {
        return process.isAlive();
    }

    boolean waitFor(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        if (!process.waitFor(20, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
        }
    }
}
