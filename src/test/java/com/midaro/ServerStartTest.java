package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerStartTest {

    private static ServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        server = ServerProcess.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void startedServerAnswersPrimerAndStatistics() throws Exception {
        assertEquals("AZ", server.request("AZ", 3000));
        String statistics = server.request("A8~06~", 3000);
        assertTrue(statistics.startsWith("A9~06~"), statistics);
        assertTrue(server.log("TalteLorManager.log").contains("Status is Bad License Key"));
    }

    @Test
    void adminRequestsAreParsedByCodeBetweenDelimiters() throws Exception {
        assertNull(server.request("A8-06~", 1500));
        assertTrue(server.log("TalteLorManager.log").contains("Invalid Admin Request Delimiters"));
        assertTrue(server.request("A8~1D~", 3000).matches("A9~1D~\\d{20}~\\d{20}~\\d{5}~\\d{5}~"));
        // Requests other than 05, 06, 0E, 18 and 1D are taken only from an authorized address.
        assertNull(server.request("A8~15~", 1500));
        assertTrue(server.log("TalteLorManager.log").contains("Unauthorized Administration Request from 127.0.0.1:'A8~15~'"));
    }
}
