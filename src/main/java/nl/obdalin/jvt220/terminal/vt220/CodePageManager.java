/*
 * Maps DEC character-set designators to code page names and loads 256-entry code page tables,
 * caching each loaded table in the map itself under its name. A lookup by name checks the map
 * first and on a miss parses the table, from the classpath or, for "custom", from a local file,
 * then stores it. The default code page name drives both the designator translation and
 * getDefaultCodePage.
 */
package nl.obdalin.jvt220.terminal.vt220;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class CodePageManager extends ConcurrentHashMap<String, Integer[]> {

    private String defaultCodePage = "ISO8859_1_X11";

    /**
     * The int is narrowed to char, so only its low 16 bits select the case.
     */
    public String xlateDECToCodePage(int dec) {
        return xlateDECToCodePage((char) dec);
    }

    public void setDefaultCodePage(String defaultCodePage) {
        this.defaultCodePage = defaultCodePage;
    }

    public String getDefaultCodePageName() {
        return defaultCodePage;
    }

    /**
     * The switch applies only while the default is "ISO8859_1_X11"; any other default is returned
     * for every input. With the X11 default, 0x41 yields "1101", while an unlisted value such as
     * 0x20 falls to the default.
     */
    public String xlateDECToCodePage(char dec) {
        if (!defaultCodePage.equals("ISO8859_1_X11")) {
            return defaultCodePage;
        }
        switch (dec) {
            case 0x31:
                return defaultCodePage;
            case 0x41:
                return "1101";
            case 0x42:
                return defaultCodePage;
            case 0x30:
                return "1090";
            case 0x32:
                return "1090";
            case 0x34:
                return "1102";
            case 0x55:
                return "1090";
            case 0x36:
                return "1105";
            case 0x37:
                return "1106";
            case 0x3C:
                return "1021";
            case 0x45:
                return "1105";
            case 0x48:
                return "1106";
            case 0x39:
                return "1020";
            case 0x43:
                return "1103";
            case 0x3D:
                return "1021";
            case 0x52:
                return "1104";
            case 0x5A:
                return "1023";
            case 0x59:
                return "1012";
            case 0x4B:
                return "1011";
            default:
                return defaultCodePage;
        }
    }
    
    /**
     * Any load failure is swallowed, so callers get null instead of an exception when the default
     * table is missing or malformed.
     */
    public Integer[] getDefaultCodePage() {
        try {
            return get(defaultCodePage);
        }
        catch (InvaldCodePageException icpe) {
            return null;
        }
    }

    /**
     * Matches by reference (==), so only the exact array stored in the map is found; a copy with
     * equal contents gives "Unknown". If several keys share one array, the last one visited wins.
     */
    public String getCodePageName(final Integer[] codePage) {
        final AtomicReference<String> foundCodePage = new AtomicReference<>("Unknown");
        forEach((key, substitutions) -> {
            if (substitutions == codePage) {
                foundCodePage.set(key);
            }
        });
        return foundCodePage.get();
    }

    /**
     * Each int is narrowed to a char and appended, so get('1','1','0','1') looks up the name
     * "1101".
     */
    public Integer[] get(int... ascii) throws InvaldCodePageException {
        StringBuilder sb = new StringBuilder();
        for (int ch : ascii) {
            sb.append((char) ch);
        }
        return get(new String(sb.toString()));
    }

    public Integer[] get(String codePage)
            throws InvaldCodePageException {
        Integer[] cp;
        // On a miss, loadCodePage stores the parsed table, so later lookups are served from the
        // map.
        if ((cp = super.get(codePage)) == null) {
            cp = loadCodePage(codePage);
            
        }
        return cp;
    }

    private Integer[] loadCodePage(String codePage)
            throws InvaldCodePageException {
        try {
            // The 16 data lines of 16 values fill these slots row by row, in file order.
            Integer entries[] = new Integer[256];

            InputStreamReader isr;

            // "custom" is read from a file relative to the working directory; every other name
            // comes from the classpath under /codepages/.
            if (codePage.equals("custom")) {
                isr = new FileReader("custom_codepage.txt");
            }
            else {
                isr = new InputStreamReader(
                        getClass().getResourceAsStream("/codepages/" + codePage));
            }
            // Counts entries stored so far, not file lines.
            int line_num = 0;

            try (BufferedReader br = new BufferedReader(isr)) {
                String line;
                String[] sp;
                while ((line = br.readLine()) != null) {
                    // Check we're not dealing with an empty line or comment
                    if (line.length() == 0 || line.trim().startsWith("#")) {
                        continue;
                    }
                    // Splits on single spaces, so a doubled space yields an empty token, which
                    // fails the length or hex parse.
                    sp = line.split(" ");
                    if (sp.length != 16) {
                        throw new InvaldCodePageException(
                                "Invalid code page file contents (invalid line length) - " + codePage);
                    }
                    if (sp.length == 16) {
                        for (int i = 0; i < 16; i++) {
                            // A token of "xxxx" in any letter case marks an unmapped slot and is
                            // stored as null.
                            if (sp[i].toLowerCase().equals("xxxx")) {
                                entries[line_num++] = null;
                            }
                            else {
                                try {
                                    // Tokens are parsed as hexadecimal.
                                    entries[line_num++] = Integer.parseInt(sp[i], 16);
                                }
                                catch (NumberFormatException nfe) {
                                    throw new InvaldCodePageException(
                                            String.format("Invalid code page value(%s) pos(%d)  contents (too many entries) - %s", sp[i], i, codePage));
                                }
                            }
                            if (line_num > entries.length) {
                                throw new InvaldCodePageException(
                                        "Invalid code page file contents (too many entries) - " + codePage);
                            }
                        }
                    }
                }
            }

            // Fewer than 256 values, that is fewer than 16 data lines, rejects the file.
            if (line_num < entries.length) {
                throw new InvaldCodePageException(
                        "Invalid code page file contents (wrong number of entries) - " + codePage);
            }
            // Only a fully parsed table is cached.
            put(codePage, entries);
            
            return entries;
        }
        catch (Exception e) {
            // Every failure, including a missing resource or an I/O error, is rethrown as
            // InvaldCodePageException carrying only the original message.
            throw new InvaldCodePageException(e.getMessage());
        }
    }
}
