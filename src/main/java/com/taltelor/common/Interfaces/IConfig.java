/*
 * Declares read access to configuration grouped into sections, where lookups by section and key
 * return maps, string lists, strings, or double, long, int and boolean values. Several overloads
 * take a default value or leave out the section. The raw Map results leave entry types to the
 * caller.
 */
package com.taltelor.common.Interfaces;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IConfig {

	public Map getPropertyMap(String section, String subSKey);

	public List<Map> getPropertyMapList(String section);

	public List<String> getPropertyStringList(String section, String subSKey);

	public List<String> getPropertyStringList(String type, String device, List<String> p);

	public String getPropertyString(String section, String property);

	public String getPropertyString(String section, String property, String defaultValue);
	
	public String getPropertyString(String p);
	
	public double getPropertyDouble(String section, String property);

	public double getPropertyDouble(String section, String string, double i);	
	
	public double getPropertyDouble(String string, double i);

	public long getPropertyLong(String section, String property, long l);
	
	public int getPropertyInt(String section, String p, int def);

	public int getPropertyInt(String p, int def);
	
	public int getPropertyInt(String p);

	public boolean getPropertyBoolean(String section, String property, boolean i);
	
	public boolean getPropertyBoolean(String property, boolean i);	
	
	public boolean getPropertyBoolean(String section);	

	public Collection<String> getMnemocHandlers();

	public Map getSection(String section);

	/**
	 * The one-argument form checks a key without naming a section; the two-argument form checks
	 * within a given section.
	 */
	public boolean hasProperty(String subSKey);

	boolean hasProperty(String section, String ssubSKey);

	List<String> getCertificates();

}
