package com.midaro;

import java.io.File;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Singleton that picks a provisioning manifest from config/manifests.xml for a device session. It
 * also caps concurrent transfers at max_transfers, which defaults to 1.
 */
public final class ManifestLoader
{
	static final String copyright = "(c) Copyright 2001-2024 Example Software Corporation. All rights reserved.";
	
	//  Variables
	private Document document = null;
	private boolean reloadNeeded = true;
	private static String manifestsPath = "config/manifests.xml";
	
	//  Singleton Variables
	private static ManifestLoader instance = null;
	
	//  Manifest Transfer Limit
	private int maxTransfers = 1;
	private int activeTransfers = 0;
	
	//  Singleton
	public static synchronized ManifestLoader getInstance()
	{
		if (null == instance)
		{
			instance = new ManifestLoader();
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
	
	//  Find the correct Manifest
	public synchronized String findManifest(DeviceSession p_session)
	{
		// The rules are a MAC match over an IP range match over a device type match. The first
		// matching MAC ends all further selection. Among ranges holding the IP, the narrower one
		// wins, or the one with a longer device type prefix. A device type entry counts only if
		// nothing was selected before it. Returns "" when nothing matches.
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
	    NodeList manifests = null;
	    NodeList manifest = null;
	    Element element = null;
	    
	    long high_mask = 0;
	    boolean is_enabled = false;
	    boolean is_mandatory = false;
	    boolean device_found = false;
	    boolean range_found = false;
	    boolean mac_found = false;
	    String manifest_name = "";
	    String manifest_description = "";
	    String manifest_level= "";
	    String manifest_value = "";
	    String manifest_device_type = "";
	    String upper_device_type = "";
	    String manifest_low = "";
	    String manifest_high = "";
	    long long_manifest_high = 0;
	    long long_manifest_low = 0;
	    String devtyp = "";
	    String ipadd = "";
	    String macadd = "";
	    long long_ipadd = 0;
	    long long_range = 0;
	    String manifest_hash = "";

	    //  By default, no Manifest is found
	    String manifestFound = "";
		
	    //  Do we need to reload the Document?
		if (getReloadNeeded())
		{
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
				document = builder.parse(new File(manifestsPath));
				
				// The flag is cleared only after a successful parse. A failure returns "" without
				// touching the session and is retried on the next call.
				setReloadNeeded(false);
			}
			catch (Exception e)
			{
				p_session.getLogger().system_out_write("TalteLorProvisioningLoader getProvisioningData Parsing error: " + e);
				return manifestFound;
			}
		}
		
		try
		{
			try
			{
				p_session.getLogger().send_to_log("Searching for Manifest for this device:");
				
			    //  Get the device type of the device attached to this port
		    	devtyp = p_session.getDeviceModel();
		    	
	    		p_session.getLogger().send_to_log("Device Type = " + devtyp);
	
			    //  Get the IP Address of the device attached to this port
		    	ipadd = p_session.getClientLocalIp();
		    	
	    		p_session.getLogger().send_to_log("Device IP = " + ipadd);
	
			    //  Get the MAC Address of the device attached to this port
	    		macadd = p_session.getMacAddress();
	    		
	    		p_session.getLogger().send_to_log("Device MAC = " + macadd);
	
			    //  Convert the IP Address to a long integer
	    		long_ipadd = toLongAddress(ipadd, p_session.getLogger());
			    
			    //  Start with the widest possible range
			    long_range = toLongAddress("255.255.255.255", p_session.getLogger());
	
			    //  Get the manifests element
				manifests = document.getElementsByTagName("manifests");
	
				//  Were we able to find any manifests?
		        if (manifests.getLength() == 0)
		        {
		        	p_session.getLogger().send_to_log("TalteLorProvisioningLoader getProvisioningData() - Could not find 'manifests' node");
		        }
		        else    //  Found the 'manifests' nodes...
	       		{
		        	//  Get the current manifest element
		        	element = (Element) manifests.item(0);
		        	// This attribute is read from the first manifests element on every call, not
		        	// only when the file is parsed.
		        	String strMaxTransfers = element.getAttribute("max_transfers");
		        	try {
		        		// A missing or non-numeric value keeps the previous limit.
		        		this.maxTransfers = Integer.valueOf(strMaxTransfers);
		        	}
		        	catch(Exception x) {}
	
		        	//  Get all fields elements
					manifest = document.getElementsByTagName("manifest");
	
					//  Were we able to find any manifests?
			        if (manifest.getLength() == 0)
			        {
			        	p_session.getLogger().send_to_log("TalteLorProvisioningLoader getProvisioningData() - Could not find any 'manifest' nodes");
			        }
			        else    //  Found 'manifest' nodes...
		       		{
			    		p_session.getLogger().send_to_log("TalteLorProvisioningLoader getProvisioningData() - Checking Manifests...");
	
		        		//  Reset variables...
			        	manifest_name = "";
			        	manifest_description = "";
			        	manifest_level = "";
			        	manifest_value = "";
			        	manifest_device_type = "";
			        	manifest_low = "";
			        	manifest_high = "";
			        	device_found = false;
			        	range_found = false;
			        	mac_found = false;
			        	manifest_hash = "";
			        	
		        	    //  Loop through the fields
			            for (int ii=0; ii < manifest.getLength(); ii++)
						{
		            		//  Get the current manifest element
		            		element = (Element) manifest.item(ii);
	
		            		//  Get the manifest information
		            		manifest_name = element.getAttribute("name").trim();
		            		manifest_description = element.getAttribute("description");
		            		is_enabled = element.getAttribute("enabled").equals("true");
		            		is_mandatory = element.getAttribute("mandatory").equals("true");
		            		
		            		p_session.getLogger().send_to_log("TalteLorProvisioningLoader getProvisioningData() - Testing manifest '" + manifest_name + "-" + manifest_description + "'");
	
		            		//  Get the the device or IP/MAC type we compare against
		                	manifest_level = element.getAttribute("level");
		                	// The hash is copied to the session along with whichever manifest is
		                	// selected.
		                	manifest_hash = element.getAttribute("hash");
	
		                	//  Does the manifest type define a device type?
			                if (manifest_level.equals("device"))
			                {
		                		//  Only if nothing has been selected yet...
			                	if (device_found == false && range_found == false && mac_found == false)
			                    {
		                			//  Get the device type for this manifest
				                	manifest_value = element.getAttribute("value");
				                	
				                	//  Does the device type end in an asterisk?
				                	if (manifest_value.endsWith("*"))
				                	{
				                		//  Just get a partial device type
				                		manifest_value = manifest_value.substring(0, manifest_value.length() - 1);
					                }
				                	
				                	//  Does the device type of the device match the current manifest?
			                        if (devtyp.startsWith(manifest_value))
			                        {
			    				    	// This is a prefix match, with or without a trailing
			    				    	// asterisk. An empty value matches every device type.
			    				    	p_session.getLogger().send_to_log("TalteLorProvisioningLoader getProvisioningData() - Selecting manifest '" + manifest_name + "' by Device Type");
		    				    	
			    				    	//  Set the manifest name
			    				    	manifestFound = manifest_name;
	
			    				    	//  Set the enabled and mandatory indicators
			    				    	p_session.setEnabled(is_enabled);
			    				    	// The device type branch runs only while nothing is
			    				    	// selected, so the first matching device entry wins. A
			    				    	// later range or MAC entry can still replace it.
			    				    	p_session.setSecure(is_mandatory);
			    				    	p_session.setManifestHash(manifest_hash);
			    				    	
			    				    	//  Select this manifest AND set the device found indicator to true
			                        	device_found = true;
			                        }
			                    }
			                }
			                else if (manifest_level.equals("iprange"))
			                {
			                	//  Skip if a MAC match was already found
			                	if (mac_found == false)
			                	{
				                	//  Get the lowest address value
				            		manifest_low = element.getAttribute("lowrange");
				            		
				            		//  Get the highest address value
				            		manifest_high = element.getAttribute("highrange");
	
				            		//  Set the input argument to a long integer
				            		long_manifest_low = toLongAddress(manifest_low, p_session.getLogger());
				            		long_manifest_high = toLongAddress(manifest_high, p_session.getLogger());
				            	
				            		//  Get the size of the range
				            		high_mask = long_manifest_high - long_manifest_low;
			                
				                	//  Just in case the device type is also mentioned
				                	manifest_device_type = element.getAttribute("devicetype").toUpperCase(Locale.US).trim();
				                	
				                	//  Does the device type end in an asterisk?
				                	if (manifest_device_type.endsWith("*"))
				                	{
				                		//  Just get a partial device type
				                		manifest_device_type = manifest_device_type.substring(0, manifest_device_type.length() - 1);
					                }
				                	
				                	// Does the IP Address fall between the two points for this manifest?
				                	if (long_ipadd >= long_manifest_low && long_ipadd <= long_manifest_high)
				                	{
				                		//  Make sure the range is more specific than what we found before...
				                		//  Or grab the one with the longer matching device type
				                		if (high_mask < long_range || (manifest_device_type.length() > upper_device_type.length()))
				                		{
				                			//  Is there a device type associated with this IP range?
				                			if (manifest_device_type.length() == 0 || devtyp.toUpperCase(Locale.US).startsWith(manifest_device_type))
				                			{
				                				//  This range fits better than one selected before
				                				long_range = high_mask;
				                				
					        			    	// A range can replace a device type selection or an
					        			    	// earlier, wider range. It can also replace one
					        			    	// whose device type prefix is shorter than this
					        			    	// one's.
					        			    	p_session.getLogger().send_to_log("TalteLorProvisioningLoader getProvisioningData() - Selecting manifest '" + manifest_name + "' by IP Range");
			    				    	
				        			    		//  Set the manifest name
				        			    		manifestFound = manifest_name;
				        			    		
				        			    		//  Keep the upper device type
				        			    		upper_device_type = manifest_device_type;
		
				        			    		//  Set the enabled and mandatory indicators
				        			    		p_session.setEnabled(is_enabled);
				        			    		p_session.setSecure(is_mandatory);
				        			    		p_session.setManifestHash(manifest_hash);
		
				        		    			//  Indicate we have found an IP Address range
				        			    		range_found = true;
				                			}
				                		}
				                	}
			                	}
			                }
			                else if (manifest_level.equals("mac"))
			                {
			                	//  We don't care if a range was found before
			                	if (mac_found == false)
			                	{
				                	//  Does the MAC Address match the MAC Address of the device?
			                		if (macadd.equals(element.getAttribute("value")))
			                		{
			        			    	// An exact, case-sensitive string match. Once it is found,
			        			    	// every later manifest is skipped.
			        			    	p_session.getLogger().send_to_log("TalteLorProvisioningLoader getProvisioningData() - Selecting manifest '" + manifest_name + "' by MAC Address");
		    				    	
			        			    	//  Set the manifest name
			        			    	manifestFound = manifest_name;
			        			    	
			        			    	//  Set the enabled and mandatory indicators
			        			    	p_session.setEnabled(is_enabled);
			        			    	p_session.setSecure(is_mandatory);
			        			    	p_session.setManifestHash(manifest_hash);
			        			    	
			        			    	//  Indicate we have found a MAC Address match
				        			    mac_found = true;
			                		}
					            }
				            }	    
						}
					}
				}
			}
			catch (DOMException e)
			{
				p_session.getLogger().system_out_write("TalteLorProvisioningLoader getProvisioningData DOM error: " + e + " ###");
				// On error, the manifest selected so far is returned, and the session flags set
				// for it stay set.
				return manifestFound;
			}
			catch (Exception e)
			{
				p_session.getLogger().system_out_write("TalteLorProvisioningLoader getProvisioningData TalteLor error: " + e + " ###");
				return manifestFound;
			}
		}
		catch (Throwable e)
		{
			return manifestFound;
		}

		//  Indicate if we found a match
		return manifestFound;
	}
	
	/**
	 * Returns the new active count, from 1 to maxTransfers, on success, and 0 when at the limit.
	 * Lowering max_transfers below the active count only blocks new transfers until enough are
	 * released.
	 */
	public synchronized int acquireTransfer()
	{
		if (this.activeTransfers < this.maxTransfers)
		{
			return ++this.activeTransfers;
		}
		return 0;
	}
	
	public synchronized void releaseTransfer()
	{
		// The guard keeps the count from going below zero on an unmatched release.
		if (this.activeTransfers > 0)
		{
			--this.activeTransfers;
		}
	}

    //  IP Address Support
    private long toLongAddress(String address, TalteLorLogger p_logger)
    {
    	try
    	{
    		StringTokenizer tokenizer = new StringTokenizer(address, ".");
    	
    		if (tokenizer.countTokens() != 4)
    		{
    			// Anything other than four dot-separated parts gives -1.
    			return -1;
    		}
    	
    		int oct1 = Integer.parseInt(tokenizer.nextToken());
    		int oct2 = Integer.parseInt(tokenizer.nextToken());
    		int oct3 = Integer.parseInt(tokenizer.nextToken());
    		int oct4 = Integer.parseInt(tokenizer.nextToken());
    	
    		return (oct1 * 1000000000L) + (oct2 * 1000000L) + (oct3 * 1000L) + oct4;
    	}
    	catch(Exception SPE)
    	{
    		p_logger.system_out_write("TalteLorProvisioningLoader getLongAddress error: " + SPE);
    		return -1;
    	}
    }	
}
