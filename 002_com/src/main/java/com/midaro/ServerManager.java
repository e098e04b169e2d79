package com.midaro;

import com.beldara.agent.Reporter;
import com.ibm.as400.access.AS400;
import com.ibm.eNetwork.ECL.ECLConnection;
import com.ibm.eNetwork.ECL.ECLSession;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ServerManager extends Thread
{
	private int accessLevel = 0;
	private boolean running = false;
	private long lowAddress = 0L;
	private long highAddress = 0L;
	private String addressPrefix = "";
	private boolean redirectEnabled = true;
	private TalteLorLogger logger;
	private boolean active = true;
	private boolean configChanged = true;
	private int retryCount = 0;
	private int sessionTimeout = 0;
	private String systemFilter = "*ALL";
	private int serverPort = 3006;
	private int bufferSize = 512;
	/**
	 * This field is static, so every instance shares one session list. Lookups walk it by index.
	 */
	private static Vector sessions;
	private long idCounter = 1000L;
	private IqServer iqServer;
	private int poolSize = 0;
	private boolean secureMode = false;
	private ShutdownHook shutdownHook;
	private int authFailures = 0;
	private boolean autoRestart = true;
	private int lifetime = 0;
	private String serverName = "";
	private String bindAddress = "";
	private String localAddress = "";
	private boolean debugMode = false;
	protected static String productVersion = "16.0.0";
	protected static String patchLevel = "00";
	protected static String productCode = "222";
	protected static String buildCode = "59";
	protected static int ackPort = 702;
	protected static int REPLY_OK = 703;
	protected static int REPLY_DENIED = 603;
	protected static int eventPort = 802;
	protected static int commandPort = 506;
	protected static int authPort = 304;
	protected static int alertPort = 611;
	protected static int auditPort = 621;
	private boolean authRequired = false;
	private boolean initialized = false;
	private boolean shuttingDown = false;
	private long startTime;
	private boolean keepAlive = true;
	private int errorCount = 0;
	private int requestCount = 0;
	private Vector activeUsers;
	private ArrayList activeRequests;
	private boolean suspended = false;
	private String dbName = "dmo";
	private String authKey = "sdmo";
	private String activationCode = "AT60QOZ1H90";
	private int pendingCount = 0;
	private boolean paused = false;
	private boolean closing = false;
	private boolean readOnly = false;
	private int timeoutMillis = 15000;
	private int maxRetries = 0;
	private int maxAttempts = 5;
	private boolean alertsEnabled = false;
	private int sessionLimit = 0;
	private int bytesRead = 0;
	private int bytesWritten = 0;
	private boolean recordingEnabled = false;
	private int messageCount = 0;
	private boolean poolEnabled = false;
	private int idleCount = 0;
	private int queueLength = 0;
	private String logDirectory = "";
	private int threadPriority = 2;
	private int sessionTotal = 0;
	private int partnerCount = 0;
	private int clientCount = 0;
	private String encoding = "8859_1";
	protected String deviceGroup = "";
	protected boolean acceptingSessions = true;
	protected String partnerUid = "";
	protected boolean advancedMode = false;
	private ServerMonitor monitor;
	private boolean logToFile = true;
	private String userFilter = "*ALL";
	private int defaultPort = 3006;
	private String serverDisplayName = "Tetherly Server";
	private boolean alertsOnError = false;
	private boolean clientAuthenticated = false;
	private int maxIdleTime = 0;
	private int exitCode = -1;
	private int heartbeatInterval = 0;
	private int statusInterval = 0;
	private int pollInterval = 0;
	private int retryDelay = 0;
	private int reconnectDelay = 0;
	private int checkInterval = 0;
	private ArrayList propertyKeys;
	private ArrayList propertyValues;
	private ArrayList alertRecipients;
	/**
	 * All five arrays have three slots. getActivityName takes an index from 1 to 3, and the
	 * per-slot getters take 0 to 2. Unset slots hold null.
	 */
	private String[] activityNames = new String[3];
	private String[] clientAddresses = new String[3];
	private String[] userNames = new String[3];
	private String[] sessionIds = new String[3];
	private String[] statusTexts = new String[3];
	private boolean connected = false;
	private boolean dataAvailable = false;
	private boolean secureSession = false;
	private String cleanupIntervalSetting = "3";
	private boolean terminalMode = false;
	private String idleTimeoutSetting = "3";
	private String encryptionType = "none";
	private String sessionTtlSetting = "3";
	private boolean cacheEnabled = false;
	private String pingIntervalSetting = "3";
	private String expiryHoursSetting = "24";
	private int maxMessageSize = 2000;
	private boolean logRotation = false;
	private int queueCapacity = 500;
	private int batchSize = 250;
	private boolean trapShutdown = false;

	public class ShutdownHook extends Thread 
	{
		private TalteLorLogger logger;
	    public ShutdownHook(TalteLorLogger thisLogger) 
	    {
	    	this.logger = thisLogger; 
	    	try
	    	{
	    		logger.system_out_write("Tetherly Shutdown Hook is installed.");
	 		}
	    	catch (Exception ex) 
	    	{
	         logger.system_out_write("Tetherly ShutdownHook(EspLinkLogger thisLogger) constructor raised an exception: " +ex);
	    	} 
	    }

	    @Override
	    public void run() 
	    {
            try
            {
            	// The flag is set only after sendServerEnd returns. If that call throws, the flag
            	// stays false and the catch below logs the exception instead of the trapped
            	// message.
            	if (trapShutdown && !shutdownTrapped)
        		{
        			Reporter.getInstance().sendServerEnd("Shutdown Trapped");
	        		shutdownTrapped = true;
        		}

            	logger.system_out_write("Tetherly Shutdown has been trapped.");
            }
            catch (Exception ex) 
            {
              logger.system_out_write("Tetherly ShutdownHook.run() raised an exception: " +ex);
            } 

    	}

	}

    /**
     * A PrintStream whose sink drops every byte. Both write overloads are overridden, so bulk
     * writes are dropped without a per-byte loop.
     */
    public class NullPrintStream extends PrintStream 
    { 
        public NullPrintStream() 
        { 
           // Discards everything written to it.
           super( 
              new OutputStream() 
              { 
                @Override
                public void write(int b) 
                { 
                } 
 
                @Override
                public void write(byte[] buf, int off, int len) 
                { 
                } 
              } 
           ); 
        } 
      }


	
	protected int getAccessLevel()
	{return this.accessLevel;}

	/**
	 * Returns the configured access level, or 0 when the caller's address fails the configured
	 * filter. A level of 0 is returned at once without any check.
	 */
	private int resolveAccessLevel(String thisString)
	{
		if (this.accessLevel == 0)
		{
			return this.accessLevel;
		}
		// Only filter when an address range or an address prefix is configured
		if ((lowAddress != 0 && highAddress != 0) || addressPrefix.length() != 0)
		{
			// A range counts only when both bounds are nonzero. With only a prefix set, both
			// bounds are 0, so any parsable IPv4 address lies outside the range and gets 0.
			int returnInt = this.accessLevel;
			if (thisString.contains(":"))
			{
				// IPv6 addresses are only checked against the prefix
				if (!thisString.startsWith(this.addressPrefix))
				{returnInt =  0;}
			}
			else
			{
				try
				{
					long longAddress = parseIpToLong(thisString);
					// Both bounds are inclusive and use the encoding of parseIpToLong. An address
					// that fails to parse gives -1, which is below any positive low bound.
					if (longAddress < this.lowAddress || longAddress > this.highAddress)
					{
						returnInt =  0; 
					} 
				}
				catch(Exception e)
				{
					returnInt =  0; 
				}
			}
			return returnInt;
		}

		return this.accessLevel;
	}

	private int getPartnerCount()
	{ return this.partnerCount;}

	private int getClientCount()
	{ return this.clientCount;}

	private int getTimeoutMillis()
	{
		return this.timeoutMillis;
	}

	private int getLifetime()
	{
		return this.lifetime;
	}

	private boolean isKeepAlive()
	{
		return this.keepAlive;
	}

	private int getErrorCount()
	{
		return this.errorCount;
	}

	private int getRequestCount()
	{
		return this.requestCount;
	}

	/**
	 * Off OS/400 this returns the raw java.version. On OS/400 the version is matched exactly, so a
	 * version with an update suffix falls through to the raw string. Any exception, such as a
	 * missing property, gives "(Exception)".
	 */
	private String getJvmDescription()
	{
		String returnString = "(Unknown)";
		try
		{
			returnString = System.getProperty("java.version");
			if (System.getProperty("os.name").equals("OS/400"))
			{
				if (System.getProperty("java.version").equals("1.5.0"))
				{
					if (System.getProperty("os.arch").equals("PowerPC"))
					{
						// A VM version starting with "1" is reported as Classic. Otherwise the
						// com.ibm.vm.bitmode property supplies the bit width.
						if (System.getProperty("java.vm.version").startsWith("1"))
						{
							returnString = "JDK 5.0 Classic";
						}
						else
						{
							returnString = "J2SE 5.0 " +System.getProperty("com.ibm.vm.bitmode")+" bit";
						}
					}
					else if (System.getProperty("os.arch").equals("ppc"))
					{
						returnString = "J2SE 5.0 32 bit";
					}
					else if (System.getProperty("os.arch").equals("ppc64"))
					{
						returnString = "J2SE 5.0 64 bit";
					}
				}
				else if (System.getProperty("java.version").equals("1.6.0"))
				{
					if (System.getProperty("java.vm.version").startsWith("1"))
					{returnString = "Java 6 Classic";}
					else
					{returnString = "JavaSE 6 "+System.getProperty("com.ibm.vm.bitmode") + " bit";}
				}
				else if (System.getProperty("java.version").equals("1.7.0"))
				{returnString = "JavaSE 7 "+System.getProperty("com.ibm.vm.bitmode") + " bit";}
				else if (System.getProperty("java.version").equals("1.8.0"))
				{returnString = "JavaSE 8 "+System.getProperty("com.ibm.vm.bitmode") + " bit";}

			}
		}
		catch (Exception e)
		{
			this.logger.send_to_log("Exception in getIQActivityDetails(): " +e); 
			returnString = "(Exception)";
		}
		return returnString;
		
	}

	/**
	 * Returns device|user|host|address|connect time for the live, accepted session with this ID,
	 * or "{not found}". The loop has no break, so the last match wins.
	 */
	protected String getSessionDetails(String thisID)
	{

		String returnString = "{not found}";
		DeviceSession thisSession = null;
		try
		{
			try
			{
				if (!sessions.isEmpty())
				{
		    		for (int i = 0; i < sessions.size(); i++)
		    		{
		    			thisSession = (DeviceSession)sessions.elementAt(i);
		        		if (thisSession != null &&  thisSession.isAlive() && !thisSession.isTerminating() &&
		        				 !thisSession.isDisconnected() && !thisSession.isExpired() && !thisSession.getStatus().equals("Terminated")
		        				 && thisSession.isAccepted() && thisSession.getSessionId().equals(thisID))
		        		{
		            		// A '|' inside any field becomes '!', so the result always splits into
		            		// exactly five fields.
		            		returnString = thisSession.getDeviceName().replace('|', '!') +"|" +thisSession.getUserId().replace('|', '!') +
		            			"|" +thisSession.getHostName().replace('|', '!') +"|" +thisSession.getRemoteAddress().getHostAddress() +"|"
		            			+thisSession.getConnectTime();
		        		}
		    		}
				}
			}
			catch (Exception e)
			{
				logger.send_to_log("Exception in getIQActivityDetails(): " +e); 
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns the default
		}
		return returnString;
		
	}
	
	/**
	 * Takes a 1-based index. A blank or unset name falls back to "iQ Activity n". An index outside
	 * 1 to 3 returns an error text rather than throwing.
	 */
	protected String getActivityName(int whatController)
	{
		String returnString = "Invalid Activity Type = " +whatController;
		if (whatController >= 1 && whatController <= 3)
		{
			returnString = this.activityNames[whatController-1];
			if (returnString == null || returnString.length() == 0)
			{
				returnString = "iQ Activity "+whatController;
			}
		}
		return returnString;
	}

	/**
	 * Joins the recipients with ", ", so ["a", "b"] gives "a, b". Any exception returns the part
	 * built so far.
	 */
	protected String getAlertRecipients()
	{
		String returnString = "";
		try
		{
			try
			{

				if (this.alertRecipients.size() > 0)
				{
					for (int i = 0; i < this.alertRecipients.size(); i++)
					{
						// Testing the built text rather than the index means an empty first entry
						// adds no leading separator.
						if (returnString.length() == 0)
						{
							returnString = (String)this.alertRecipients.get(i);
						}
						else
						{
							returnString = returnString + ", " +(String)this.alertRecipients.get(i);
						}
					}
				}
			}
			catch (Exception e)
			{
				this.logger.send_to_log("Exception in getIQAlertRecipients(): " +e); 
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns what was collected
		}
		return returnString;
		
	}

	protected int getMaxIdleTime()
	{return this.maxIdleTime;}

	protected String getUserFilter()
	{return this.userFilter;}

	protected int getDefaultPort()
	{return this.defaultPort;}

	protected String getServerDisplayName()
	{return this.serverDisplayName;}

	protected int getExitCode()
	{return this.exitCode;}

	protected int getHeartbeatInterval()
	{return this.heartbeatInterval;}

	protected int getStatusInterval()
	{return this.statusInterval;}

	protected int getPollInterval()
	{return this.pollInterval;}

	protected int getRetryDelay()
	{return this.retryDelay;}

	protected int getReconnectDelay()
	{return this.reconnectDelay;}

	protected int getCheckInterval()
	{return this.checkInterval;}

	/**
	 * Takes a 0-based slot from 0 to 2; anything else returns an empty string. getSessionId,
	 * getUserName and getStatusText follow the same rule.
	 */
	protected String getClientAddress(int whatController)
	{
		String returnString = "";
		if (whatController >= 0 && whatController <= 2)
		{returnString = this.clientAddresses[whatController];}
		return returnString;
	}

	protected String getSessionId(int whatController)
	{
		String returnString = "";
		if (whatController >= 0 && whatController <= 2)
		{returnString = this.sessionIds[whatController];}
		return returnString;
	}

	protected String getUserName(int whatController)
	{
		String returnString = "";
		if (whatController >= 0 && whatController <= 2)
		{returnString = this.userNames[whatController];}
		return returnString;
	}

	protected String getStatusText(int whatController)
	{
		String returnString = "";
		if (whatController >= 0 && whatController <= 2)
		{returnString = this.statusTexts[whatController];}
		return returnString;
	}


	private String getEncoding()
	{
		return encoding;
	}

	private String getLogDirectory()
	{
		return logDirectory;
	}

	/**
	 * Returns the part after the last '/' or backslash, so "logs/a.txt" gives "a.txt". With no
	 * separator or a trailing one, the whole input is returned.
	 */
	private String getFileNameFromPath(String thisString)
	{
		int i = -1;
		i = thisString.length() - 1;
		while ((i >= 0) && (thisString.charAt(i) != '/') && (thisString.charAt(i) != '\\'))
		{i--;}  // back off until we reach the filename

		if ((i < 0) || (i == (thisString.length()-1)))
		{return thisString;}
		return thisString.substring(i+1);

	}

	/**
	 * Returns everything up to and including the last separator, so "logs/a.txt" gives "logs/".
	 * With no separator or a trailing one, it returns an empty string.
	 */
	private String getDirectoryFromPath(String thisString)
	{
		int i = -1;
		i = thisString.length() - 1;
		while ((i >= 0) && (thisString.charAt(i) != '/') && (thisString.charAt(i) != '\\'))
		{i--;} // back off until we reach the filename

		if ((i < 0) || (i == (thisString.length()-1)))
		{return "";}
		return thisString.substring(0, i+1);

	}

	protected TalteLorLogger getLogger()
	{
		return logger;
	}

	private int getSessionTimeout()
	{
		return sessionTimeout;
	}

	private boolean isRunning()
	{
		return running;
	}

	private long parseIpToLong(String thisIp)
	{
		long returnLong = -1;
		try
		{
		      StringTokenizer dottedAddress = new StringTokenizer(thisIp, ".");
		      // StringTokenizer skips empty tokens, so consecutive dots count as one separator.
		      if (dottedAddress.countTokens() != 4)
		      {
					returnLong = -1;
		      }
		      else
		      {
		        // build a numeric value of the dotted address for range comparisons
			    returnLong =(Integer.parseInt(dottedAddress.nextToken()) * 1000000000L) + 
			                (Integer.parseInt(dottedAddress.nextToken()) * 1000000L) + 
	           				(Integer.parseInt(dottedAddress.nextToken()) * 1000L) + Integer.parseInt(dottedAddress.nextToken());
		      }
		}
		catch(Exception e)
		{
			this.logger.system_out_write("getLongAddress error: " +e);
			returnLong = -1;
		}
		return returnLong;
	}

	private int getRetryCount()
	{
		return retryCount;
	}

	private int getThreadPriority()
	{
		return threadPriority;
	}

	private String generateSessionId()
	{
		// Builds a five-character session ID from the day of the year and a running counter.
		String returnString = "";
		// Incremented before use, so the first ID carries 1001 (hex 3E9).
		idCounter++;
		int julianDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// Day 45 with counter 1001 gives "2D" + "3E9" = "2D3E9". The counter needs four hex digits
		// from 4096 on, and the day needs three from 256 on.
		returnString = Long.toHexString(julianDay).toUpperCase() +Long.toHexString(idCounter).toUpperCase();
		// Days 1 to 15 have one hex digit: day 5 gives "53E9", which is padded to "053E9".
		if (returnString.length() == 4) returnString = "0" + returnString;

		return StringUtils.right(returnString,5);

	}

	/**
	 * Returns the first live, accepted session whose client UID equals partnerUid. It does so only
	 * when matchPartner succeeds for this address and partnerUid is not empty.
	 */
	private DeviceSession getPartnerSession(String thisString)
	{
		DeviceSession returnSession = null;
		DeviceSession thisSession = null;
		try
		{
			try
			{
				if (PartnerLoader.getInstance().matchPartner(this, thisString))
				{
					if (this.partnerUid.length() > 0 && !sessions.isEmpty())
					{
			    		for (int i = 0; i < sessions.size(); i++)
			    		{
			    			thisSession = (DeviceSession)sessions.elementAt(i);
					        if (thisSession.isAlive() && thisSession.isAccepted() &&
					        		thisSession.getClientUid().equals(this.partnerUid))
					        {
					            returnSession = thisSession;
					            break;
					        }
			    		}
					}
				}
			}
			catch(Exception e)
			{
				this.logger.system_out_write("Exception in getPartnerSession(): " +e);
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns what was found
		}
		return returnSession;
	}

 	/**
 	 * Reads the first <pool> element of the XML file into LicensePoolProcessor. Any later <pool>
 	 * elements are ignored.
 	 */
 	private void loadPoolConfig(String tempPath, boolean force)
	{
		// Only reload the pool settings when they have changed, unless forced
		if (!configChanged && !force)
		{
			return;
		}

		DocumentBuilderFactory xmlFactory = null;
		DocumentBuilder xmlBuilder = null;
		File xmlFile = null;
		String debugString = "";
		try
		{
			xmlFactory = DocumentBuilderFactory.newInstance();
			try
			{
				// Rejects documents that contain a DOCTYPE. Parsers that do not know this feature
				// throw, and that exception is ignored, so parsing still goes ahead.
				xmlFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Exception e)
			{
				
			}
		    xmlBuilder = xmlFactory.newDocumentBuilder();		
			xmlFile = new File(tempPath);

			// A missing file leaves configChanged true, so the next call tries again.
			if (!xmlFile.exists()) 
			{ 
				return; 
			}

			// A parse error jumps to the outer catch before configChanged is cleared, so the file
			// is read again on the next call.
			Document thisDocument = xmlBuilder.parse(xmlFile);
			// the settings count as loaded once the file has been parsed
			configChanged = false;  
			try
			{
				NodeList nList = thisDocument.getElementsByTagName("pool");
				if (nList.getLength() > 0)
				{
					Element masterElement = (Element)nList.item(0); 
					// getAttribute returns an empty string for a missing attribute, so a missing
					// enabled flag disables the pool. Both "y" and "Y" enable it.
					debugString = masterElement.getAttribute("enabled");
					try
					{
						if (debugString.toUpperCase().equals("Y"))
						{
							LicensePoolProcessor.getInstance().setPoolEnabled(true);
						}
						else
						{
							LicensePoolProcessor.getInstance().setPoolEnabled(false);
						}
					}
					catch (Exception e)
					{
						this.logger.system_out_write("getPoolData() Invalid Use Pool Server Value: "+debugString);
					}
					debugString = masterElement.getAttribute("ip");
					// An empty ip, port or interval leaves the current value in place. A
					// non-numeric port or interval is logged and also leaves the value unchanged.
					if (debugString.length() > 0)
					{
						LicensePoolProcessor.getInstance().setHost(debugString.trim());
					}
					debugString = masterElement.getAttribute("port");
					try
					{
						if (debugString.length() > 0)
						{
							LicensePoolProcessor.getInstance().setPort(Integer.parseInt(debugString));
						}
					}
					catch (Exception e)
					{
						this.logger.system_out_write("getPoolData() Invalid Pool Server Port Value: "+debugString);
					}
					debugString = masterElement.getAttribute("interval");
					try
					{
						if (debugString.length() > 0)
						{
							LicensePoolProcessor.getInstance().setCheckInInterval(Integer.parseInt(debugString));
						}
					}
					catch (Exception e)
					{
						this.logger.system_out_write("getPoolData() Invalid Pool Server Interval Value: "+debugString);
					}
				}

			}
			catch (Exception e)
			{
				this.logger.system_out_write("getPoolData() XML reading error: " +e);
			}		
		}
		catch (Exception ex)
		{
			this.logger.system_out_write("getPoolData() Parsing error: " +ex);
		}
	
	}
	
	private String getSystemFilter()
	{
		return systemFilter;
	}

	public Vector getActiveUsers()
	{ return activeUsers; }

	private int getServerPort()
	{
		return serverPort;
	}

	private String getBindAddress()
	{
		return bindAddress;
	}

	public String getServerName() {
    	return serverName;
    }

	private String getLocalAddress()
	{
		return localAddress;
	}

	/**
	 * Returns the first live session with this ID whose status is not "Terminated", whether it has
	 * been accepted or not.
	 */
	private DeviceSession getSession(String thisString)
	{
		DeviceSession returnSession = null;
		DeviceSession thisSession = null;
		try
		{
			try
			{
				if (!sessions.isEmpty())
				{
		    		for (int i = 0; i < sessions.size(); i++)
		    		{
		    			thisSession = (DeviceSession)sessions.elementAt(i);
			            if (thisSession.isAlive() && !thisSession.getStatus().equals("Terminated")
			            		&& thisSession.getSessionId().equals(thisString))
			            {
			            	returnSession = thisSession;
			            	break;
			            }
		    		}
				}
			}
			catch(Exception e)
			{
				this.logger.system_out_write("Exception in getSession(): " +e);
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns what was found
		}

		return returnSession;
	}

	/**
	 * Counts every remaining session, whatever its state.
	 */
	public int getTotalSessionCount()
	{
		// Now remove SQueues that are no longer active
		this.removeInactiveSessions();
		return sessions.size();
	}
	
	/**
	 * Counts only sessions that are live, connected, unexpired and not terminated, and that are
	 * not idle, held or shadow.
	 */
	public int getActiveSessionCount()
	{
		// Now remove SQueues that are no longer active
		this.removeInactiveSessions();
		int returnInt = 0;
		DeviceSession thisSession = null;
		try
		{
			try
			{
				if (!sessions.isEmpty())
				{
		    		for (int i = 0; i < sessions.size(); i++)
		    		{
		    			thisSession = (DeviceSession)sessions.elementAt(i);
		        		if (thisSession != null && thisSession.isAlive() && !thisSession.isDisconnected() && !thisSession.isExpired() 
		        			&& !thisSession.getStatus().equals("Terminated") && !thisSession.isIdle() 
		        			&& !thisSession.isHeld() && !thisSession.isShadow())
		        		{
		            		returnInt++;
		        		}
		    		}
				}
			}
			catch (Exception e)
			{
				this.logger.system_out_write("Exception in getSessionCount(): " +e);
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns the count so far
		}
		return returnInt;
		
	}

	public int getBytesRead()
	{ return bytesRead; }


	public int getSessionTotal()
	{ return sessionTotal; }

	public int getMessageCount()
	{ return messageCount; }

	public int getBytesWritten()
	{ return bytesWritten; }

	public int getSessionLimit()
	{ return sessionLimit; }

	public int getIdleCount()
	{ return idleCount; }

	public int getQueueLength()
	{ return queueLength; }

	/**
	 * Returns the ID of the first live, non-terminated session for this client UID, or "00000",
	 * which has the same five-character width as a generated ID. With needAccepted set, the
	 * session must also be accepted.
	 */
	protected String findSessionIdByClient(String thisId, boolean needAccepted)
	{
		DeviceSession thisSession = null;
		String returnString = "00000";
		try
		{
			try
			{
				if (!sessions.isEmpty())
				{
		    		for (int i = 0; i < sessions.size(); i++)
		    		{
		    			thisSession = (DeviceSession)sessions.elementAt(i);
						if (thisSession.isAlive() && !thisSession.getStatus().equals("Terminated")
								&& thisSession.getClientUid().equals(thisId) && 
								((!needAccepted) || (needAccepted && thisSession.isAccepted())))
						{
							returnString = thisSession.getSessionId();
							break;
						}
		    		}
				}
			}
			catch (Exception e)
			{
				this.logger.system_out_write("Exception in getSessionIDFromClientUID(): " +e);
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns what was found
		}
		return returnString;
		
	}

	/**
	 * Matches on share key and liveness only. Unlike getSession, it does not check for the
	 * "Terminated" status.
	 */
	private DeviceSession getSharedSession(String thisString)
	{
		DeviceSession returnSession = null;
		DeviceSession thisSession = null;
		try
		{
			try
			{
				if (!sessions.isEmpty())
				{
		    		for (int i = 0; i < sessions.size(); i++)
		    		{
		    			thisSession = (DeviceSession)sessions.elementAt(i);
			            if (thisSession.isAlive() &&
			            		thisSession.getShareKey().equals(thisString))
			            {
			            	returnSession = thisSession;
			            	break;
			            }
		    		}
				}
			}
			catch(Exception e)
			{
				this.logger.system_out_write("Exception in getSharedSession(): " +e);
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns what was found
		}
		return returnSession;
	}


	/**
	 * Keys and values are parallel lists, so the value for a key sits at the key's index. A
	 * missing key returns defaultValue. An index past the end of the value list is logged and also
	 * returns defaultValue.
	 */
	protected String getSmtpProperty(String thisKey, String defaultValue)
	{
		String returnString = defaultValue;
		if (this.propertyKeys.size() > 0 )
		{
			try
			{
				int i = this.propertyKeys.indexOf(thisKey);
				if (i >= 0)
				{
					returnString = (String)this.propertyValues.get(i);
				}
			}
			catch (Exception e)
			{
				this.logger.system_out_write("Exception in getSMTPProperty():" +e);
			}
		}
		return returnString;
	}

	public long getStartTime()
	{
		return startTime;
	}

	private int getPoolSize()
	{
		return poolSize;
	}

	private int getAuthFailures()
	{
		return authFailures;
	}

	private int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * The result is in milliseconds. A negative parse falls back to 3 days (259,200,000 ms), and
	 * zero passes through unchanged.
	 */
	protected long getIdleTimeout()
	{
		long returnLong = EspUtility.parseMilliseconds2(idleTimeoutSetting, 86400000L, this.logger);
		if (returnLong < 0)
		{
			returnLong = 86400000L *3;
		}
		// default to 3 days if the configured value is over 30 days
		if (returnLong > 86400000L*30)
		{
			returnLong = 86400000L*3;
		}
		return returnLong;
	}

	protected int getMaxMessageSize()
	{
		return maxMessageSize;
	}

	/**
	 * Always returns between 15 minutes (900,000 ms) and 3 days (259,200,000 ms). Zero and any
	 * value outside that range become one day (86,400,000 ms).
	 */
	protected long getExpiryHours()
	{
		long returnLong = EspUtility.parseMilliseconds2(expiryHoursSetting, (long)3600000, this.logger);
		if (returnLong == 0)
		{
			returnLong = 86400000;
		}
		// default to 1 day if the configured value is over 3 days or
		// less than 15 minutes
		if (returnLong < (900000) || returnLong > (86400000L*3))
		{
			returnLong = 86400000;
		}
		return returnLong;
	}

	protected int getQueueCapacity()
	{
		return queueCapacity;
	}

	protected int getBatchSize()
	{
		return batchSize;
	}

	/**
	 * Uses the same clamping as getIdleTimeout: a negative value or one over 30 days becomes 3
	 * days, and zero is kept.
	 */
	protected long getCleanupInterval()
	{
		long returnLong = EspUtility.parseMilliseconds2(cleanupIntervalSetting, 86400000L, this.logger);
		if (returnLong < 0)
		{
			returnLong = 86400000L*3;
		}
		// default to 3 days if the configured value is over 30 days
		if (returnLong > 86400000L*30)
		{
			returnLong = 86400000L*3;
		}
		return returnLong;
	}


	/**
	 * Uses the same clamping as getIdleTimeout.
	 */
	private long getSessionTtl()
	{
		long returnLong = EspUtility.parseMilliseconds2(sessionTtlSetting, 86400000L, this.logger);
		if (returnLong < 0)
		{
			returnLong = 86400000L*3;
		}
		// default to 3 days if the configured value is over 30 days
		if (returnLong > 86400000L*30)
		{
			returnLong = 86400000L*3;
		}
		return returnLong;
	}

	/**
	 * Uses the same clamping as getIdleTimeout.
	 */
	protected long getPingInterval()
	{
		long returnLong = EspUtility.parseMilliseconds2(pingIntervalSetting, 86400000L, this.logger);
		if (returnLong < 0)
		{
			returnLong = 86400000L*3;
		}
		// default to 3 days if the configured value is over 30 days
		if (returnLong > 86400000L*30)
		{
			returnLong = 86400000L*3;
		}
		return returnLong;
	}

	public String getProtocolVersion()
	{ return productCode; }
	
	public String getBuildRevision()
	{ return buildCode; }
	
	public String getProductVersion()
	{ return productVersion; }
	
	private boolean isInitialized()
	{ return initialized; }
	
	private boolean isDebugMode()
	{ return debugMode; }

	protected boolean isAlertsEnabled()
	{
		return alertsEnabled;
	}

	protected boolean isRecordingEnabled()
	{
		return recordingEnabled;
	}
	protected boolean isClientAuthenticated()
	{
		return clientAuthenticated;
	}

	
	protected boolean isLogToFile()
	{
		return logToFile;
	}
	protected boolean isPoolEnabled()
	{
		return  poolEnabled;
	}

	protected boolean isAlertsOnError()
	{
		return alertsOnError;
	}
	
	private boolean isRedirectEnabled()
	{
		return redirectEnabled;
	}
	
	private boolean isShuttingDown()
	{
		return shuttingDown;
	}
	
	private boolean isClosing()
	{
		return closing;
	}
		
	private boolean isPaused()
	{
		return paused;
	}
	
	private boolean isAutoRestart()
	{
		return autoRestart;
	}
	
	private boolean isReadOnly()
	{
		return readOnly;
	}
	
	private boolean isSuspended()
	{
		return suspended;
	}
	
	private boolean isSecureMode()
	{
		return secureMode;
	}
	
	/**
	 * This method, isSecureSession and isCacheEnabled report true only while connected.
	 */
	protected boolean isTerminalMode()
	{
		return (connected && this.terminalMode == true);
	}

	protected boolean isLogRotation()
	{
		return logRotation;
	}

	protected boolean isSecureSession()
	{
		return (connected && secureSession);
	}
	
	private String getEncryptionType()
	{
		return this.encryptionType;
	}

	protected boolean isConnected()
	{
		return this.connected;
	}
	

	protected boolean isDataAvailable()
	{
		return this.dataAvailable;
	}
	

	protected boolean isCacheEnabled()
	{
		return (connected && cacheEnabled);
	}



	/**
	 * Each step has its own try, so a failure in the first is only logged and the second still
	 * runs. Nothing is rethrown.
	 */
	private void preloadClasses()
	{
		ECLSession thisSession = null;
		try
		{
			// Create a throwaway host session so its classes get loaded early
			ECLConnection.setUseJSSENonFIPSMode(true);
			Properties sessionSettings = new Properties();
	        sessionSettings.setProperty("SESSION_HOST","localhost");
	        sessionSettings.setProperty("SESSION_HOST_PORT","1234");
	        sessionSettings.setProperty("SESSION_NAME","");
	        sessionSettings.setProperty("SESSION_TYPE","2");
	        sessionSettings.setProperty("SESSION_PS_SIZE","2");
	        sessionSettings.setProperty("SESSION_AUTOCONNECT","true");
	        sessionSettings.setProperty("SESSION_AUTORECONNECT","false");
	        sessionSettings.setProperty("SESSION_QUIETMODE","true");
	        thisSession = new ECLSession(sessionSettings);
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in preLoadClasses(): ECLSession(): " +e);
		}
		// Preload and resolve the AS400 dependent class
		try
		{
			AS400 localSystem = new AS400("dummy","dummy", "dummy");
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in preLoadClasses(): AS400(): " +e);
		}
	}


}
