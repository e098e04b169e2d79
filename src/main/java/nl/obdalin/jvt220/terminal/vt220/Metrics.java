/*
 * Defines the contract for collecting terminal metrics. Values are filed by section and
 * description, and can be set outright or accumulated, while free-text events are kept in a map
 * keyed by a long. The string constants give shared section names for exceptions, telnet and
 * escape-sequence handling, so writers and readers of the metrics agree on keys.
 */
package nl.obdalin.jvt220.terminal.vt220;

import java.util.Map;
import java.util.Set;

public abstract class Metrics
{
    public static final String CAT_EXCEPTIONS = "exceptions";
    public static final String CAT_VT_NOTHANDLED = "VT - invalid escape sequence";
    public static final String CAT_TELNET = "telnet";
    public static final String CAT_VT_UNKNOWN_STATE = "VT - unknown State";
    public static final String CAT_VT_UNHANDLED_RESPONSE = "VT - unknown response";
    public static final String CAT_VT_INCORRECT_IMPL = "VT - invalid escape sequence impl";

    public Metrics()
    {
        super();
    }

    public abstract void set(String section, String description, long val);

    public abstract void set(String section, String description, String val);

    public abstract void accumulate(String section, String description, long val);

    public abstract void accumulate(Exception e);

    public abstract Set<String> getSections();

    public abstract Map<String, Object> getSection(String string);

    public abstract void addEvent(String string);

    public abstract Map<Long, String> getEvents();

}
