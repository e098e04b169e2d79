package com.taltelor;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

/**
 * Lists all of the character sets supported by the Java platform.
 */

public class VTacl
{
        public static void main(String[] args)
        {
        // availableCharsets returns a map sorted by canonical name, so the rows print in that
        // order.
        SortedMap        cs = Charset.availableCharsets();
        Set        names = cs.keySet();

        System.out.println("Available VTACL Code Pages");
        System.out.println("Canonical name, Display name, Can encode, Aliases");
        System.out.println("-------------------------------------------------");
        for (Iterator i = names.iterator(); i.hasNext();)
            {
            String                      name = (String)i.next();
            Charset        c = (Charset)cs.get(name);
            String                     dname = c.displayName();
            boolean                canEncode = c.canEncode();

            System.out.print(name + ", " + dname + ", " + canEncode);
            Set al = c.aliases();
            for (Iterator j = al.iterator(); j.hasNext(); )
                {
                String                      alias = (String)j.next();

                System.out.print(", " + alias);
                }

            // This ends the row even when a charset has no aliases; each alias was added to the
            // same row after a comma.
            System.out.println("");
            }
    }
}
