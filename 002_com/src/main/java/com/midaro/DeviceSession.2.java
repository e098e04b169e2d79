package com.midaro;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Vector;

import javax.crypto.Cipher;

import com.beldara.agent.Reporter;

public final class DeviceSession extends Thread
{
	private DatagramConnection connection;
	private boolean connected2 = false;
	private boolean stopRequested = false;
	private long startTime;
	private boolean authenticated = false;
	private boolean connected = false;
	private boolean paused2 = false;
	private boolean exited = false;
	private boolean closing2 = false;
	private boolean deploymentEnabled = false;
	private int licenseMode = 0;
	private boolean busy2 = false;

	private TalteLorLogger logger;

	private Vector fieldList = null;

	private String clientId = "";
	private int counter2 = 0;
	private String deviceModel = "";
	private String espControlFile = "";
	private TaclSession altSession;

	private TalteLorHost deviceInfo;
	private boolean aclSession = false;

	private MessageQueue responseQueue = new MessageQueue();
	private Vector listeners;
	private int flags = 0;
	private String statusText = "";
	private int errorCode = 0;
	private long deadline = 0L;
	private boolean encrypted = false;
	private boolean awake = false;
	private TalteLorHost activeSession;

	/**
	 * Size of each read and write block during file transfer. The 1800-byte progress step is four
	 * of these blocks.
	 */
	private static int blockSize = 450;
	
	private boolean recording = false;

	private String displayWidth = "";
	private String displayText = "";

	private boolean autoReconnect = true;
	private Cipher cipher;
	private String[] keyTable = new String[10];

	private boolean dmFlag = false;

	public static final int DM_TYPE = 2;
	public static final int DEFAULT_CHANNEL = 1;

	/**
	 * Holds one id/index pair with a name and value. Only name and value can change after
	 * construction.
	 */
	public class Entry
	{
		private int id = 0;
		private int index = 0;
		private String name = "";
		private String value = "";

		public Entry(int id, int index, String name, String value)
		{
			this.id = id;
			this.index = index;
			this.name = name;
			this.value = value;
		}

		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}

		public int getIndex()
		{
			return index;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setValue(String value)
		{
			this.value = value;
		}
	}
	
	/**
	 * Returns true when a client or DM package was fully sent, and also when the user picks Quit
	 * at a full-queue prompt. It returns false when nothing was sent or any step threw. DM
	 * software is only checked once the client CRC already matches.
	 */
	private boolean deploySoftware2()
    {
		boolean rc = false;
		try
		{
			logger.send_to_log("*** Client Software Deployment Processing Start ***");

			if (isStopped() || LicenseManager.getInstance().getDeviceSeats() > 0)
			{
				setDeviceName("Checking..");
				// The first five characters are compared as a number, so "6.10" (6.1) passes and
				// "6.01" does not. A prefix that does not parse throws and is caught below,
				// leaving rc false.
				double version = Double.parseDouble(StringUtil.left(getClientVersion(),5));

				if (version >= 6.02)
				{
					if (!(getDeployCrcText().length() == 0 || getModel().length() == 0))
					{
						DeployLoader.getInstance().loadDeployment(this);

						if (isVerbose())
						{
							if (!(getDeployPath().length() == 0 || getDeployManifest().length() == 0))
							{
								long deployCrc = DeployLoader.getInstance().computeDeployCrc(logger, getModel(), getDeployPath(), getDeployManifest(), getDmPackage(), getDmDeployPath());
								// The client reports its CRC as hex text, so "1A2B" parses to
								// 6699. A deploy CRC of zero or less means it could not be
								// computed, and no transfer is attempted.
								long clientCrc = Long.parseLong(getDeployCrcText(), 16);

								logger.send_to_log("Deploy CRC Value: " + deployCrc);
								logger.send_to_log("Client CRC Value: " + clientCrc);
								
								if (deployCrc > 0)
								{
									if (deployCrc != clientCrc)
									{
										// A positive result claims a transfer slot. Every path
										// through this branch reaches releaseTransfer below, which
										// hands the slot back.
										if (DeployLoader.getInstance().nextTransfer() > 0)
										{
											logger.send_to_log("New client software is available.");
		
		    								boolean isForced = false;
		    								
		    								if (isSecure())
		    								{
		    									logger.send_to_log("Client Software Deployment is mandatory.");
		    									isForced = true;
		    								}
		    								else
		    								{
		    									logger.send_to_log("Client Software Deployment is optional.");
		    								}
											
											setTargetAddress("Clnt Updt Prmpt");
											setDeviceName("Confirming");
		
		    								if (confirmDeployment(0, isForced ? 1 : 0))
		    								{		
		    									setTargetAddress("Updating Client");
		    									setDeviceName("Updating..");
		    									
		    									if (!isForced)
		    									{
		    										logger.send_to_log("User has decided to deploy software.");
		    									}
		    									
		    									boolean isOk = false;
		
		    									if (getEspControlFile().length() > 0)
		    									{
		    										logger.send_to_log("Package requires espcontrol.exe update.");
		    										
		    										// The 30000 is only the size used for the percentage
		    										// display. Passing false suppresses the "Software is
		    										// updated" lines, because the main package still
		    										// follows.
		    										isOk = sendDeploymentFile(getEspControlFile(), "espcontrol.exe", 30000, false);
		    										   										
		    										if (isOk)
		    										{
		    											logger.send_to_log("Deployment of espcontrol.exe was successful.");
		    											sleep(2000);
		    										}
		    										else
		    										{
		    											logger.send_to_log("Deployment of espcontrol.exe has failed.");
		    										}
		    									}
		    									
		    									// Boolean's value will always be false if espcontrol.exe wasn't been sent
		    									if (getEspControlFile().length() == 0 || (getEspControlFile().length() > 0 && isOk))
		    									{
		    										long deploySize = DeployLoader.getInstance().getDeploySize2(logger, getModel());
		    										
		    	    								if (sendDeploymentFile(getDeployManifest(), getDeployDescriptor(), deploySize, true))
		    	    								{
		    	    									rc = true;	    		
		    	    								}
		    									}
		    									
		    									if (!rc)
		    									{
		    										setTargetAddress("Update Failed");
		
		    										logger.send_to_log("Software Deployment Failed.");
		
		    										if (usesDialogs())
		    										{
		    											String errMsg = "Client Software Deployment has failed.";
		    											sendDialog("Client Deployment", errMsg, "OK", "[key=003100]", "", "");
		    										}
	    											else
	    											{
	    												// "Deployment Failed..." is 20 characters. Padding
	    												// to the display width pushes "Press any key" onto
	    												// the next row; at width 20 there is no padding.
	    												StringBuffer line = new StringBuffer("Deployment Failed..." + StringUtil.repeat(' ', getDisplayWidth() - 20));
	    												line.append("Press any key");
	    												showLine(0, 3, line.toString(), 1, 0, 0, 3);
	    											}
		    										
		    										beep(3);
		    										// A zero timeout waits for any key before
		    										// continuing, so the failure message stays visible.
		    										processDeviceInput(0);
		    									}
		    								}
		    								else
		    								{
		    									if (!isForced)
		    									{
		    										logger.send_to_log("User has decided NOT to deploy software.");
		    									}
		    								}
		    								
		    								DeployLoader.getInstance().releaseTransfer();
		
		    								// Show the checking screen again when no update was done
		    								if (!rc)
		    								{
		    									clearScreen();
			
		    									int row = 0;
				
		    									showRow(0, row++, "TalteLor", 2);
		    									showRow(0, row++, "Checking:", 1);
		    									showRow(0, row++, "Client Settings...", 1);
		    									
		    									if (getAuthCount() > 0)
		    									{
		    										showRow(0, row++, "Authentication...", 1);
		    									}
		    					
		    									showRow(0, row++, "Client Software...", 1);
		    								}		    								
										}
										else
										{
		    								setTargetAddress("Queue is Full");

		    								logger.send_to_log("Software Deployment deferred because queue is full.");

		    								// Here rc is true only if the user answers Quit, so a
		    								// true return does not always mean software was
		    								// updated.
		    								rc = confirmDeployment(1, 2);
										}
									}
									else
									{
										logger.send_to_log("Device is running current client software.");

										// Perform dm updates only if dm supported by both agent and client
										if (getDmCrcString().length() > 0)
										{
											if (getDmPackage().length() > 0)
											{
												logger.send_to_log("Checkling DM Software Deployment...");
												
												if (isDmEnabled())
												{
													long dmDeployCrc = DeployLoader.getInstance().getDmDeployCrc(logger, getModel());
													long dmClientCrc = Long.parseLong(getDmCrcString(), 16);
													
													logger.send_to_log("Deploy DM CRC Value: " + dmDeployCrc);
													logger.send_to_log("Client DM CRC Value: " + dmClientCrc);
													
													if (dmDeployCrc > 0)
													{
														if (dmDeployCrc != dmClientCrc)
														{
															if (DeployLoader.getInstance().nextTransfer() > 0)
															{
																logger.send_to_log("New DM software is available.");
					
							    								boolean isForced = false;
							    								
							    								if (isSecure())
							    								{
							    									logger.send_to_log("DM Software Deployment is mandatory.");
							    									isForced = true;
							    								}
							    								else
							    								{
							    									logger.send_to_log("DM Software Deployment is optional.");
							    								}
																
																setTargetAddress("DM Updt Prmpt");
																setDeviceName("Confirming");
					
							    								if (confirmDeployment(2, isForced ? 1 : 0))
							    								{		
							    									setTargetAddress("Updating DM");
							    									setDeviceName("Updating..");
							    									
							    									long deploySize = DeployLoader.getInstance().getDmDeploySize(logger, getModel());
							    									
							    									if (!isForced)
							    									{
							    										logger.send_to_log("User has decided to deploy DM software.");
							    									}
							    									
							    	    							if (sendDeploymentFile(getDmDeployPath(), getDmFileName(), deploySize, true))
							    	    							{
							    	    								rc = true;	    		
							    	    							}
							    	    							else
							    	    							{
							    	    								setTargetAddress("DM Update Failed");

								    									logger.send_to_log("DM Software Deployment Failed.");

							    										// "DM Deployment Failed..." is 23 characters, hence
							    										// width minus 23 spaces of padding.
							    										StringBuffer line = new StringBuffer("DM Deployment Failed..." + StringUtil.repeat(' ', getDisplayWidth() - 23));
							    										line.append("Press any key");
							    										showLine(0, 3, line.toString(), 1, 0, 0, 3);
							    										beep(3);
							    	    								processDeviceInput(0);
							    	    							}
							    								}
							    								else
							    								{
							    									if (!isForced)
							    									{
							    										logger.send_to_log("User has decided NOT to deploy DM software.");
							    									}
							    								}
							    								
							    								DeployLoader.getInstance().releaseTransfer();
																										    								
							    								// Show the checking screen again when no update was done
							    								if (!rc)
							    								{
							    									clearScreen();
								
							    									int row = 0;
									
							    									showRow(0, row++, "TalteLor", 2);
							    									showRow(0, row++, "Checking:", 1);
							    									showRow(0, row++, "Client Settings...", 1);
							    									    									
							    									if (getAuthCount() > 0)
							    									{
							    										showRow(0, row++, "Authentication...", 1);
							    									}
							    					
							    									showRow(0, row++, "Client Software...", 1);
							    								}
															}
															else
															{
							    								setTargetAddress("Queue is Full");

							    								logger.send_to_log("DM Deployment deferred because queue is full.");

							    								rc = confirmDeployment(2, 2);
															}
														}
														else
														{
															logger.send_to_log("Device is running current DM software.");
														}
													}
													else
													{
														logger.send_to_log("Could not determine Deploy DM CRC, DM Update Unavailable.");
													}													
												}
												else
												{
													logger.send_to_log("DM Deployment is not enabled. Update Skipped.");
												}
											}
											else
											{
												logger.send_to_log("Deployment Package does not contain DM software.");
											}
										}
										else
										{
											logger.send_to_log("Client does not support DM Deployment.");
										}
									}
								}
								else
								{
									logger.send_to_log("Could not determine Deploy CRC, Update Unavailable.");
								}
							}
							else
							{
								logger.send_to_log("Deployment Files are not defined. Update Unavailable.");
							}
						}
						else
						{
							logger.send_to_log("Deployment Descriptor is not enabled. Update Skipped.");
						}
					}
					else
					{
						logger.send_to_log("Could not determine CRC or Type for this device. Update Unavailable.");
					}
				}
				else
				{
					logger.send_to_log("This device is not at least v6.2.0. Update Unavailable.");
				}
			}
			else
			{
				logger.send_to_log("*** Server is not licensed for Software Deployment ***");
			}
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Handler deploySoftware() Exception: " + e);
		}
		finally
		{
			logger.send_to_log("*** Software Deployment Processing End ***");
			// The return inside finally discards any exception from the try or catch blocks, so
			// callers only ever see rc.
			return rc;
		}
    }
	
	/**
	 * txType 0 is client, 1 is provisioning, and anything else is DM or speech DLL. confirmType 0
	 * asks yes/no, 1 is forced, and 2 is queue full. Returns true for Yes, a forced update or
	 * Quit. Returns false for No, Skip, or any exception.
	 */
	private boolean confirmDeployment(int txType, int confirmType)
	{
		boolean rc = false;
		StringBuffer deployMsg = new StringBuffer("");

		try
		{
			if (!usesDialogs())
			{
				clearScreen();
			}

			StringBuffer line = new StringBuffer(" * TalteLor *" + StringUtil.repeat(' ', getDisplayWidth() - 16));
			StringBuffer voiceMsg = new StringBuffer("TalteLor ");
			String headerText = "";
			String inputText = "";
			String pressAnyKey = "Press any key";

			if (txType == 0)
			{
				headerText = "Client Deployment";
				inputText = "New Client Software is available.";
				// " Client Deployment" is 18 characters, padded by width minus 18 so the next text
				// starts on a new row.
				line.append(" Client Deployment" + StringUtil.repeat(' ', getDisplayWidth() - 18));
				voiceMsg.append("Client Deployment is available. ");
			}
			else if (txType == 1)  	// Provisioning
			{
				headerText = "Software Provisioning";
				inputText = "New Software is available.";
				line.append("   Provisioning" + StringUtil.repeat(' ', getDisplayWidth() - 15));
				voiceMsg.append("Software Provisioning is available. ");
			}
			else
			{
				// Set Dm Deployment Headers depending on DM type
				if (isSpeechDll())
				{
					headerText = "DLL Deployment";
					inputText = "New Speech DLL is available";
					line.append(" DLL Deployment" + StringUtil.repeat(' ', getDisplayWidth() - 15));
					voiceMsg.append("VoiceDLL Deployment is available. ");
				}
				else
				{
					headerText = "DM Deployment";
					inputText = "New DM Agent Software is available";
					line.append("  DM Deployment" + StringUtil.repeat(' ', getDisplayWidth() - 15));
					voiceMsg.append("DM Agent Deployment is available. ");
				}				
			}

			line.append(" is Available" + StringUtil.repeat(' ', getDisplayWidth() - 13));

			if (!usesDialogs())
			{
				showLine(0, 0, line.toString(), 2, 0, 0, 3);
			}

			// Determine appropriate dialog based on confirmType
			if (confirmType == 0)		
			{
				inputText = inputText + "\r\n\r\n" + "Update now?";
				deployMsg = new StringBuffer(" Update now? (y/n)");
				
				if (usesDialogs())
				{
					sendDialog(headerText, inputText, "Yes", "[key=005900]", "No", "[key=004E00]");
				}
				else
				{
					showLine(0, 3, deployMsg.toString(), 1, 0, 0, 3);
				}
				
				voiceMsg.append("Press Y to update now. Press N to skip.");	
			}
			else if (confirmType == 1)	// Force deployment
			{
				inputText = inputText + "\r\n\r\n" + "Update is required.";			
				deployMsg = new StringBuffer(" Update is required" + StringUtil.repeat(' ', getDisplayWidth() - 19));
				deployMsg.append(" " + pressAnyKey);
				
				if (usesDialogs())
				{
					sendDialog(headerText, inputText, "OK", "[key=005900]", "", "");
				}
				else
				{
					showLine(0, 3, deployMsg.toString(), 1, 0, 0, 3);
				}
				
				voiceMsg.append("Update is required. " + "Press any key to continue.");
			}
			else	// Queue is full
			{
				inputText = inputText + "\r\n\r\n" + "Update Queue is Full.";
				deployMsg = new StringBuffer(" Update Queue Full" + StringUtil.repeat(' ', getDisplayWidth() - 18));
				deployMsg.append(" (S)kip or (Q)uit?");
				
				if (usesDialogs())
				{
					sendDialog(headerText, inputText, "Skip", "[key=005300]", "Quit", "[key=005100]");
				}
				else
				{
					showLine(0, 3, deployMsg.toString(), 1, 0, 0, 3);
				}
				
				voiceMsg.append("Update queue is full. Press S to skip or press Q to quit.");	
			}

			beep(3);

			// Speech output is skipped when the session id is "0".
			if (!getSessionId().equals("0"))
			{
				speakText("TTS", voiceMsg.toString());
			}
			
			String answer = "";
			int keyCode;

			// Input is read until a valid answer arrives for types 0 and 2. For a forced update,
			// the first input of any kind ends the wait.
			while(true)
			{
				processDeviceInput(0);    
				answer = String.valueOf(getInputChar());     

				// Determine the appropriate validation to be performed for dialog response
				if (confirmType == 0)   // Proceed depending on user response
				{
					// In key mode 3 with key type 4, key codes 14 to 15 count as "y" and 17 to 18
					// as "n".
					if (getKeyMode() == 3)
					{
						keyCode = getKeyCode();

						if (getKeyType() == 4)
						{
							if (keyCode >= 14 && keyCode <= 15)
							{
								answer = "y";
							}

							if (keyCode >= 17 && keyCode <= 18)
							{
								answer = "n";
							}
						}
					}

					// Answers are compared case-insensitively, so "Y" and "y" both accept.
					if (answer.toLowerCase().equals("y") || answer.toLowerCase().equals("n"))
					{
						break;
					}
				}
				else if (confirmType == 2)		// Queue is full
				{
					if (getKeyMode() == 3)
					{
						keyCode = getKeyCode();

						if (getKeyType() == 4)
						{
							// In the same mode, key codes 2 to 7 count as "s" and 12 to 17 as "q".
							if (keyCode >= 2 && keyCode <= 7)
							{
								answer = "s";
							}

							if (keyCode >= 12 && keyCode <= 17)
							{
								answer = "q";
							}
						}
					}

					if (answer.toLowerCase().equals("s") || answer.toLowerCase().equals("q"))
					{
						break;
					}
				}
				else		// Any key continues
				{
					break;
				}
			}

			StringBuffer speakMessage = new StringBuffer("");

			// Provide user feedback based on dialog option and response
			if (confirmType == 0)		
			{
				if (answer.toLowerCase().equals("y"))
				{
					showLine(0, 2, "Updating now...", 5, 0, 0, 3);
					speakMessage = new StringBuffer("Updating now.");
					rc = true;					
				}
				else
				{				 
					// Padding of three widths minus the 13 message characters clears rows 2 to 4.
					// At width 20 that is 47 spaces, 60 characters in all.
					showLine(0, 2, "Continuing..." + StringUtil.repeat(' ', getDisplayWidth() * 3 - 13), 5, 0, 0, 3);
					speakMessage = new StringBuffer("Continuing.");
				}
			}
			else if (confirmType == 1)
			{
				showLine(0, 2, "Updating now..." + StringUtil.repeat(' ', getDisplayWidth() * 3 - 15), 5, 0, 0, 3);
				speakMessage = new StringBuffer("Updating now.");
				rc = true;				
			}
			else
			{									
				if (answer.toLowerCase().equals("s"))
				{
					showLine(0, 2, "Skipping Update..." + StringUtil.repeat(' ', getDisplayWidth() * 3 - 18), 5, 0, 0, 3);
					speakMessage = new StringBuffer("Skipping update.");
				}
				else
				{				
					showLine(0, 2, "Quiting..." + StringUtil.repeat(' ', getDisplayWidth() * 3 - 10), 5, 0, 0, 3);
					speakMessage = new StringBuffer("Quiting.");
					rc = true;					
				}
			}

			if (!getSessionId().equals("0"))
			{
				speakText("TTS", speakMessage.toString());
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler Exception in deployConfirm: " + e.toString());
		}

		return rc;
	}
	
	/**
	 * Copies srcFile to destFile on the device in blockSize chunks. Returns true only if every
	 * block was fully written. The close result is logged but does not change the return value.
	 */
	private boolean sendDeploymentFile(String srcFile, String destFile, long deploySize, boolean filterFlag)
	{
		boolean rc = false;

		try
		{
			FileInputStream srcPkg = new FileInputStream(srcFile);

			byte[] buf = new byte[blockSize];

			int rcount = 0;
			int wcount = 0;
			long tcount = 0;
			boolean isError = false;
			double fileSize = deploySize;
			boolean software2Updated = false;
			int lastPercent = 0;
            
			logger.send_to_log("Start deployment file send");

			if (openFile(0, destFile, 0L, false))
			{
				while ((rcount = srcPkg.read(buf, 0, blockSize)) != -1)
				{
					wcount = writeFileData(buf, rcount, false);

					// A positive but short write is reported as disk full. Zero or negative is
					// reported with the device's error message. Either one stops the transfer.
					if (wcount <= 0 || wcount < rcount)
					{
						isError = true;

						if (wcount > 0 && wcount < rcount)
						{
							logger.send_to_log("WRITE ERROR: Device reports Disk Full");
						}
						else							
						{
							logger.send_to_log("WRITE ERROR: " + getErrorMessage());
						}
						
						logger.send_to_log("deployFile() received error response from esp_FileWrite(): '" + wcount + "'");
						break;
					}
				
					// The manifest transfer shows no progress.
					if (!destFile.equals("manifest.xml"))
					{
						tcount += rcount;

						// BlkSiz(450) * 4 = 1800
						if (deploySize == 0)
						{
							if (tcount % 1800 == 0 || rcount < blockSize)
							{
								showLine(0, 3, "Transferring " + tcount, 5, 0, 0, 3);
							}
						}
						else
						{
							// For example, 900 bytes of 18000 gives 5%. Progress is shown at 1%
							// and each multiple of 5, once per value because of lastPercent.
							int percent = (int)((tcount/fileSize) * 100);

							if (((percent % 5 == 0) || percent == 1) && (lastPercent != percent))
							{
								showLine(0, 3, "Transferring " + percent + "%", 5, 0, 0, 3);
								setDeviceName("Update " + percent + "%");
								lastPercent = percent;
							}
						}
					}
				}
			
				software2Updated = !isError;
			}
			else
			{
				logger.send_to_log("OPEN ERROR: " + getErrorMessage());
			}

			srcPkg.close();

			// wcount here is the count of the last block written.
			if (filterFlag && wcount > 0 && software2Updated)
			{
				showLine(0, 2, "Software is updated.", 5, 0, 0, 3);				
				showLine(0, 3, "Client installing...", 5, 0, 0, 3);				
			}						

			if (software2Updated)
			{
				logger.send_to_log("deployFile(): The file was successfully transferred to the device. Closing file now...");
			}
			else
			{
				logger.send_to_log("deployFile(): The file transfer to the device failed. Closing file now...");
			}

			// The file is closed on both success and failure, passing whether all blocks were
			// written.
			int closeResponse = closeFile(software2Updated, false);

			if (software2Updated)
			{
				if (closeResponse == 0)
				{
					logger.send_to_log("deployFile(): File transfer to the device was successful.");
				}
				else if (closeResponse == -1)
				{
					logger.send_to_log("deployFile(): File could not be saved to the specified folder on the device.");
				}
				else
	            {
					logger.send_to_log("deployFile(): File could not be saved to the device due to client exception or other reason.");
				}
			}

			rc = software2Updated;
			logger.send_to_log("End deployment file send");

		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Handler Exception in deployFile: " + e.toString());
		}
		finally
		{
			// Returning from finally also swallows any exception, leaving rc false.
			return rc;
		}
	}
	
	private void showErrorScreen(String errorCode, String errorText)
	{
		logger.send_to_log("Error Code: " + errorCode + ", " + errorText);

		if (usesDialogs())
		{
			String line1 = "Session Start Failed" + "\r\n\r\n" + "Code: " + errorCode;
			sendDialog("TalteLor", line1 + "\r\n" + errorText, "OK", "[key=003100]", "", "");
		}
		else
		{
			clearScreen();

			showRow(0, 0, "TalteLor", 2);
			showRow(0, 1, "Session Start Failed", 1);
			showRow(0, 2, "Code: " + errorCode, 1);
			showRow(0, 3, errorText, 1);

			showRow(0, 5, " Press any key....   ", 1);
		}

		try
		{
			// Process input from device
			if (errorText.equals("Device Group is Full") || errorText.equals("Get Config. Timeout") || errorText.equals("Device Not Allowed"))
			{
				for (int i = 0; i < 30; i++)
				{
					try
					{
						processDeviceInput(1000);
						break;
					}
					catch (SocketTimeoutException e)
					{
						continue;
					}
					catch (IOException e)
					{
						break;
					}
					catch (Exception e)
					{
						continue;
					}
				}
			}
			else
			{
				processDeviceInput(0);
			}

			disconnect(false, false, true, true);
		}
		catch (IOException e)
		{
			logger.system_out_write("TalteLor Handler IOException in errorScreen: " + e.toString());
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Handler Exception in errorScreen: " + e.toString());
		}
	}

	/**
	 * Ends every other live session in listeners whose session key equals realClientId. An empty
	 * id does nothing.
	 */
	private void exitAllSessions2(String realClientId)
	{
		if (realClientId.length() == 0)
		{
			return;
		}

		DeviceSession thread1;

		try
		{
			if (!listeners.isEmpty())
			{
				for (int i = 0; i < listeners.size(); i++ )
				{
					thread1 = (DeviceSession)listeners.elementAt(i);

					if (thread1 != null && thread1.isAlive())
					{
						// Make sure that thread1.clientId != this.clientId to avoid accidentally killing self
						if (!thread1.getClientKey().equals(clientId) && thread1.getSessionKey().equals(realClientId))
						{
							// Sessions not marked last-ok get a session-end report first, plus a
							// telnet-end report while awaiting an ack.
							if(!thread1.isLastOk())
							{
								if (thread1.isAwaitingAck())
								{
									Reporter.getInstance().sendTelnetEnd(thread1.getClientKey(), thread1.getSessionKey(), "Exit All Sessions");
								}
								
								Reporter.getInstance().sendSessionEnd(thread1.getClientKey(), thread1.getSessionKey(), thread1.getModel(), "Exit All Sessions");
								thread1.setStarted(true);							
							}
							
							logger.send_to_log("exitAllSessions() is terminating session " + thread1.getClientKey());
							// Both terminate calls are made, one after the other.
							thread1.terminate();
							thread1.terminate(false);						
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("Exception in exitAllSessions(): " + e);
		}
	}
}
