package com.midaro;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Singleton cache of lookup values read from config/lookup.xml. Each entry is keyed by its base
 * value (mac or devid) followed by its name, both lowercased. The file is loaded on the first
 * lookup and again after setReloadNeeded(true).
 */
public final class ConfigStore2
{
	static final String copyright = "(c) Copyright 2001-2024 Example Software Corporation. All rights reserved.";
	
	//  Variables
	private Document document = null;
	private boolean reloadNeeded = true;
	private static String lookupPath = "config/lookup.xml";
	
	//  Singleton Variables
	private static ConfigStore2 instance = null;
	
	//  Lookup Base Key
	private String lookupKey = "mac";
	
	//  HashMap to contain lookups	
	private HashMap lookups = new HashMap();

	//  Default Constructor - Private because we're a singleton
	private ConfigStore2()
	{
	}
	
	//  Singleton
	public static synchronized ConfigStore2 getInstance()
	{
		if (null == instance)
		{
			instance = new ConfigStore2();
		}
		
		return instance;
	}
	
	//  Getter Functions
	private boolean getReloadNeeded()
	{
		return reloadNeeded;
	}
	
	//  Load the cache
	public synchronized void load(TalteLorLogger m_logger)
	{
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		File file = null;
		
		try
		{
			//  Get the DOM Builder Factory
			factory = DocumentBuilderFactory.newInstance();
	        
			try 
	        {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        }
			catch (Exception x) {}
			
			//  Create a document builder
			builder = factory.newDocumentBuilder();

			//  Parse the input file
			file = new File(lookupPath);
			
			if (!file.exists())
			{
				// A missing file leaves the reload flag set and keeps the previous map, so every
				// lookup tries the load again until the file exists.
				return;
			}
			
			document = builder.parse(file);
			
			// The flag is cleared before the map is rebuilt. If the walk below fails, nothing
			// reloads until setReloadNeeded(true) is called again.
			setReloadNeeded(false);
		}
		catch (Exception e)
		{
			m_logger.system_out_write("TalteLorLookups.loadLookups() Parsing error: " + e);
			return;
		}
		
		try
		{
			// The map is replaced before the walk, so an error partway through leaves only the
			// entries read so far.
			lookups = new HashMap();
		    NodeList nodes = null;
		    NodeList fields = null;
		    Element element = null;
		    String mac = "";
		    String name = "";
		    String value = "";
		    
			//  Get the lookups node
			nodes = document.getElementsByTagName("lookups");

			//  Were we able to find any Lookups?
	        if (nodes.getLength() == 0)
	        {
	        	m_logger.system_out_write("TalteLorLookups.loadLookups() - Could not find 'lookups' node");
	        }
	        else    //  Found the 'lookups' nodes...
       		{
	        	element = (Element) nodes.item(0);
	        	
	        	// A missing attribute reads as "", so any key other than "devid" means entries are
	        	// keyed by their mac attribute.
	        	lookupKey = element.getAttribute("key");

        		//  Get all fields elements
    			fields = document.getElementsByTagName("lu");

    			//  Were we able to find any lookups?
    	        if (fields.getLength() == 0)
    	        {
    	        	m_logger.system_out_write("TalteLorLookups.loadLookups() - Could not find 'lu' nodes");
    	        }
    	        else    //  Found 'lu' nodes...
        		{
    	        	//  Reset variables...
    	        	mac = "";
    	        	name = "";
    	        	value = "";
    	        	
        	        //  Loop through the fields
    	            for (int ii=0; ii < fields.getLength(); ii++)
    				{
	            		//  Get the current element
    	            	element = (Element) fields.item(ii);

        	        	mac = element.getAttribute("mac");
    	            	
            			if (lookupKey.equals("devid"))
            			{
    	                	mac = element.getAttribute("devid");
            			}

	            		name = element.getAttribute("name");

	            		try
	            		{
	            			// An empty element has no first child, so the exception path stores ""
	            			// for it.
	            			value = fields.item(ii).getFirstChild().getNodeValue().trim();
	            		}
	            		catch (Exception e)
	            		{
	            			value = "";
	            		}
	            		
	            		// Entries with no key value or no name are dropped. For a duplicate key,
	            		// the last entry in the file wins.
	            		if (mac.length() > 0 && name.length() > 0)
	            		{
	            			// There is no separator, so mac "00A0" with name "Port" is stored as
	            			// "00a0port". lookup() builds the same form.
	            			lookups.put(mac.toLowerCase() + name.toLowerCase(), value);
	            		}
        	        }
        		}
	        }
		}
		catch (DOMException e)
		{
			m_logger.system_out_write("TalteLorLookups.loadLookups() DOM error: " + e);
		}
		catch (Exception e)
		{
			m_logger.system_out_write("TalteLorLookups.loadLookups() Exception: " + e);
		}
	}

	//  Find a value
	protected synchronized String lookup(TalteLorLogger p_logger, String mac, String deviceId, String name)
	{
		String key = "";
		String value = "";
		
		// Any exception, such as a null argument, is swallowed and "" is returned.
		try 
		{
			//  Do we need to load the lookups?
			if (getReloadNeeded())
			{
				//  Yes, let's do it
				load(p_logger);
			}
			
			//  Default to returning nothing
			value = "";
			
			//  Make sure are actually have some lookups to search against
			if (lookups.isEmpty())
			{
				return value;
			}
			
			//  Make sure we have the name to lookup by
			if (name.length() == 0)
			{
				return value;
			}
			
			//  What is the base key?
			if (lookupKey.equals("devid"))
			{
				if (deviceId.length() == 0)
				{
					return value;
				}
				
				//  Build the key to search by device id and LOOKUP
				key = (deviceId + name).toLowerCase();
			}
			else    //  Get the value for the mac that has a lookup name that matches what was passed in
			{
				//  Make sure we have the mac to lookup by
				if (mac.length() == 0)
				{
					return value;
				}

				//  Build the key to search by MAC and LOOKUP
				key = (mac + name).toLowerCase();
			}

			//  Attempt to find the value
			value = (String) lookups.get(key);
			
			//  Did we find anything?
			if (value == null)
			{
				value = "";
			}
		}
		catch (Exception e)
		{
			//  Don't really care
		}
		
		return value;
	}	
	
	//  Setter Functions
	protected synchronized void setReloadNeeded(boolean p_reload_needed)
	{
		reloadNeeded = p_reload_needed;
	}	
}
