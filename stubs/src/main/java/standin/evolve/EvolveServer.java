// Stands in for the management ("Evolve") HTTP server that the server's agent (com.beldara.agent)
// reports to, which cannot be had here. It answers the three requests the agent's code makes:
//   POST /provision {"type":"server","user_id":…,"password":…,"server_sn":…}: 200 {"id":"<token>"}
//     with a new token when user_id and password are the ones it was started with, else 403;
//   POST /evolve/<topic> with "authorization: EVOLVETOKEN <token>" and {"_ts":…, "payload":{…}}:
//     511 for a token it does not know (one it issued or was started with), 404 for a body not of
//     that form, else 200;
//   GET /evolve/timestamp2?server_sn=…&_ts=…: "<its clock>,<_ts less its clock>" (milliseconds).
// Every request is kept, one line each with the answer, in evolve-received.txt in the working
// directory (and printed). Each answer closes its connection.
//   java -cp target/classes standin.evolve.EvolveServer [port 6969] [user_id] [password] [token…]
package standin.evolve;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EvolveServer {

    private static final Pattern EVENT = Pattern.compile("\\{\\s*\"_ts\"\\s*:\\s*-?\\d+\\s*,\\s*\"payload\"\\s*:\\s*\\{.*\\}\\s*\\}", Pattern.DOTALL);

    private final String user;
    private final String password;
    private final Path record;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private EvolveServer(String user, String password, Path record, String... tokens) {
        this.user = user;
        this.password = password;
        this.record = record;
        this.tokens.addAll(Arrays.asList(tokens));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6969;
        String[] tokens = args.length > 3 ? Arrays.copyOfRange(args, 3, args.length) : new String[0];
        start(port, args.length > 1 ? args[1] : "", args.length > 2 ? args[2] : "", Paths.get("evolve-received.txt"), tokens);
        System.out.println("Evolve stand-in listening on port " + port);
    }

    /** Serves on the port until stopped, keeping each request in record. */
    public static HttpServer start(int port, String user, String password, Path record, String... tokens) throws IOException {
        EvolveServer evolve = new EvolveServer(user, password, record, tokens);
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", evolve::handle);
        http.start();
        return http;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("authorization"));
        String token = auth.startsWith("EVOLVETOKEN ") ? auth.substring(12) : "";
        int status;
        String answer = "";
        if (path.equals("/provision") && exchange.getRequestMethod().equals("POST")) {
            if (user.length() > 0 && user.equals(field(body, "user_id")) && password.equals(field(body, "password"))) {
                String issued = UUID.randomUUID().toString();
                tokens.add(issued);
                status = 200;
                answer = "{\"id\":\"" + issued + "\"}";
            } else {
                status = 403;
            }
        } else if (!tokens.contains(token)) {
            status = 511;
        } else if (path.equals("/evolve/timestamp2")) {
            long now = System.currentTimeMillis();
            String ts = parameter(exchange.getRequestURI().getRawQuery(), "_ts");
            status = ts.matches("-?\\d+") ? 200 : 404;
            answer = status == 200 ? now + "," + (Long.parseLong(ts) - now) : "";
        } else {
            status = path.startsWith("/evolve/") && exchange.getRequestMethod().equals("POST") && EVENT.matcher(body).matches() ? 200 : 404;
        }
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " token=" + token + " -> " + status
            + " " + answer + " " + body.replaceAll("\\s*[\r\n]+\\s*", " ") + System.lineSeparator();
        System.out.print(line);
        synchronized (this) {
            Files.writeString(record, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 && path.equals("/provision") ? "application/json" : "text/plain");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String parameter(String query, String name) {
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }
}
