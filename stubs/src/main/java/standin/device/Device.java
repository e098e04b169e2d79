// Stands in for the hand-held device client (the scanner/terminal program that drives a device
// session over UDP), which cannot be had here. It speaks the protocol as the server's code parses
// and builds it (DeviceSession, EspLinkSocket), at encryption level 0, 2 (Blowfish) or 3 (Twofish,
// with the BCFIPS provider on the class path), prints each command the server sends and sends
// what is typed. It reports colour, device management type S and graphics in its configuration
// reply and answers the system information request with its own values.
//   java -cp target/classes standin.device.Device 127.0.0.1 3006 [MAC] [-level 2|3] [-files DIR]
// At level 2 or 3 the device reports that cipher in its configuration (19) and, when the server's
// 20 names that level, keys its link as the server does: the session key from the time of 36,
// then each shared key that 47 brings.
// The device's files (file commands 30 open, 32 write, 35 read, 31 close) live in DIR (default: the
// working directory); a path from the server is taken relative to it.
// Typed lines: text (sent as keys AC), [enter] or any [mnemonic] (AH), "scan DATA" (AD),
// "menu N" (the answer to a host menu), "exit" (AA~16~), "quit" (leave without telling the server).
package standin.device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.security.Security;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Device {

    private final DatagramSocket socket;
    private final InetAddress server;
    private int sessionPort;
    private String mac;
    private int sequence;        // our last data sequence
    private int received;        // the server's last data sequence seen
    private final BlockingQueue<String> menuChoices = new ArrayBlockingQueue<>(8);
    private volatile boolean running = true;
    private final Path folder;
    private Path file;                   // the open file
    private ByteArrayOutputStream writing; // what is written to it, saved on a good close
    private byte[] reading;              // its bytes, read from position
    private int position;
    private int level;           // the level the device speaks (-level)
    private int linkLevel;       // the level the server's 20 names
    private byte[] sessionKey;   // from the time of 36; it also masks each packet's IV
    private byte[] key;          // the cipher key: the session key, then each shared key (47)

    Device(InetAddress server, Path folder) throws Exception {
        this.server = server;
        this.folder = folder;
        this.socket = new DatagramSocket(0, InetAddress.getByName("0.0.0.0"));
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 3006;
        String mac = args.length > 2 && !args[2].startsWith("-") ? args[2] : "0011223344AA";
        int files = Arrays.asList(args).indexOf("-files");
        Device device = new Device(InetAddress.getByName(host), Paths.get(files > 0 ? args[files + 1] : "."));
        for (int i = 2; i + 1 < args.length; i++) {
            if (args[i].equals("-level")) {
                device.level = Integer.parseInt(args[i + 1]);
            }
        }
        if (device.level == 3) {
            Security.addProvider((java.security.Provider) Class.forName(
                    "org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider").getDeclaredConstructor().newInstance());
        }
        if (!device.register(port, mac)) {
            System.out.println("registration failed");
            System.exit(1);
        }
        Thread reader = new Thread(device::readLoop, "device-reader");
        reader.setDaemon(true);
        reader.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (device.running && (line = in.readLine()) != null) {
            device.typed(line);
        }
        device.socket.close();
    }

    /** A0 to the server port, A1 back from it, A3 to the session port, A4 (accepted) or A5. */
    boolean register(int port, String mac) throws Exception {
        this.mac = mac;
        String ip = socket.getLocalAddress().isAnyLocalAddress() ? "127.0.0.1" : socket.getLocalAddress().getHostAddress();
        String a0 = "A0~00000~" + pad(server.getHostAddress(), 15) + "~" + pad(mac, 12) + "~00000001~" + pad("STANDIN", 10)
            + "~" + pad("", 11) + "6002~" + pad(ip, 15) + "~" + pad("STD", 8) + "~ ~";
        sendRaw(a0, port);
        String a1 = receive(10000, true);
        System.out.println("<< " + a1);
        if (a1 == null || !a1.startsWith("A1~")) {
            return false;
        }
        String code = a1.substring(3, 8);
        sessionPort = Integer.parseInt(a1.substring(25, 30));
        String a3 = "A3~" + code + "~";
        if (a1.length() >= 47) {
            a3 += registrationResponse(a1.substring(42, 47), code.charAt(4)) + "~";
        }
        sendRaw(a3, sessionPort);
        String a4 = receive(10000, true);
        System.out.println("<< " + a4);
        return a4 != null && a4.startsWith("A4~");
    }

    /** The answer to the A1 challenge, as DeviceSession.buildRegistrationCode computes it. */
    static String registrationResponse(String challenge, char c) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            int j = 48 + (challenge.charAt(i) + c + i) % 36;
            if (j >= 58 && j <= 64) {
                j += 7;
            }
            out.append((char) j);
        }
        return out.toString();
    }

    private void readLoop() {
        while (running) {
            try {
                String command = receive(0, false);
                if (command != null) {
                    handle(command);
                }
            } catch (Exception e) {
                if (running) {
                    System.out.println("receive: " + e);
                }
                running = false;
            }
        }
    }

    /** Prints one server command AA~sss~CC~... and answers the ones the server waits for. */
    private void handle(String command) throws Exception {
        if (!command.startsWith("AA~") || command.length() < 9) {
            System.out.println("<< " + command);
            return;
        }
        String seq = command.substring(3, 6);
        String code = command.substring(7, 9);
        String data = command.length() > 10 ? command.substring(10) : "";
        String[] f = data.split("~", -1);
        switch (code) {
            case "12": System.out.println("[clear]"); break;
            case "14": case "28":
                System.out.println("[print row " + f[1] + " col " + f[0] + "] " + expand(f.length > 3 ? f[3] : "")); break;
            case "15": System.out.println("[beep] " + data); break;
            case "16": System.out.println("[disconnect]"); running = false; break;
            case "17": System.out.println("[cursor] " + data); break;
            case "19":
                send("AB~" + seq + "~19~000~" + pad("READY", 10) + "~16~20~06~00~3006~0120~005~" + pad("STANDIN", 12)
                    + "~DEV~6002~1~" + "20260101000000" + "~6~" + pad("standin", 15) + "~0~0" + (level > 1 ? level - 1 : 0)
                    + "~S~0~1~");   // colour 1, cipher, device management type S, graphics 1
                System.out.println("[device configuration sent]");
                break;
            case "20":
                System.out.println("[set device configuration] " + data);
                linkLevel = f.length > 2 && level > 1 ? Integer.parseInt(f[2]) : 0;
                break;
            case "21": System.out.println("[menu] " + (f.length > 7 ? f[7] : data)); send("AB~" + seq + "~21~01~"); break;
            case "22": System.out.println("[menu items] " + (f.length > 3 ? f[3] : data)); send("AB~" + seq + "~22~00~"); break;
            case "23":
                System.out.println("[choose] type: menu N");
                String choice = menuChoices.poll(1, TimeUnit.HOURS);
                send("AB~" + seq + "~23~" + pad(choice == null ? "-1" : choice, 2) + "~");
                break;
            case "27": System.out.println("[message] " + (f.length > 1 ? f[1] : data)); break;
            case "36":
                System.out.println("[time] " + data);
                if (linkLevel > 1) {
                    sessionKey = sessionKey(f[1]);
                    key = sessionKey;
                }
                break;
            case "47":
                System.out.println("[shared key]");
                key = data.substring(0, data.length() - 1).getBytes(StandardCharsets.ISO_8859_1);
                send("AB~" + seq + "~47~00~");
                break;
            case "37": System.out.println("[screen size] " + data); break;
            case "62": System.out.println("[browser] " + data); break;
            case "39": System.out.println("[printer] " + (f.length > 1 ? f[1] : data)); break;
            case "40": System.out.println("[print end]"); send("AB~" + seq + "~40~00~"); break;
            case "44":   // device management service; D: system information, as slot number + value
                System.out.println("[device management] " + data);
                send("AB~" + seq + "~44~0~" + (f.length > 1 && f[1].equals("D")
                    ? "075SD" + mac + "~072standin~001STANDIN~078240~079320~" : "") + "0~");
                break;
            case "30": case "31": case "32": case "35": send("AB~" + seq + "~" + code + "~" + file(code, data)); break;
            default: System.out.println("[" + code + "] " + data);
        }
    }

    /**
     * Answers a file command as DeviceSession reads the answers. 30 "mode~len~name~[size~]": mode 0
     * writes (the file is saved on close), 2 reads ("-1" when missing); "00" and the length. 32
     * "len~bytes": the count written, fewer when the disk is full. 35 "0001|0002~max~": the count,
     * 1 on the last block, the bytes. 31 "1~" saves a written file ("-1" when its folder is missing).
     */
    private String file(String code, String data) throws Exception {
        switch (code) {
            case "30":
                file = folder.resolve(data.split("~")[2].replace('\\', '/').replaceFirst("^[A-Za-z]:", "").replaceFirst("^/+", ""));
                System.out.println("[file open] " + data.charAt(0) + " " + file);
                writing = data.charAt(0) == '0' ? new ByteArrayOutputStream() : null;
                if (writing == null && !Files.isRegularFile(file)) {
                    return "-1~";
                }
                reading = writing == null ? Files.readAllBytes(file) : new byte[0];
                position = 0;
                return String.format("00~%010d~", reading.length);
            case "32":
                int length = Integer.parseInt(data.substring(0, 4).trim());
                long free = Files.getFileStore(folder).getUsableSpace() - writing.size();
                int written = (int) Math.max(0, Math.min(length, free));
                writing.write(data.substring(5, 5 + written).getBytes(StandardCharsets.ISO_8859_1));
                System.out.println("[file write] " + written);
                return String.format("%04d~", written);
            case "35":
                if (data.startsWith("0001")) {
                    position = 0;
                }
                int count = Math.min(Integer.parseInt(data.substring(5, 9)), reading.length - position);
                String bytes = new String(reading, position, count, StandardCharsets.ISO_8859_1);
                position += count;
                System.out.println("[file read] " + count);
                return String.format("%04d~%d~", count, position == reading.length ? 1 : 0) + bytes;
            default:
                System.out.println("[file close] " + data);
                if (writing != null && data.startsWith("1")) {
                    if (!Files.isDirectory(file.getParent())) {
                        return "-1~";
                    }
                    Files.write(file, writing.toByteArray());
                }
                writing = null;
                return "00~";
        }
    }

    void typed(String line) throws Exception {
        if (line.equals("exit")) {
            send("AA~16~");
            running = false;
        } else if (line.equals("quit")) {
            running = false;
        } else if (line.startsWith("menu ")) {
            menuChoices.offer(String.format("%02d", Integer.parseInt(line.substring(5).trim())));
        } else if (line.startsWith("scan ")) {
            String data = line.substring(5);
            send("AD~03~0~" + String.format("%02d", data.length()) + "~" + data + "~");
        } else if (line.startsWith("[") && line.endsWith("]")) {
            send("AH~" + String.format("%02d", line.length()) + "~" + line + "~");
        } else {
            for (char c : line.toCharArray()) {
                send(String.format("AC~%02XFF00~", (int) c));
            }
        }
    }

    /** The session key as DeviceSession.initSessionKey builds it from the time HH:MM:SS. */
    static byte[] sessionKey(String time) {
        int seed = Integer.parseInt(time.substring(0, 2)) * 3600 + Integer.parseInt(time.substring(3, 5)) * 60
            + Integer.parseInt(time.substring(6, 8));
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            seed = seed * 123 % 178570;
            bytes[i] = (byte) (1 + seed % 255);
        }
        return bytes;
    }

    /**
     * A keyed payload is one selector byte and the cipher text: Blowfish/CBC with the session key
     * XORed with the selector as IV (level 2), Twofish/GCM with it twice as IV (level 3).
     */
    private byte[] crypt(int mode, byte selector, byte[] data, int offset) throws Exception {
        boolean twofish = linkLevel == 3;
        byte[] iv = new byte[twofish ? 16 : 8];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = (byte) (sessionKey[i % 8] ^ selector);
        }
        Cipher cipher = Cipher.getInstance(twofish ? "Twofish/GCM/NoPadding" : "Blowfish/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, twofish ? "Twofish" : "Blowfish"), new IvParameterSpec(iv));
        byte[] out = cipher.doFinal(data, offset, data.length - offset);
        if (mode == Cipher.DECRYPT_MODE) {
            return out;
        }
        byte[] keyed = new byte[out.length + 1];
        keyed[0] = selector;
        System.arraycopy(out, 0, keyed, 1, out.length);
        return keyed;
    }

    /** Expands the server's space compression: 0xFE and a count byte stand for that many spaces. */
    static String expand(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == 0xFE && i + 1 < text.length()) {
                out.append(" ".repeat(text.charAt(++i)));
            } else if (c != 0x1b) {
                out.append(c);
            }
        }
        return out.toString().replace("[7m", "").replace("[0m", "");
    }

    /** A data frame: 0xEE, type 2, our sequence and the last one received, both 16-bit low byte first. */
    private synchronized void send(String text) throws Exception {
        sequence = (sequence + 1) & 0xFFFF;
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        if (key != null) {
            body = crypt(Cipher.ENCRYPT_MODE, (byte) sequence, body, 0);
        }
        byte[] frame = new byte[body.length + 6];
        frame[0] = (byte) 0xEE;
        frame[1] = 2;
        header(frame);
        System.arraycopy(body, 0, frame, 6, body.length);
        socket.send(new DatagramPacket(frame, frame.length, server, sessionPort));
    }

    /** A sync frame (type 1) acknowledges what was received. */
    private synchronized void sync() throws Exception {
        byte[] frame = {(byte) 0xEE, 1, 0, 0, 0, 0};
        header(frame);
        socket.send(new DatagramPacket(frame, 6, server, sessionPort));
    }

    private void header(byte[] frame) {
        frame[2] = (byte) sequence;
        frame[3] = (byte) (sequence >> 8);
        frame[4] = (byte) received;
        frame[5] = (byte) (received >> 8);
    }

    private void sendRaw(String text, int port) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        socket.send(new DatagramPacket(data, data.length, server, port));
    }

    /** The next payload from the server; data frames are acknowledged, repeats and syncs skipped. */
    private String receive(int timeout, boolean any) throws Exception {
        socket.setSoTimeout(timeout);
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return null;
            }
            byte[] d = packet.getData();
            int n = packet.getLength();
            if (n < 6 || d[0] != (byte) 0xEE) {
                return new String(d, 0, n, StandardCharsets.ISO_8859_1);
            }
            String body = new String(d, 6, n - 6, StandardCharsets.ISO_8859_1);
            if (any) {
                return body;
            }
            if (d[1] != 2) {
                continue;
            }

            int seq = (d[2] & 0xFF) | (d[3] & 0xFF) << 8;
            boolean fresh = seq == ((received + 1) & 0xFFFF) || received == 0;
            if (fresh) {
                received = seq;
            }
            sync();
            if (fresh && key != null) {
                byte[] payload = java.util.Arrays.copyOfRange(d, 6, n);
                return new String(crypt(Cipher.DECRYPT_MODE, payload[0], payload, 1), StandardCharsets.ISO_8859_1);
            }
            if (fresh) {
                return body;
            }
        }
    }

    private static String pad(String s, int n) {
        return (s + " ".repeat(n)).substring(0, n);
    }
}
