/*
 * Reads a deployment XML file and applies the descriptor that matches a device session's model and
 * client IPv4 address to that session, setting flags and file names taken from the descriptor's
 * child elements. The parsed document lives in the single shared instance and is reused until
 * setLoadPending(true) forces a reparse. A successful reparse also empties the per-device-type
 * checksum and size caches that computeDeployCrc fills and the three getters read. Each
 * loadDeployment call can also update the limit that nextTransfer and releaseTransfer use to
 * throttle concurrent transfers. Every public method is synchronized on the instance.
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
//******************************************************************************
* deploy.xml Loader
* 
*/
public final class DeployLoader{
	static final String copyright = "(c) Copyright 2001-2024 Examplesoft Corporation. All rights reserved.";

	/**
	 * Held between calls and replaced only when a parse succeeds.
	 */
	private Document document  = null;		// DOM document representing config xml
	/**
	 * Cleared only after a successful parse, so a failed parse is retried on the next
	 * loadDeployment call.
	 */
	private boolean loadPending = true;		//initially true
	/**
	 * A relative path, so File resolves it against the process's working directory.
	 */
	private static String deployPath = "config/deploy.xml";
	
	private static DeployLoader instance = null;

	/**
	 * Upper bound for transferCount. It stays 1 until a descriptors element supplies a parseable
	 * max_transfers value, and it keeps its last parsed value when a later one is not a number.
	 */
	private int maxTransfers = 1;		//set throttle to one transfer at a time
	/**
	 * Number of transfers granted by nextTransfer and not yet released; releaseTransfer never lets
	 * it drop below 0.
	 */
	private int transferCount = 0;
	
	/**
	 * Parallel caches: index i of each of these five vectors belongs to the device type stored at
	 * index i of fileKeys. Entries must be added to all five together and cleared together.
	 */
	private Vector fileKeys = new Vector();
	private Vector fileCrcs = new Vector();
	private Vector fileSizes = new Vector();
	private Vector dmCrcs = new Vector();
	private Vector dmSizes = new Vector();
	
	
	/**
	 * Lazy singleton; synchronization makes concurrent first calls share one instance.
	 */
	public static synchronized DeployLoader getInstance() {
		if(null == instance){
				instance = new DeployLoader();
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
		// Passing true makes the next loadDeployment reparse the file and drop the cached
		// checksums and sizes.
		loadPending = set;
	}

//***************************************************************************
//***************************************************************************
	/**
	* Parses 'config/deploy.xml' and applies the matching descriptor to the session
	* 
	*/
	public synchronized void loadDeployment(DeviceSession session) {

		//* Load the document, if not loaded
		//* 
        //* A load is pending
        //********************************
        if( isLoadPending() ) {
            // On a parse failure the method logs and returns without touching the session, leaving
            // loadPending true.
            try{
				//* Look for the deploy.xml Configuration File
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Refuses documents that contain a DOCTYPE declaration. A parser that does not
				// know this feature throws, and that exception is ignored so parsing goes ahead
				// without it.
				try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true); } catch (Exception e2) {}
				DocumentBuilder parser = factory.newDocumentBuilder();
				document  = parser.parse(new File(deployPath));

				setLoadPending(false);
				// The caches are emptied only once a new document is in place, so checksums are
				// recomputed against the newly configured files.
				fileKeys.clear();
				fileCrcs.clear();
				fileSizes.clear();
		        dmCrcs.clear();
		        dmSizes.clear();
            }
            catch(Exception e){
				session.getLogger().system_out_write("TalteLorDeployLoader getDeploymentData Parsing error: " + e );
                return;
            }
        }

        try{
			// Null when no device element matches the session's model, when the first matching one
			// excludes the client address, or when the document lacks the expected elements.
			Node descriptor = findDescriptor(session);
			
			if(descriptor != null)
			    {
				  Element descElement = (Element)descriptor;
				  String label = descElement.getAttribute("name");
				  session.getLogger().send_to_log("Deployment Descriptor found for " + label );
					  
				  // getAttribute gives an empty string for a missing attribute, so an absent
				  // enabled or mandatory attribute turns the flag off; only the exact text "true"
				  // turns it on.
				  String enabled = descElement.getAttribute("enabled");
			 	
				  session.setEnabled( enabled.equals("true") );
			 	
				  String mandatory = descElement.getAttribute("mandatory");
			 	
				  session.setSecure( mandatory.equals("true") );
			 	
				  // The control file lookup has its own catch, so an empty controlfile element is
				  // skipped quietly instead of ending the method.
				  try {
				      NodeList temp = descElement.getElementsByTagName("controlfile");
				      if(temp.getLength() == 1)
					  {
					      String s = temp.item(0).getFirstChild().getNodeValue();
					      session.setEspControlFile(s);
					  }
				  }
				  catch(Exception e){
					    ;
				  }
				  
				  // getElementsByTagName searches all descendants, and each file name is applied
				  // only when exactly one such element exists, so zero or duplicate elements leave
				  // the session value unchanged. An element with no text child throws here; the
				  // outer catch logs it and every later field is skipped.
				  NodeList elements = descElement.getElementsByTagName("crcfile");
				  if(elements.getLength() == 1)
					  {
					  String s = elements.item(0).getFirstChild().getNodeValue();
					  session.setCrcFile(s);
					  }
			 	
				  elements = descElement.getElementsByTagName("deployfile");
				  if(elements.getLength() == 1)
					  {
					  String s = elements.item(0).getFirstChild().getNodeValue();
					  session.setDeployFile(s);
					  }
					  
				  elements = descElement.getElementsByTagName("devicefile");
				  if(elements.getLength() == 1)
					  {
					  String s = elements.item(0).getFirstChild().getNodeValue();
					  session.setDeviceFile(s);
					  }
					  

				  // The dm element carries the encryption flag and its own three file names, which
				  // are looked up only beneath it.
				  elements = descElement.getElementsByTagName("dm");
				  if(elements.getLength() == 1)
					  {
					  Element elem = (Element)elements.item(0);

					  String str = elem.getAttribute("enabled");				 
					  session.setEncrypted( str.equals("true") );
					  
					  try {
						  str = elem.getAttribute("voice");				 
						  session.setDmVoice( str.equals("true") );
					  }
					  catch(Exception e){
						  ;
					  }
					  					  
					  elements = elem.getElementsByTagName("dmcrcfile");
					  if(elements.getLength() == 1)
					  {
					  String s = elements.item(0).getFirstChild().getNodeValue();
					  session.setDmCrcFile(s);
					  }
					  
					  elements = elem.getElementsByTagName("dmdeployfile");
					  if(elements.getLength() == 1)
					  {
					  String s = elements.item(0).getFirstChild().getNodeValue();
					  session.setDmDeployFile(s);
					  }
					  
					  elements = elem.getElementsByTagName("dmdevicefile");
					  if(elements.getLength() == 1)
					  {
					  String s = elements.item(0).getFirstChild().getNodeValue();
					  session.setDmDeviceFile(s);
					  }
					  					  
					  
					  }
				  
									
			    }
			else
			    {
				session.getLogger().send_to_log("Deployment Descriptor not found" );						
			    }
		}
		catch(DOMException e){
			session.getLogger().system_out_write("TalteLorDeployLoader getDeploymentData DOM error: " + e + " ###");
		}
		catch(Exception e){
			session.getLogger().system_out_write("TalteLorDeployLoader getDeploymentData Examplesoft error: " + e + " ###");	 
		}
		finally{;}           
	}

//***************************************************************************
	private Node findDescriptor(DeviceSession session)
	{
		// Searches the whole document, not only the descriptors element, and stops at the first
		// device element whose text equals the session's model. Later entries for the same model
		// are never examined, even when the first one's address range excludes the client.
		NodeList descriptors = null;
	    Node descriptor = null;
	    String attribute;
	    Element element;
	    long ip;
	    long lowrange;
	    long highrange;
	    String attr = "";
	    boolean found = false;
		
		String deviceType = session.getDeviceModel();

	    try{
	      descriptors = document.getElementsByTagName("descriptors");
	      if(descriptors.getLength() == 0)
		{
		  session.getLogger().send_to_log("TalteLorDeployLoader deployGetDescriptor() - Could not find 'descriptors' node" );						
		  		    
	      }
	    else
	      {
			//***********************************************
			//***********************************************
			  Element elements = (Element)descriptors.item(0);

			  // Read on every call, so the throttle follows the current document; a missing or
			  // non-numeric attribute leaves maxTransfers as it was.
			  String str = elements.getAttribute("max_transfers");				 
			  try {
				maxTransfers = Integer.valueOf(str).intValue();
			  }
			  catch(Exception e){
				  ;
			  }

			  descriptors = document.getElementsByTagName("device");
			  if(descriptors.getLength() == 0)
			      {
					session.getLogger().send_to_log("TalteLorDeployLoader deployGetDescriptor() - Could not find any 'device' nodes" );						
			      }
			  else
			      {
					session.getLogger().send_to_log("TalteLorDeployLoader deployGetDescriptor() - Looking for deviceType = " + deviceType );						
					  for(int i= 0; i < descriptors.getLength(); i++){
						  // Compares the device element's first child text; a device element with
						  // no text child throws and ends the search through the catch below.
						  attribute = descriptors.item(i).getFirstChild().getNodeValue();
						  if(attribute.equals(deviceType))
						  {
						      session.getLogger().send_to_log("TalteLorDeployLoader deployGetDescriptor() - Found descriptor for deviceType = " + deviceType );						
							  
						      // The descriptor is the element two levels above the device element.
						      descriptor = descriptors.item(i).getParentNode().getParentNode();
						    
						      // There is a descriptor for the device type, then see if IP range is included.
						      element = (Element)descriptor;
					    	  attr = element.getAttribute("lowrange");
					    	  
					    	  // This means no IP range has been specified in deploy.xml, so try to deploy to all devices of this type.
						      found = attr.length() == 0;
						    	  
					    	  if(!found)
					    	  {
						      ip = toLongAddress( session.getClientAddress().getHostAddress(), session.getLogger() );
						      lowrange = toLongAddress( element.getAttribute("lowrange"), session.getLogger() );
							  highrange = toLongAddress( element.getAttribute("highrange"), session.getLogger() );
						      
							  found = false;
							  if ( (ip >= lowrange) && (ip <=highrange) ) {
								  found = true;
							  }				    	  
					    	  }
							  
					    	  if(found) {
						    	  session.getLogger().send_to_log("TalteLorDeployLoader deployGetDescriptor() - Device IP is included." );						
						    	  return(descriptor);
					    	  }
					    	  session.getLogger().send_to_log("TalteLorDeployLoader deployGetDescriptor() - Device IP is not included." );						
					    	  return(null);
						  }
					  }
				  
			      }
		
		//**********************************************************
		//**********************************************************		
		    }
	      
	    }
	    catch(Exception e) { session.getLogger().system_out_write("TalteLorDeployLoader deployGetDescriptor() XML reading error: " + e); }

	    // Reached when no device element matched, giving null, or after a logged exception, giving
	    // whatever descriptor held when it was thrown.
	    return(descriptor);
  }
	
//***************************************************************************
	public synchronized long computeDeployCrc(TalteLorLogger log, String deviceType, String deployFile, String crcFile, String dmDeployFile, String dmCrcFile)
	{		
		// Returns 0 when the checksum could not be computed.
		long fileCrc = 0;
		int index = 0;
		
	    try {
	    	// On a cache hit the other arguments are ignored, and the checksum stored on the first
	    	// call for this device type is returned until a reparse clears the caches.
	    	index = fileKeys.indexOf(deviceType);
	    	if(index >= 0)
	    		{
	    		fileCrc = ((Long)fileCrcs.elementAt(index)).longValue();
	    		}
	    	else
	    		{
	    		log.send_to_log("Calculating CRC for '" + deployFile + "'");
			    // If this throws, nothing has been added yet, so the vectors stay aligned and the
			    // next call tries again.
			    long crc = EspUtility.getFileChecksum(deployFile);
			    fileKeys.add(deviceType);  //** Note that key is based on device type
			    Long str = new Long(crc);
			    fileCrcs.add(str);
			    
			    // The size stored is the length of crcFile, not of deployFile; File.length gives 0
			    // for a missing file.
			    File file = new File(crcFile);
			    str = new Long(file.length());
			    fileSizes.add(str);
			    fileCrc = crc;
			    
			    if(dmDeployFile.length() > 0)
			    {
			    	log.send_to_log("Calculating DM CRC for '" + dmDeployFile + "'");
					// A DM file that can't be read counts as none, so the DM vectors stay aligned
					// with the file keys.
					long dmCrc = 0;
					try { dmCrc = EspUtility.getFileChecksum(dmDeployFile); }
					catch (java.io.IOException e) { log.system_out_write("TalteLorDeployLoader getDeployCRC() DM Exception: " + e); }
				    Long dmstr = new Long(dmCrc);
				    dmCrcs.add(dmstr);
				    
				    // As above, the DM size comes from the length of dmCrcFile.
				    file = new File(dmCrcFile);
				    dmstr = new Long(file.length());
				    dmSizes.add(dmstr);			    	
			    }
			    else
			    {
			    	// keep the DM vectors aligned with the file keys
				    dmCrcs.add(new Long(0));
				    dmSizes.add(new Long(0));
			    }
			    file = null;
	    		}

	    } 
        catch(Exception e){ 
        	log.system_out_write("TalteLorDeployLoader getDeployCRC() Exception: " + e);
        }
	    finally{}
	    
	    return(fileCrc);
	}
	
//***************************************************************************
	public synchronized long getDeploySize2(TalteLorLogger log, String deviceType)
	{
		// Reports the crcFile length cached by computeDeployCrc, or 0 if that method has not yet
		// succeeded for this device type.
		long fileSize = 0;
		int index = 0;
		
	    try {
	    	index = fileKeys.indexOf(deviceType);
	    	if(index >= 0)
	    		{
	    		fileSize = ((Long)fileSizes.elementAt(index)).longValue();
	    		}

	    } 
        catch(Exception e){ 
        	log.system_out_write("TalteLorDeployLoader getDeploySize() Exception: " + e);
        }
	    finally{}
	    
	    return(fileSize);
	}
	
//***************************************************************************
	public synchronized long getDmDeployCrc(TalteLorLogger log, String deviceType)
	{		
		// Returns 0 in three cases: the type was never computed, it has no DM file, or its DM file
		// was unreadable, since the last two store 0.
		long fileCrc = 0;
		int index = 0;
		
	    try {
	    	index = fileKeys.indexOf(deviceType);
	    	if(index >= 0)
	    		{
	    		fileCrc = ((Long)dmCrcs.elementAt(index)).longValue();
	    		}


	    } 
        catch(Exception e){ 
        	log.system_out_write("TalteLorDeployLoader getDMDeployCRC() Exception: " + e);
        }
	    finally{}
	    
	    return(fileCrc);
	}
	
//***************************************************************************
	public synchronized long getDmDeploySize(TalteLorLogger log, String deviceType)
	{
		// Returns 0 until computeDeployCrc has run for the type, and also when the type has no DM
		// file.
		long fileSize = 0;
		int index = 0;
		
	    try {
	    	index = fileKeys.indexOf(deviceType);
	    	if(index >= 0)
	    		{
	    		fileSize = ((Long)dmSizes.elementAt(index)).longValue();
	    		}

	    } 
        catch(Exception e){ 
        	log.system_out_write("TalteLorDeployLoader getDMDeploySize() Exception: " + e);
        }
	    finally{}
	    
	    return(fileSize);
	}
	
//***************************************************************************
	/**
	 * @return the new transfer count, or 0 if the throttle allows no further transfer
	 */
	public synchronized int nextTransfer() 
	{
		// Example with maxTransfers 2: calls return 1, then 2, then 0 until releaseTransfer brings
		// the count back to 1. Each nonzero result grants a slot that the caller must later give
		// back through releaseTransfer.
		if(transferCount < maxTransfers)
		  {
		  return(++transferCount);
		  }
		else
      	  {
		  return(0);
		  }
	}
//***************************************************************************
	public synchronized void releaseTransfer() 
	{
		// Extra releases at zero are ignored.
		if(transferCount > 0)
		{
		--transferCount;
		}
	}
    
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
			logger.system_out_write("EspLinkDeployLoader getLongAddress error: " + e);
			rangeval = -1;
		}

		return rangeval;
	}
	
	

}
