package com.taltelor.common;

import com.taltelor.common.Interfaces.IConfig;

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
 * This is the base class that holds configuration information and gives typed access to it.
 */
public abstract class Config implements IConfig, PropertyChangeListener
{
	/**
	 * Set to false after the first load() returns, even when loadDefaults() threw.
	 */
	protected boolean				initialLoad	= true;
	protected BigInteger			lastLoadMD5;
	/**
	 * Top-level keys hold plain values, section Maps or Lists, and readers cast them, so a value
	 * of the wrong type throws ClassCastException. ConcurrentHashMap rejects null keys and values
	 * with NullPointerException.
	 */
	protected ConcurrentHashMap<String, Object>	config		= new ConcurrentHashMap<String, Object>();

	// Makes sure derived classes have defined "getConfigURL()"
	protected abstract String getConfigURL();

	/**
	 * load() runs from this constructor, so an overriding loadDefaults() executes before the
	 * subclass's own field initializers and constructor body.
	 */
	public Config()
	{
		this.lastLoadMD5 = new BigInteger( "0" );
		load();
	}

	@Override
	/**
	 * Reloads the configuration when a "config_file_change" event names this config's file.
	 * 
	 * @param e PropertyChangeEvent
	 */
	public void propertyChange( PropertyChangeEvent e )
	{
		// Matches by suffix, so a full path ending in getConfigURL() triggers a reload; the new
		// value must be a String.
		if( e.getPropertyName().equals( "config_file_change" ) && ( ( String )e.getNewValue() ).endsWith( getConfigURL() ) )
		{
			load();
		}
	}

	/**
	 * This method loads the configuration, falling back to the defaults.<br>
	 */
	public void load()
	{
		// Any exception from loadDefaults() is swallowed, and config keeps whatever was put into
		// it before the failure.
		try
		{
			loadDefaults();
		}
		catch( Exception ignore )
		{
			// just use defauts...
		}
		initialLoad = false;
	}

	/**
	 * This method resets the config to its defaults by clearing it.<br>
	 */
	protected void loadDefaults()
	{
		// Here config is only emptied; anything to keep must be put back by an override.
		config.clear();
		return;
	}

	public void setProperty( String section, String key, Object value )
	{
		Map sectionMap;
		// Writes only into an existing section; an absent section is not created and the value is
		// dropped without notice.
		if( ( sectionMap = ( Map )config.get( section ) ) != null )
		{
			sectionMap.put( key, value );
		}
	}

	public void setProperty( String key, Object value )
	{
		// Writes at the top level and replaces a whole section if key names one.
		config.put( key, value );
	}

	@Override
	/**
	 * This method will return Property Map from the config. The map has a Name (key) and a Map (value).<br>
	 * 
	 * @param section The section to get the property from<br>
	 * @param key The key in the map to find the property<br>
	 * 
	 * @return A map which corresponds to the property requested, or an empty map<br>
	 */
	public Map getPropertyMap( String section, String key )
	{
		Map sectionMap;
		// Returns the stored map itself, so changes to it change config; the empty fallback is a
		// fresh map not linked to config. A null section throws NullPointerException.
		if( config.containsKey( section ) && ( ( sectionMap = ( Map )config.get( section ) ).containsKey( key ) ) )
		{
			return ( ( Map )sectionMap.get( key ) );
		}
		return new HashMap();
	}

	@Override
	/**
	 * This method will return a list of Property Maps from the config. The section contains a list of maps.<br>
	 * 
	 * @param section The section to get the list of property maps from
	 * 
	 * @return A list of maps which correspond to what was inside section
	 */
	public List<Map> getPropertyMapList( String section )
	{
		if( config.containsKey( section ) )
		{
			// Returns the stored list itself; the entry must be a List or a ClassCastException
			// follows.
			return ( List<Map> )config.get( section );
		}
		return new ArrayList<Map>();
	}

	@Override
	public List<String> getPropertyStringList( String section, String key )
	{
		return getPropertyStringList( section, key, new ArrayList<String>() );
	}

	@Override
	public List<String> getPropertyStringList( String section, String key, List<String> defaultValue )
	{
		Map sectionMap;
		List prop;
		if( config.containsKey( section ) && ( ( sectionMap = ( Map )config.get( section ) ).containsKey( key ) ) )
		{
			prop = ( List )sectionMap.get( key );
		}
		else
		{
			// The caller's defaultValue list is returned as the same object.
			prop = defaultValue;
		}
		return prop;
	}

	@Override
	/**
	 * Retrieves the value associated with the named key from the property list<br>
	 * If the value is not found, the default value is returned<br>
	 * 
	 * @param key The name of the property<br>
	 * @param defaultValue The default value should the property not be found<br>
	 * 
	 * @return The value of the property or the default value should the property not be found<br>
	 */
	public String getPropertyString( String key, String defaultValue )
	{
		// Reads the top level, because getSectionOption is given no section.
		return getPropertyString( null, key, defaultValue );
	}

	@Override
	/**
	 * Retrieves the value associated with the named key from the property list<br>
	 * If the value is not found, the default value is returned<br>
	 * 
	 * @param section The section in the config the property should be loaded from<br>
	 * @param key The name of the property<br>
	 * @param defaultValue The default value should the property not be found<br>
	 * 
	 * @return The value of the property or the default value should the property not be found<br>
	 */
	public String getPropertyString( String section, String key, String defaultValue )
	{
		String sectionValue = getSectionOption( section, key );

		if( sectionValue != null )
		{
			return sectionValue;
		}
		return defaultValue;
	}

	@Override
	/**
	 * Retrieves the value associated with the named key from the property list<br>
	 * If the value is not found, an empty string is returned<br>
	 * 
	 * @param key The name of the property<br>
	 * 
	 * @return The value of the property or an empty string if the property does not exist<br>
	 */
	public String getPropertyString( String key )
	{
		Object value = config.get( key );

		if( value == null )
		{
			// Unlike the other lookups, a missing key gives "" rather than a default;
			// getPropertyInt(key) and getPropertyBoolean(key) parse this result.
			return "";
		}
		return value.toString();
	}

	@Override
	/**
	 * Retrieves the value associated with the named key from the property list<br>
	 * If the value or the section is not found, 0 is returned<br> 
	 * 
	 * @param section The name of the section in the config<br>
	 * @param key key to search for<br>
	 * 
	 * @return The value of the property or 0 should the property or section not be found<br>
	 */
	public double getPropertyDouble( String section, String key )
	{
		return getPropertyDouble( section, key, 0.0D );
	}

	@Override
	/**
	 * Retrieves the value associated with the named key from the property list<br>
	 * If the value is not found, the default value is returned<br> 
	 * 
	 * @param key The name of the property<br>
	 * @param defaultValue The default value should the property not be found<br>
	 * 
	 * @return The value of the property or the default value should the property not be found<br>
	 */
	public double getPropertyDouble( String key, double defaultValue )
	{
		return getPropertyDouble( null, key, defaultValue );
	}

	@Override
	/**
	 * Retrieves the value associated with the named key from the property list<br>
	 * If the value is not found, the default value is returned<br>
	 * If the section is not found, the default value is returned<br> 
	 * 
	 * @param section The name of the section in the config<br>
	 * @param key Key to search for<br>
	 * @param defaultValue The default value should the property or section not be found<br>
	 * 
	 * @return The value of the property or the default value should the property or section not be found<br>
	 */
	public double getPropertyDouble( String section, String key, double defaultValue )
	{
		String sectionValue = getSectionOption( section, key );

		if( sectionValue != null )
		{
			// A non-numeric value throws NumberFormatException here, whereas the int and long
			// readers return 0.
			return Double.parseDouble( sectionValue );
		}
		return defaultValue;
	}

	@Override
	public long getPropertyLong( String section, String key, long defaultValue )
	{
		String sectionValue = getSectionOption( section, key );

		if( sectionValue != null )
		{
			return parseLong( sectionValue );
		}
		return defaultValue;
	}

	protected long parseLong( String strValue )
	{
		try
		{
			// Only NumberFormatException maps to 0; anything else thrown by TalteLorUtils.eval
			// reaches the caller.
			long v = ( long )TalteLorUtils.eval( strValue );
			return v;
		}
		catch( NumberFormatException e )
		{
			return 0;
		}
	}

	@Override
	/**
	 * Retrieves the integer value associated with the named key from the property list<br>
	 * If the value is not found, the default value is returned<br>
	 * 
	 * @param key The key to search for<br>
	 * @param defaultValue The default value should the property not be found<br>
	 * 
	 * @return The integer value of the property or the default value<br>
	 */
	public int getPropertyInt( String key, int defaultValue )
	{
		return getPropertyInt( null, key, defaultValue );
	}

	@Override
	/**
	 * Retrieves the value associated with the named key from the property list<br>
	 * If the value is not found, the default value is returned<br>
	 * If the section is not found, the default value is returned<br>
	 * 
	 * @param section The section in the config the property should be loaded from<br>
	 * @param key The key to search for in the property list<br>
	 * @param defaultValue The default value should the property not be found<br>
	 * 
	 * @return The integer value of the property or the default value<br>
	 */
	public int getPropertyInt( String section, String key, int defaultValue )
	{
		String sectionValue = getSectionOption( section, key );

		if( sectionValue != null )
		{
			return parseInt( sectionValue );
		}
		return defaultValue;
	}

	@Override
	/**
	 * Retrieves the value associated with the named key from the property list<br>
	 * If the value is not found or cannot be parsed, 0 is returned <br>
	 * 
	 * @param key The key to search for in the property list<br>
	 * 
	 * @return The integer value of the property or 0<br>
	 */
	public int getPropertyInt( String key )
	{
		return parseInt( getPropertyString( key ) );
	}

	protected int parseInt( String strValue )
	{
		try
		{
			int v;

			// A "0x", "0X" or "#" prefix is read as hex by Integer.decode: "0x1F" gives 31 and
			// "#FF" gives 255. Hex beyond int range, such as "0x80000000", throws and yields 0.
			// Other text goes to TalteLorUtils.eval.
			if( strValue.toLowerCase().startsWith( "0x" ) || strValue.startsWith( "#" ) )
			{
				v = Integer.decode( strValue );
			}
			else
			{
				v = ( int )TalteLorUtils.eval( strValue );
			}
			return v;
		}
		catch( NumberFormatException nfe )
		{
			return 0;
		}
	}

	@Override
	/**
	 * Retrieves the value associated with the named key from the property list<br>
	 * If the value is not found, the default value is returned<br>
	 * 
	 * @param key The name of the property<br>
	 * @param defaultValue The default value should the property not be found<br>
	 * @return boolean object whose value corresponds to the property requested
	 */
	public boolean getPropertyBoolean( String key, boolean defaultValue )
	{
		return getPropertyBoolean( null, key, defaultValue );
	}

	@Override
	/**
	 * Retrieves the value associated with the named key from the property list<br>
	 * If the value is not found, the default value is returned<br>
	 * If the section is not found, the default value is returned<br>
	 * 
	 * @param section The section in the config the property should be loaded from.<br>
	 * @param key The key to search for in the property list<br>
	 * @param defaultValue The default value should the property not be found<br>
	 * 
	 * @return boolean object whose value corresponds to the property requested<br>
	 */
	public boolean getPropertyBoolean( String section, String key, boolean defaultValue )
	{
		String sectionValue = getSectionOption( section, key );

		if( sectionValue != null )
		{
			return parseBoolean( sectionValue );
		}
		return defaultValue;
	}

	@Override
	/**
	 * Retrieves the value associated with the named key from the property list<br>
	 * If the value is not found, false is returned<br>
	 * 
	 * @param key The key to search for in the property list<br>
	 * 
	 * @return boolean object whose value corresponds to the property requested<br>
	 */
	public boolean getPropertyBoolean( String key )
	{
		return parseBoolean( getPropertyString( key ) );
	}

	protected boolean parseBoolean( String strValue )
	{
		// Only "1" and, ignoring case, "true" or "yes" count as true; "on", "2", "" and null are
		// false.
		if( strValue != null && ( strValue.equals( "1" ) || strValue.equalsIgnoreCase( "true" ) || strValue.equalsIgnoreCase( "yes" ) ) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	/**
	 * This method returns the mnemoc handlers listed in the "system" section<br>
	 * 
	 * @return A Collection containing the names of the mnemoc handlers, or an empty list<br>
	 */
	public Collection<String> getMnemocHandlers()
	{
		Map sectionMap;
		Collection currentMnemocs;

		// Reads the "mnemonic_handlers" entry of the "system" section and returns the stored
		// collection itself when present.
		if( config.containsKey( "system" ) && ( ( sectionMap = ( Map )config.get( "system" ) ).containsKey( "mnemonic_handlers" ) ) )
		{
			currentMnemocs = ( Collection )sectionMap.get( "mnemonic_handlers" );
		}
		else
		{
			currentMnemocs = new ArrayList<String>();
		}

		return currentMnemocs;
	}

	@Override
	/**
	 * This method returns a Map that is a section from the Map and all of the properties and maps with in that
	 * section<br> <br>
	 * If the section is not found, null is returned<br> <br>
	 * 
	 * @param section the section to return<br>
	 * 
	 * @return A Map which corresponds to the section requested<br>
	 */
	public Map getSection( String section )
	{
		// There is no fallback: an absent section gives null, and a null section throws
		// NullPointerException.
		return ( Map )config.get( section );
	}

	/**
	 * Looks up key inside section, or at the top level when section is null; returns the value's
	 * toString(), or null when the section or key is absent.
	 */
	protected String getSectionOption( String section, String key )
	{
		Map sectionMap;

		if( section != null && !section.isEmpty() )
		{
			if( ( sectionMap = ( Map )config.get( section ) ) != null )
			{
				Object value = sectionMap.get( key );

				if( value != null )
				{
					return value.toString();
				}
			}
		}
		else
		{
			Object value = config.get( key );

			if( value != null )
			{
				return value.toString();
			}
		}

		return null;
	}

	@Override
	/**
	 * This method checks if the config has a property with the supplied name<br> <br>
	 * 
	 * 
	 * @param key key to be searched for<br>
	 * 
	 * @return true if the property is found, false otherwise<br>
	 */
	public boolean hasProperty( String key )
	{
		return hasProperty( null, key );
	}

	@Override
	/**
	 * This method checks if the config has a property with the supplied name<br> <br>
	 * 
	 * 
	 * @param section section to be searched<br> @param key key to be searched for<br>
	 * 
	 * @return true if the property is found, false otherwise<br>
	 */
	public boolean hasProperty( String section, String key )
	{
		Map sectionMap;

		// When a section is named and absent, the result is false; the top level is not checked.
		if( section != null && !section.isEmpty() )
		{
			if( ( sectionMap = ( Map )config.get( section ) ) != null )
			{
				return sectionMap.containsKey( key );
			}
			else
			{
				return false;
			}
		}

		return config.containsKey( key );
	}

	@Override
	public List<String> getCertificates()
	{
		List certList = new ArrayList<String>();

		if( config.containsKey( "certificates" ) )
		{
			// Each entry must be a List of lines, joined with "\n" and no trailing newline, so
			// ["A", "B"] becomes "A\nB" and an empty list becomes "".
			ArrayList certLists = ( ArrayList )config.get( "certificates" );

			// each certificate is stored as a list of lines
			for( Object certLines : certLists )
			{
				StringBuilder sb = new StringBuilder();

				for( Object line : ( List )certLines )
				{
					if( sb.length() > 0 )
					{
						sb.append( "\n" );
					}
					sb.append( line );
				}
				certList.add( sb.toString() );
			}
		}

		return certList;
	}

	/**
	 * Returns the live top-level property map (not a copy).
	 */
	public Map<String, Object> getMap()
	{
		return config;
	}

}
