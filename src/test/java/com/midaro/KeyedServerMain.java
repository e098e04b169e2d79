package com.midaro;

import java.lang.reflect.Field;

/**
 * TalteLor with the Blowfish/Twofish keys of <encrypt_keys> given as arguments (then TalteLor's
 * own). The settings hold each key coded, and ServerConfig decodes it through
 * EspUtility.decryptXor, whose table is one of the code's hidden strings: there every key reads as
 * empty and levels 2 and 3 fall back to level 1. So the keys are put where that decoding leaves
 * them, after the settings are read, and the server then runs as TalteLor.main starts it.
 */
public final class KeyedServerMain {

    public static void main(String[] args) throws Exception {
        Field keys = ServerConfig.class.getDeclaredField("encryptKeys");
        keys.setAccessible(true);
        String[] decoded = {"", "", "", ""};
        int n = 0;
        while (n < args.length && !args[n].equals("nogui") && n < 4) {
            decoded[n] = args[n];
            n++;
        }
        keys.set(TalteLor.service, decoded);
        TalteLor.main(java.util.Arrays.copyOfRange(args, n, args.length));
    }
}
