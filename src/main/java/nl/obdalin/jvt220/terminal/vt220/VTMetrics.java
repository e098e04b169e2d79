/*
 * Keeps metrics in memory in nested concurrent maps, from section name to description to value.
 * Numeric values are AtomicLong counters and text values are plain strings, sections are created
 * on first write, and events are keyed by the current time in milliseconds.
 */
package nl.obdalin.jvt220.terminal.vt220;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class VTMetrics extends Metrics
{

    private Map<String, Map<String, Object>> sections;
    private Map<Long, String> events;
    private String sessionId;

    public VTMetrics(String sessionId)
    {
	this.sessionId = sessionId;
	this.sections = new ConcurrentHashMap<String, Map<String, Object>>();
	this.events = new ConcurrentHashMap<Long, String>();
    }
    @Override
    public void accumulate(Exception e)
    {
	// With a null message the simple class name is used, so each message, or each message-less
	// exception type, gets its own counter.
	String key = (e.getMessage() == null ? e.getClass().getSimpleName()
	    : e.getMessage());
	accumulate(Metrics.CAT_EXCEPTIONS, key, 1);
    }

    @Override
    public void accumulate(String section, String description, long val)
    {
	Map<String, Object> sectionMetrics;
	if ((sectionMetrics = getOrCreateSection(section)) != null)
	{
	    if (!sectionMetrics.containsKey(description))
	    {
		sectionMetrics.putIfAbsent(description, new AtomicLong(0));
	    }
	    // The stored value must be an AtomicLong, as written here or by the long set; accumulating
	    // 1 twice on a new description gives 2.
	    AtomicLong metric = (AtomicLong) sectionMetrics.get(description);
	    metric.addAndGet(val);
	}

    }

    @Override
    public void set(String section, String description, long val)
    {
	Map<String, Object> sectionMetrics;
	sectionMetrics = getOrCreateSection(section);
	sectionMetrics.put(description, new AtomicLong(val));
    }

    @Override
    public void set(String section, String description, String val)
    {
	Map<String, Object> sectionMetrics;
	sectionMetrics = getOrCreateSection(section);
	sectionMetrics.put(description, val);
    }

    private Map<String, Object> getOrCreateSection(String section)
    {
	if (!sections.containsKey(section))
	{
	    // putIfAbsent keeps a single section map when two threads both pass the containsKey check.
	    sections.putIfAbsent(section, new ConcurrentHashMap<String, Object>());
	}
	return sections.get(section);
    }
    @Override
    public Map<String, Object> getSection(String section)
    {
	return sections.get(section);
    }
    @Override
    public Set<String> getSections()
    {
	return sections.keySet();
    }
    @Override
    public void addEvent(String event)
    {
	// Two events in the same millisecond share a key, so the later one replaces the earlier.
	events.put(System.currentTimeMillis(), event);
    }
    @Override
    public Map<Long, String> getEvents()
    {
	return this.events;
    }

}
