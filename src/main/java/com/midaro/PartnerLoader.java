package com.midaro;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Singleton that finds the partnership naming a device MAC in config/partners.xml and copies the
 * partner settings into a ServerConfig. The parsed document is reused until setReloadNeeded(true).
 */
public final class PartnerLoader
{
	static final String copyright = "(c) Copyright 2001-2024 Example Software Corporation. All rights reserved.";
	
	//  Variables
	private Document document = null;
	private boolean reloadNeeded = true;
	private static String partnersPath = "config/partners.xml";
	
	//  Singleton Variables
	private static PartnerLoader instance = null;
	
	//  Singleton
	public static synchronized PartnerLoader getInstance()
	{
		if (null == instance)
		{
			instance = new PartnerLoader();
		}
		
		return instance;
	}
	
	//  Getter Functions
	private boolean getReloadNeeded()
	{
		return reloadNeeded;
	}
	
	//  Setter Functions
	protected synchronized void setReloadNeeded(boolean p_reload_needed)
	{
		reloadNeeded = p_reload_needed;
	}	
	
	//  Find the partner of the given MAC address
	public synchronized boolean matchPartner(ServerConfig p_config, String p_mac)
	{
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
	    NodeList fields = null;
		boolean match_found = false;
	    Element field = null;
	    Element one = null;
	    Element two = null;
	    NodeList one_l = null;
	    NodeList two_l = null;
	    String mac_one = "";
	    String mac_two = "";
	    boolean printing_one = false;
	    boolean printing_two = false;
	    boolean hostapi_one = false;
	    boolean hostapi_two = false;

	    //  Reset all Variables
		field = null;
		one = null;
		two = null;
		one_l = null;
		two_l = null;
		mac_one = "";
		mac_two = "";
		printing_one = false;
		printing_two = false;
		
		//  Do we need to reload the Document?
		if (getReloadNeeded())
		{
			factory = null;
			builder = null;
			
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
				document = builder.parse(new File(partnersPath));
				
				// The flag is cleared only after a successful parse. A failed parse returns false
				// and is retried on the next call.
				setReloadNeeded(false);
			}
			catch (Exception e)
			{
				p_config.getLogger().system_out_write("TalteLorPartnerLoader getPartner Parsing error: " + e);
	    		return match_found;
			}
		}

		try
		{
			try
			{
	    		//  Get Partnership Information
	    		fields = document.getElementsByTagName("partnership");
	
	    		//  Were we able to find any partnership entries?
	            if (fields.getLength() > 0)
	    		{
	            	//  Loop through the fields
	        		for (int ii=0; ii < fields.getLength() && !match_found; ii++)
	        		{
	                	//  Get the current element
	                	field = (Element) fields.item(ii);
	                	
	                	//  Make sure the partnership is enabled
	                	if (field.getAttribute("enabled").equals("true"))
	                	{
	                    	//  Reset the partner values for this partnership
	                    	mac_one = "";
	                    	mac_two = "";
	                    	printing_one = false;
	                    	printing_two = false;
	                    	hostapi_one = false;
	                    	hostapi_two = false;
	                    	
	                    	//  Get the partner one information
	                        one_l = field.getElementsByTagName("partnerone");
	                        // Only a partnership with exactly one partnerone element supplies
	                        // partner one values, and the same holds for partnertwo below.
	                        if (one_l.getLength() == 1)
	                        {
	    	                	//  Get the current element
	                        	one = (Element) one_l.item(0);
	                        	
	                        	//  Get the MAC Address, Printing and HostApi values
	                        	mac_one = one.getAttribute("mac");
	                        	printing_one =  one.getAttribute("printing").equals("true");
	                        	hostapi_one = one.getAttribute("hostapi").equals("true");
	                        }
	                        
	                        //  Get the partner two information
	                        two_l = field.getElementsByTagName("partnertwo");
	                        if (two_l.getLength() == 1)
	                        {
	    	                	//  Get the current element
	                        	two = (Element) two_l.item(0);
	                        	
	                        	//  Get the MAC Address, Printing and HostApi values
	                        	mac_two = two.getAttribute("mac");
	                        	printing_two =  two.getAttribute("printing").equals("true");   
	                        	hostapi_two = two.getAttribute("hostapi").equals("true");
	                       }
	                        
	                        //  Set the items if we found a match
	                        if (mac_one.equals(p_mac))
	                        {
	                        	// The roles cross over here. partnerUid, advancedMode and
	                        	// partnerFlagA come from the other partner's entry, while
	                        	// partnerAdvancedMode and partnerFlagB come from this device's own entry. The
	                        	// branch below mirrors it.
	                        	p_config.partnerUid = mac_two;
	                        	p_config.advancedMode = printing_two;
	                        	p_config.partnerFlagA = hostapi_two;
	                        	p_config.partnerAdvancedMode = printing_one;
	                        	p_config.partnerFlagB = hostapi_one;
	                        	p_config.deviceGroup = field.getAttribute("description").trim();
	                        	p_config.sslRequired = field.getAttribute("optional").equals("true");
	                        	match_found = true;
	                        }
	                        else if (mac_two.equals(p_mac))
	                        {
	                        	p_config.partnerUid = mac_one;
	                        	p_config.advancedMode = printing_one;
	                        	p_config.partnerFlagA = hostapi_one;
	                        	p_config.partnerAdvancedMode = printing_two;
	                        	p_config.partnerFlagB = hostapi_two;
	                        	p_config.deviceGroup = field.getAttribute("description").trim();
	                        	p_config.sslRequired = field.getAttribute("optional").equals("true");
	                        	match_found = true;
	                        }                     
	                	}
	        		}
	    		}
			}
			catch (DOMException e)
			{
				p_config.getLogger().system_out_write("TalteLorPartnerLoader getPartner DOM error: " + e + " ###");
	    		return match_found;
			}
			catch (Exception e)
			{
				p_config.getLogger().system_out_write("TalteLorPartnerLoader getPartner TalteLor error: " + e + " ###");
	    		return match_found;
			}
		}
		catch (Throwable e)
		{
			// Fields already written to p_config before a failure stay written, and false is
			// returned.
			return match_found;
		}

		//  Indicate if we found a match
		return match_found;
	} 
}
