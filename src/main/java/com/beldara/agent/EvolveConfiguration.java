/*
 * Holds the agent's connection, logging, event-reporting and authentication settings in one lazily
 * created instance, filled from config/evolveserver.xml by loadConfiguration. Each attribute read
 * is parsed and stored through a setter; outside startup, connection, logging and feature values
 * are compared before and after, and each transition is logged. The access token lives separately
 * in config/evolvetoken.xml, read by loadAccessToken and written by saveAccessToken2. Stored
 * secrets carry EvolveDataQueue's agent name as a prefix before encoding, so a value from another
 * agent is rejected. loadPending gates rereads: setLoadPending(true) lets the next non-startup
 * load read the file again.
 */
package com.beldara.agent;

import com.midaro.EspUtility;
import com.midaro.TalteLorLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 
 * Evolve Configuration Value Class
 *
 */

public class EvolveConfiguration {

	static final String copyrightNotice = "(c) Copyright 2020-2024 ExampleSoft Inc. All rights reserved.";
	
	/**
	 * Null until the first getInstance call creates the single shared object.
	 */
	private static EvolveConfiguration instance = null;

	/**
	 * Volatile so a request made on another thread is seen by the loading thread; starts true and
	 * is cleared once the configuration file has parsed.
	 */
	private volatile boolean loadPending = true;

	private boolean connectEnabled = false;
	/**
	 * These defaults stay in effect whenever the file is missing, empty, or lacks the matching
	 * attribute.
	 */
	private String host = "127.0.0.1";
	private int port = 6969;
	/**
	 * In seconds, as the change message in loadConfiguration reports it.
	 */
	private int timeout = 5;
	private boolean useSsl = false;
	
	/**
	 * Added to the current time when EvolveDataQueue stamps queued events; zero means local time
	 * is used unchanged.
	 */
	private long timestampOffset = 0L;
	
	/**
	 * Only compared with zero: any level above zero turns log output on.
	 */
	private int logLevel = 0;
	/**
	 * In KB; passed on to the logger when a reload changes it.
	 */
	private int maxLogSize = 1024;
	private boolean logBackupEnabled = false;
	private int backupCount = 10;
	
	private boolean smartTeEnabled = false;
	private boolean licenseEnabled = false;
	private int reportingInterval = 5; // minutes
	private boolean statisticsEnabled = false;
	
	/**
	 * getAccessToken prefers this value and falls back to overrideAccessToken only while this one
	 * is empty.
	 */
	private String accessToken = "";
	private String overrideAccessToken = "";
	private String provisioningUserId = "";
	private String provisioningPassword = "";
	
	/**
	 * Returns the instance of this object.
	 */
	public static synchronized EvolveConfiguration getInstance() {
		
	    // The method is synchronized, so two threads calling at once cannot each create an
	    // instance.
	    if (instance == null) {
	        instance = new EvolveConfiguration();
	    }
	    
	    return instance;
		
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}
	
	public int getTimeout() {
		return this.timeout;
	}

	public long getTimestampOffset() {
		return this.timestampOffset;
	}
	
	public int getBackupCount() {
		return this.backupCount;
	}

	public int getLogLevel() {
		return this.logLevel;
	}
	
	public int getMaxLogSize() {
		return this.maxLogSize;
	}
	
	public int getReportingInterval() {
		return this.reportingInterval;
	}
	
	public String getAccessToken() {
		// With accessToken "" and overrideAccessToken "abc" the result is "abc"; after
		// setAccessToken("xyz") it is "xyz".
		if (accessToken.length() == 0) {
			// No access token has been set, so return the override access token value
			return overrideAccessToken;
		} else {
			return accessToken;
		}
	}

	public String getProvisioningPassword() {
		return provisioningPassword;
	}

	public String getProvisioningUserId() {
		return provisioningUserId;
	}

	public boolean isLicenseEnabled() {
		return licenseEnabled;
	}
	
	public boolean isSmartTeEnabled() {
		return smartTeEnabled;
	}
	
	public boolean isStatisticsEnabled() {
		return statisticsEnabled;
	}
	
	public boolean isConnectEnabled() {
		return connectEnabled;
	}
	
	public boolean isLogBackupEnabled() {
		return logBackupEnabled;
	}
	
	public boolean isUseSsl() {
		return useSsl;
	}
	
	/**
	 * Load the Evolve Access Token from file and return it, or return empty string if none.
	 * 
	 * @param spl the logger
	 */

	public String loadAccessToken(TalteLorLogger spl) {

		
		// Stays empty when the file is missing or empty, when there is not exactly one accesstoken
		// element, when the token belongs to another agent, or when reading fails.
		String iqAccessToken = "";
		
		try {
			
			// A relative path, resolved against the process's working directory.
			File evolveTokenFile = new File("config/evolvetoken.xml");
			
			if (evolveTokenFile.exists()) {
				
				// A zero-length file is skipped rather than handed to the parser.
				if (evolveTokenFile.length() > 0) {
				
					DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
					
					try {
						// Turns off DOCTYPE declarations in the token file; a parser that does not
						// know the feature throws, which is ignored, and parsing goes ahead with
						// default settings.
						domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (Exception e) {
					}
					
					DocumentBuilder builder = domFactory.newDocumentBuilder();
		
					Document doc = builder.parse(evolveTokenFile);
				
					try {
	
						NodeList nl = doc.getElementsByTagName("accesstoken");
	
						// Zero or several accesstoken elements are both treated as no token.
						if (nl.getLength() == 1)  {
	
							String temp = nl.item(0).getFirstChild().getNodeValue().trim();
							// Decoded with the same argument, 8, that saveAccessToken2 encodes
							// with, so the two methods must change together.
							String iqValue = EspUtility.decryptXor(temp, 8, spl);

							// The stored value is agent name followed by token: for agent "srv1",
							// a decoded "srv1ABC" yields "ABC", while "srv2ABC" is logged and
							// ignored.
							if (iqValue.startsWith(EvolveDataQueue.getInstance().getAgentName())) {

								iqAccessToken = iqValue.substring(EvolveDataQueue.getInstance().getAgentName().length());
								
							} else if (spl != null) {
								
								spl.send_to_log("EvolveConfiguration.loadAccessToken(): The stored Access Token does not belong to this server.");
								
							}

						}
	
					} catch (Exception e) {
	
						// This inner handler covers reading the element; the outer one covers file
						// and parser errors.
						spl.system_out_write("EvolveConfiguration.loadAccessToken() XML reading error: " + e);
	
					}
				
				}
			
			}
			
		} catch (Exception e) {
		
			spl.system_out_write("EvolveConfiguration.loadAccessToken() Parsing error: " + e);
			
		}

		return iqAccessToken;
		
	}

	// Load the Evolve Configuration file and set the associated member-data values.
	// Outside of startup the file is only read when a load is pending, and changed
	// values are reported to the log.
	
	public void loadConfiguration(TalteLorLogger spl, boolean reading_at_startup) {
		
		// Startup reads always happen; later reads happen only after setLoadPending(true).
		if ((loadPending == false) && (reading_at_startup == false)) {
			return;
		}

		Element node = null;

		String temp = "";

		String FILENAME = "config/evolveserver.xml";
		
		if (spl != null) {
			// Logging is forced on so errors and change messages are written even at log level
			// zero; the level-based setting is restored at the end of the method.
			spl.setLogEnabled(true);
		}

		try {
		
			File iqConfigFile = new File(FILENAME);
			
			if (iqConfigFile.exists() == false) {
				// Returning here leaves loadPending set, so a later call tries the file again.
				return;
			}
			
			if (iqConfigFile.length() == 0L) {
				return;
			}
			
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			
			try {
				domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
			}
			
			DocumentBuilder builder = domFactory.newDocumentBuilder();

			Document doc = builder.parse(iqConfigFile);
			
			// Cleared only after a successful parse, so a parse error keeps the reload pending,
			// but an error while reading values below does not.
			loadPending = false;

			try {
				
				// First, look for the server elements and load any new values that have been supplied.
				
				NodeList nl = doc.getElementsByTagName("server");
				
				// Only the first server element is used; any others are ignored.
				if (nl.getLength() > 0) {
					
					boolean prior_value;
					boolean new_value;
					
					node = (Element) nl.item(0);
					
					prior_value = isConnectEnabled();
					temp = node.getAttribute("enabled");

					try {
						// Set on every load: a missing enabled attribute reads as "" and disables
						// the connection, unlike ip or port, where an empty value keeps the old
						// setting.
						setConnectEnabled(temp.toUpperCase().equals("Y"));
					} catch (Exception e) {
						if (spl != null) {
							spl.system_out_write("EvolveConfiguration.loadConfiguration() Invalid Connect Evolve Server Value: " + temp);
						}
					}

					// Startup reads stay quiet; later reads log only actual transitions, not
					// unchanged values.
					if (reading_at_startup == false) {
					
						new_value = isConnectEnabled();

						if ((prior_value == false) && (new_value == true)) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Connect to Evolve Server has been enabled.");
							}
						} else if ((prior_value == true) && (new_value == false)) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Connect to Evolve Server has been disabled.");
							}
						}

					}
					
					// Host and port are captured together so either change produces one combined
					// message.
					String oldHost = getHost();
					int oldPort = getPort();

					temp = node.getAttribute("ip");
					
					if (temp.length() > 0) {
						// Trimmed before setHost, which brackets IPv6 addresses.
						setHost(temp.trim());
					}

					temp = node.getAttribute("port");
					
					try {
						
						if (temp.length() > 0) {
							// A non-numeric value throws, is logged below, and leaves the port
							// unchanged; no range check is made.
							setPort(Integer.parseInt(temp));
						}
					
					} catch (Exception e) {
						if (spl != null) {
							spl.system_out_write("EvolveConfiguration.loadConfiguration() Invalid Evolve Server Port Value: " + temp);
						}
					}
					
					if (reading_at_startup == false) {

						// Compared after bracketing, so re-reading ip "::1" gives "[::1]" again
						// and logs nothing.
						if ((getHost().equals(oldHost) == false) || (getPort() != oldPort)) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Events will now be sent to Evolve Server at " + getHost() + " Port " + getPort());
							}
						}

					}

					int oldTimeout = getTimeout();

					temp = node.getAttribute("timeout");
					
					try {
						
						if (temp.length() > 0) {
							setTimeout(Integer.parseInt(temp));
						}
					
					} catch (Exception e) {
						if (spl != null) {
							spl.system_out_write("EvolveConfiguration.loadConfiguration() Invalid Evolve Server Timeout Value: " + temp);
						}
					}

					if (reading_at_startup == false) {
					
						if (getTimeout() != oldTimeout) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Now using new Evolve Server Timeout of " + getTimeout() + " seconds.");
							}
						}

					}
					
					boolean old_ssl_value = isUseSsl();

					temp = node.getAttribute("ssl");
					
					// Unlike enabled, a missing ssl attribute keeps the previous setting.
					if (temp.length() > 0) {
						
						setUseSsl(temp.trim().toUpperCase().equals("Y"));
						
					}
					
					if (reading_at_startup == false) {

						if ((old_ssl_value == false) && (isUseSsl() == true)) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Will now use SSL connections.");
							}
						} else if ((old_ssl_value == true) && (isUseSsl() == false)) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Will no longer use SSL connections.");
							}
						}

					}

					// Load the Evolve Server timestamp offset that may be present.
					
					temp = node.getAttribute("iqserver_timestamp_offset");

					
					try {
						
						if (temp.length() > 0) {
							setTimestampOffset(Long.parseLong(temp));
						}
					
					} catch (Exception e) {
						// an invalid offset value is ignored
					}
					
				}

				// Now look for any logging values to load.

				nl = doc.getElementsByTagName("logging");
				
				if (nl.getLength() > 0) {
					
					boolean old_logging_value;
					boolean new_logging_value;

					node = (Element) nl.item(0);

					// Tracked as on or off only, so a change from level 1 to 3 logs nothing.
					old_logging_value = getLogLevel() > 0 ? true : false;
					
					temp = node.getAttribute("level");
					
					try {
					
						if (temp.length() > 0) {
							setLogLevel(Integer.parseInt(temp));
						}
					
					} catch (Exception e) {
						if (spl != null) {
							spl.system_out_write("EvolveConfiguration.loadConfiguration() Invalid Logging Level Value: " + temp);
						}
					}

					if (reading_at_startup == false) {

						new_logging_value = getLogLevel() > 0 ? true : false;

						if ((old_logging_value == false) && (new_logging_value == true)) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Logging is started.");
							}
						} else if ((old_logging_value == true) && (new_logging_value == false)) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Logging has ended.");
							}
						}
					}

					int oldMaxLogSize = getMaxLogSize();
					
					temp = node.getAttribute("maxsize");
					
					try {
					
						if (temp.length() > 0) {
							setMaxLogSize(Integer.parseInt(temp));
						}
					
					} catch (Exception e) {
						if (spl != null) {
							spl.system_out_write("EvolveConfiguration.loadConfiguration() Invalid Logging Max Size Value: " + temp);
						}
					}

					if (reading_at_startup == false) {
					
						if (getMaxLogSize() != oldMaxLogSize) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Uusing new Max Logging Size of " + getMaxLogSize() + " KB.");
							}
							if (spl != null) {
								// Passed to the logger only on a change outside startup; at
								// startup the logger is built with this size directly.
								spl.setMaxLogSize(getMaxLogSize());
							}
						}

					}

					temp = node.getAttribute("backup");

					boolean old_backup_value = isLogBackupEnabled();
					
					try {
						// Like enabled on the server element, a missing backup attribute turns
						// backups off.
						setLogBackupEnabled(temp.toUpperCase().equals("Y"));
					} catch (Exception e) {
						if (spl != null) {
							spl.system_out_write("EvolveConfiguration.loadConfiguration() Invalid Logging Backup Value: " + temp);
						}
					}

					if (reading_at_startup == false) {

						boolean new_backup_value = isLogBackupEnabled();

						if ((old_backup_value == false) && (new_backup_value == true)) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Will now backup log files.");
							}
						} else if ((old_backup_value == true) && (new_backup_value == false)) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Will no longer backup log files.");
							}
						}
					}

					temp = node.getAttribute("backupcount");
					
					int oldBackupCount = getBackupCount();
					
					try {
					
						if (temp.length() > 0) {
							setBackupCount(Integer.parseInt(temp));
						}
					
					} catch (Exception e) {
						if (spl != null) {
							spl.system_out_write("EvolveConfiguration.loadConfiguration() Invalid Logging Backup Count Value: " + temp);
						}
					}

					if (reading_at_startup == false) {

						if (getBackupCount() != oldBackupCount) {
							if (spl != null) {
								spl.send_to_log("EvolveConfiguration: Using new Log File Backup Count of " + getBackupCount());
							}
						}

					}

				}
				
				// Now look for the events elements to load.
				
				nl = doc.getElementsByTagName("events");
				
				// The events element must appear exactly once; with none or several, smartte,
				// license and statistics are not read at all.
				if (nl.getLength() == 1)  {
					
					node = (Element) nl.item(0);

					temp = node.getAttribute("interval");
					
					try {
					
						if (temp.length() > 0) {
							// setReportingInterval logs and interrupts the Reporter on a change,
							// including during startup reads.
							setReportingInterval(spl, Integer.parseInt(temp));
						}
					
					} catch (Exception e) {
						if (spl != null) {
							spl.system_out_write("EvolveConfiguration.loadConfiguration() Invalid Reporting Interval Value: " + temp);
						}
					}

					// Now look for the smartte element to load.
					
					nl = doc.getElementsByTagName("smartte");

					// A missing enabled attribute keeps the previous state; the same holds for
					// license and statistics.
					if (nl.getLength() == 1) {
						
						boolean prior_state = isSmartTeEnabled();
						
						node = (Element) nl.item(0);
						
						if (node.hasAttribute("enabled")) {
							setSmartTeEnabled(node.getAttribute("enabled").toUpperCase().equals("Y"));
						}
						
						if (reading_at_startup == false) {

							boolean new_state = isSmartTeEnabled();

							if ((prior_state == false) && (new_state == true)) {
								if (spl != null) {
									spl.send_to_log("EvolveConfiguration: SmartTE Event Processing has been enabled.");
								}
							} else if ((prior_state == true) && (new_state == false)) {
								if (spl != null) {
									spl.send_to_log("EvolveConfiguration: SmartTE Event Processing has been disabled.");
								}
							}
						
						}

					}

					// Now look for the license element to load.
					
					nl = doc.getElementsByTagName("license");

					if (nl.getLength() == 1) {
						
						boolean prior_state = isLicenseEnabled();
						
						node = (Element) nl.item(0);
						
						if (node.hasAttribute("enabled")) {
							setLicenseEnabled(node.getAttribute("enabled").toUpperCase().equals("Y"));
						}
						
						if (reading_at_startup == false) {

							boolean new_state = isLicenseEnabled();

							if ((prior_state == false) && (new_state == true)) {
								if (spl != null) {
									spl.send_to_log("EvolveConfiguration: License Interval Processing has been enabled.");
								}
							} else if ((prior_state == true) && (new_state == false)) {
								if (spl != null) {
									spl.send_to_log("EvolveConfiguration: License Interval Processing has been disabled.");
								}
							}
						
						}

					}

					// Now look for the statistics element to load.
					
					nl = doc.getElementsByTagName("statistics");

					if (nl.getLength() == 1) {
						
						boolean prior_state = isStatisticsEnabled();
						
						node = (Element) nl.item(0);
						
						if (node.hasAttribute("enabled")) {
							setStatisticsEnabled(node.getAttribute("enabled").toUpperCase().equals("Y"));
						}
						
						if (reading_at_startup == false) {

							boolean new_state = isStatisticsEnabled();

							if ((prior_state == false) && (new_state == true)) {
								if (spl != null) {
									spl.send_to_log("EvolveConfiguration: Statistics Interval Processing has been enabled.");
								}
							} else if ((prior_state == true) && (new_state == false)) {
								if (spl != null) {
									spl.send_to_log("EvolveConfiguration: Statistics Interval Processing has been disabled.");
								}
							}
						
						}

					}

				}
				
				// Now we load any authentication values for this Evolve Agent, if present.
				
				nl = doc.getElementsByTagName("authentication");
				
				// Exactly one authentication element is required; otherwise the stored credentials
				// stay as they were.
				if (nl.getLength() == 1)  {

					node = (Element) nl.item(0);
					
					temp = node.getAttribute("override_access_token");
					
					if (temp.length() > 0) {
						// Stored as written, without decoding or an owner check; an empty
						// attribute keeps the previous value.
						setOverrideAccessToken(temp);
					}

					temp = node.getAttribute("provisioning_userid");
					
					if (temp.length() > 0) {
						
						// Decoded with argument 9 and checked against the agent-name prefix, as
						// the access token is.
						String pId = EspUtility.decryptXor(temp.trim(), 9, spl);
						
						if (pId.startsWith(EvolveDataQueue.getInstance().getAgentName())) {

							setProvisioningUserId(pId.substring(EvolveDataQueue.getInstance().getAgentName().length()));
							
						} else if (spl != null) {
							
							spl.send_to_log("EvolveConfiguration.loadConfiguration(): The configured Provisioning User Id does not belong to this server.");
							
						}

					}

					temp = node.getAttribute("provisioning_password");
					
					if (temp.length() > 0) {
						
						// Decoded with argument 10; the same prefix rule applies.
						String pPw = EspUtility.decryptXor(temp.trim(), 10, spl);

						if (pPw.startsWith(EvolveDataQueue.getInstance().getAgentName())) {

							setProvisioningPassword(pPw.substring(EvolveDataQueue.getInstance().getAgentName().length()));
							
						} else if (spl != null) {
				
							spl.send_to_log("EvolveConfiguration.loadConfiguration(): The configured Provisioning Password does not belong to this server.");
							
						}
						
					}

				}
				
			} catch (Exception e) {

				if (spl != null) {
					spl.system_out_write("EvolveConfiguration.loadConfiguration() XML reading error: " + e);
				}

			}

		} catch (Exception e) {

			if (spl != null) {
				spl.system_out_write("EvolveConfiguration.loadConfiguration() Parsing error: " + e);
			}
			
		}
		
		if (spl != null) {
			// Restores the level-based setting after the forced enable, so at level zero the
			// change messages are written and then logging stops.
			spl.setLogEnabled(getLogLevel() > 0 ? true : false);
		}

	}

	/**
	 * Save the current Access Token value to persistent storage. An empty Access Token
	 * leaves an empty value in the file, removing any token stored before.
	 */
	public void saveAccessToken2(TalteLorLogger spl) {
		
		try {

			String ACCESS_TOKEN_XML_FILENAME = "config/evolvetoken.xml";

			String iqValue = "";
				
			// getAccessToken falls back to the override token, so with no token set the override
			// value is what gets written.
			if (getAccessToken().length() > 0) {
					
				// The agent name prefix and argument 8 must match what loadAccessToken checks and
				// decodes with; trim applies to the combined string.
				iqValue = EspUtility.encryptXor((EvolveDataQueue.getInstance().getAgentName() + getAccessToken()).trim(), 8, spl);
				
			}
			
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			
			try {
				domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
			}

			DocumentBuilder builder = domFactory.newDocumentBuilder(); 
			Document doc = builder.newDocument();
			
			Element node;
	        // The root element itself is accesstoken, so getElementsByTagName finds exactly one on
	        // reload.
	        Element root = doc.createElement("accesstoken");
	        node = root;
	        node.appendChild(doc.createTextNode(iqValue));
	        doc.appendChild(node);

	        try {
	        	
	            // Opening the writer replaces any earlier file contents.
	            FileWriter writer = new FileWriter(ACCESS_TOKEN_XML_FILENAME);
	            OutputFormat format = new OutputFormat("XML", "US-ASCII", false);
	            // Keeps the encoded value on the same line as its tags, without indentation.
	            format.setPreserveSpace(true); // this causes our values to be output on the same line
	            
	            XMLSerializer serializer = new XMLSerializer(writer, format);
	            serializer.serialize(doc);
	            writer.close();
	            
	            // An empty value means the file now holds an empty accesstoken element.
	            if (iqValue.length() == 0) {

	            	spl.send_to_log("EvolveConfiguration: Access Token has been removed from file.");
	            	
	            } else {
	            	
	            	spl.send_to_log("EvolveConfiguration: Access Token has been saved to file.");
	            	
	            }

	        } catch (IOException ioe) {
	        	
	        	spl.system_out_write("EvolveConfiguration:.saveAccessToken() XML serialization error: " + ioe);
	        	
	        }

		} catch (Exception e) {
			spl.system_out_write("Exception in EvolveConfiguration.saveAccessToken(): " + e);
		}

		
	}
	
	private void setLicenseEnabled(boolean licenseEnabled) {
		this.licenseEnabled = licenseEnabled;
	}
	
	private void setSmartTeEnabled(boolean smartTeEnabled) {
		this.smartTeEnabled = smartTeEnabled;
	}
	
	private void setStatisticsEnabled(boolean statisticsEnabled) {
		this.statisticsEnabled = statisticsEnabled;
	}
	
	private void setConnectEnabled(boolean connectEnabled) {
		this.connectEnabled = connectEnabled;
	}
	
	private void setHost(String host) {
		if (host.contains(":")) {
			// Add brackets for an IPv6 address.
			host = ("[" + host + "]");
		}
		this.host = host;
	}
	
	private void setPort(int port) {
		this.port = port;
	}
	
	private void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}
	
	private void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Public, unlike most setters, so the offset can be set apart from loading the file.
	 */
	public void setTimestampOffset(long timestampOffset) {
		this.timestampOffset = timestampOffset;
	}
	
	private void setLogBackupEnabled(boolean logBackupEnabled) {
		this.logBackupEnabled = logBackupEnabled;
	}
	
	private void setBackupCount(int backupCount) {
		this.backupCount = backupCount;
	}
	
	private void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
	
	private void setMaxLogSize(int maxLogSize) {
		this.maxLogSize = maxLogSize;
	}
	
	/**
	 * Setting true makes the next non-startup loadConfiguration call reread the file.
	 */
	public void setLoadPending(boolean loadPending) {
		this.loadPending = loadPending;
	}
	
	private void setReportingInterval(TalteLorLogger spl, int reportingInterval) {
		
		// Compared before assignment, so re-reading the same interval neither logs nor interrupts.
		boolean bingo = reportingInterval != this.reportingInterval;
		
		this.reportingInterval = reportingInterval;
		
		if (bingo) {
			
			if (spl != null) {
				spl.system_out_write("EvolveConfiguration Using New Reporting Interval Value of " + reportingInterval + " minute(s).");
			}
			
			// Interrupts the Reporter's processor on each actual change, so a reload from 5 to 10
			// minutes reaches it at once.
			Reporter.getInstance().interruptProcessor();
		}
	}

	public void setAccessToken(String accessToken) {
		// The stored token is only written to file when saveAccessToken2 is called.
		this.accessToken = accessToken;
	}

	private void setOverrideAccessToken(String overrideAccessToken) {
		this.overrideAccessToken = overrideAccessToken;
	}

	private void setProvisioningUserId(String provisioningUserId) {
		this.provisioningUserId = provisioningUserId;
	}

	private void setProvisioningPassword(String provisioningPassword) {
		this.provisioningPassword = provisioningPassword;
	}
	
}
