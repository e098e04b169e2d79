package com.midaro;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * The server as TalteLor starts it (`TalteLor nogui`), with 127.0.0.1 then added to ServerConfig's
 * authorized addresses, as admin request 0E would add it: tests of the admin requests start behind
 * the authorization, which can't succeed here (hidden strings). Test-only.
 */
public final class AuthorizedServerMain {

    public static void main(String[] args) throws Exception {
        Thread server = new Thread(() -> TalteLor.main(args), "server");
        server.start();
        Field field = ServerConfig.class.getDeclaredField("authorizedAddresses");
        field.setAccessible(true);
        Vector addresses;
        while ((addresses = (Vector) field.get(TalteLor.service)) == null) {
            Thread.sleep(10);
        }
        addresses.add("127.0.0.1");
        server.join();
    }
}
