// Stands in for the licence pool server (the server that leases pool licence seats to
// com.midaro.LicensePoolProcessor), which cannot be had here. It always refuses and holds no key:
// for each request line "AA~01~<name 8>~<lease type>~<request type>~<seats in use 4>~<key 23>~"
// it answers one line at the offsets the client reads, computed from the request: the request's
// first 17 characters, action code 0 (no lease) at 17, the check-in interval in minutes at 19-22
// and a blank key (23 spaces) at 24-46. Each request and answer is printed.
//   java -cp target/classes standin.pool.PoolServer [port 3007] [interval minutes 10]
package standin.pool;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class PoolServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3007;
        int interval = args.length > 1 ? Integer.parseInt(args[1]) : 10;
        try (ServerSocket listener = new ServerSocket(port)) {
            System.out.println("pool stand-in listening on port " + listener.getLocalPort() + ", refusing every lease");
            while (true) {
                try (Socket client = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.ISO_8859_1);
                    String request = in.readLine();
                    System.out.println("request " + client.getInetAddress().getHostAddress() + " '" + request + "'");
                    if (request == null || request.length() < 48 || !request.startsWith("AA~01~")) {
                        System.out.println("not a lease request: no answer");
                        continue;
                    }
                    String answer = request.substring(0, 17) + "0~" + String.format("%04d", interval) + "~" + " ".repeat(23) + "~";
                    System.out.println("refused '" + answer + "'");
                    out.println(answer);
                }
            }
        }
    }
}
