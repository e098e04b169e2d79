package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaro.DeviceSessionTest.Handheld;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Set;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The iQ web pages, through the server as TalteLor starts it, with the devices asked for an ID
 * (their worker) when they connect.
 */
@Timeout(120)
class IqServerTest {

    private static ServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        server = ServerProcess.start("</espadmin>", "<authenticate device_authentication=\"1\"/></espadmin>");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** A JSONP page for this client (its cookies kept), callback cb. */
    private static String get(HttpClient client, String page) throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + server.iqPort + page + "&callback=cb");
        return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    @Test
    void loginAnswersFalseForAWrongPasswordAndTrueForTheRightOne() throws Exception {
        HttpClient client = browser();
        String login = "/iq_login?username=administrator&password=";
        assertEquals("cb({\"data\":[{\"authentication\":\"false\"}]})", get(client, login + "wrong"));
        assertEquals("AUTHENTICATION ERROR", get(client, "/iq_licenses?x"));
        assertEquals("cb({\"data\":[{\"authentication\":\"true\",\"description\":\"Master Administrator\"}]})",
            get(client, login + "esp"));
        assertTrue(get(client, "/iq_licenses?x").startsWith("cb({\"data\":[{"));
    }

    @Test
    void devicePagesListTheDevicesInSessionsWithTheirWorkers() throws Exception {
        try (Handheld first = new Handheld(server); Handheld second = new Handheld(server)) {
            for (Handheld device : new Handheld[] {first, second}) {
                device.connect();
                device.register("A3~" + device.code + "~");
                device.answerConfiguration("20");
                device.await("44");
                assertTrue(device.awaitText("Enter ID:", 15_000), device.seen.toString());
                String worker = "W" + device.mac;
                device.send("AD~03~0~" + worker.length() + "~" + worker + "~");
                device.await("23");
            }
            HttpClient client = browser();
            get(client, "/iq_login?username=administrator&password=esp");
            // Each device once, by its UID (the MAC it connected with), with its worker, type and addresses.
            for (String type : new String[] {"device", "user"}) {
                String page = get(client, "/iq_activitydetails?category=active&type=" + type);
                JSONArray rows = (JSONArray) ((JSONObject) JSONValue.parse(page.substring(3, page.length() - 1))).get("data");
                Set<Object> uids = new HashSet<>();
                for (Object o : rows) {
                    JSONObject row = (JSONObject) o;
                    uids.add(row.get("unique_id"));
                    assertEquals("W" + row.get("unique_id"), row.get("worker_name"), page);
                    assertEquals("DEV", row.get("device_type"), page);
                    assertEquals("127.0.0.1", row.get("ip_private"), page);
                    assertEquals("127.0.0.1", row.get("ip_public"), page);
                }
                assertEquals(Set.of(first.mac, second.mac), uids, page);
                assertEquals(2, rows.size(), page);
            }
        }
    }
}
