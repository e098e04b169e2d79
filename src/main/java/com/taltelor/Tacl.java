/*
 * Console driver that prints each charset the running JVM offers, one per line: its canonical
 * name, display name, whether it can encode, then its aliases.
 */
package com.taltelor;

import java.nio.charset.Charset;
import java.util.Set;
import java.util.SortedMap;

public class Tacl {

    /**
     * Test driver routine
     */
    public static void main(String[] args) {
        // Get the set of all SmartTEK Code Pages and iterate over them
        SortedMap<String, Charset> sm    = Charset.availableCharsets();
        // availableCharsets returns a map sorted by canonical name, so the listing comes out in
        // that order.
        Set<String>                names = sm.keySet();

        System.out.println("Available SmartTEK Code Pages");
        System.out.println("Canonical name, Display name, Can encode, Aliases");
        System.out.println("-------------------------------------------------");
      
        for (String key : names) {
            Charset charset     = sm.get(key);
            String displayName  = charset.displayName();
            // Charsets that only decode report false here.
            boolean canEncode   = charset.canEncode();

            System.out.print(key + ", " + displayName + ", " + canEncode);
            
            Set<String> aliasNames = charset.aliases();
            
            // print every alias of the code page
            for (String alias : aliasNames) {
                System.out.print(", " + alias);
            }

            // Ends the line built by the print calls above.
            System.out.println("");
            
        }
    }
}
