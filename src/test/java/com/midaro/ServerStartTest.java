package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ServerStartTest {

    @Test
    void startedServerAnswersPrimerAndStatistics() throws Exception {
        try (ServerProcess server = ServerProcess.start()) {
            assertEquals("AZ", server.request("AZ", 3000));
            String statistics = server.request("A8~06~", 3000);
            assertTrue(statistics.startsWith("A9~06~"), statistics);
            assertTrue(server.log("TalteLorManager.log").contains("Status is Bad License Key"));
        }
    }
}
