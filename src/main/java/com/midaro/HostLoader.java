package com.midaro;

import java.io.File;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  The "host loader" class. Loads host groups
 *  from the hosts.xml configuration file.
 *
 */
public class HostLoader {
	
	/** Stores copyright information */
	final static String COPYRIGHT = "(c) Copyright 2001-2024 Example Software Inc. All rights reserved."; 

	/** Our instance of the DOM Document (hosts.xml in memory) */
	private Document document = null;
	
	/** Flag indicating it is time to reload the XML */
	private boolean needsReload = true;
	
	/** The path and file name of the hosts.xml configuration file */
    private static final String HOSTS_PATH = "config/hosts.xml";
    
	/** Singleton instance */
	private static HostLoader instance = null;

	/** Lock object for synchronization on disk reloads of configurations */
	private Object lock = new Object();

	/**
	 * Private, so instances come only through getInstance.
	 */
	private HostLoader() {}
	
	/**
	 *    Returns the Default "Group" of Host(s), made of all of the
	 *    <host> nodes of hosts.xml.
	 */
	private HostGroup getDefaultHostGroup(TalteLorLogger logger) {
	    
    	Element host_node = null;
	    // Returned as is when the root or the host nodes are missing, or when any host lacks text:
	    // a group named "[empty]" with no hosts.
	    HostGroup host = new HostGroup("[empty]", "", false, new Vector());
    	
	    try {
	    	logger.send_to_log("TalteLorHostLoader is loading model for Default Host Group");

	      	// First, make sure we have a valid hosts.xml file/document and that the
			// first xml node is named 'hosts'
			if (document.getElementsByTagName("hosts").getLength() == 0) {
				logger.system_out_write("TalteLorHostLoader.getDefaultHostGroup() - Could not find 'hosts' node");
			}
			else {
				// Now get all of the <host> nodes and parse them
				NodeList host_nodes = document.getElementsByTagName("host");
				if (host_nodes.getLength() == 0) {
				    logger.system_out_write("TalteLorHostLoader.loadDefaultHostGroup() - Could not find any 'host' nodes");
				}
				else {
				    Vector hosts = new Vector();
					String name = "Default";
				    String caption = "Select a Host";
				    boolean show_quit = true;
				    
				    for (int ti = 0; ti < host_nodes.getLength(); ti++) {	
		    	        // A <host> with no child throws. The catch then returns the "[empty]"
		    	        // group rather than a partial list.
		    	        String the_host = host_nodes.item(ti).getFirstChild().getNodeValue().trim();
						hosts.add(the_host);
				  
				    }// for  (hosts loop)
				        
				    host = new HostGroup(name, caption, show_quit, hosts);
				} // if  (if host size ok)
			} // if  (if hosts node ok)
		} catch (Exception e) {
			logger.system_out_write("Exception in TalteLorHostLoader.getDefaultHostGroupModel(): " + e);
		}
		
		// Return our model to the caller
	    return host;
	}

	/**
	 * Synchronized access to singleton of HostLoader.
	 * @return an instance of the HostLoader
	 */
	public synchronized static HostLoader getInstance() {
		if(null == instance) {
			instance = new HostLoader();
		}
		return instance;
	}
	
	/**
	 *    Returns the "Group" of Host(s) with the given name. Falls back to the
	 *    Default group when the name is "Default" or the named group has no hosts.
	 *    Reloads hosts.xml first if it has been marked stale.
	 */
	protected HostGroup getHostGroupModel(TalteLorLogger logger, String name) {
		
		// The same lock guards setNeedsReload. Java monitors are reentrant, so calling
		// setNeedsReload below while holding it does not block.
		synchronized (lock) {
		
			logger.send_to_log("TalteLorHostLoader.getHostGroupModel() is running...");
			HostGroup host = new HostGroup("[empty]", "", false, new Vector());

		    try {
		    	// First reload the configuration file if it has been marked stale
		    	if (needsReload()) {
					logger.send_to_log("TalteLorHostLoader.getHostGroupModel() is reloading and parsing 'hosts.xml'");

					try {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						try {
			                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (Exception e) {
			            }
						// document changes only on a successful parse. On failure, the empty group
						// is returned and the flag stays set, so the next call retries. The
						// earlier document stays in place for getHostNode.
						document = factory.newDocumentBuilder().parse(new File(HOSTS_PATH));
						setNeedsReload(false);
					} catch (Exception e) {
						logger.system_out_write("TalteLorHostLoader.getHostGroupModel() Parsing error: " + e);
						return host;
					}
		        
			        logger.send_to_log("TalteLorHostLoader.getHostGroupModel() is finished parsing 'hosts.xml'");
		        }

		        //-------------------------------------------
			    // Now get the section of the XML that we want...
		        //-------------------------------------------
		        if (name.equals("Default")) {
		        	host = getDefaultHostGroup(logger);
		        } else {
		        	host = getSpecificHostGroup(logger, name);
		        	// A named group that is missing or has no hosts falls back to the Default
		        	// group built from all <host> nodes.
		        	if(host.getHosts().size() == 0) {
		        		logger.send_to_log("TalteLorHostLoader.getHostGroupModel() found zero hosts in the Specific Host Group '" 
		        				+ name + "'. Loading Default Host Group.");
		        		host = getDefaultHostGroup(logger);
		        	}
		        }
	        
		    } catch (Exception e) {
				logger.system_out_write("Exception in TalteLorHostLoader.getHostGroupModel(): " + e);
			}
		    
		    logger.send_to_log("TalteLorHostLoader.getHostGroupModel() is finished.");
		    
		    // Return our program data to the caller
	        return host;
		}
	}

	/**
	 * Get the Node for the specified host in the hosts.xml file.
	 * @param logger the TalteLorLogger object
	 * @param group the group name to get the host node for
	 * @param host the host name to get the host node for
	 * @return the host <Node>
	 */
	protected Node getHostNode(TalteLorLogger logger, String group, String host) {
					
		Node node = null;
		NodeList nodes = null;
		Element e_node = null;
    	
	    try {
	      	// Runs without taking lock and reads document as last parsed. Before any parse, the
	      	// resulting exception is caught and null is returned. Both branches require exactly
	      	// one <hosts> element, while the group loaders accept one or more.
	      	if (group.equals("Default")) {
	      		// This is a "Default" group which means the host is a simple <host>
	      		// without any group_host sub elements
	      		
	      		// First, make sure we have a valid hosts.xml file/document and that the
				// first xml node is named 'hosts'
				if (document.getElementsByTagName("hosts").getLength() == 1) {
					
					// Now get the <host> node that has the host name text we are looking for
					nodes = document.getElementsByTagName("host");
					if (nodes.getLength() > 0) {
					    for (int ti = 0; ti < nodes.getLength(); ti++) {	
			    	        // The trimmed node text is compared with host as passed, untrimmed.
			    	        // The first match wins. A <host> without text throws and ends the
			    	        // search with null.
			    	        String the_host = nodes.item(ti).getFirstChild().getNodeValue().trim();
					   	  
			    	        // See if this is it
			    	        if (the_host.equals(host)) {
			    	        	node = nodes.item(ti);
			    	        	break;
			    	        }
					    
					    } // for  (nodes loop)
					} // if  (if nodes size ok)
				} // if  (if hosts node ok)
	      	}
	      	else {
	      		// This is specific host_group so we need to find the matching 
	      		// group_host sub element
	      		
	      		// First, make sure we have a valid hosts.xml file/document and that the
				// first xml node is named 'hosts'
				if (document.getElementsByTagName("hosts").getLength() == 1) {
					
					// Now get the <group> nodes
					nodes = document.getElementsByTagName("group");
					if (nodes.getLength() > 0) {
					    for (int ti = 0; ti < nodes.getLength(); ti++) {
					    	
			    	        // Group names are compared after trimming both sides.
			    	        e_node = (Element) nodes.item(ti);
			    	        String the_name = e_node.getAttribute("name").trim();
			    	        
			    	        // See if this is the host group we are looking for
			    	        if (the_name.equals(group.trim())) {
	    			        	NodeList groupHostNodes = e_node.getElementsByTagName("group_host");   
	    			        	
	    			        	if (groupHostNodes.getLength() > 0) {
	    			        		for (int i = 0; i < groupHostNodes.getLength(); i++) {
		    			        		// If we find the matching host in this list then...
	    	        					String h = groupHostNodes.item(i).getFirstChild().getNodeValue().trim();
						    			        
	    	        					// In other words...we found a match NOW
	    	        					if (h.equals(host)) {
	    	        						node = groupHostNodes.item(i);
	    	        						// This break leaves only the group_host loop. A later
	    	        						// group with the same name can still replace node.
	    	        						break;
	    	        					}
	    	        				}
	    			        	}					    			        
					    	}
					    } // for  (nodes loop)
					} // if  (if nodes size ok)
				} // if  (if hosts node ok)
	      	}
        
	    } catch (Exception e) {
			logger.system_out_write("Exception in TalteLorHostLoader.getHostNode(): " + e);
		}
	    
	    // Return our program data to the caller
	    return node;
	}
	
	/**
	 *    Returns the "Group" of Host(s) built from the <group> node
	 *    with the given name.
	 */
	private HostGroup getSpecificHostGroup(TalteLorLogger logger, String name) {
    	
		Element e_node = null;
	    HostGroup host = new HostGroup("[empty]", "", false, new Vector());
    	
	    boolean show_quit = true;
	    Node pnode = null;
	    NodeList pnodes = null;
	    Element p_node = null;
	    
	    try {
	    	logger.send_to_log("TalteLorHostLoader is loading model for specific Host Group '" + name + "'");

	      	// First, make sure we have a valid hosts.xml file/document and that the
			// first xml node is named 'hosts'
			if (document.getElementsByTagName("hosts").getLength() == 0) {
				logger.system_out_write("TalteLorHostLoader.getSpecificHostGroup() - Could not find 'hosts' node");
			}
			else {
				// Now get all of the <group> nodes and parse them
				NodeList nodes = document.getElementsByTagName("group");
				if (nodes.getLength() == 0) {
				    logger.system_out_write("TalteLorHostLoader.getSpecificHostGroup() - Could not find any 'group' nodes");
				}
				else {
				    // There is no break, so when several groups share this name, the last one with
				    // hosts wins.
				    for (int i = 0; i < nodes.getLength(); i++) {
					   	e_node = (Element) nodes.item(i);
					        
		    	        String the_name = e_node.getAttribute("name").trim();
		    	        
		    	        // See if this is the host group we are looking for
		    	        if (the_name.equals(name.trim())) {
			 		   
		    	        	// Now get <group_host> node(s)
						    NodeList groupHostNodes = e_node.getElementsByTagName("group_host");   
						    if (groupHostNodes.getLength() == 0) {
						    	logger.send_to_log("TalteLorHostLoader.getSpecificHostGroup() - Could not find any 'group_host' nodes");
						    } else {				 
						        
						    	// Caption (if a show name, then set caption to be name, otherwise set caption text raw)
							    String caption = "Select a Host";
							    // The caption uses the raw attribute, not the trimmed one. The
							    // group's own name is the argument as passed.
							    if (e_node.getAttribute("use_name").equals("true")) {
				        			caption = e_node.getAttribute("name");
							    }

								// show_quit flag
								show_quit = true;
							    // show_quit turns off only for the exact string "false"; a missing
							    // attribute keeps it on.
							    if (e_node.getAttribute("show_quit").equals("false")) {
								    show_quit = false;
							    } 
								    
								Vector hosts = new Vector();
								for (int j = 0; j < groupHostNodes.getLength(); j++) {	    			        	   
									// A <group_host> with no child throws. The catch then returns
									// the "[empty]" group.
									hosts.add(groupHostNodes.item(j).getFirstChild().getNodeValue().trim());
								  
								} // for  (hosts loop)
							        
								host = new HostGroup(name, caption, show_quit, hosts);
						    } // if  (if host size ok)
		    	        }
	    		    } // for  (hosts loop)
	    	  	} // if  (if host size ok)
		  	} // if  (if hosts node ok)
		} catch (Exception e) {
			logger.system_out_write("Exception in TalteLorHostLoader.getSpecificHostGroup(): " + e);
		}
		
		// Return our model to the caller
	    return host;
	}

	/**
	 *    Method to determine if it is time to
	 *    reload the hosts.xml configuration file from disk
	 *    to our DOM Document object.
	 */
	private boolean needsReload() {
		return needsReload;
	}
	
	/**
	 * Method to load the hosts.xml once into memory
	 */
	protected void preloadHosts(TalteLorLogger logger) {
		
		// Runs without taking lock. A failed parse leaves the flag set, so the first
		// getHostGroupModel call parses again.
		try {
		    
			logger.system_out_write("Preloading Telnet Hosts (hosts.xml)");
	
		    // Now parse through the entire XML Document
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
            	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	} catch (Exception e) {
        	}
			document = factory.newDocumentBuilder().parse(new File(HOSTS_PATH));
		    setNeedsReload(false);
	        
		} catch (Exception e) {
			logger.system_out_write("Exception in TalteLorHostLoader.preloadHosts(): " + e);
		}
	}
	
	/**
	 * Method to explicitly set the reload flag
	 * @param reload true/false true if the xml file should be reloaded
	 */
	protected void setNeedsReload(boolean reload) {
		synchronized (lock) {
			needsReload = reload;
		}
	}

	/**
	 * One group of host names as built by this loader. The hosts Vector holds trimmed host name
	 * strings.
	 */
	public class HostGroup {
		
		/** The name of the host group */
		String name = "";
		
		/** The caption of the host group */
		String caption = "";
		
		/** Flag to show the quit (exit) selection of the host group */
		boolean showQuit = true;
		
		/** List of hosts (a Vector) of the host group */
		Vector hosts = new Vector();
		
		public HostGroup(String name, String caption, boolean showQuit, Vector hosts) {
			super();
			this.name = name;
			this.caption = caption;
			this.showQuit = showQuit;
			this.hosts = hosts;
		}
		
		public String getName() {
			return name;
		}
		
		public String getCaption() {
			return caption;
		}
		
		public boolean isShowQuit() {
			return showQuit;
		}
		
		public Vector getHosts() {
			return hosts;
		}
	}
}
