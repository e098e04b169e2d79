package com.midaro;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// Device session thread: software provisioning and the framed "AA~" commands sent to the
// device (beeps, cursor, beacon, clear screen, admin messages, app updates, device manager calls).
public final class DeviceSession extends Thread
{ 
	private ServerConnection connection;
	private long startTime; 
	private boolean closing = false;
	private boolean paused = false;
	private int deviceType = 0;
	private boolean ready = false;
	private TalteLorLogger logger = null;
	private String deviceID = "";
	private String hostName = "";
	private String modelName = "";
	private boolean initial = true;
	private TalteLorSession connection2;
	private TaclSession altSession;
	private boolean blindMode = false;
	private boolean demoMode = false;
	private MessageQueue responseQueue = new MessageQueue(); 
	private Vector listeners;
	private String statusText = ""; 
	private int bufferSize = 0;
	private boolean backgroundRefresh = false; 
	private boolean cursorEnabled = false; 
	private int retryCount = 0;
	private boolean awake = false;
	private String userLevel = "";
	private String lastMessage = "";
	private int blockSize2 = 8;
	private boolean autoReconnect = true;
	private boolean connected = false;

	// -----------------------------------------------------------------------------
	// private boolean provisionSoftware()
	//
	// Provisions software to the device using the manifest file found for it in the
	// "manifests" folder.  Returns true when the device was instructed to install,
	// or when the deferral because of a full queue was confirmed.
	// -----------------------------------------------------------------------------
	private boolean provisionSoftware()
	{
		boolean result = false;
		try
		{
			logger.send_to_log("*** Software Provisioning Processing Start ***");
			
			if (!isInactive())
			{
				logger.send_to_log("*** Device is not managed for Software Provisioning ***");
				// This returns false when isInactive() is false, before any screen update or
				// device traffic.
				return result;
			}

			setDeviceName("Checking..");

			// If the manifest file is not found, do not proceed with provisioning.
			String manifestPath = null;
			manifestPath = ManifestLoader.getInstance().findManifest(this);

			// An empty string means no manifest. A null would throw here and end in the catch
			// below with false.
			if (manifestPath.length() > 0)
			{
				logger.send_to_log("Provisioning is available for manifest '" + manifestPath + "'.");

				// Provisioning must be enabled.
				if (isVerbose())
				{
					String manifestFile = "manifests" + File.separatorChar + manifestPath + ".xml";
					File localManifest;

					// Compare the MD5 of the manifest on the device with the one on the server
					// to know if the "manifest.xml" on the device must be updated or not.
					boolean transfer = true;
					// The device is asked for the MD5 of its manifest.xml. An SLA error or TIMEOUT
					// reply still leaves transfer true, so the manifest is sent anyway.
					String hash = this.deviceManagerCall("B", 5, "~00~manifest.xml|MD5", false, 15000);
					if (hash.startsWith("~SLA error") || hash.equals("TIMEOUT"))
					{
						// If the hash (MD5) of the manifest on the device couldn't be obtained, log and proceed.
						logger.send_to_log("Could not aquire Device Manifest File Hash due to: " + hash);						
					}
					else
					{
						// If the hash (MD5) of the manifest on the device matches the manifest on the server,
						// skip the manifest transfer to the device.
						hash = hash.toUpperCase().replace('~', ' ').trim();
						// The reply comes wrapped in '~' delimiters and may be in lowercase. It is
						// stripped and uppercased above so it can match getManifestHash().
						if (hash.equals(this.getManifestHash()))
						{
							logger.send_to_log("No manifest transfer is required. The manifest on the device already matches the manifest on the server.");
							transfer = false;
						}
					}

					// ok stays true when no transfer is needed, so an unchanged manifest goes
					// straight to analysis.
					boolean ok = true;
					if (transfer)
					{
						logger.send_to_log("Transferring manifest file '" + manifestFile + "' to the device.");
						ok = false;
						localManifest = new File(manifestFile);

						// If the file is found and it is a file type and which is readable, proceed.
						if (localManifest.exists() && localManifest.isFile() && localManifest.canRead())
						{
							// Send the manifest file to the device using the deployment routine, quit on fail.
							ok = this.sendDeploymentFile(manifestFile, "manifest.xml", localManifest.length(), false);

							// If the manifest could not be sent, abort.
							if (!ok)
							{
								logger.send_to_log("Manifest file could not be transferred to the device. Provisioning Skipped.");
							}
						}
						else
						{
							logger.send_to_log("Manifest file does not exist or is not readable. Provisioning Skipped.");
						}
					}

					if (ok)
					{
						// Have the device analyze its manifest.
						logger.send_to_log("Device is analyzing manifest file...");						
						// Mode "01" only evaluates the manifest. Above 0 counts products needing
						// work, 0 means current, and a negative value is a device error code.
						int x = this.checkAppUpdates("01");
						if (x > 0)
						{
							logger.send_to_log("The manifest contains " + x + " products requiring provisioning.");
							// A transfer slot is needed before prompting. Without one the user is
							// told the queue is full (confirmDeployment mode 2), and that answer
							// becomes the result.
							if (ManifestLoader.getInstance().acquireTransfer() > 0)
							{
								ok = false;
								if (this.isSecure())
								{
									logger.send_to_log("Provisioning is mandatory.");
									ok = true;
								}
								else
								{
									logger.send_to_log("Provisioning is optional.");
								}

								setTargetAddress("Sft Prvn Prompt");
								setDeviceName("Confirming");

								// Ask the user to confirm the provisioning.
								logger.send_to_log("Confirming provisioning with user...");
								// The second argument is 1 when isSecure() makes provisioning
								// mandatory and 0 when it is optional. The queue-full branch uses
								// 2.
								if (confirmDeployment(1, ok ? 1 : 0))
								{
									setTargetAddress("Software Update");
									setDeviceName("Updating..");
									// The user acknowledged the deployment.
									if (downloadManifestFiles(manifestPath, this))
									{
										// App Update option "02" installs from the manifest.
										logger.send_to_log("Device is being instructed to install from the manifest file...");

										writeScreenLine(0, 2, "Now installing", 5, 0, 0, 3);
										writeScreenLine(0, 3, "your software...", 5, 0, 0, 3);

										// The reply count is not used here. The result becomes
										// true as soon as the install command is sent.
										checkAppUpdates("02");

										logger.send_to_log("Provisioning Complete, ending session...");

										result = true;
									}
									else
									{
										setTargetAddress("Update Failed");
										// Provisioning Failed
										logger.send_to_log("Software Provisioning Failed.");

										if (this.isKeepAlive())
										{
											sendDialog("Software Provisioning", "Software Provisioning has failed.", "OK", "[key=003100]", "", "");
										}
										else
										{
											// "Provisioning Failed.." is 21 characters, so padding
											// by the width minus 21 makes "Press any key" start
											// exactly one display width into the text. For
											// example, width 24 adds 3 spaces.
											StringBuffer temp = new StringBuffer("Provisioning Failed.." + StringUtil.repeat(' ', this.getDisplayWidth() - 21));
											temp.append("Press any key");
											writeScreenLine(0, 3, temp.toString(), 1, 0, 0, 3);
										}

										beep(3);

										processDeviceInput(0);
									}
								}
								else
								{
									if (ok == false)
									{
										// User declined a voluntary provisioning
										logger.send_to_log("User has decided NOT to provision software.");
									}
								}
								// The slot is handed back after the prompt and any download,
								// whatever the user chose.
								ManifestLoader.getInstance().releaseTransfer();
							}
							else
							{
								logger.send_to_log("Software Deployment deferred because queue is full.");
								setTargetAddress("Queue is Full");
								result = confirmDeployment(1, 2);
							}
						}
						else if (x == 0)
						{
							logger.send_to_log("All manifest products are current on the device. Provisioning Skipped.");
						}
						else
						{
							logger.send_to_log("Could not evaluate manifest on the device due to AppUpdate Error " + x + ". Provisioning Skipped.");							
						}
					}          
				}
				else
				{
					// Provisioning is not enabled
					logger.send_to_log("Provisioning Manifest is not enabled. Provisioning Skipped.");
				}
			}
			else
			{
				// No manifest file is defined for this device
				logger.send_to_log("Provisioning Manifest not found. Provisioning Unavailable.");
			}
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Handler provisionSoftware() Exception: " + ex);
		}
		finally
		{
			logger.send_to_log("*** Software Provisioning Processing End ***");
		}

		return result;
	}

	// Sends every file named by a "hiddenFileTitle" parameter of a "download" action in the
	// manifest to the device's "\temp\" folder.
	private boolean downloadManifestFiles(String manifest, DeviceSession session)
	{
		// Returns true when every listed file was sent or no files are listed. Returns false on a
		// parse failure, the first missing file or the first failed send.
		boolean result = false;
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document doc = null;				
		NodeList manNode = null;
		NodeList prodNode = null;
		NodeList actionNode = null;
		NodeList paramNode = null;
		Element prod = null;
		Element action = null;
		Element params = null;
		String localFileName = "";
		String tempLocalFileName = "";
		String remoteFileName = "";
		String tempRemoteFileName = "";
		Vector localPaths = new Vector();
		Vector remotePaths = new Vector();

		try
		{
			File localManifest = null;
			long fl = 0;							

			String filepath = "manifests" + File.separatorChar + manifest + ".xml";

			try
			{
				dbf = DocumentBuilderFactory.newInstance();

				// This statement prevents XXE/XEE threats.
				try
				{			
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (Exception ex)
				{
				}
				db = dbf.newDocumentBuilder();

				doc = db.parse(new File(filepath));
			}
			catch (Exception ex)
			{
				logger.system_out_write("provisionSoftwareDownload Parsing error: " + ex);
				return result;
			}

			// Collect the download actions of every product in the manifest.
			manNode  = doc.getElementsByTagName("manifest");
			if (manNode.getLength() == 0)
			{
				logger.send_to_log("provisionSoftwareDownload - Could not find 'manifest' node");
			}
			else
			{
				logger.send_to_log("provisionSoftwareDownload - Checking for Products...");

				// Products are searched in the whole document, not only under the manifest
				// element. The action and param lookups also match nested descendants.
				prodNode = doc.getElementsByTagName("product");

				for (int i = 0 ; i < prodNode.getLength(); i++)
				{
					prod = (Element) prodNode.item(i);

					String prodName = prod.getAttribute("name");
					actionNode = prod.getElementsByTagName("action");

					logger.send_to_log("provisionSoftwareDownload - Checking Product '" + prodName + "' for download actions...");

					for (int j = 0; j < actionNode.getLength(); j++)
					{
						action = (Element) actionNode.item(j);

						if (action.getAttribute("type").toLowerCase().equals("download"))
						{
							logger.send_to_log("provisionSoftwareDownload - Found Download for Product '" + prodName + "', checking for for hiddenFileTitle...");

							paramNode = action.getElementsByTagName("param");
							for (int k = 0; k < paramNode.getLength(); k++)
							{
								params = (Element) paramNode.item(k);

								// Parameter names are compared case-insensitively. A param with no
								// content makes getFirstChild() null, and the resulting exception
								// ends the method with false.
								if (params.getAttribute("name").toLowerCase().equals("hiddenfiletitle"))
								{
									tempLocalFileName = params.getFirstChild().getNodeValue();
									logger.send_to_log("provisionSoftwareDownload - Processing download for '" + tempLocalFileName + "'");

									// Example: manifest "m1", product "p" and title "a.cab" give
									// the local file manifests/m1/p/a.cab and the remote file
									// \temp\a.cab.
									localFileName = "manifests" + File.separatorChar + manifest + File.separatorChar + prodName + File.separatorChar + tempLocalFileName;
									remoteFileName = "\\temp\\" + tempLocalFileName;

									logger.send_to_log("provisionSoftwareDownload - Local file name = '" + localFileName + "'");
									logger.send_to_log("provisionSoftwareDownload - Remote file name = '" + remoteFileName + "'");

									localPaths.add(localFileName);
									remotePaths.add(remoteFileName);
								}
							}
						}
					}
				}
			}

			// All paths are collected before any send so the "File i of n" count is known, as in
			// "File 1 of 3...".
			if (localPaths.size() > 0)
			{			
				for (int i = 0; i < localPaths.size(); i++)
				{
					localFileName = (String) localPaths.get(i);
					tempRemoteFileName = (String) remotePaths.get(i);

					localManifest = new File(localFileName);

					if (localManifest.exists() && localManifest.isFile() && localManifest.canRead())
					{
						fl = localManifest.length();
						// Update status to Updating for (Installed/Total) files
						this.writeScreenLine(0, 2, "File " + (i+1) + " of " + localPaths.size() + "...", 5, 0, 0, 3);

						// Send the file to the device using the deployment routine, quit on fail.
						result = this.sendDeploymentFile(localFileName, tempRemoteFileName, fl, false);
						if (result)
						{
							logger.send_to_log("provisionSoftwareDownload - Local file name = '" + localFileName + "' was sent to the device as '" + tempRemoteFileName + "'.");
						}
						else
						{
							logger.send_to_log("provisionSoftwareDownload - Local file name = '" + localFileName + "' could not be sent to the device.");
							// Sending stops at the first failure, and later files are not
							// attempted.
							break;
						}
					}
					else
					{
						logger.send_to_log("provisionSoftwareDownload - Local file name = '" + localFileName + "' was not found, is not a file or cannot be read.");
						result = false;
						break;
					}
				}
			}
			else
			{
				// A manifest with no download parameters counts as success.
				result = true;
			}
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Handler Exception in deployFile: " + ex.toString());
		}

		return result;
	}

	// -----------------------------------------------------------------------------
	// public void adminMessage(String message)
	// -----------------------------------------------------------------------------
	// Group "AdminMessage"
	// esp_AdminMessage() formats the message text and sends it to the device
	// with the "~27~" command.
	// -----------------------------------------------------------------------------
	public void adminMessage(String message)
	{
		logger.send_to_log("esp_AdminMessage(" + message + ")");

		message = FieldTextFormatter.format(message, this.getDeviceKey().trim(), this.getHostKey(), this.getEnvironment(), this.getUserId(), this.getMode(), this.getDeviceModelName(), logger, getOutputFields());
		message = this.substituteUserVariables(message);
		StringBuffer cl = new StringBuffer(14);
		// Each replace starts at the buffer's current length, so it appends and its end index is
		// ignored. The constructor capacity does not pre-fill the buffer. A piece of the wrong
		// width moves the next start past the end, which throws StringIndexOutOfBoundsException,
		// or moves it into earlier text. Example: sequence 7 and message "Hi" give
		// "AA~007~27~002~Hi~".
		cl.replace(0, 2, "AA~");
		cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.getSequence()), 3));
		cl.replace(6, 9, "~27~");
		// The length is taken after formatting and substitution, so it counts the text actually
		// sent. More than 999 characters does not fit the three-digit field.
		cl.replace(10, 12, StringUtil.right("000" + Integer.toString(message.length()),3));
		cl.replace(13, 13, "~");

		sendString(cl.toString() + message + "~");
	}             

	// -----------------------------------------------------------------------------
	// public int checkAppUpdates(String mode)
	// -----------------------------------------------------------------------------
	// Group "AppUpdate"
	// esp_AppUpdate() checks and or installs available Updates for applications.
	// Returns the number of products requiring updates, a negative error code,
	// or 0 when current or on failure.
	// -----------------------------------------------------------------------------
	public int checkAppUpdates(String mode)
	{
		int result = 0;
		try
		{

			logger.send_to_log("esp_AppUpdate()");
			StringBuffer cl = new StringBuffer(13);
			cl.replace(0, 2, "AA~");
			cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.getSequence()), 3));
			cl.replace(6, 9, "~46~");

			// mode must be exactly two characters. With "1" the buffer stays at 11 characters, the
			// replace at 12 throws, and the method returns 0. With "001" the '~' ends up before
			// the last character.
			cl.replace(10, 11, mode);
			cl.replace(12, 12, "~");

			sendString(cl.toString());

			int time = 10000;
			// A timeout here and any other failure both leave the result at 0.
			if (mode.equals("02"))
			{
				// the install command waits for a shorter time
				time = 1000;
			}
			byte[] responseBytes = this.awaitServiceResponse("46", time, false);
			// Only a reply starting "AB" with service "46" at offsets 7 and 8 is accepted. The two
			// characters at 10 and 11 hold the signed result, so codes run from -9 to 99. A reply
			// shorter than 12 bytes, or one with non-digits there, throws and returns 0, the same
			// as "all current".
			if ((responseBytes[0] == 65) && (responseBytes[1] == 66) && (responseBytes[7] == 52) && (responseBytes[8] == 54))
			{

				String codeStr = new String(responseBytes,10,2);
				result = Integer.parseInt(codeStr);		
				if (result >= 0)
				{
					logger.send_to_log("esp_AppUpdate() completed with " + result + " product updates required.");
				}
				else
				{
					logger.send_to_log("esp_AppUpdate() received error return code: '" + result + "'");
				}
			}
			else
			{
				logger.send_to_log("esp_AppUpdate() received unexpected response: '" + new String(responseBytes) + "'");
			}
		}
		catch (IOException ex)
		{
			logger.system_out_write("TalteLor Handler IOException in esp_AppUpdate(): " + ex);
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Handler exception in esp_AppUpdate(): " + ex);
		}
		return result;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// public String deviceManagerCall(String servicecode, int xl, String parameters, boolean async, int timeoutMS)
	// ----------------------------------------------------------------------------------------------------------------
	// Group "esp_DM_Service"
	// esp_DM_Service() calls a device manager service on the device.  Responses that
	// continue in further parts are requested again and concatenated.
	// ----------------------------------------------------------------------------------------------------------------
	public String deviceManagerCall(String servicecode, int xl, String parameters, boolean async, int timeoutMS)
	{
		String result = "";
		try
		{

			logger.send_to_log("esp_DM_Service()");
			int xr = 0;
			byte[] responseBytes = null;
			StringBuffer cl; 
			String xt = "1";
			responseQueue.clear();

			do
			{
				cl = new StringBuffer(16);
				cl.replace(0, 2, "AA~");
				cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.getSequence()), 3));
				cl.replace(6, 9, "~44~");

				cl.replace(10, 10, xt);
				cl.replace(11, 11, "~");
				// servicecode must be exactly one character, or the '~' added next lands inside
				// it.
				cl.replace(12, 12, servicecode);
				cl.replace(13, 13, "~");
				// xl is sent as two digits, so it must be 0 to 99.
				cl.replace(14, 15, StringUtil.right("00" + Integer.toString(xl),2));
				if (!parameters.startsWith("~")) { cl.append('~'); }
				cl.append(parameters);
				if (!parameters.endsWith("~")) { cl.append('~'); }

				this.sendString(cl.toString());
				// Flag "1" starts a call. Flag "2" asks for the next part of a continued reply.
				xt = "2";

				responseBytes = this.awaitServiceResponse("44", timeoutMS, async);
				// A reply of 12 bytes or fewer is returned raw and ends the loop.
				if (responseBytes.length > 12)
				{
					if ((responseBytes[0] == 65) && (responseBytes[1] == 66) && (responseBytes[2] == 126))
					{
						// A '1' (byte 49) at offset 10 marks a continued reply and makes the loop
						// ask for the next part. This flag is read only from frames that begin
						// with "AB~".
						xr = responseBytes[10] == 49 ? 1 : 0;
					}

					int rbl = responseBytes.length;

					if ((responseBytes[rbl-1] == 126) && (responseBytes[rbl-3] == 126))
					{
						// the response ends with '~', the encryption type and '~'
						int et = responseBytes[rbl-2] & 0xFF;
						if ((this.getEncryptionMode() == 1) && (et > 0))
						{
							// decryption
							byte v = this.getKeyBytes()[et % this.blockSize2];
							for (int i = 12; i < rbl-3; i++)
							{
								responseBytes[i] = (byte)((responseBytes[i] & 0xFF) ^ (v & 0xFF));
							}
						}
					}
					if (result.length() == 0)
					{
						// The first part is read from offset 11 and continuation parts from offset
						// 12. Both stop before the encryption type byte, so each part keeps the
						// '~' at rbl-3. Example: a 40-byte first reply gives 27 characters, bytes
						// 11 to 37.
						result = new String(responseBytes, 11, rbl-13);
					}
					else
					{				
						result += new String(responseBytes, 12, rbl-14);
					}
				}
				else
				{
					result = new String(responseBytes);
					logger.send_to_log("esp_DM_Service() received unexpected response: '" + result + "'");
					xr = 0;
				}				
			}
			while (xr != 0);
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Handler Exception in esp_DM_Service: " + ex.toString());
			result = "~Error - Exception in esp_DM_Service() call: " + ex.toString() + "~";
		}
		return result;
	}

	// -----------------------------------------------------------------------------
	// public void beacon(String details)
	// -----------------------------------------------------------------------------
	// Group "Beacon"
	// esp_Beacon() sends the details to the device with the "~63~" command.
	// -----------------------------------------------------------------------------
	public void beacon(String details)
	{
		logger.send_to_log("esp_Beacon()");

		StringBuffer cl = new StringBuffer(14);
		cl.replace(0, 2, "AA~");
		cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.getSequence()), 3));
		cl.replace(6, 9, "~63~");
		// The details length is sent in three digits, so more than 999 characters does not fit.
		cl.replace(10, 12, StringUtil.right("000" + Integer.toString(details.length()),3));
		cl.replace(13, 13, "~");

		sendString(cl.toString() + details + "~");
	}             

	// ----------------------------------------------------------------------------------------------------------------
	// public void beep(int level)
	// public void beep(String s)
	// ----------------------------------------------------------------------------------------------------------------
	// Group "Beep"
	public static final int DEFAULT_MODE = 1;
	public void beep(int level)
	{
		switch (level)
		{
		case 1: logger.send_to_log("esp_Beep(" + level + ") SHORT"); break; 
		case 2: logger.send_to_log("esp_Beep(" + level + ") LONG"); break; 
		case 3: logger.send_to_log("esp_Beep(" + level + ") DOUBLE"); break; 
		case 4: logger.send_to_log("esp_Beep(" + level + ") VIBRATE"); break; 
		// Any level outside 1 to 4 is sent as 2. Example: level 3 with sequence 5 gives
		// "AA~005~15~3~".
		default: logger.send_to_log("esp_Beep(" + level + ") INVALID - defaulting to LONG."); level = 2;
		}

		StringBuffer cl = new StringBuffer(12);
		cl.replace(0, 2, "AA~");
		cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.getSequence()), 3));
		cl.replace(6, 9, "~15~");

		cl.replace(10, 10, Integer.toString(level));
		cl.replace(11, 11, "~");

		sendString(cl.toString());
	}

	public void beep(String s)
	{
		logger.send_to_log("esp_Beep(" + s + ")");
		int level = 1;
		if (s.toLowerCase().equals("long")) { level = 2; }
		else
			if (s.toLowerCase().equals("double")) { level = 3; }
			else
				if (s.toLowerCase().equals("vibrate")) { level = 4; }
				else
					if (s.contains(".") && !s.contains("~"))
					{
						// this must be a sound file now
						StringBuffer cl = new StringBuffer();
						cl.append("AA~");
						cl.append(StringUtil.right("000" + Integer.toString(this.getSequence()), 3));
						cl.append("~15~");
						cl.append(s);
						cl.append("~");

						sendString(cl.toString());

						return;
					}

		this.beep(level);
	}


	// ----------------------------------------------------------------------------------------------------------------
	// public void clearScreen()
	// ----------------------------------------------------------------------------------------------------------------
	// Group "ClearScreen"
	// esp_ClearScreen() sends the "AA~<sequence number>~12~" command to the device
	// so that the device display screen is cleared.
	public void clearScreen()
	{
		logger.send_to_log("esp_ClearScreen()");
		// The capacity 10 matches the length of "AA~nnn~12~".
		StringBuffer cl = new StringBuffer(10);
		cl.replace(0, 2, "AA~");
		cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.getSequence()), 3));
		cl.replace(6, 9, "~12~");

		sendString(cl.toString());
	}

	// ------------------------------------------------------------------------------
	// public void setCursor(int x, int y, int mode)
	// ------------------------------------------------------------------------------
	// Group "Cursor"
	// Positions the cursor on the device with the "AA~<sequence number>~17~" command.
	// Columns above 99 are sent as hex after adding 100; mode must be 1, 2 or 3
	// (anything else becomes 3).  When enabled, the host cursor position is appended.
	//
	public void setCursor(int x, int y, int mode) 
	{
		logger.send_to_log("esp_Cursor()");
		try
		{
			if ((mode != 1) && (mode != 2) && (mode != 3)) { mode = 3; }
			StringBuffer cl = new StringBuffer(25);
			cl.replace(0, 2, "AA~");
			cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.getSequence()), 3));
			cl.replace(6, 9, "~17~");

			// Columns above 99 have 100 added and are sent as two hex digits. For example, 120
			// becomes 220, which is sent as "DC".
			if (x > 99) // value above 99 is sent as a hex value
			{	
				x += 100;
				cl.replace(10, 11, StringUtil.right("  " + Integer.toHexString(x).toUpperCase(), 2));
			}
			else
			{
				cl.replace(10, 11, StringUtil.right("00" + Integer.toString(x), 2));
			}
			cl.replace(12, 12, "~");

			// The row is sent as two decimal digits, so it must be 0 to 99.
			cl.replace(13, 14, StringUtil.right("00" + Integer.toString(y), 2));
			cl.replace(15, 15, "~");

			cl.replace(16, 16, StringUtil.right(Integer.toString(mode),1));
			cl.replace(17, 17, "~");

			// The host cursor column (3 digits) and row (2 digits) are appended only when enabled
			// and the terminal's presentation space exists. Otherwise only the first 18 characters
			// are sent, ending after the mode.
			if (this.cursorEnabled && (connection2 != null) && (connection2.getTerminal() != null) && (connection2.getTerminal().GetPS() != null))
			{
				cl.replace(18, 20, StringUtil.right("000" + Integer.toString(connection2.getTerminal().GetPS().GetCursorCol()), 3));
				cl.replace(21, 21, "~");
				cl.replace(22, 23, StringUtil.right("00" + Integer.toString(connection2.getTerminal().GetPS().GetCursorRow()), 2));
				cl.replace(24, 24, "~");

				sendString(cl.toString());
			}
			else
			{
				sendString(cl.substring(0, 18));
			}
		}
		catch(Exception ex) 
		{ 
			logger.system_out_write("TalteLor Handler exception in esp_Cursor(): " + ex); 
		} 
	}

	// ----------------------------------------------------------------------------------------------------------------
	// public boolean deviceCommand(String args)
	// ----------------------------------------------------------------------------------------------------------------
	// Group "DeviceCmd"
	// Sends a device command with the "~25~" command.  The command "08" instead
	// resends all device settings.
	//
	// -----------------------------------------------------------------------------------------------------------
	public boolean deviceCommand(String args)
	{
		boolean result = false;
		try
		{
			// "08" is never sent to the device. It re-runs processClientSettings, and only when
			// isAwaitingAck() is true.
			if (args.equals("08"))
			{
				if (this.isAwaitingAck())
				{
					logger.send_to_log("esp_DeviceCmd() is resending all device settings");
					result = this.processClientSettings(false);
				}
				else
				{
					logger.send_to_log("esp_DeviceCmd() cannot resend all device settings at this time, session is not active.");
				}
			}
			else
			{
				logger.send_to_log("esp_DeviceCmd(" + args + ")");
				StringBuffer cl = new StringBuffer(13);
				cl.replace(0, 2, "AA~");
				cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.getSequence()), 3));
				cl.replace(6, 9, "~25~");

				// args is padded with spaces and cut to two characters, so "5" becomes "5 ".
				cl.replace(10, 11, StringUtil.left(args + "  ",2));
				cl.replace(12, 12, "~");
				sendString(cl.toString());
				result = true;
			}
		}
		catch(Exception ex) 
		{ 
			logger.system_out_write("TalteLor Handler exception in esp_DeviceCmd(): " + ex); 
		}
		return result;
	}

	// -----------------------------------------------------------------------------
	// public void disconnect(boolean code2, boolean code3, boolean block, boolean connAlert)
	// -----------------------------------------------------------------------------
	// Group "Disconnect"
	// esp_Disconnect() sends the "AA~<sequence number>~16~" command to the device
	// so that the device knows to end the session.  code2 and code3 select the
	// disconnect codes 2 and 3 (otherwise 1).
	public void disconnect(boolean code2, boolean code3, boolean block, boolean connAlert)
	{
		try
		{
			logger.send_to_log("esp_Disconnect()");
			int code = 1;
			if (code2) { code = 2; } 
			// When both flags are set, code3 wins over code2.
			if (code3) { code = 3; }

			StringBuffer cl = new StringBuffer(14);
			cl.replace(0, 2, "AA~");
			cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.getSequence()), 3));
			cl.replace(6, 9, "~16~");
			cl.replace(10, 10, Integer.toString(code));
			cl.replace(11, 11, "~");

			// The last field is '1' when connAlert is set and '0' otherwise.
			if (connAlert) { cl.replace(12, 12, "1"); }
			else { cl.replace(12, 12, "0"); }
			cl.replace(13, 13, "~");

			sendString(cl.toString());

			// wait 333 ms after sending the command
			sleep(333); 
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Handler exception in esp_Disconnect(): " + ex);
		}
		finally
		{
			// This runs even if sending fails, so the blocked state always follows the block
			// argument.
			setBlocked(block);
		}
	}

}
