package com.midaro;

import com.agent.common.AgentConfiguration;
import com.agent.common.AgentDataQueue;
import com.beldara.agent.Reporter;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

public final class TalteLorManager extends Thread {	
	private long startTime = 0L;
	private TalteLorLogger logger;
	private TalteLorLogger auditLogger;
	private int sessionLimit = 512;
	private ListenerThread listenerThread;
	private IdleCheckThread idleCheckThread;
	private int activeCount = 0;
	protected boolean running = true;
	private String statusText = "";
	private boolean autoLogin = false;
	
	protected static int authenticationPort = 502;
	protected static int REPLY_OK = 703;
	protected static int adminPort = 602;
	protected static int REPLY_DENIED = 603;
	protected static int auditPort = 621;
	
	private Vector activeUsers;
	private String activationCode = "YOUR_ACTIVATION_CODE";
	private int blockSize = 32;
	private int cleanupInterval = 0;
	
	// IP addresses of administrators that authenticated successfully
	private Vector authorizedAddresses;
	
	private int bufferSize = 1024;
	private int pendingCount = 0;
	private int connectCount = 0;
	protected boolean initialized = false;
	private boolean debugMode = false;
	private int serverIndex = 0;
	
	private String[] clientAddresses = new String[3];
	private boolean sendViaMail = false;
	private boolean autoShutdown = false;
	private boolean secureSession = false;
	private String protocolVersion = "3";
	private String logTarget = "none";
	private String idleTimeoutSetting = "3";
	private boolean cacheEnabled = false;
	private String windowCycling = "3";
	private int pollInterval = 500;
	private int pollDelay = 250;
	
	public boolean trapShutdown = false;
	private boolean shutdownTrapped = false;

	public class NullPrintStream extends PrintStream {
		public NullPrintStream() {
			super(new OutputStream() {
				@Override
				public void write(int b) {}
				@Override
				public void write(byte[] buf, int off, int len) {}
			});
		}
	}
	
	// Delays outside 50 .. pollInterval / 2 fall back to 50
	private void setPollDelay(int delay) {
		if (delay < 50 || delay > pollInterval / 2) {
			delay = 50;
		}
		pollDelay = delay;
	}
	
	private void setSecureSession(boolean secureSession) {
		this.secureSession = secureSession;
	}
	
	private void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	
	// Unknown targets are treated as "none"
	private void setLogTarget(String logTarget) {
		if (!logTarget.equals("log") && !logTarget.equals("database") && !logTarget.equals("both") && !logTarget.equals("none")) {
			logTarget = "none";
		}
		this.logTarget = logTarget;
	}
	
	private void setIdleTimeoutSetting(String idleTimeoutSetting) {
		this.idleTimeoutSetting = idleTimeoutSetting;
	}
	
	private void setSendViaMail(boolean sendViaMail) {
		this.sendViaMail = sendViaMail;
	}
	
	private void setAutoShutdown(boolean enabled) {
		autoShutdown = enabled;
	}
	
	private void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}
	
	private void setWindowCycling(String windowCycling) {
		this.windowCycling = windowCycling;
	}
	
	private void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	
	private void setCleanupInterval(int cleanupInterval) {
		this.cleanupInterval = cleanupInterval;
	}
	
	private int getBlockSize() {
		return blockSize;
	}
	
	private int getCleanupInterval() {
		return cleanupInterval;
	}
	
	public void shutDown(String reason) {
		// Report the shutdown only once
		if (trapShutdown && !shutdownTrapped) {
			Reporter.getInstance().reportShutdown(reason);
			shutdownTrapped = true;
		}
		logger.system_out_write("shutDown(): Processing request to shut down server.");
		stopAllSessions();
		running = false;
		listenerThread.close();
	}
	
	//
	// Handles a single TalteLor Administrator request on its own TCP port.
	//
	protected class AdministrationThread extends Thread {
		
		private int itemCount = 0;
		private String requestCode = "";
		private String requestArgs = "";
		private ServerSocket serverSocket;
		private int chunkLimit = 1024;
		
		//
		// Opens the listening socket, either on a random port or on the first
		// free port of the configured range.
		//
		public AdministrationThread(TalteLorLogger logger, String requestCode, String requestArgs) {
			super("TalteLor Administration Handler");
			
			try {
				
				this.requestCode = requestCode;
                this.requestArgs = requestArgs;
                
                chunkLimit = getBufferSize();
                
                int startTCPPort = getBootCount();
                int endTCPPort = getCountLimit();
                
                // If connection interval not set, then assign random port
                if ((startTCPPort == 0) && (endTCPPort == 0)) {
                	logger.send_to_log("TalteLorAdministration requesting random TCP port");
                
                	serverSocket = new ServerSocket(0);
            	} else {
            		
            		logger.send_to_log("TalteLorAdministration attempting to open a socket on a TCP port between " + String.valueOf(startTCPPort) + " and " + String.valueOf(endTCPPort));  
                
	                // Otherwise, scan for available port in specified range
	                for(int tryPort = startTCPPort; tryPort <= endTCPPort; tryPort++) {
	                	try {
	                		
	                		serverSocket = new ServerSocket(tryPort);
	                		
	                		break;
	                		
	                	} catch (BindException bx) {
	                		
	                		// If the exception is not because of a port in use, this we want to log the 
	                		// exception, because it may indicate a network problem.
	                		//
	                		if (bx.getMessage().toLowerCase().indexOf("in use") < 0) {
	                			logger.system_out_write("TalteLorAdministration Bind Exception on Port " + String.valueOf(tryPort) + " - " + bx);
	                		} else {
	                		
	                			if (tryPort < endTCPPort) {
	                				
	                				continue;
	                				
	                			} else {
	                				
	                				logger.system_out_write("TalteLorAdministration could not Create Socket - No further ports available between " +
	                										String.valueOf(startTCPPort) + " and " + String.valueOf(endTCPPort) + ", attempting random port");
	                				
	                				// No further ports are available - attempt a random port
	                				serverSocket = new ServerSocket(0);
	                			}
	                		}
	                			
	                	} catch (SocketException soe) {
	                		
	                		// Log all socket exceptions, since port is not in use
	                		logger.system_out_write("TalteLorAdministration Socket Exception on Port " + String.valueOf(tryPort) + " - " + soe);
	                		
	                	} catch (UnknownHostException uhe) {
	                		
	                		// Log all unknown host exceptions - this is an unexpected error, and indicates 
	                		// a network problem.
	                		logger.system_out_write("TalteLorAdministration Unknown Host Exception - " + uhe);
	                
	                		break;               		
	                	}
	                }
            	}
            		            	
            	setItemCount(serverSocket.getLocalPort()); 
            	
            	logger.system_out_write("TalteLorAdministration started and listening on port " + 
            							String.valueOf(getItemCount()));

            } catch (IOException io) {
            	logger.system_out_write("IOException in TalteLorAdministration() - " + io);
            	
            } catch (Exception e) {
            	logger.system_out_write("Exception in TalteLorAdministration() - " + e);
            }
            
		}
		
		//
		// run() is used to process requests for a single administration connection.
		//
		@Override
		public void run() {
			
			try {
				logger.send_to_log("TalteLorAdministration Waiting " + String.valueOf(5000 / 1000) + " seconds for connection from Administrator...");

                serverSocket.setSoTimeout(5000);
                
                Socket socket = serverSocket.accept();
				
				logger.send_to_log("TalteLorAdministration Connection from Administrator is accepted.");
			
				//
				// Check the request code, and call the appropriate
				// method to process this request
				//
				// authenticate[A]
				// change password[X]
				// get user info[G]
				// update user info[E]
				// update group[U]
				// get user connection info[I]
				// get user origin info[O]
				// list users[L]
				// list groups[M]
				// change status[S]
				// update origin IP's[P]
				// update connection filters[J]
				// delete user[D]
				// delete group [H]
				// create group [N]
                // create user [C]
                //
                if (requestCode.equals("A")) {
                    
                	processAuthenticationRequest2(socket);
                    
                } else if (requestCode.equals("X")) {
                    
                	processChangePasswordRequest2(socket);
                    
                } else if (requestCode.equals("G")) {
                    
                	getUserInfo(socket);
                    
                } else if (requestCode.equals("E")) {
                    
                	updateUserInfo(socket);
                    
                } else if (requestCode.equals("U")) {
                    
                	updateGroup(socket);
                	
                } else if (requestCode.equals("I")) {
                    
                	getUserConnectionInfo(socket);
                    
                } else if (requestCode.equals("O")) {
                    
                	getUserOriginInfo(socket);
                    
                } else if (requestCode.equals("L")) {
					
					listUsers(socket);
					
				} else if (requestCode.equals("M")) {
					
					listGroups(socket);
					
				} else if (requestCode.equals("S")) {
					
					processChangeStatus2(socket);
					
				} else if (requestCode.equals("P")) {
					
					updateOriginIPs(socket);
					
				} else if (requestCode.equals("J")) {
					
					updateConnectionFilters(socket);
					
				} else if (requestCode.equals("D")) {
					
					deleteUser(socket);
					
				} else if (requestCode.equals("H")) {
					
					processDeleteGroup2(socket);
					
				} else if (requestCode.equals("N")) {
					
					processCreateGroup2(socket);
					
                } else if (requestCode.equals("C")) {

                    processCreateUser2(socket);
                
                } 
                
                socket.close();
                serverSocket.close();
                
            } catch (IOException ioex) {
            	logger.system_out_write("IOException in TalteLorAdministration.run(): " + ioex);

            } catch (Exception e) {
            	logger.system_out_write("Exception in TalteLorAdministration.run(): " + e);
            }
		}
		
		//
		// Sends the result string to the TalteLor Administrator in chunks of
		// chunkLimit characters, waiting for a one-byte acknowledgement after each.
		//
		private void returnResults4(String results, Socket socket) {
			DataInputStream in = null;
			OutputStream out = null;
			
			try {
				
				logger.send_to_log("returnResults: Returning info...");
				
	            in   = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	            out = socket.getOutputStream();
	            
	            int subStringIndex=0;
	            boolean serverFinished=false;
	            String temp;
	            
	            while (!serverFinished) {
	            	if (subStringIndex+chunkLimit <= results.length()) {
	            		temp=results.substring(subStringIndex, subStringIndex+chunkLimit);
	            		if (subStringIndex+chunkLimit == results.length()) serverFinished=true;
	            		subStringIndex=subStringIndex+chunkLimit;
	            	} else {
	            		temp=results.substring(subStringIndex,results.length());
	            		serverFinished=true;
	            	}
	            	StringBuffer sb = new StringBuffer();
	            	sb.append("A9");
	            	sb.append("~"); 
	            	sb.append("19");
	            	sb.append("~");
	                sb.append(temp);
	                
	            	out.write(sb.toString().getBytes(),0,sb.length());
	            	out.flush();
	            	in.readByte();	
	            }              
                
                // Close Output and Input Streams
                out.close();
                out = null;
                in.close();
                in = null;
  
			} catch (Exception e) {
				logger.system_out_write("Exception in returnResults(): " + e);
			}
		}
		
		//
		// processAuthenticationRequest() is used to authenticate a user and a password, before
		// an administrator can issue any other relevant TalteLor Administrator commands.
		//
		private void processAuthenticationRequest2(Socket socket) {
			logger.send_to_log("processAuthenticationRequest: Starting....");
			
			// Reload the configuration in case it has changed
			loadConfig(true, false);
			
			checkReloadConfig2();
			
			AgentConfiguration.getInstance().loadConfiguration(AgentDataQueue.getInstance().getLogger(), false);

			// Check the license if it has changed
			LicenseManager.getInstance().activateLicense(authenticationPort, null);
			
			boolean mode = isInitialized();
			
			setCheckAlive(LicenseManager.getInstance().isFullMode());
			
			if(!mode && isInitialized()) logger.system_out_write("Server is now running Advanced Session Management");
			if(mode && !isInitialized()) logger.system_out_write("Server is now running Basic Terminal Emulation");
			
			boolean deviceMode = isShuttingDown();
			
			setAutoStart(LicenseManager.getInstance().isKeyLoaded());
			if(!deviceMode && isShuttingDown()) logger.system_out_write("Server is now running a Device Management License");
			
            String userName = "";
            String password;
            String authenticationReply = "";
            
            String replyString = "";
            
            int[] itemIndex = new int[3];
            
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 2) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
                if ((itemIndex[1] <= itemIndex[0]) || (itemIndex[2] <= itemIndex[1])) {
                    
                    replyString = "E~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract User Name from request
                    userName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1, itemIndex[1]), 1, logger);
                    
                    // Extract Password from request
                    password = EspUtility.decryptXor(requestArgs.substring(itemIndex[1] + 1, itemIndex[2]), 2, logger);
                    
                    logger.send_to_log("processAuthenticationRequest: Authenticating user '" + userName + "'...");
                    
                    // Authenticate the User against the admin database
                    authenticationReply = AdminDatabase.getInstance().authenticateUser2(userName, password, socket.getInetAddress().getHostAddress()) + "~";
                    
                    // Successful login?
                    if (authenticationReply.startsWith("A~") || authenticationReply.startsWith("X~")) {
						String incomingIp = socket.getInetAddress().getHostAddress();
						
						if (authorizedAddresses.indexOf(incomingIp) >= 0) {
							logger.send_to_log("processAuthenticationRequest: IP: " + incomingIp + " is already authorized");
						} else {
							logger.send_to_log("processAuthenticationRequest: Adding authorized IP: " + incomingIp);
							
							authorizedAddresses.add(incomingIp);
						}
                    }
                    
                    replyString = authenticationReply;
                }
                
                returnResults4(replyString, socket);

            } catch (Exception tooLarge) {
                
            	logger.system_out_write("Exception in processAuthenticationRequest(): " + tooLarge);
                
            }
        }
		
        //
        // processChangePasswordRequest() is used in order to change a user's password.
        //
        private void processChangePasswordRequest2(Socket socket) {
			logger.send_to_log("processChangePasswordRequest: Starting....");
			
			String userName;
			String password1;
			String password2 = "";
			
			String changePasswordReply;
			
			String replyString;
			
			int[] itemIndex = new int[3];
            
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 2) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
				if ((itemIndex[1] <= itemIndex[0]) || (itemIndex[2] <= itemIndex[1])) {
                    
                    replyString = "0~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract User Name from request
                    userName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1, itemIndex[1]), 1, logger);
                    
                    // Extract Password from request
                    password1 = EspUtility.decryptXor(requestArgs.substring(itemIndex[1] + 1, itemIndex[2]), 2, logger);
                    
                    logger.send_to_log("processChangePasswordRequest: Changing password for user '" + userName + "'...");
                    
                    // Change User's Password in the admin database
                    changePasswordReply = "0~" + AdminDatabase.getInstance().changePassword2(userName, password1) + "~";
                    
                    replyString = changePasswordReply;
                }
                
                // Return results to the Administrator
                returnResults4(replyString, socket);

            } catch (Exception tooLarge) {
                
            	logger.system_out_write("Exception in processChangePasswordRequest(): " + tooLarge);
                
            }
        }
		
		//
		// processChangeStatus() is used in order to update the status of a certain user.
		//
		private void processChangeStatus2(Socket socket) {
			logger.send_to_log("processChangeStatus: Starting....");
			
			String userName;
			String userStatus;
			
			String updateUserStatusReply;
			
			String replyString;
			
			int[] itemIndex = new int[3];
            
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 2) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
                if ((itemIndex[1] <= itemIndex[0]) || (itemIndex[2] <= itemIndex[1])) {
                    
                    replyString = "0~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract User Name from request
                    userName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1,itemIndex[1]), 1, logger);
                    
                    // Extract User Status from request
                    userStatus = requestArgs.substring(itemIndex[1] + 1, itemIndex[2]);
                    
                    logger.send_to_log("processChangeStatus: Changing status for user '" + userName + "' to '" + userStatus + "'...");
                    
                    // Change User's Status in the admin database
                    updateUserStatusReply = "0~" + AdminDatabase.getInstance().changeUserStatus2(userName, userStatus) + "~";
                    
                    replyString = updateUserStatusReply;
                }
                
                // Return results to the Administrator
                returnResults4(replyString, socket);
                                
            } catch (Exception tooLarge) {
                
            	logger.system_out_write("Exception in processChangeStatus(): " + tooLarge);
            }
		}
		
		//
        // processCreateUser() is used in order to create a new TalteLor user.
        //
        private void processCreateUser2(Socket socket) {
			logger.send_to_log("processCreateUser: Starting....");
			
			String userName;
			String password2 = "";
			
			String createUserReply;
			
			String replyString;
			
			int[] itemIndex = new int[2];
            
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 1) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
                if (itemIndex[1] <= itemIndex[0])  {
                    
                    replyString = "0~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract User Name from request
                    userName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1, itemIndex[1]), 1, logger);
                    
                    logger.send_to_log("processCreateUser: Creating user '" + userName + "'...");
                    
                    // Create User in the admin database
                    createUserReply = "0~" + AdminDatabase.getInstance().createUser2(userName) + "~";
                    
                    replyString = createUserReply;
                }
                
                // Return results to the Administrator
                returnResults4(replyString, socket);

            } catch (Exception tooLarge) {
                
            	logger.system_out_write("Exception in processCreateUser(): " + tooLarge);
                
            }
        }
		
        //
        // processDeleteGroup() is used in order to delete a TalteLor group.
        //
        private void processDeleteGroup2(Socket socket) {
			logger.send_to_log("processDeleteGroup: Starting....");
			
			String groupName;
			String password2 = "";
			
			String deleteGroupReply;
			
			String replyString;
			
			int[] itemIndex = new int[2];
			
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 1) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
                if (itemIndex[1] <= itemIndex[0]) {
                    
                    replyString = "0~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract Group Name from request
                    groupName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1, itemIndex[1]), 1, logger);
                    
                    logger.send_to_log("processDeleteGroup: Deleting group '" + groupName + "'...");
                    
                    // Delete Group in the admin database
                    deleteGroupReply = "0~" + AdminDatabase.getInstance().deleteGroup2(groupName) + "~";
                    
                    replyString = deleteGroupReply;
                }
                
                // Return results to the Administrator
                returnResults4(replyString, socket);

            } catch (Exception tooLarge) {
                
                logger.system_out_write("Exception in processDeleteGroup(): " + tooLarge);
                
            }
        }
        
        //
        // processCreateGroup() is used in order to create a new TalteLor group.
        //
        private void processCreateGroup2(Socket socket) {
			logger.send_to_log("processCreateGroup: Starting....");
			
			String groupName;
			
			String createGroupReply;
			
			String replyString;
			
			int[] itemIndex = new int[2];
            
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 1) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
                if (itemIndex[1] <= itemIndex[0]) {
                    
                    replyString = "0~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract Group Name from request
                    groupName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1, itemIndex[1]), 1, logger);
                    
                    logger.send_to_log("processCreateGroup: Creating group '" + groupName + "'...");
                    
                    // Create Group in the admin database
                    createGroupReply = "0~" + AdminDatabase.getInstance().createGroup2(groupName) + "~";
                    
                    replyString = createGroupReply;
                }
                
                // Return results to the Administrator
                returnResults4(replyString, socket);

            } catch (Exception tooLarge) {
                
            	logger.system_out_write("Exception in processCreateGroup(): " + tooLarge);
                
            }
		}
	}
	
	//
	// Handles a single device usage tracking request on its own TCP port.
	//
	protected class UsageTrackingThread extends Thread {
        
        private String requestType = "";
        private int port = 0;
        private ServerSocket serverSocket;
		private int chunkSize = 1024;
        private String userName = "";
        
        //
        // Opens the listening socket, either on a random port or on the first
        // free port of the configured range.
        //
        public UsageTrackingThread(TalteLorLogger logger, String requestType, String userName) {
            super("TalteLor Usage Tracking Handler");
            
            try {
                
                this.requestType = requestType;
                this.userName = userName;
                
                chunkSize = getBufferSize();
                
                int startTCPPort = getBootCount();
                int endTCPPort = getCountLimit();
                
                // If connection interval not set, then assign random port
                if ((startTCPPort == 0) && (endTCPPort == 0)) {
                	logger.send_to_log("TalteLorUsageTracking requesting random TCP port");
                	
                    serverSocket = new ServerSocket(0);
                    
                } else {
                	
                	logger.send_to_log("TalteLorUsageTracking attempting to open a socket on a TCP port between " +
                						String.valueOf(startTCPPort) + " and " + String.valueOf(endTCPPort));   
                    
	                // Otherwise, scan for available port in specified range
	                for(int tryPort = startTCPPort; tryPort <= endTCPPort; tryPort++) {
	                	try {
	                		
	                		serverSocket = new ServerSocket(tryPort);
	                		
	                		break;
	                		
	                	} catch (BindException bx) {
	                		
	                		// If the exception is not because of a port in use, this we want to log the 
	                		// exception, because it may indicate a network problem.
	                		//
	                		if (bx.getMessage().toLowerCase().indexOf("in use") < 0) {
	                			
	                			logger.system_out_write("TalteLorUsageTracking Bind Exception on Port " + 
	                									String.valueOf(tryPort) + " - " + bx);
	                			
	                		} else {
	                		
	                			if (tryPort < endTCPPort) {
	                				
	                				continue;
	                				
	                			} else {
	                				
	                				logger.system_out_write("TalteLorUsageTracking could not Create Socket - No further ports available between " +
	                										String.valueOf(startTCPPort) + " and " + String.valueOf(endTCPPort) + 
	                										", attempting random port");
	                				
	                				// No further ports are available - attempt a random port
	                				serverSocket = new ServerSocket(0);
	                			}
	                		}
	                		
	                	} catch (SocketException soe) {
	                		
	                		// Log all socket exceptions, since port is not in use
	                		logger.system_out_write("TalteLorUsageTracking Socket Exception on Port " + 
	                								String.valueOf(tryPort) + " - " + soe);
	                		
	                	} catch (UnknownHostException uhe) {
	                		
	                		// Log all unknown host exceptions - this is an unexpected error, and indicates 
	                		// a network problem.
	                		logger.system_out_write("TalteLorUsageTracking Unknown Host Exception - " + uhe);
	                
	                		break;               		
	                	}
	                }
	                
                }
                
                setPort(serverSocket.getLocalPort());
                
                logger.system_out_write("TalteLorUsageTracking started and listening on port " + 
                				   String.valueOf(getPort()));
                
            } catch (IOException io) {
                
            	logger.system_out_write("IOException in TalteLorUsageTracking() - " + io);
                
            } catch (Exception e) {
                
            	logger.system_out_write("Exception in TalteLorUsageTracking() - " + e);
                
            }
            
        }
        
        //
        // run() is used to process requests for a single usage tracking connection.
        //
        @Override
        public void run() {
            
            try {
            	logger.send_to_log("TalteLorUsageTracking " + 
            			   "Waiting " + String.valueOf(5000 / 1000) + " " +
            				   "seconds for connection from Administrator...");
                
                serverSocket.setSoTimeout(5000);
                
                Socket socket = serverSocket.accept();

				logger.send_to_log("TalteLorUsageTracking Connection from Administrator is accepted.");

				//
				// Check the request code, and call the appropriate
				// method to process this request
				//
                if (requestType.equals("L")) {
                
                	processListDeviceUsage2(socket);
                    
                }
                
				if (requestType.equals("U")) {
                
					processListUserId(socket);
                    
				} else if (requestType.equals("P")) {
					
					processEditDeviceUsageProperties(socket);
					
				} else if (requestType.equals("D")) {
					
					processDeleteDeviceUsage(socket);
               
				}

				socket.close();
                serverSocket.close();
                
            } catch (IOException ioex) {
            	logger.system_out_write("IOException in TalteLorUsageTracking.run(): " + ioex);

            } catch (Exception e) {
            	logger.system_out_write("Exception in TalteLorUsageTracking.run(): " + e);
            }
        }
        
        //
        // Sends the result string to the TalteLor Administrator in chunks of
        // chunkSize characters, waiting for a one-byte acknowledgement after each.
        //
        private void returnResults3(String results, Socket socket) {

			try {
			
                logger.send_to_log("returnResults: Returning info...");
                
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();
                
                int subStringIndex = 0;
                
                boolean serverFinished = false;
                
                String temp = "";
                
                while (!serverFinished) {
                    
                    if ((subStringIndex + chunkSize) <= results.length()) {
                        
                        temp = results.substring(subStringIndex, (subStringIndex + chunkSize));
                        
                        if((subStringIndex + chunkSize) == results.length()) {
                            serverFinished = true;
                        }
                        
                        subStringIndex = (subStringIndex + chunkSize);
                        
                    } else {
                        
                        temp = results.substring(subStringIndex, results.length());
                        
                        serverFinished=true;
                    }
                    
                    StringBuffer sb = new StringBuffer();

                    sb.append("A9");
                    sb.append("~"); 
                    sb.append("1C");
                    sb.append("~");
                    sb.append(requestType);
                    sb.append("~");
                    sb.append(temp);
                    
                    out.write(sb.toString().getBytes(),0,sb.length());
                    out.flush();
                    in.readByte();
                }              
                
                // Close Output and Input Streams
                out.close();
                out = null;
                in.close();
                in = null;
  
			} catch (Exception e) {
                
                logger.system_out_write("Exception in returnResults(): " + e);
			}
		}
	   
		
		//
		// processListDeviceUsage() is used to return the device usage list.
		//
		private void processListDeviceUsage2(Socket socket) {
		
			logger.send_to_log("processListDeviceUsage: Starting....");

			try {
				String replyString = "";
				
                // Return results to the Administrator
				returnResults3(UsageTracker.getInstance().getDeviceUsageList2(logger, userName), socket);
				
            } catch (Exception e) {
            	
            	logger.system_out_write("Exception in processListDeviceUsage(): " + e);
            }
		}
		
		//
		// processListUserId() is used to return the list of user ids.
		//
		private void processListUserId(Socket socket) {
		
			logger.send_to_log("processListUserID: Starting....");

			try {
				String replyString = "";
				
				// Return results to the Administrator
				returnResults3(UsageTracker.getInstance().getUserIdList(logger, userName), socket);

            } catch (Exception e) {
            	
            	logger.system_out_write("Exception in processListUserID(): " + e);
            }
		}
		
        //
        // processEditDeviceUsageProperties() is used in order to update a 
        // device usage record.
        //
        private void processEditDeviceUsageProperties(Socket socket) {
			logger.send_to_log("editDeviceUsageProperties: Starting....");

            try {
                
            	String replyString = "";
                               
				// Return results to the Administrator
				returnResults3(UsageTracker.getInstance().editDeviceProperties3(logger, userName), socket);
 
           } catch (Exception e) {
                
           	logger.system_out_write("Exception in editDeviceUsageProperties(): " + e);
           }
        }
        
        //
         // processDeleteDeviceUsage() is used in order to delete a 
         // device usage record.
         //
         private void processDeleteDeviceUsage(Socket socket) {
 			logger.send_to_log("deleteDeviceUsage: Starting....");

             try {
                 
             	String replyString = "";
      				               
 				// Return results to the Administrator
 				returnResults3(UsageTracker.getInstance().deleteDevice2(logger, userName), socket);

             } catch (Exception e) {
            	
             	logger.system_out_write("Exception in deleteDeviceUsage(): " + e);
             }
         }
        
        // getter and setter methods
        
        public int getPort() {
            
            return port;
            
        }
        
        private void setPort(int _port) {
            
            port = _port;
            
        }
	}
	
	
	//
	// protected class to start a client monitor session in its own thread.
	//
	protected class MonitorLaunchThread extends Thread {
	
		private String monitorTarget = "";
		private int monitorPortNumber = 0;
		private TalteLorLogger logger;
		private DeviceSession session;
		
        public MonitorLaunchThread(TalteLorLogger logger, DeviceSession session, String target, int portNumber) {
  			super("TalteLor Monitor Launch");
  			
  			try {
  				this.logger = logger;
  				this.session = session;
	  			monitorTarget = target;
	  			monitorPortNumber = portNumber;
  					  				  				  		
	  		} catch (Exception e) {
	  			this.logger.system_out_write("Exception in TalteLorMonitorLaunch() - " + e);
	  		}
  		}
  		
		//
		// run() is used to process requests for a single Monitor connection.
		//
		@Override
		public void run() {
			
			try {
				
  				logger.system_out_write("TalteLorMonitorLaunch.run() calling " +
  										 "monitorStart for Session " + session.getSessionId() + " to " + monitorTarget +
  										  " Port " + monitorPortNumber);
  				
  				session.monitorStart(monitorTarget, monitorPortNumber);
  				
  				logger.system_out_write("TalteLorMonitorLaunch.run() monitorStart completed for Session " + session.getSessionId());

			} catch (Exception e) {
	  			
	  			logger.system_out_write("Exception in TalteLorMonitorLaunch.run(): " + e);
  		     }
 		}
	}
}
