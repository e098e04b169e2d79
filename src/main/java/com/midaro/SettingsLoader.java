/*
 * Reads a settings XML file once and feeds every setting whose scope matches a device into a
 * TalteLorSettings object through addSetting2. configure walks seven scope kinds in a fixed order:
 * global, device type, IPv4 range, IPv4 range with device type, IPv6 prefix, IPv6 prefix with
 * device type, and MAC address. For each kind, selectSettings collects the setting lists of the
 * matching scope elements, and applySettings reads each setting's attributes and text. The parsed
 * document is cached in the single shared instance until setLoadPending(true) forces a reparse.
 */
package com.midaro;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
//******************************************************************************
* settings.xml Loader
* 
*/
public final class SettingsLoader{
	static final String copyright = "(c) Copyright 2001-2024 Examplesoft Corporation. All rights reserved.";

	/**
	 * Reused by every configure call until a reparse succeeds.
	 */
	private Document document  = null;		// DOM document representing config xml
	/**
	 * Cleared only after a successful parse, so a failed parse is retried on the next configure
	 * call.
	 */
	private boolean loadPending = true;		//initially true
	private static String settingsPath = "config/settings.xml";
	
	private static SettingsLoader instance = null;

	/**
	 * Lazy singleton; synchronization makes concurrent first calls share one instance.
	 */
	public static synchronized SettingsLoader getInstance() {
		if(null == instance){
				instance = new SettingsLoader();
		}
		return instance;
	}

	/**
	 * @return true, if Xml is not loaded
	 */
	private boolean isLoadPending() {
		return loadPending;
	}

	/**
	 * prepare for the reloading of xml
	 */
	protected synchronized void setLoadPending(boolean set) {
		// Passing true makes the next configure reparse the file.
		loadPending = set;
	}

//***************************************************************************
//***************************************************************************
	/**
	* Parses 'config/settings.xml' and applies the matching settings
	* 
	*/
	public synchronized void configure(TalteLorSettings data){
		Vector vSettings = new Vector();

		//* Load the document, if not loaded
		//* 
        //* A load is pending
        //********************************
        if( isLoadPending() ) {
            // On a parse failure nothing is applied to data, and the method returns with
            // loadPending still true.
            try{
				//* Look for the settings.xml Configuration File
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Refuses documents that contain a DOCTYPE declaration. A parser that does not
				// know this feature throws, and that exception is ignored.
				try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true); } catch (Exception e2) {}
				DocumentBuilder parser = factory.newDocumentBuilder();
				document  = parser.parse(new File(settingsPath));

				setLoadPending(false);
            }
            catch(Exception e){
				data.getLogger().system_out_write("TalteLorSettingsLoader configureSettings Parsing error: " + e );
                return;
            }
        }

        try{
			//* First locate global settings
			//*************************************************
			data.getLogger().send_to_log("*** Checking Global Settings ***");
			// Passes run from broad scope to narrow, so settings from later passes reach
			// addSetting2 after those of earlier ones. An exception thrown by any pass is logged
			// below and skips every pass after it.
			vSettings = selectSettings(data,"global");
			if(vSettings!=null && vSettings.size()>0) {
				for(int i=0;i<vSettings.size();i++){
					applySettings(data, (NodeList)vSettings.elementAt(i));
				}
			}
            
			//* Second, locate device settings
			//***************************************************
            data.getLogger().send_to_log("*** Checking Device Settings ***");
			vSettings = selectSettings(data,"device");
			if(vSettings!=null && vSettings.size()>0){
				for(int i=0;i<vSettings.size();i++){
					applySettings(data, (NodeList)vSettings.elementAt(i));
				}
			}

			//* Third, locate IP Range settings
			//*************************************************
			data.getLogger().send_to_log("*** Checking IPv4 Range Settings ***");
			vSettings = selectSettings(data,"iprange");
			if(vSettings!=null && vSettings.size()>0) {
				for(int i=0;i<vSettings.size();i++){
					applySettings(data, (NodeList)vSettings.elementAt(i));
				}
			}

			//* Fourth, locate IP Range with DeviceType settings
			//*************************************************************
			data.getLogger().send_to_log("*** Checking IPv4 Range with Device Type Filter Settings ***");
			vSettings = selectSettings(data,"iprange_devicetype");
			if(vSettings!=null && vSettings.size()>0) {
				for(int i=0;i<vSettings.size();i++){
					applySettings(data, (NodeList)vSettings.elementAt(i));
				}
			}

			//* Five, locate IPv6 Network Prefix:Subnet settings
			//***************************************************************
			data.getLogger().send_to_log("*** Checking IPv6 Network Prefix:Subnet Settings ***");
			vSettings = selectSettings(data,"ipv6prefix");
			if(vSettings!=null && vSettings.size()>0) {
				for(int i=0;i<vSettings.size();i++){
					applySettings(data, (NodeList)vSettings.elementAt(i));
				}
			}

			//* Sixth, locate IPv6 Network Prefix:Subnet with DeviceType settings
			//*****************************************************************************
			data.getLogger().send_to_log("*** Checking IPv6 Network Prefix:Subnet with Device Type Filter Settings ***");
			vSettings = selectSettings(data,"ipv6prefix_devicetype");
			if(vSettings!=null && vSettings.size()>0) {
				for(int i=0;i<vSettings.size();i++){
					applySettings(data, (NodeList)vSettings.elementAt(i));
				}
			}
            
			//* Seventh, locate MAC Address settings
			//**************************************************
			data.getLogger().send_to_log("*** Checking MAC Address Settings ***");
			vSettings = selectSettings(data,"mac");
			if(vSettings!=null && vSettings.size()>0) {
				for(int i=0;i<vSettings.size();i++){
					applySettings(data, (NodeList)vSettings.elementAt(i));
				}
			}
				
////***********************************	
		} // end try
		catch(DOMException e){
			data.getLogger().system_out_write("TalteLorSettingsLoader configureDevice DOM error: " + e + " ###");
		}
		catch(Exception e){
			data.getLogger().system_out_write("TalteLorSettingsLoader configureDevice Examplesoft error: " + e + " ###");
		}
	}  // end of configure

	//******************************************************************************
	//******************************************************************************
	/**
	* Return the setting NodeLists of the scopes matching the given scope type
	*     
	*/
	private Vector selectSettings(TalteLorSettings data, String scope) throws DOMException,Exception {

		// Filled in document order with one NodeList of setting elements per matching scope; the
		// result is never null but may be empty.
		Vector nodesettings = new Vector();
		Element setting;
		NodeList settings;
		String attribute;
		int length;

		String scope_level="";
		String scope_name=scope;

		String lowRangeText="";
		String highRangeText="";

		String domainValue;
		String devicetypeValue;
		String macValue;
		
		long lowrange_long;
		long highrange_long;
		long device_long;

		// Computed once for all IPv4 range tests. A device IP that is not four dotted integers,
		// such as an IPv6 address, gives -1 and so falls outside every range whose bounds parse.
		device_long = toLongAddress( data.getDeviceIP(), data.getLogger() );
		
        /*************/
	    /* Get Nodes */
		/*************/
		try{
			settings = document.getElementsByTagName("scope");
			length = settings.getLength();
			if(length > 0){  //* Found Scope Element

                for(int i=0;i<length;i++){
					setting = (Element)settings.item(i);
					// An absent level attribute reads as an empty string and matches none of the
					// cases below.
					scope_level = setting.getAttribute("level"); //* Found Scope Level, if any

					//* Case on Type of Scope Node
					//***************************
					//* Selecting Global Settings
					if(  (scope_level.equals("global")) 
                         && scope_name.equals("global") ){  //* Exact Match required
						// Only the first global scope in document order is used; later ones are
						// ignored.
						nodesettings.add(   ((Element)setting).getElementsByTagName("setting")  );
						break; //* only one Global Scope
					}

					//* Selecting Device Type Settings
					if(  (scope_level.equals("device")) 
                         && (scope_name.equals("device")) ) {						
						attribute = setting.getAttribute("value");
						// The trailing * is optional because the test is a prefix match either
						// way: value "AB" matches device types "AB" and "AB12", and an empty value
						// matches every type.
						if( attribute.endsWith("*") )   //* Wildcard specified
                            attribute = attribute.substring(0 ,attribute.length()-1); 
						
						if( data.getDeviceType().startsWith(attribute) )                          
						    nodesettings.add(   ((Element)setting).getElementsByTagName("setting")  );
                        
						continue;
					}
					
					//* Selecting IP Address Range Settings
					if( (scope_level.equals("iprange")) 
                        && (scope_name.equals("iprange")) ){
						lowRangeText = setting.getAttribute("lowrange");
						highRangeText = setting.getAttribute("highrange");

						lowrange_long  = toLongAddress(lowRangeText, data.getLogger() );
						highrange_long = toLongAddress(highRangeText, data.getLogger());
                        
                        devicetypeValue = setting.getAttribute("devicetype");

                        if ( (device_long >= lowrange_long) && (device_long <=highrange_long) ) {
							if( devicetypeValue.length()==0 ) { //* Without Device Type filtering
                                nodesettings.add(          ((Element)setting).getElementsByTagName("setting")  );
							    continue;

							}
						}
						continue;
					} //* End IP Address Range Scope Level

					//* Selecting IP Address Range with Device Type Settings
					if( (scope_level.equals("iprange")) 
                        && (scope_name.equals("iprange_devicetype")) ){
						lowRangeText = setting.getAttribute("lowrange");
						highRangeText = setting.getAttribute("highrange");
                        devicetypeValue = setting.getAttribute("devicetype");

						lowrange_long  = toLongAddress(lowRangeText, data.getLogger() );
						highrange_long = toLongAddress(highRangeText, data.getLogger());

                        if ( (device_long >= lowrange_long) && (device_long <=highrange_long) ) {
							//* Only with Device Type filtering
                            
							if( devicetypeValue.endsWith("*") )   //* Wildcard specified
								devicetypeValue = devicetypeValue.substring(0 ,devicetypeValue.length()-1); 
							
							// After an optional * is stripped, the device type filter must be
							// non-empty, so a range scope without devicetype never matches in this
							// pass.
							if( (devicetypeValue.length()>0) && (data.getDeviceType().startsWith(devicetypeValue)) )                          
								nodesettings.add(   ((Element)setting).getElementsByTagName("setting")  );
                                
							continue;
						}
					} //* End IP Address Range with Device Type Scope Level

					//* Selecting IPv6 Network Prefix:Subnet Settings
					if( (scope_level.equals("ipv6prefix")) 
					    && (scope_name.equals("ipv6prefix")) ){
						domainValue = setting.getAttribute("value");
						devicetypeValue = setting.getAttribute("devicetype");

						// A plain, case-sensitive text prefix test on the device IP string: value
						// "fd00:1:" matches "fd00:1::5" but not "FD00:1::5". Only scopes without
						// devicetype qualify.
						if(       (domainValue.length()>0) 
                                && (data.getDeviceIP().startsWith(domainValue)) 
								  && (devicetypeValue.length()==0) ) {
							//* Without Device Type filtering
                            
                            nodesettings.add(          ((Element)setting).getElementsByTagName("setting")  );
							continue;
						}
					} //* End IPv6 Network Prefix:Subnet Scope Level
					
					//* Selecting IPv6 Network Prefix:Subnet with Device Type Settings
					if( (scope_level.equals("ipv6prefix")) 
					    && (scope_name.equals("ipv6prefix_devicetype")) ){
						domainValue = setting.getAttribute("value");
						devicetypeValue = setting.getAttribute("devicetype");
						
						//* With Device Type filtering
						if( devicetypeValue.endsWith("*") )   //* Wildcard specified
							devicetypeValue = devicetypeValue.substring(0 ,devicetypeValue.length()-1); 

						// Needs both a non-empty prefix and a non-empty device type filter after
						// the * is stripped, and each must be a prefix of the device's matching
						// value.
						if(       (domainValue.length()>0) 
                                  && (devicetypeValue.length()>0) 
								  && (data.getDeviceIP().startsWith(domainValue)) 
								  && (data.getDeviceType().startsWith(devicetypeValue)) )                          
							nodesettings.add(   ((Element)setting).getElementsByTagName("setting")  );
                            
						continue;
							
				
					} //* End IPv6 Network Prefix:Subnet Scope Level
					
					//* Selecting MAC Address Settings
					if(  (scope_level.equals("mac")) 
								 && (scope_name.equals("mac")) ){

						macValue = setting.getAttribute("value");

						// Exact, case-sensitive string equality; the first matching MAC scope ends
						// the scan.
						if(  (data.getDeviceMAC().equals(macValue))  ) {
							nodesettings.add(          ((Element)setting).getElementsByTagName("setting")  );
							break; //* only one MAC Scope
						}

					}

                }  //* End Multiple Scopes
                
			} //* End Found Scope Element
            
		} //* End try
		catch(DOMException e){
			// Both catches rethrow unchanged, so configure's handlers report the failure.
			throw(e);
		}
		catch(Exception e){
			throw(e);
		};
    
        return nodesettings;
    //***********************    
    }  // selectSettings  end

//***************************************************************************
//***************************************************************************
	/**
	* Apply specified Setting Nodes.
	*     
	*/
	private void applySettings( TalteLorSettings data, NodeList settings) throws DOMException,Exception {

		Element setting;
		int length;
		String id ="";
		String name ="";
		String updated ="";
		String enabled ="";
		String settingValue = "";
		
		length = settings.getLength();
		// An empty list, as from a scope with no setting children, adds nothing.
		if(length <= 0) return;  //* Found NO Setting Element

        /******************/
	    /* Get Setting(s) */
		/******************/
		try{
			for(int i=0;i<length;i++){
				setting = (Element)settings.item(i);
				try{
					id = setting.getAttribute("id");
					name = setting.getAttribute("name");
					try {
					    // The value is the setting element's first child text, trimmed. When there
					    // is no child, or the first child is an element whose value is null, the
					    // exception path leaves the value empty.
					    settingValue = settings.item(i).getFirstChild().getNodeValue();
					    settingValue = settingValue.trim();
					}
				    catch (Exception e) {
						settingValue = "";
					}
					updated = setting.getAttribute("updated");					
					enabled = setting.getAttribute("enabled");

                    // Absent attributes arrive as empty strings, and enabled is true only for the
                    // exact text "true". A failing setting is logged and the loop moves on to the
                    // next one.
                    data.addSetting2( id, name, settingValue, updated, enabled.equals("true") );
						
				}
				catch(Exception e){
					data.getLogger().send_to_log("TalteLorSettingsLoader Value error: " + e);
				}
				
				continue;
			} //* End for each setting
		}
		catch(DOMException e){
			throw(e);
		}
		catch(Exception e){
			throw(e);
		};
		
    //*************************************
 	}  // applySettings end
    
//***************************************************************************
//***************************************************************************
	/**
	* Return Long Address from String.
	*     
	*/
	private long toLongAddress(String address, TalteLorLogger logger) {
		
		long temp;
		// -1 is the error value. It is returned for any input that is not exactly four
		// dot-separated parts, or whose parts are not integers.
		long rangeval = -1;
		
		try {
			StringTokenizer tokens = new StringTokenizer(address, ".");
			if(tokens.countTokens() != 4) { return -1;}

			rangeval =0;
            
			temp = Integer.parseInt(tokens.nextToken());
			rangeval = temp * 1000000000;

			temp = Integer.parseInt(tokens.nextToken());
			rangeval += temp * 1000000;

			temp = Integer.parseInt(tokens.nextToken());
			rangeval += + temp * 1000;

			temp = Integer.parseInt(tokens.nextToken());
			rangeval += temp ;

		}
		catch(Exception e){
			logger.system_out_write("TalteLorSettingsLoader getLongAddress error: " + e);
			rangeval = -1;
		}

		return rangeval;
	}

}
