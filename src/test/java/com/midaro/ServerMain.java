package com.midaro;

import com.beldara.agent.EvolveConfiguration;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

/**
 * TalteLor as its users start it (TalteLor.main), behind the checks that the pool and agent tests
 * start after, all of which stay in force in the program; set in this JVM only:
 * - LicenseManager grants the management agent's extra seat (getExtraSeats() 1, without which the
 *   agent's Reporter sends nothing): held at 1, as calcSeatCounts resets it from the keys, none of
 *   which validates here;
 * - the server's serial number, which comes through the hidden tables as "ERROR!: Exception Error",
 *   is TEST0001 (the agent's name, its server_sn);
 * - the agent's provisioning user id and password (the first two arguments), whose configured form
 *   is decoded through the hidden tables;
 * - 127.0.0.1 is an authorized admin address (admin authentication can't succeed here);
 * - the pool interval thread's first wait (10 minutes at the least) is cut short by an interrupt,
 *   which its wait takes as the end of the interval, so its interval pass comes now.
 * Arguments: user id, password, then TalteLor's.
 */
public final class ServerMain {

    public static void main(String[] args) throws Exception {
        EvolveConfiguration evolve = EvolveConfiguration.getInstance();
        set(EvolveConfiguration.class, evolve, "provisioningUserId", args[0]);
        set(EvolveConfiguration.class, evolve, "provisioningPassword", args[1]);
        ServerConfig server = TalteLor.service;
        set(ServerConfig.class, server, "deviceId", "TEST0001");
        Thread grants = new Thread(() -> {
            boolean interrupted = false;
            try {
                while (true) {
                    set(LicenseManager.class, LicenseManager.getInstance(), "extraSeats", 1);
                    Vector<String> authorized = get(server, "authorizedAddresses");
                    if (authorized != null && !authorized.contains("127.0.0.1"))
                        authorized.add("127.0.0.1");
                    Thread pool = get(server, "agentThread");
                    if (!interrupted && pool != null && pool.getState() == Thread.State.TIMED_WAITING) {
                        pool.interrupt();
                        interrupted = true;
                    }
                    Thread.sleep(1);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        grants.setDaemon(true);
        grants.start();
        TalteLor.main(Arrays.copyOfRange(args, 2, args.length));
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object target, String name) throws Exception {
        Field field = ServerConfig.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }
}
