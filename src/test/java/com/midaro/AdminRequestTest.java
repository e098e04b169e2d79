package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The admin-request parsing rules of the receive loop and dispatchAdminRequest, on a started server. */
class AdminRequestTest {

    @Test
    void parsingRulesOfAdminRequests() throws Exception {
        try (ServerProcess server = ServerProcess.start()) {
            // '~' must stand at 2 and 5: anything else is dropped without a reply
            assertNull(server.request("A8-06-", 1500));
            // 05 from anyone: the id at 6-11 is echoed, N for a session that does not exist
            assertEquals("A9~05~12345~N~", server.request("A8~05~12345~", 3000));
            // 1D heap: total, free (20 digits), sessions, threads (5 digits)
            assertTrue(server.request("A8~1D~", 3000).matches("A9~1D~\\d{20}~\\d{20}~00000~\\d{5}~"));
            // 15 and the other codes need an authorized sender: ignored, no reply
            assertNull(server.request("A8~15~", 1500));
            // a one-byte "A" is an invalid request, and the loop answers on
            assertNull(server.request("A", 1500));
            assertEquals("AZ", server.request("AZ", 3000));
            String log = server.log("TalteLorManager.log");
            assertTrue(log.contains("Invalid Admin Request Delimiters"));
            assertTrue(log.contains("Unauthorized Administration Request from 127.0.0.1:'A8~15~'"));
            assertTrue(log.contains("Invalid request from 127.0.0.1"), log);
        }
    }
}
