package com.midaro;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Vector;

public final class SessionManager extends Thread
{
  protected boolean      advancedMode  = false;

  private static Vector     sessions;
  private AdminSocket   serverSocket;
  private ListenerThread   listenerThread;
  private IqServer  config;
  private TalteLorLogger logger;
  private TalteLorLogger auditLogger;

  private  boolean shuttingDown = false;
  private  long    lastCheckTime = 0;
  private  long    idCounter = 1000;
  private  int     cleanupInterval = 0;
  private  long    startTime = 0;
  private  int     bufferSize  = 512;
  private  boolean keepAlive   = true;
  private  String  addressPrefix = "";

  private ServerGui connectionSettings;

  private  char    delimiter = '~';         // field delimiter in Admin communications
  
  protected  static int REPLY_OK             = 703;
  protected  static int adminPort            = 602;
  protected  static int REPLY_DENIED         = 603;
  private  Vector        activeUsers;
  private  int           bufferSize2 = 1024;
  private  int           activeCount = 0;
  private  String        authKey = "sdmo";


  private  Vector        authorizedAddresses;
  private boolean        active2 = true;
  private boolean        autoRestart2 = false;
  private int            state = 0;
  private String[]       clientAddresses = new String[3];
  private boolean        connected = false;
  private String         protocolVersion = "3";
  private String         licenseType = "3";

  
  private void handleMonitorRequest(InetAddress clientAddress, String request)
  {
    try
    {
      logger.system_out_write("Processing Monitor Request from " + clientAddress.getHostAddress() + ": '" + request + "'");
      
		if (isInitialized())
		{
			String sessionId = request.substring(6,11);              // session ID of session to monitor
			String monitorUserId = request.substring(12,27);
			String monitorAddress = clientAddress.getHostAddress();  // network address of the monitor device
			int monitorPort = Integer.parseInt(request.substring(28,33));      // device port of the monitor device

			DeviceSession session = getSession2(sessionId);  

			if (session != null)
			{
				// If the session is already being monitored by this device, then this request is interpreted as a stop command
				if (session.isMonitoredBy(clientAddress.getHostAddress()))
				{
					logger.system_out_write("Instantiating Monitor Launcher to stop monitoring for session " + sessionId + 
					                        " to " + monitorAddress + " Port " + monitorPort);
				}
				else
				{
					logger.system_out_write("Instantiating Monitor Launcher to start monitoring for session " + sessionId + 
					                        " to " + monitorAddress + " Port " + monitorPort);
				}
				
				MonitorLaunchThread monitorLauncher = new MonitorLaunchThread(logger, session, monitorAddress, monitorPort);
				logger.system_out_write("Starting Monitor Launcher Thread...");
				monitorLauncher.start();
			}
		}
		else
		{
			logger.system_out_write("Server is not licensed for Session Monitoring, ignoring request.");
		}
    }
    catch (Exception e)
    {
      logger.system_out_write("Exception in adminMonitorStart(): " + e);
    }
  }


  private void sendPrimerResponse(DatagramPacket receivePacket)
  {
    try
    {
      logger.system_out_write("Processing Primer Request from " + receivePacket.getAddress().getHostAddress() + " Port " + receivePacket.getPort() + " '" + new String(receivePacket.getData()) + "'");

      // return the primer request to the sender
	  DatagramPacket replyPacket = new DatagramPacket(receivePacket.getData(), receivePacket.getData().length,
	    									              receivePacket.getAddress(), receivePacket.getPort());
      serverSocket.send(replyPacket);
    }
	catch (IOException ie)
	{
	  logger.system_out_write("Harbor Manager: IOException in adminPrimerResponse() - " + ie);
	}
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminPrimerResponse() - " + e);
    }
  }


  private void dispatchAdminRequest(InetAddress clientAddress, int clientPort, String request, char delimiter)
  {
    try
    {
      if (request.charAt(2) != this.delimiter || request.charAt(5) != this.delimiter)
      {
      	logger.system_out_write("Invalid Admin Request Delimiters");
      	return;
      }

	  if (request.substring(3,5).equals("06"))
	  {
        logger.system_out_write("Processing Query Server Statistics Request from " + clientAddress.getHostAddress() + 
                                ": '" + request + "'");
		sendServerStats(clientAddress, clientPort);
	  }
	  else if (request.substring(3,5).equals("0E"))
	  {
        logger.system_out_write("Processing Authentication Request from " + clientAddress.getHostAddress() + 
                                ": '" + request + "'");
		adminAuthenticate2(clientAddress, clientPort, request);
	  }
	  else if (request.substring(3,5).equals("05"))
	  {
        logger.system_out_write("Processing Query Session ID Request from " + clientAddress.getHostAddress() + 
                                ": '" + request + "'");
		sendSessionIdQuery(clientAddress, clientPort, request);
	  }
      else if (request.substring(3,5).equals("18"))
      {
        logger.system_out_write("Processing User Authentication Request from " + clientAddress.getHostAddress() + 
								": '" + request + "'");
		processAdminRequest(clientAddress, clientPort, request);
      }
	  else if (request.substring(3,5).equals("1D"))
	  {
		sendHeapStats(clientAddress, clientPort);
	  }
	  else
	  {
		// the remaining commands are only accepted from the authorized address list
		boolean validateClientAddress = false; 
   		
   		if (!authorizedAddresses.isEmpty())
   		{
			String clientAddressString = clientAddress.getHostAddress();
			
			for (int y = 0; y < authorizedAddresses.size(); y++)
			{
				if (((String)authorizedAddresses.elementAt(y)).equals(clientAddressString))
				{
					validateClientAddress = true;
					break;
				}
			}
   		}
   		
   		if (validateClientAddress)
   		{
			if (request.substring(3,5).equals("01"))
			{
				logger.system_out_write("View Sessions Request from " + clientAddress.getHostAddress() + " is no longer supported.");
			}
			else if (request.substring(3,5).equals("02"))
			{
				logger.system_out_write("Processing Terminate Client Request from " + clientAddress.getHostAddress() + ":'" + request + "'");
				terminateClient(request);
			}
			else if (request.substring(3,5).equals("03"))
			{
				logger.system_out_write("Processing Send Client Command Request from " + clientAddress.getHostAddress() + ":'" + request + "'");
				sendDeviceCommand(request);
			}
			else if (request.substring(3,5).equals("04"))
			{
				logger.system_out_write("Processing Send Admin Message Request from " + clientAddress.getHostAddress() + ":'" + request + "'");
				sendDeviceMessage(request);
			}
			else if (request.substring(3,5).equals("07"))
			{	        
				logger.system_out_write("Processing Shut Down Server Request from " + clientAddress.getHostAddress() + ":'" + request + "'");
				  // verify the request before shutting down
				  if (isShutdownAuthorized(request))
				  {
				    shutDown3("Terminate Server Request from " + clientAddress.getHostAddress());
					if (connectionSettings != null)
					{
						connectionSettings.shutdown();
					}
				  }
				  else
				  {
				    logger.system_out_write("Shut Down Server Request from " + clientAddress.getHostAddress() + ":'" + request + "' is denied.");
				    logger.alert_write("critical", "Shut Down Server Request from " + clientAddress.getHostAddress() + ":'" + 
				                       request + "' is denied.", 
					                   "A unauthorized or malformed shutdown request was rejected.");
				  }
			}
			else if (request.substring(3,5).equals("08"))
			{
				handleGetNextSessionData(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("09"))
			{
				handleMonitorRequest(clientAddress, request);
			}
			else if (request.substring(3,5).equals("0A"))
			{
				handleGetSessionData(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("0B"))
			{
				handleFileTransferRequest(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("0C"))
			{
				handleDeviceTransferRequest(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("0D"))
			{
				takeOverSession(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("0F"))
			{
				handleExecuteRemoteProgram(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("10"))
			{
				shareSession(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("11"))
			{
				handleLongNameDeviceTransferRequest(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("12"))
			{
				handleGetGroupsRequest(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("13"))
			{
				handleGetGroupSubnetListRequest(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("14"))
			{
				handleGetGroupSubnetSessionsListRequest(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("15"))
			{
				handleGetServerDateTime(clientAddress, clientPort);
			}
			else if (request.substring(3,5).equals("16"))
			{
				this.transferSession(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("17"))
			{
				this.adminDeviceManagementRequest2(clientAddress, clientPort, request);
			}
      		else if (request.substring(3,5).equals("19"))
      		{
				processAdminRequest(clientAddress, clientPort, request);
      		}
      		else if (request.substring(3,5).equals("1A"))
      		{
				handleGetSessionUserVariables(clientAddress, clientPort, request);
      		}
      		else if (request.substring(3,5).equals("1B"))
      		{
				logger.system_out_write("Processing Send Mnemonic Command Request from " + clientAddress.getHostAddress() + ":'" + request + "'");
				sendMnemonicCommand(request);
				logger.system_out_write("Send Mnemonic Command Request completed.");
			}
            else if (request.substring(3,5).equals("1C"))
            {
				this.usageTrackingRequest(clientAddress, clientPort, request);
            }
            else if (request.substring(3,5).equals("1E"))
            {
				this.adminConfigFileCRCRequest2(clientAddress, clientPort, request);
            }
			else if (request.substring(3,5).equals("1F"))
			{
				// the test email is only sent when the iQ server is available
				if (this.config != null)
				{
					logger.system_out_write("Processing Harbor iQ Tech Preview Test Email Request from " + 
						                    clientAddress.getHostAddress());
					this.config.sendTestEmail();
				}
				else
				{
					logger.system_out_write("Rejecting Harbor iQ Tech Preview Test Email Request from " + 
			                                clientAddress.getHostAddress() + ", Harbor iQ Tech Preview is not available.");
				}
			}
			else if (request.substring(3,5).equals("20"))
			{
				// Admin command 20 rereads the configuration files
				logger.system_out_write("Processing delayed espadmin.xml/evolveserver.xml Reload Request from " + 
					                    clientAddress.getHostAddress());
			  	
				try
				{
					sleep(500);  // delay the reload for 0.5 second
				}
				catch (Exception exx)
				{
				}

				loadConfig(true, false);
				com.beldara.agent.EvolveConfiguration.getInstance().loadConfiguration(com.beldara.agent.EvolveDataQueue.getInstance().getLogger(), false);
				logger.system_out_write("Reload of espadmin.xml/evolveserver.xml completed.");
			}
			else if (request.substring(3,5).equals("21"))
			{
				sendAgentInfo(clientAddress, clientPort);
			}
			else if (request.substring(3,5).equals("22"))
			{
				sendLicenseUsage(clientAddress, clientPort);
			}
			else if (request.substring(3,5).equals("23"))
			{
				if (request.substring(6,8).equals("PN"))
				{
					handleEvolveProvisionNow(clientAddress, clientPort);
				}
				else
				{
		  			logger.system_out_write("Unsupported Evolve Agent Command from " + clientAddress.getHostAddress() + ":'" + request + "' has been ignored");
				}
			}
			else
			{
				logger.system_out_write("Unsupported Administration Request from " + clientAddress.getHostAddress() + ":'" + request + "' has been ignored");
			}
		}
		else
		{
			// requesting IP address is not on the list of authorized administration hosts
			logger.system_out_write("Unauthorized Administration Request from " + clientAddress.getHostAddress() + ":'" + request + "' has been ignored");
		}
	  }
    }
    catch (Exception e2)
    {
		logger.system_out_write("Harbor Manager Exception in adminProcessRequest(): " + e2);
    }
  }
  

  private void sendHeapStats(InetAddress destAddress, int destPort)
  {
	int totalThreads = 0;

    try
    {
	  DatagramPacket packet = new DatagramPacket(new byte[54], 54);
      packet.setAddress(destAddress);
	  packet.setPort(destPort);


	  long totalMemory = Runtime.getRuntime().totalMemory();
	  long freeMemory = Runtime.getRuntime().freeMemory();
	  totalThreads = ManagementFactory.getThreadMXBean().getThreadCount();


	  StringBuffer sbuf = new StringBuffer();
	  sbuf.append("A9~1D~");
	  sbuf.append(StringUtils.right("00000000000000000000" + Long.toString(totalMemory), 20));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00000000000000000000" + Long.toString(freeMemory), 20));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00000" + Integer.toString(getSessionCount2()), 5));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00000" + Integer.toString(totalThreads), 5));
	  sbuf.append("~");

	  packet.setData(sbuf.toString().getBytes());
      serverSocket.send(packet);
    }
    catch (IOException ie)
    {
	  logger.system_out_write("Harbor Manager: IOException in adminQueryHeap() - " + ie);
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminQueryHeap() - " + e);
    }
  }



  private void sendAgentInfo(InetAddress destAddress, int destPort)
  {
    try
    {
	  logger.system_out_write("Processing Query iQ Agent Request from " + destAddress.getHostAddress());

	  DatagramPacket packet = new DatagramPacket(new byte[48], 48);
      packet.setAddress(destAddress);
	  packet.setPort(destPort);


	  StringBuffer sbuf = new StringBuffer();
	  sbuf.append("A9~21~");
	  sbuf.append(com.beldara.agent.EvolveDataQueue.getInstance().getEnqueuedCount());
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00000000" + Long.toString(com.beldara.agent.EvolveDataQueue.getInstance().getQueueSize()), 8));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00000000" + Long.toString(com.beldara.agent.EvolveDataQueue.getInstance().getOldestEntryAge()), 8));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00000000" + Long.toString(com.beldara.agent.EvolveDataQueue.getInstance().getLastActivityTime()), 8));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00000000" + Long.toString(com.beldara.agent.EvolveDataQueue.getInstance().getSentCount()), 8));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00000000" + Long.toString(com.beldara.agent.EvolveDataQueue.getInstance().getRetryCount()), 8));
	  sbuf.append("~");
	  
	  
	  
	  String professionalServicesMessage = com.beldara.agent.EvolveDataQueue.getInstance().getWorkerName() + "~" + com.beldara.agent.EvolveDataQueue.getInstance().getProvisioningStatus();
	  
	  if (professionalServicesMessage.length() == 0)
	  {
		sbuf.append("000~~");
	  }
	  else
	  {
		sbuf.append(StringUtils.right("000" + Integer.toString(professionalServicesMessage.length()), 3));
		sbuf.append("~");
		sbuf.append(professionalServicesMessage);
		sbuf.append("~");
	  }


	  packet.setData(sbuf.toString().getBytes());
      serverSocket.send(packet);
    }
    catch (IOException ie)
    {
	  logger.system_out_write("Harbor Manager: IOException in adminQueryiQAgent() - " + ie);
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminQueryiQAgent() - " + e);
    }
  }


  private void sendLicenseUsage(InetAddress destAddress, int destPort)
  {
    try
    {
	  logger.system_out_write("Processing Query License Usage Request from " + destAddress.getHostAddress());

	  DatagramPacket packet = new DatagramPacket(new byte[66], 66);
      packet.setAddress(destAddress);
	  packet.setPort(destPort);


	  StringBuffer sbuf = new StringBuffer();
	  sbuf.append("A9~22~");
	  
	  // get the license usage
      HashMap licenses = collectLicenseStatus2(logger);
	  
	  sbuf.append("502-");
	  sbuf.append(StringUtils.right("00000" + Long.toString(((LicenseInfo)licenses.get("single")).pollCount), 5));
	  sbuf.append("~");
	  sbuf.append("503-");
	  sbuf.append(StringUtils.right("00000" + Long.toString(((LicenseInfo)licenses.get("multi")).pollCount), 5));
	  sbuf.append("~");
	  sbuf.append("402-");
	  sbuf.append(StringUtils.right("00000" + Long.toString(((LicenseInfo)licenses.get("hwsmartte")).pollCount), 5));
	  sbuf.append("~");
	  sbuf.append("304-");
	  sbuf.append(StringUtils.right("00000" + Long.toString(((LicenseInfo)licenses.get("tekterm")).pollCount), 5));
	  sbuf.append("~");
	  sbuf.append("621-");
	  sbuf.append(StringUtils.right("00000" + Long.toString(((LicenseInfo)licenses.get("evolvedevice")).pollCount), 5));
	  sbuf.append("~");
	  
	  sbuf.append("PRE-");
	  sbuf.append(StringUtils.right("00000" + Long.toString(((LicenseInfo)licenses.get("hwsmartteprelicensed")).pollCount), 5));


	  packet.setData(sbuf.toString().getBytes());
      serverSocket.send(packet);
    }
    catch (IOException ie)
    {
	  logger.system_out_write("Harbor Manager: IOException in adminQueryLicenseUsage() - " + ie);
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminQueryLicenseUsage() - " + e);
    }
  }




  private void sendSessionIdQuery(InetAddress destAddress, int destPort, String request)
  {
    DeviceSession s;
    String sessionId = "";
    String verificationResponse = "N";

    try
    {
      DatagramPacket packet = new DatagramPacket(new byte[14], 14);
      packet.setAddress(destAddress);
	  packet.setPort(destPort);

	  // session ID is in the request from the sender
      sessionId = request.substring(6,11);

	  s = getSession2(sessionId);
	  
      // let's determine if this session ID exists on this server
	  if (s != null)
	  {
		if (request.length() == 28)
		{
			if (destAddress.equals(s.getClientAddress()))
			{
				verificationResponse = "Y";
			}
		  	
			verificationResponse = "Y";
		}
		else
		{
			// queries from ports 3771 and 3772 must come from the session's own client address
			if (destPort == 3771 || destPort == 3772)
			{
				if (destAddress.equals(s.getClientAddress()))
				{
					verificationResponse = "Y";
				}
			}
			else
			{
				verificationResponse = "Y";
			}
		}
	  }

	  logger.system_out_write("Results of Query Session ID Request from " + destAddress.getHostAddress() + " for " + sessionId + " is '" + verificationResponse + "'");

	  StringBuffer sbuf = new StringBuffer(14);
	  sbuf.append("A9~05~");
	  sbuf.replace(6,10,(StringUtils.right("00000" + sessionId,5)));
	  sbuf.replace(11,11,"~");
	  sbuf.replace(12,12,verificationResponse);
	  sbuf.replace(13,13,"~");

	  packet.setData(sbuf.toString().getBytes());
      serverSocket.send(packet);
    }
    catch (IOException ie)
    {
	  logger.system_out_write("Harbor Manager: IOException in adminQuerySessionID() - " + ie);
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminQuerySessionID() - " + e);
    }
  }



  private void sendServerStats(InetAddress destAddress, int destPort)
  {
    try
    {
      DatagramPacket packet = new DatagramPacket(new byte[98], 98);
      packet.setAddress(destAddress);
	  packet.setPort(destPort);


	  StringBuffer sbuf = new StringBuffer();
	  sbuf.append("A9~06~");


	  long uptime = System.currentTimeMillis() - getStartTime();
	  long days, hours, minutes, seconds;

	  days = uptime / 86400000;
	  uptime = uptime - (days * 86400000);
	  hours = uptime / 3600000;
	  uptime = uptime - (hours * 3600000);
	  minutes = uptime / 60000;
	  uptime = uptime - (minutes * 60000);
	  seconds = uptime / 1000;
	  lastCheckTime = 0;
	  lastCheckTime = seconds * 1000;
	  lastCheckTime = lastCheckTime + (minutes * 60000);
	  lastCheckTime = lastCheckTime + (hours * 3600000);
	  lastCheckTime = lastCheckTime + (days * 86400000);

	  sbuf.append(StringUtils.right("0000" + Long.toString(days), 4));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00" + Long.toString(hours), 2));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00" + Long.toString(minutes), 2));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00" + Long.toString(seconds), 2));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("000" + Integer.toString(getSessionCount2()), 3));
	  sbuf.append("~");
	  sbuf.append(StringUtils.left(getProtocolVersion(), 3));
	  sbuf.append("~");
	  sbuf.append(StringUtils.left(getServerName() + "          ", 10));
	  sbuf.append("~");
	  if (isInitialized())
	  {
		sbuf.append("A"); 
	  }
	  else
	  {
		sbuf.append("B");
	  }
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00000" + Integer.toString(getSessionCount2()), 5));
	  sbuf.append("~");
	  sbuf.append(StringUtils.right("00000" + Integer.toString(DeviceManager.getInstance().getManagableCount2(logger)), 5));
	  sbuf.append("~");
	  if (AdminDatabase.getInstance().isReady())
	  {
			sbuf.append("Y");
	  }
	  else
	  {
			sbuf.append("N");
	  }
	  sbuf.append("~");
	  
	  sbuf.append(StringUtils.left(System.getProperty("os.name") + "               ", 15));
	  sbuf.append("~");
	  sbuf.append(StringUtils.left(System.getProperty("os.version") + "          ", 10));
	  sbuf.append("~");
	  sbuf.append(StringUtils.left(getJvmDescription() + "               ", 15));
	  sbuf.append("~");


	  packet.setData(sbuf.toString().getBytes());
      serverSocket.send(packet);
    }
    catch (IOException ie)
    {
	  logger.system_out_write("Harbor Manager: IOException in adminQueryStats() - " + ie);
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminQueryStats() - " + e);
    }
  }


  // the command code is at offset 6 and the session ID at offset 9 of the request
  private void sendDeviceCommand(String command)
  {
    try
    {
	    String action = command.substring(6,8);

		if (!isInitialized() && (isInitialized() || !isShuttingDown()) && !action.equals("07"))
		{
			logger.system_out_write("Server is not licensed for Sending Device Commands, ignoring request.");
		}
		else
		{
			// get the session ID and type of command
		  DeviceSession s = getSession2(command.substring(9,14));

		  if (s != null)
		  {
			s.sendCommand(action);
		  }
		}

    }
    catch (Exception e)
    {
      logger.system_out_write("Exception in adminSendDeviceCommand(): " + e);
    }
  }



  // the session ID is at offset 6 and the message text starts at offset 12 of the request
 private void sendDeviceMessage(String command)
  {
    
    try
    {
		if (!isInitialized() && (isInitialized() || !isShuttingDown()))
		{
			logger.system_out_write("Server is not licensed for Sending Device Messages, ignoring request.");
		}
		else
		{
			// get the session ID and the text of the message
			String sessionID = command.substring(6,11);
			String content = StringUtils.right(command, command.length() - 12);
	  
			DeviceSession s = getSession2(sessionID);
	  
			if (s != null)
			{
				s.sendMessage(content);
			}
		}
    }
    catch (Exception e)
    {
      logger.system_out_write("Exception in adminSendMessage(): " + e);
    }
  }
  
  
    private void shareSession(InetAddress clientAddress, int clientPort, String request)
  {
    
    try
    {
		logger.system_out_write("Processing Session Share Request from " + clientAddress.getHostAddress() + ": '" + request + "'");
		
		if (!isInitialized())
		{
			logger.system_out_write("Server is not licensed for Session Sharing, ignoring request.");
		}
		else
		{		
			// get the session ID, the user to share with, and the share allowed flag from the request
			String sessionID = request.substring(6,11);
			String shareUserId = request.substring(12,24);
			boolean shareAllowed = false;
			
			// check to verify that the length of the request is sufficient to include the share allowed flag
			if (request.length() >= 27)
			{
				// "1" means sharing is allowed
				shareAllowed = request.substring(25,26).equals("1");
			}
	  
			DeviceSession s = getSession2(sessionID);
	  
			if (s != null)
			{
				// only allow session sharing if the session is still active
				if (s.isActive())
				{
					s.setSharedWith(shareUserId);
					s.setShareAllowed(shareAllowed);
				}
			}
		}
		
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminSessionShare() - " + e);
    }
  }
  
  
  private void takeOverSession(InetAddress clientAddress, int clientPort, String request)
  {
    
    try
    {	
		logger.system_out_write("Processing Session Takeover Request from " + clientAddress.getHostAddress() + ": '" + request + "'");
		
		if (!isInitialized())
		{
			logger.system_out_write("Server is not licensed for Session Takeover, ignoring request.");
		}
		else
		{
			DatagramPacket takeoverReply = new DatagramPacket(new byte[6], 6);
			  takeoverReply.setAddress(clientAddress);
			  takeoverReply.setPort(clientPort);
  	        
			// get the session ID and the new owner from the request
			String sessionID = request.substring(6,11);
			String newOwner = request.substring(12,24);
	  
			DeviceSession s = getSession2(sessionID);
	  
			if (s != null)
			{
				// only allow session takeover if the session is still active
				if (s.isActive())
				{
					// stop the usage tracking on the old device with the old user ID
					if (s.isRecordingUsage())
					{
						s.getSessionLogger().send_to_log("Recording Usage Tracking session ended for UID " + s.getUserId() + " before Session Takeover.");
						UsageTracker.getInstance().queueSessionEnded(s);
					}
										
					if (s.isUsageTrackingEnabled())
					{
						// statistics are only pushed to the database or both destinations
						if (s.getUsageDestination().equals("database") || s.getUsageDestination().equals("both"))
						{
							s.getSessionLogger().send_to_log("Harbor Handler pushing session statistics for UID " + s.getUserId() + " before Session Takeover.");
							UsageTracker.getInstance().addStatistics2(s, "");
						}
					}										
					
					s.disconnect(false, false, false, true);
					s.setTakeoverFlag(false);
					s.setSessionOwner(newOwner);
					
					if (this.isSecureSession())
					{
						s.setSessionCounter(s.getSessionCounter() + 1);
						s.getSessionLogger().send_to_log("Recording Usage Tracking session startup for UID " + s.getUserId() + " after Session Takeover.");
						UsageTracker.getInstance().addSession2(s);
					}
				}
			}
		}
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminSessionTakeover() - " + e);
    }
  }
  
  
  // the shutdown request is valid when it carries the uptime value last reported by the statistics reply
  private boolean isShutdownAuthorized(String commandText)
  {
	boolean isValid = false;
  	
  	try
  	{
	    try
	    {
	      if (Long.parseLong(commandText.substring(6,17)) == lastCheckTime)
	      {
	        isValid = true;
	      }
	    }
	    catch (Exception e)
	    {
	      logger.system_out_write("Exception in adminSendMessage(): " + e);
	    }
	}
	finally
	{
		return isValid;
	}
  }


 private void terminateAllSessions()
 {
	 this.removeInactiveSessions2();
	 
    logger.system_out_write("adminTerminateAll(): Processing request to terminate all (" + sessions.size() + ") sessions.");
    this.terminateClient("*ALL");
  }


  public class NullPrintStream extends PrintStream
  {
    public NullPrintStream()
    {
      super( new OutputStream()
	    { 
		    @Override
		    public void write(int b){} 
		    @Override
		    public void write(byte b[], int off, int len){} 
	    } ); 
    } 
  }
}
