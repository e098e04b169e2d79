/*
 * Keeps configuration in a concurrent map whose top-level entries are plain values or named
 * section maps, and answers typed lookups against it. Subclasses supply a location and fill the
 * map by overriding loadDefaults, which load runs from the constructor and again on a matching
 * file-change event. Most getters with a default go through getSectionOption and fall back to that
 * default when the entry is absent.
 */
package com.taltelor.utils;

import com.taltelor.common.Interfaces.IConfig;
import com.taltelor.common.TalteLorUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Config implements IConfig, PropertyChangeListener {
	protected ConcurrentHashMap<String,Object> config;
	protected BigInteger lastLoadMD5;	
	/**
	 * True while the first load runs from the constructor; load sets it to false afterwards.
	 */
	protected boolean initialLoad = true;
	protected abstract String getConfigURL();
		
	public Config()
	{
		config = new ConcurrentHashMap<String,Object>();
		lastLoadMD5 = new BigInteger("0");
		// Runs from the constructor, so an overriding loadDefaults executes before the subclass's
		// own field initializers and constructor body.
		load();
	}
	
	public void propertyChange(PropertyChangeEvent e)
	{
		// Reloads only for config_file_change events whose new value, cast to String, ends with
		// this instance's location; other events are ignored.
		if (e.getPropertyName().equals("config_file_change")
			&&
			((String) e.getNewValue()).endsWith(getConfigURL())) {
			System.out.println("Config - propertyChange - Configuration file changed, reloading");
			load();
		}	
	}	
	
	/**
	 * Reloads the configuration from its defaults; failures are ignored.
	 */
	public void load()
	{
		try {
			loadDefaults();
		} catch (Exception nsae) {
			// ignored, the configuration stays as far as it was loaded
		}
		// Set even when loadDefaults threw, so initialLoad is false after the first call either
		// way.
		initialLoad = false;
	}
	
	protected void loadDefaults() {
		// Overrides that call this first start from an empty map, so keys from an earlier load are
		// dropped.
		config.clear();
	}
	
	public void setProperty(String section, String prop, Object value)
	{
		Map<?, ?> section_map = null;
		// Only updates an existing section map; if the section is absent the value is discarded
		// and no section is created.
		if ((section_map = (Map<?,?>)this.config.get(section)) != null) {
			((Map<String, Object>) section_map).put(prop, value);
		}		
	}
	
	public Map getPropertyMap(String section, String name) {		
		if (this.config.containsKey(section)) {
			Map<?, ?> section_map = (Map<?, ?>) this.config.get(section);
			if (section_map.containsKey(name)) {
				return (Map<?, ?>) section_map.get(name);
			}
		}
		// A fresh empty map is returned when the section or name is missing, so writes to it are
		// not stored in the configuration.
		return new HashMap<Object,Object>();
	}
	
	public List<Map> getPropertyMapList(String name) {
		if (this.config.containsKey(name)) {
			return (List<Map>)this.config.get(name);
		}		
		return new ArrayList<Map>();
	}
	
	public List<String> getPropertyStringList(String section, String name) {
		return getPropertyStringList(section, name, new ArrayList<String>());		
	}
	
	public List<String> getPropertyStringList(String section, String name, List<String> defaultVal) {
		List<String> ret;
		if ((this.config.containsKey(section)) && 
				(((Map<?,?>)this.config.get(section)).containsKey(name))) {
			return ret = (List<String>)((Map<?,?>)this.config.get(section)).get(name);			
		}
		return defaultVal;
	}
	
	public String getPropertyString(String name, String default_val)
	{
		return this.getPropertyString(null, name, default_val);
	}
	
	
	public String getPropertyString(String section, String name, String default_val)
	{
		String opt;
		if ((opt = getSectionOption(section, name)) != null) {
			return opt; 
		}					
		return default_val;
	}

	
	public String getPropertyString(String name)
	{
		Object o;
		// Reads only top-level entries and gives an empty string when absent, which
		// getPropertyInt(name) and getPropertyBoolean(name) then parse.
		if ((o = this.config.get(name)) == null) { return ""; }     
		return o.toString();				
	}
	
	
	public double getPropertyDouble(String section, String name)
	{
		return this.getPropertyDouble(section, name, 0.0);
	}
	
	
	public double getPropertyDouble(String name, double default_val)
	{
		return this.getPropertyDouble(null, name, default_val);
	}	
	
	
	public double getPropertyDouble(String section, String name, double default_val)
	{
		String opt;
		if ((opt = getSectionOption(section, name)) != null) {
			// Text that is not a valid double throws NumberFormatException to the caller instead
			// of giving the default.
			return Double.parseDouble(opt);
		}
		return default_val;
	}	
	
	
	public long getPropertyLong(String section, String name, long default_val)
	{
		String opt;
		if ((opt = getSectionOption(section, name)) != null) {
			return parseLong(opt); 
		}
		
		return default_val;
	}
	
	
	protected long parseLong(String s)
	{
		try {
			// The evaluated result is truncated to long; a NumberFormatException yields 0, not the
			// caller's default.
			return (long) TalteLorUtils.eval(s);
		} catch (NumberFormatException nfe) { return 0; }
	}
	
	
	public int getPropertyInt(String name, int default_val)
	{
		return this.getPropertyInt(null, name, default_val);
	}	
	
	
	public int getPropertyInt(String section, String name, int default_val)
	{
		String opt;
		if ((opt = getSectionOption(section, name)) != null) {
			return parseInt(opt); 
		}			
		return default_val;		
	}
	
	
	public int getPropertyInt(String name)
	{
		return this.parseInt(this.getPropertyString(name));		
	}
	
	
	protected int parseInt(String s)
	{
		try {
			// Hex forms go through Integer.decode, so "0x1F" gives 31 and "#FF" gives 255; other
			// text is evaluated and truncated to int, and a NumberFormatException gives 0.
			if (s.toLowerCase().startsWith("0x") ||
				s.startsWith("#")) {
				return Integer.decode(s);				
			}
			return (int) TalteLorUtils.eval(s);
		} catch (NumberFormatException nfe) { return 0; }		
	}	 

	
	public boolean getPropertyBoolean(String name , boolean default_val)
	{
		return this.getPropertyBoolean(null, name, default_val);
	}
	
	
	public boolean getPropertyBoolean(String section, String name, boolean default_val)
	{
		String opt;
		if ((opt = getSectionOption(section, name)) != null) {
			return parseBoolean(opt); 
		}			
		return default_val;		
	}
	
	
	public boolean getPropertyBoolean(String name)
	{
		return this.parseBoolean(this.getPropertyString(name));		
	}
	
	
	protected boolean parseBoolean(String s)
	{
		if (s != null) {
			// Only "1" and case-insensitive "true" or "yes" count as true; null, empty or any
			// other text is false.
			if (s.equals("1") ||
				s.equalsIgnoreCase("true") ||
				s.equalsIgnoreCase("yes")) {
				return true;
			}
		}
		return false;
	}
	
	
	@SuppressWarnings("unchecked")
	public Collection<String> getMnemocHandlers()
	{
		if ((this.config.containsKey("system")) &&
			(((Map<?,?>)this.config.get("system")).containsKey("mnemonic_handlers"))
		) {
			return ((Collection<String>)((Map<?,?>)this.config.get("system")).get("mnemonic_handlers"));
		}
		return new ArrayList<String>(); 
	}

	
	public Map getSection(String section) {
		// Returns null when the section is absent, unlike getPropertyMap, which returns an empty
		// map.
		return (Map)this.config.get(section);
	}
	
	
	protected String getSectionOption(String section, String name)
	{
		// A null or empty section selects a top-level key; otherwise a missing section or key
		// gives null, and a stored Integer 23 comes back as "23".
		if (section != null && !section.isEmpty()) {
			Map<?,?> section_map;
			if ((section_map = (Map<?,?>)this.config.get(section)) == null) { return null; }			
			Object o;
			if ((o = section_map.get(name)) == null) { return null; }						
			return o.toString();
		} else { 
			Object o;
			if ((o = this.config.get(name)) == null) { return null; }						
			return o.toString();				
		}
	}
	
	
	public boolean hasProperty(String name)
	{
		return this.hasProperty(null, name);
	}
	
	
	public boolean hasProperty(String section, String name)
	{
		// Uses the same section routing as getSectionOption but answers by key presence rather
		// than value.
		if (section != null && !section.isEmpty()) {
			Map<?, ?> section_map;
			if ((section_map = (Map<?, ?>)this.config.get(section)) == null) { return false; }						
			return ((Map<?,?>)section_map).containsKey(name);
		} else {
			return this.config.containsKey(name);			
		}
	}	
	
	public List<String> getCertificates() {
		List<String> certificates = new ArrayList<String>();
		if (this.config.containsKey("certificates")) {
			// Each entry is a list of lines joined with newlines and no trailing newline, so lines
			// a and b become "a\nb".
			for (List<String> certificate_lines : (ArrayList<ArrayList<String>>)this.config.get("certificates")) {
				StringBuilder sb = new StringBuilder();
				for (String l : certificate_lines) {
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(l);					
				}
				certificates.add(sb.toString());
			}
		}
		return certificates;
	}
}
