/*
 * Discards every metric and event. All setters and accumulators do nothing, getSections and
 * getSection return a new empty collection on each call, and getEvents returns null, so a caller
 * that reads events from it must check for null.
 */
package nl.obdalin.jvt220.terminal.vt220;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DummyMetrics extends Metrics
{

    @Override
    public void set(String section, String description, long val)
    {
    }

    @Override
    public void set(String section, String description, String val)
    {
    }

    @Override
    public void accumulate(String section, String description, long val)
    {
    }

    @Override
    public void accumulate(Exception e)
    {
    }

    @Override
    public Set<String> getSections()
    {
        return new HashSet<String>();
    }

    @Override
    public Map<String, Object> getSection(String string)
    {
        return new HashMap<String, Object>();
    }

    @Override
    public void addEvent(String string)
    {
    }

    @Override
    public Map<Long, String> getEvents()
    {
        return null;
    }

}
