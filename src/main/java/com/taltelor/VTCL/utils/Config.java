package com.taltelor.VTCL.utils;

import com.taltelor.VTCL.common.Interfaces.IConfig;
import com.taltelor.VTCL.common.TalteLorUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Config is a base class which loads all of the system's configuration data
 * 
 */
@SuppressWarnings("unchecked")
public abstract class Config implements PropertyChangeListener, IConfig
{
    protected BigInteger lastLoadMD5;
    
    /**
     * Containing structure for all of the properties.
     * Each value in the structure will be a Map<String, Object> map with the
     * inner objects being one of three things:
     *  - A <String>, containing the representation of the config value
     *  - A <List<Object<String>>, containing a list of string objects.
     *  - A <Map<String, Object>, containing a map of values.
     */
    protected ConcurrentHashMap<String, Object> config;
    
    /** This value is true when the config file is being initially loaded so listeners can avoid processing changes on startup,
     * with it being set back to false when the load has finished
     */
    protected boolean initialLoad = true;
    
    
    /**
     * The constructor runs load(), and through it loadDefaults(). A subclass override therefore
     * runs before that subclass's own field initializers and constructor body.
     */
    public Config()
    {
      // Initialise the various structures
      config = new ConcurrentHashMap<String, Object>();
      
      // Assume the config file has been blown away and start from a blank
      lastLoadMD5 = new BigInteger("0");
      
      // Load from the file itself
      load();
    }
    
    /**
     * Only "config_file_change" events trigger a reload, and only when the new value is a String
     * path ending in getConfigURL(). All other events are ignored.
     */
    public void propertyChange(PropertyChangeEvent configChangeEvent)
    {
      if (configChangeEvent.getPropertyName().equals("config_file_change"))
      {
        // Only handle the event if it is for this config file
        if (((String)configChangeEvent.getNewValue()).endsWith(getConfigURL()))
        {
          System.out.println("Config - propertyChange - Configuration file changed, reloading");
          
          // Reload from the config file with any changes applied
          load();
        }
      }
    }
    /**
     * Allow simple reloading of the configuration
     */
    public void load()
    {
      // Empty out the configuration structures before proceeding
      try{ loadDefaults(); }catch(Exception ex){} // Ignore all exceptions
      // This is cleared after every load, even one whose loadDefaults threw. So initialLoad is
      // true only while the constructor's first load runs.
      initialLoad = false;
    }
    
    /**
     * Reset the configuration to its defaults; the base implementation
     * clears all of the properties.
     *
     */
    protected void loadDefaults()
    {
    	// After this every getter returns its default until entries are put back.
    	config.clear();
    }
    
    /**
     * Set the value of a specific property in the configuration
     * 
     * @param section The section to add the property to
     * @param property The property to set
     * @param contents The new contents of the property
     */
    public void setProperty(String section, String property, Object contents)
    {
        // This only adds to a section that already exists. A missing section is silently ignored,
        // and root-level properties cannot be set here. A section holding a non-Map value throws
        // ClassCastException.
        Map<String, Object> values;
        
        if ((values = (Map<String, Object>)config.get(section)) != null)
        {
            // Simply put the item into the map
            values.put(property, contents);
        }
    }
    
    /**
     * Gets the map value of a config property from the specified
     * section.
     * 
     * @param sectionName Section to return the property value from
     * @param searchString Property to return
     * @return Map element contained in the configuration
     */
    public Map getPropertyMap(String sectionName, String searchString)
    {
        // When found, this returns the stored map itself, so changes to it change the config.
        // Otherwise it returns a fresh empty HashMap, and changes to that are lost.
        Map section;
        if (config.containsKey(sectionName) && 
            ((section = (Map)config.get(sectionName)).containsKey(searchString)))
        {
            return (Map)section.get(searchString);
        }
        
        return (Map)new HashMap();
    }
    
    /**
     * Gets the named section as a list of Map elements. This can be used
     * for subelements that have complex structures
     * 
     * @param sectionName Section name to return
     * @return List of Map elements contained in the configuration structure
     */
    public List<Map> getPropertyMapList(String sectionName) 
    {
        // This section must hold a List of maps, unlike the Map sections read elsewhere. An absent
        // section gives a new empty list.
        if (config.containsKey(sectionName))
        {
            return (List<Map>)config.get(sectionName);
        }
        
        return new ArrayList<Map>();
    }    
    
    /** 
     * Gets the string list configuration value
     * If the property is not set then an empty list is returned
     *
     * @param searchString The value to retrieve from the configuration
     * @return List of string elements contained in the configuration
     */
    public List<String> getPropertyStringList(String section, String searchString) 
    {
        return this.getPropertyStringList(section, searchString, new ArrayList<String>());
    }
    
    /**
     * Gets the string list configuration value
     * If the property is not set then returns the default value 
     *
     * @param searchString The value to retrieve from the configuration
     * @return List of string elements contained in the configuration
     * @param defaultVal default value that should be returned if value is not found in the configuration
     */
    public List<String> getPropertyStringList(String section, String searchString, List<String> defaultVal) 
    {
        // This returns the stored list itself, or defaultVal unchanged. The two-argument overload
        // passes a new empty list on each call.
        if (config.containsKey(section) && (((Map)config.get(section)).containsKey(searchString)))
        {
            List<String> entry = (List<String>)((Map)config.get(section)).get(searchString);
            return entry;
        }
        
        return defaultVal;
    }    
    
    /**
     * Gets the property string configuration value
     * If the property is not set then returns the default value 
     *
     * @param searchString The value to retrieve from the config file
     * @param defaultValue default value that should be returned if value is not found in the configuration
     */
    public String getPropertyString(String searchString, String defaultValue)
    {
    	 return this.getPropertyString(null, searchString, defaultValue);
    }
    
    /**
     * Gets the property string configuration value
     * If the property is not set then returns the default value 
     *
     * @param csection The section of the configuration to check down, this can be null if a root property is to be accessed
     * @param searchString The value to retrieve from the config file
     * @param defaultValue default value that should be returned if value is not found in the configuration
     */
    public String getPropertyString(String csection, String searchString, String defaultValue)
    {
    	// Non-string values come back through toString, so a list entry yields its bracketed text,
    	// e.g. "[a, b]".
    	String token = "";
    	
    	if((token = this.getSectionOption(csection, searchString)) != null)
    	{
    		return token;
    	}
    	
    	return defaultValue;
    }

    /**
     * Gets the root string config property
     *
     * @param searchString The value to retrieve from the config file
     * @return The property value, or an empty string if it is not set
     */
    public String getPropertyString(String searchString)
    {
    	Object token;
    	
    	if((token = this.config.get(searchString)) != null)
    	{
    		return token.toString();
    	}
    	
    	// An absent key gives an empty string, never null. The root int and boolean getters then
    	// parse that empty string.
    	return "";
    }
        
    /** 
     * Gets the double property value
     * If the property is not set then return 0
     *
     * @param searchString The value to retrieve from the config file
     */
    public double getPropertyDouble(String csection, String searchString)
    {
        return getPropertyDouble(csection, searchString, 0);
    }
        
    /** 
     * Gets the double property value
     * If the property is not set then return the default value 
     *
     * @param searchString The value to retrieve from the config file
     * @param defaultVal default value that should be returned if value is not found in the configuration
     */
    public double getPropertyDouble(String searchString, double defaultVal)
    {
    	return getPropertyDouble(null, searchString, defaultVal);
    }
        
    
    /** 
     * Gets the double property value
     * If the property is not set then return the default value 
     *
     * @param section The section to return from, if null then a root property is accessed
     * @param searchString The value to retrieve from the config file
     * @param defaultValue default value that should be returned if value is not found in the configuration
     */
    public double getPropertyDouble(String section, String searchString, double defaultValue)
    {
       String token;
        
        if((token = this.getSectionOption(section, searchString)) != null)
        {
            // Unlike the int and long getters, malformed text here throws NumberFormatException
            // instead of returning 0.
            return Double.parseDouble(token);
        }
        
        return defaultValue;
    }
    
    /** 
     * Gets the long property value
     * If the property is not set then return the default value 
     *
     * @param csection The section of the configuration to check down, this can be null if a root property is to be accessed
     * @param searchString The value to retrieve from the config file
     * @param defaultValue The default value
     */
    public long getPropertyLong(String csection, String searchString, long defaultValue)
    {
       String token;
        
        if((token = this.getSectionOption(csection, searchString)) != null)
        {
            return this.parseLong(token);
        }
        
        return defaultValue;
     }
        
    /** 
     * Convert a string to a property long value
     * 
     * @param value The value to be converted, if this cannot be converted 0 should be returned to prevent any errors from occuring
     */
    protected long parseLong(String value)
    {
        try
        {
            // Only NumberFormatException is turned into 0. Any other exception from eval reaches
            // the caller.
            return (long)TalteLorUtils.eval(value);
        }
        catch(NumberFormatException ex)
        {
            return 0;
        }
    }
    
    /** 
     * Gets the integer property value, with all values being set to the int type
     * If the property is not set then return the default value 
     *
     * @param searchString The value to retrieve from the config file
     * @param defaultVal default value that should be returned if value is not found in the configuration
     */
    public int getPropertyInt(String searchString, int defaultVal)
    {
    	return getPropertyInt(null, searchString, defaultVal);
    }
    
        
    /** 
     * Gets the integer property value, with all values being set to the int type
     * If the property is not set then return the default value 
     *
     * @param section The section of the configuration to check down, this can be null if a root property is to be accessed
     * @param searchString The value to retrieve from the config file
     * @param defaultVal default value that should be returned if value is not found in the configuration
     */
    public int getPropertyInt(String section, String searchString, int defaultVal)
    {
    	String token;
    	
    	if((token = this.getSectionOption(section, searchString)) != null)
    	{
    		return parseInt(token);
    	}
    	
    	return defaultVal;
    }

    /** 
     * Gets the root integer property value, with all values being set to the int type
     * If the property is not set or cannot be converted then return 0
     *
     * @param searchString The value to retrieve from the config file
     * @return The converted value
     */
    public int getPropertyInt(String searchString)
    {
    	return parseInt(getPropertyString(searchString));
    }

    /** 
     * Convert a string to a property integer value
     * 
     * @param value The value to be converted, if this cannot be converted 0 should be returned to prevent any errors from occuring
     */
    protected int parseInt(String value)
    {
        // value must be non-null. toLowerCase runs inside the try, but a NullPointerException is
        // not caught.
        try
        {
            // We need to check if the value contains an indicator to get the value
             if(value.toLowerCase().startsWith("0x") ||
                value.startsWith("#"))
            {
                // Integer.decode reads hex after "0x" or "#", so "0x1F" and "#1f" both give 31. A
                // value beyond the int range throws here and yields 0.
                return Integer.decode(value);
            }
            else
            {
                // Text without a hex prefix goes through eval, including a signed form such as
                // "-0x10".
                return (int)TalteLorUtils.eval(value);
            }
        }
        catch(NumberFormatException ex)
        {
            return 0;
        }
    }
    
    /**
     * Gets the boolean value, that is true if the property is "1", "true" or "yes"
     * or if not set, then return the default value
     * 
     * @param searchString The value to retrieve from the config file
     * @param defaultVal default value that should be returned if value is not found in the configuration
     * @return The boolean value of the property
     */
    public boolean getPropertyBoolean(String searchString, boolean defaultVal)
    {
    	return this.getPropertyBoolean(null, searchString, defaultVal);
    }
    
    
    /**
     * Gets the boolean value, that is true if the property is "1", "true" or "yes"
     * or if not set, then return the default value
     * 
     * @param section The section of the configuration to check down, this can be null if a root property is to be accessed
     * @param searchString The value to retrieve from the config file
     * @param defaultVal default value that should be returned if value is not found in the configuration
     * @return The boolean value of the property
     */
    public boolean getPropertyBoolean(String section, String searchString, boolean defaultVal)
    {
    	String token;
    	
    	if((token = this.getSectionOption(section, searchString)) != null)
    	{
    		return parseBoolean(token);
    	}
    	
    	return defaultVal;
    }

    /**
     * Gets the root boolean value, that is true if the property is "1", "true" or "yes"
     * 
     * @param searchString The value to retrieve from the config file
     * @return The boolean value of the property
     */
    public boolean getPropertyBoolean(String searchString)
    {
    	return parseBoolean(getPropertyString(searchString));
    }

    /** 
     * Convert a string to a boolean value
     * 
     * @param value The value to be converted, if this cannot be converted false is returned
     */
    protected boolean parseBoolean(String value)
    {
        // "1" must match exactly, while "true" and "yes" ignore case. Null, "0", "no" or any other
        // text give false.
        if((value != null) &&
    	   (value.equals("1") || 
   			value.equalsIgnoreCase("true") || 
   			value.equalsIgnoreCase("yes")))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}

    }
    
    /**
     * Get all of the handlers for mnemonic processing
     * 
     * @return Collection containing the class names of the handlers
     */
    public Collection<String> getMnemocHandlers()
    {
    	// When present, this returns the stored collection itself. The system section must be a
    	// Map.
    	Collection<String> handlers;
    	
    	if(config.containsKey("system") &&
    	   (((Map)config.get("system")).containsKey("mnemonic_handlers")))
    	{
    		handlers = (Collection<String>)((Map)config.get("system")).get("mnemonic_handlers");
    	}
    	else
    	{
    		handlers = new ArrayList<String>();
    	}
    	
    	return handlers;
    }
    
    /**
     * Retrieve a particular section
     * 
     * @param sectionName The name of the section to retrieve 
     * @return Map which contains the values within the named section
     */
    public Map getSection(String sectionName)
    {
    	// This is null when the section is absent. Otherwise it is the live map, not a copy.
    	return (Map)this.config.get(sectionName);
    }
    
    /** 
     * Gets a specific option in the section
     * If the property doesn't exist, then null will be returned
     *
     * @param section The section of the configuration to check down, this can be null if a root property is to be accessed
     * @param key The key you're looking for in the specified section
     * @return the value linked to the key in the section, null if the property or section don't exist
     */
    protected String getSectionOption(String section, String key)
    {
        Map sectionMap;
        Object value;
        
        // A null section reads the key from the root map. That root lookup needs a non-null key,
        // since ConcurrentHashMap rejects null keys.
        if((section == null) ||
           section.isEmpty())
        {
        	// We're accessing a root level property instead
        	if((value = this.config.get(key)) != null)
        	{
	           return value.toString();            
        	}
        }
        else if(((sectionMap = (Map)this.config.get(section)) != null) &&
                ((value = sectionMap.get(key)) != null))
        {
            return value.toString();            
        }
        
        // Null covers a missing section, a missing key and a key mapped to null alike. Callers
        // then fall back to their defaults.
        return null;
    }
    
    /**
     * Check if the config can find a key within it
     * 
     * @param key Key to check for
     * @return true if the key exists within the config, false otherwise
     */
    public boolean hasProperty(String key)
    {
    	return hasProperty(null, key);
    }
    
    /**
     * Check if the config can find a key within it
     * 
     * @param section The section of the configuration to check down, this can be null if a root property is to be accessed
     * @param key Key to check for
     * @return true if the key exists within the config, false otherwise
     */
    public boolean hasProperty(String section, String key)
    {
        Map sectionMap;
        
        // See if we've been given a section to check
        if((section == null) ||
           section.isEmpty())
        {
            // Just return whether the root section contains the key
            return this.config.containsKey(key);
        }

        // Find the section for the property that we've been asked for
        sectionMap = (Map)this.config.get(section);
            
        // A missing section reports false rather than throwing. containsKey is true even for a key
        // mapped to null, which getSectionOption treats as absent.
        if(sectionMap != null)
        {
            // Return whether the section contains the property
            return sectionMap.containsKey(key);
        }
        
        return false;
    }

    /**
     * Get all of the certificates contained in the certificates section
     * 
     * @return List <String> containing all of the certificates, one line per certificate line.
     */
	public List<String> getCertificates() 
	{
		List<String> certificates = new ArrayList<String>();
    	String content;
		
    	// Check that we got a list from the section
    	if(config.containsKey("certificates"))
    	{
    		// The certificates entry must be an ArrayList of line lists. Any other type throws
    		// ClassCastException.
    		ArrayList<List<String>> certificateLines = (ArrayList<List<String>>)config.get("certificates");
    	
    		// Loop over each certificate and convert it to a string
    		for(List<String> certLine : certificateLines)
    		{
    			StringBuilder certBuffer = new StringBuilder();
    			for(String line : certLine)
    			{
    				// Lines are joined with "\n" and no trailing newline, so ["a","b","c"] gives
    				// "a\nb\nc". An empty line list adds an empty string.
    				if(certBuffer.length() > 0) certBuffer.append("\n");
    				
    				certBuffer.append(line);
    			}
    			
    			content = certBuffer.toString();
    			certificates.add(content);
    		}
    	}
    		
		return certificates;
	}
    
    /**
     * URL which defines where the configuration is read from; property change
     * events are only handled for files ending with it.
     */
    protected abstract String getConfigURL();
}
