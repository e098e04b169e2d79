package com.midaro;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import com.beldara.agent.EvolveConfiguration;

class FileTransfer extends Thread {
	
	private TalteLorLogger logger = null;
	private ServerSocket serverSocket;
	private int port = 0;
	private String path = "";
	private long expectedCrc = 0;			// expected CRC value of the file, 0 if unknown
	private String backupPath = "";			// secondary path: copy destination or target path on the device
	private String mode = "";
	private DeviceSession device = null;	
	private static int chunkSize = 450; // chunk size for writes to the device
	private int bufferSize = 1024;			// sets the buffer size for receiving or sending files to the admin
	
	public FileTransfer(TalteLorLogger logger_in, String mode_in, int port_start, int port_end)
	{
		logger = logger_in;
		mode = mode_in;
		
		try
		{
			// no server socket is opened for the D and R modes
			if (!mode.equals("D") && !mode.equals("R"))
			{
				if (port_start == 0 && port_end == 0)
				{
					logger.send_to_log("FileTransfer requesting random TCP port");
					serverSocket = new ServerSocket(0);
				}
				else
				{
					logger.send_to_log("FileTransfer attempting to open a socket on a TCP port between " + port_start + " and " + port_end);
					for (int x = port_start; x <= port_end; x++)
					{
						try
						{
							serverSocket = new ServerSocket(x);
							break;
						}
						catch (BindException be)
						{
							// port in use, try the next one and fall back to a random port at the limit
							if (be.getMessage().toLowerCase().indexOf("in use") >= 0)
							{
								if (x < port_end)
									continue;
								logger.system_out_write("FileTransfer could not Create Socket - No further ports available between " + port_start + " and " + port_end + ", attempting random port");
								serverSocket = new ServerSocket(0);
							}
							else
								logger.system_out_write("FileTransfer Bind Exception on Port " + x + " - " + be);
						}
						catch (SocketException se)
						{
							logger.system_out_write("FileTransfer Socket Exception on Port " + x + " - " + se);
						}
						catch (UnknownHostException ue)
						{ 
							logger.system_out_write("FileTransfer Unknown Host Exception - " + ue);
							break;
						}
					}
				}
				setPort(serverSocket.getLocalPort());
				logger.send_to_log("FileTransfer started and will be listening on port " + getPort());
			}
			else
			{
				logger.send_to_log("FileTransfer Delete Processing ready");
			}
		}
		catch (IOException ioe)
		{
			logger.system_out_write("TalteLor Utility IOException in FileTransfer(): " + ioe);
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer(): " + e);
		}
	}
	
	@Override
	public void run()
	{
		try
		{			
			logger.send_to_log("Waiting for Administrator connection");
			serverSocket.setSoTimeout(5000);
	        Socket fileSocket = serverSocket.accept();
	        fileSocket.setTcpNoDelay(true);
	        logger.send_to_log("Administrator connection accepted");
			
	        // binary file transfers to admin and back
	    	if (mode.equals("G")) // get from server
				sendFile(fileSocket,false); 
			if (mode.equals("A")) // send to server
				receiveFile(fileSocket,true);
			
			// binary transfers for devices
			if (mode.equals("B"))
				sendFile(fileSocket,true); // copy file to backup from server
			else if (mode.equals("S")) // screenmap file
				receiveFileForDevice(fileSocket);
			else if (mode.equals("P")) // send file to overwrite current config files (ESPSystem, etc)
				receiveFile(fileSocket,false); 
			else if (mode.equals("DP")) // send full copy file to device
				sendToDevice(fileSocket);
			else if (mode.equals("DG")) // get copy file from device
				receiveFromDevice(fileSocket);	
			else if (mode.equals("Z")) // compressed package file from administrator
				receivePackage(fileSocket);
			else if (mode.equals("M")) // local manifest file copy
				sendFile(fileSocket,false);
			else if (mode.equals("N")) // push manifest to server
				receiveManifest(fileSocket);
			else if (mode.equals("O")) // delete manifest directory from server
				removeManifest(fileSocket);
			else if (mode.equals("MP")) // receive device file push
				receiveFileForDevice(fileSocket);
			else if (mode.equals("MG")) // send requested file to device
			{
				setPath(getPath().replace('\\', File.separatorChar)); // convert backslashes to the platform separator
				long crc = EspUtility.getFileChecksum(getPath());
				sendStatus(fileSocket,"FILE CRC:" + Long.toString(crc)); // send the checksum of this file
				sendFile(fileSocket,false);	
			}
	    	
	    	// close the sockets
			fileSocket.close();
			serverSocket.close();
		}
		catch (IOException ioe)
		{
			logger.system_out_write("TalteLor Utility IOException in FileTransfer.run(): " + ioe);
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.run(): " + e);
		}
		finally
		{
			EspUtility.closeQuietly(serverSocket);
		}
	}
	
	public void setBufferSize(int buffSize)
	{
		bufferSize = buffSize;
	}
	
	private boolean backupFile(String filepath)
	{
		boolean copy_complete = false;
		
		try 
		{
			// rename the file to a time-stamped backup name
			SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyyMMddHHmmss");
			String date_suffix = dateformat1.format(new Date());
			String filename = StringUtil.left(filepath, filepath.length() - 3); // cut extension
			
			String new_filepath = filename + date_suffix + ".xml";
		
			File old_file = new File(filepath);
			File new_file = new File(new_filepath);
			copy_complete = old_file.renameTo(new_file);
		} 
		catch (Exception e) 
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.fileBackup(): " + e);
		}
		return copy_complete;
	}
	
	private void cleanupBackups(String filepath)
	{
		try 
		{			
			File main_file = new File(filepath);
			String name = main_file.getName();
			final String truncname = StringUtil.left(name, name.length() - 4); // chop off the extension
			File dir = main_file.getParentFile();

			int policyCount = 0;
			int backupCount = 0;
			do
			{
				File[] files2 = dir.listFiles
				(
				   new FilenameFilter()
				   {
					   @Override
					   public boolean accept(File dir, String name)
					   {
					      return name.startsWith(truncname);
					   }
				   }
				);

				File oldestFile = new File("dummy"); // placeholder with last modified date of 0 year 1970
				backupCount = 0;
				for (int ii = 0; ii < files2.length; ii++)
				{
					File testFile = files2[ii];
					
					// skip main file in count
					if (testFile.getName().equals(main_file.getName()))
						continue;
					
					backupCount++;
					
					if (oldestFile.lastModified() == 0 || 
					    oldestFile.lastModified() > testFile.lastModified())
					{
						oldestFile = testFile;
					}
				}
				// keep at most ten backups
				if (backupCount > 10)
					oldestFile.delete();
				
				policyCount++;
			}
			while (backupCount > 10 && policyCount < 3);
		} 
		catch (Exception e) 
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.fileBackupCleanup(): " + e);
		}
	}
	
	private boolean copyFile(String infilePath, String outfilePath, boolean progress_listen, Socket fileSocket)		
	{

		boolean copy_completed = false;
		long total_data_sent = 0;
		long total_sends = 0;
		InputStream in = null;
		OutputStream out = null;
		
		try
		{
	    	in = new BufferedInputStream(new FileInputStream(infilePath));
	    	out = new BufferedOutputStream(new FileOutputStream(outfilePath));
			
	    	byte[] buffer = new byte[8192];
	 
	    	int nobytes = in.read(buffer);
	 
	    	while(nobytes >= 0) 
	    	{
	    		if (progress_listen) // report progress every 100 chunks
	    		{
	    			total_data_sent += nobytes;
	    			total_sends++;
	    			
	    			// transmit number of bytes received to administrator for status
	    			if (total_sends % 100 == 0)
	    				sendStatus(fileSocket,"DATA SENT: " + Long.toString(total_data_sent));
	    		}
	    		out.write(buffer, 0, nobytes);
	    		nobytes = in.read(buffer);
	    	}
	 
	    	in.close();
	    	out.close();
	    	copy_completed = true;
		}
		catch (Exception e) 
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.fileCopy(): " + e);
		}
		finally
		{
			EspUtility.closeQuietly(in);
			EspUtility.closeQuietly(out);
		}
		return copy_completed;
	}
	
	public boolean deleteFile(String filepath)
	{
		boolean delete_completed = false;
		try
		{
			File oFile = new File(filepath);
			if (oFile.delete())
				logger.send_to_log("fileDelete() has deleted '" + filepath + "'");
			else
				logger.send_to_log("fileDelete() did not delete '" + filepath + "'");
			delete_completed = true;
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.fileDelete(): " + e);
		}
		return delete_completed;
	}
	
	private void receiveFromDevice(Socket fileSocket)
	{
		try
		{
			// open output file on server from read file on device
			if (getDevice().openFile(2,getBackupPath(),0,true)) // open file to get from device to server (open mode 2)
			{
				// then get the file length from device
				sendStatus(fileSocket,"FILE LENGTH: " + Long.toString(getDevice().getLastActivity()));

				// then copy the file from device
				int copy_code = getDevice().readFile(getPath(),true,fileSocket,false); // get the file from the device into the local copy file
				getDevice().closeFile(true,true); // close file on device
				
				// if it was success, push the created copy file to the administrator
				if (copy_code >= 0)
				{
					// send the created copy file
					sendFile(fileSocket,false);
					
					// then delete the copy file
					deleteFile(getPath());
				}
				else
				{
					sendStatus(fileSocket,"READ ERROR: " + getDevice().getLastError()); // send status message
					fileSocket.close();
					serverSocket.close();	
				}
			}
			else
			{
				sendStatus(fileSocket,"OPEN ERROR: " + getDevice().getLastError()); // send status message
				fileSocket.close();
				serverSocket.close();	
			}
		}
		catch (Exception e) 
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.fileDeviceReceive(): " + e);
		}
	}

	private void sendToDevice(Socket fileSocket)
	{
		String devicePath = "";
		String deviceBackupPath = "";

		devicePath=getPath(); // server path of the temporary copy received from the administrator
		deviceBackupPath=getBackupPath(); // target path of the file on the device

		try
		{
			
		    	// pull the file to a temp local copy on the server then push it out to the device
				logger.send_to_log("fileDeviceSend(): Receiving file '" + devicePath + "' from administrator");
				if (receiveFileForDevice(fileSocket)) // receives the file and verifies it on the server
				{
					// wait for device reconnection on admin file socket
					logger.send_to_log("fileDeviceSend(): Waiting for administrator reconnection...");
			        fileSocket = serverSocket.accept();
			        
					// now transfer file from server to the device path given as target
					logger.send_to_log("fileDeviceSend(): Sending file '" + deviceBackupPath + "' to the device...");
					BufferedInputStream in = new BufferedInputStream(new FileInputStream(devicePath),chunkSize);
					InputStream fileSocketIn = fileSocket.getInputStream();
		
					byte[] buffer = new byte[chunkSize];
					int nobytes = 0;
					long total_data_sent = 0;
					int total_chunks = 0;
					boolean device_copy_completed = false;
					boolean devicefile_write_error = false;
					
					// open device file write - open mode 0
					if (getDevice().openFile(0,deviceBackupPath,0,true))
					{  
						// write the file to the device in chunks
						while((nobytes = in.read(buffer, 0, chunkSize)) != -1)
						{
							// check if abort received
							if (fileSocketIn.available() > 0)
							{
								sendStatus(fileSocket,"WRITE ERROR: Transfer Cancelled");
								devicefile_write_error = true;
								break;
							}
						
							int bytes_written = getDevice().writeFileData(buffer, nobytes,true);
							if (bytes_written <= 0 || bytes_written < nobytes) // write error on device
							{
								if (bytes_written > 0 && bytes_written < nobytes) // disk full error on device
									sendStatus(fileSocket,"WRITE ERROR: Device reports Disk Full");
								else
									sendStatus(fileSocket,"WRITE ERROR: " + getDevice().getLastError()); // send status message
								fileSocket.close();
								serverSocket.close();
								logger.send_to_log("fileDeviceSend() received error response from esp_FileWrite(): '" + bytes_written + "'");
								devicefile_write_error = true;
								break;
							}
							total_data_sent += nobytes;
							total_chunks++;

							// transmit number of bytes received to administrator for progress meter status update
							if (total_chunks % 10 == 0) // report progress every 10 chunks
								sendStatus(fileSocket,"DATA SENT: " + Long.toString(total_data_sent));
						}
						// the copy is complete only if no write failed
						if (devicefile_write_error == false)
							device_copy_completed = true;
					}
					else
					{
						sendStatus(fileSocket,"OPEN ERROR: " + getDevice().getLastError()); // send status message
						fileSocket.close();
						serverSocket.close();
					}
					
					// report the outcome before closing the device file
					if (device_copy_completed)
					{
						logger.send_to_log("fileDeviceSend(): The file was successfully transferred to the device. Closing file now...");
					}
					else
					{
						logger.send_to_log("fileDeviceSend(): The file transfer to the device failed. Closing file now...");	
					}
					
					// close the device file, passing whether the write succeeded
					int closefile_code = this.getDevice().closeFile(device_copy_completed,true);
					if (device_copy_completed)
					{
						if (closefile_code == 0)
						{
							logger.send_to_log("fileDeviceSend(): File transfer to the device was successful.");
							sendStatus(fileSocket,"XFER COMPLETE: 0");
						}
						else if (closefile_code == -1)
						{
							logger.send_to_log("fileDeviceSend(): File could not be saved to the specified folder on the device.");
							sendStatus(fileSocket,"WRITE ERROR: File could not be saved to the specified folder on the device.");
						}
						else
						{
							logger.send_to_log("fileDeviceSend(): File could not be saved to the device due to client exception or other reason.");
							sendStatus(fileSocket,"WRITE ERROR: File could not be saved to the device due to client exception or other reason.");
						}
					}
					
					// cleanup all streams after final status has been sent
					fileSocketIn.close();
					in.close();
					
					deleteFile(devicePath); // xfer the file to the device then delete it from the server
				}
				else
				{
					logger.send_to_log("fileDeviceSend() could not receive file from administrator for device");
				}
		}
		catch (IOException ioe)
		{
			logger.system_out_write("TalteLor Utility IOException in fileDeviceSend(): " + ioe);
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in fileDeviceSend(): " + e);
		}
	
	}
	
	private void sendFile(Socket fileSocket, boolean progress_listen) 
	{	
		FileInputStream attachmentInputStream = null;
		try
		{
			String filepath = getPath();
			File myFile = new File(filepath);
			if (myFile.exists())
			{
				if (myFile.canRead())
				{
					// copy to the destination file with progress monitoring
					if (progress_listen)
					{
						String outpath = getBackupPath();
						logger.send_to_log("Copying from server file '" + filepath + "' to admin file '" + outpath + "'");
			
				    	sendStatus(fileSocket,"FILE LENGTH: " + Long.toString(myFile.length()));
				    	if (copyFile(filepath,outpath,true,fileSocket))
				    	{
				    		sendStatus(fileSocket,"XFER COMPLETE: File copy completed.");
				    		logger.send_to_log("File copy completed.");
				    	}
				    	else
				    	{
				    		sendStatus(fileSocket,"READ ERROR: File copy failed.");
				    		logger.send_to_log("File copy failed.");
				    	}
					}
					else // copy the file directly to the admin bypassing intermediate file processing
					{
						logger.send_to_log("Sending file " + filepath);
				    	sendStatus(fileSocket,"FILE LENGTH: " + Long.toString(myFile.length()));
				    	
						DataInputStream dis = new DataInputStream(new BufferedInputStream(fileSocket.getInputStream()));
						OutputStream fileOut = fileSocket.getOutputStream();
						attachmentInputStream = new FileInputStream(filepath);			
		
						byte[] buffer1 = new byte[bufferSize];
						int nobytes = attachmentInputStream.read(buffer1);
		
						while(nobytes != -1) 
						{
							fileOut.write(buffer1,0,nobytes);
		
							fileOut.flush();
							dis.readByte();
							nobytes = attachmentInputStream.read(buffer1);
						}
						logger.send_to_log("File Send complete");
						attachmentInputStream.close();
					}
					
					// if this was a screen dump or TalteLor Remote Support screen map, delete this file after transfer
			    	if (filepath.indexOf("ScreenDump") >= 0 ||
			    		filepath.indexOf("TalteLorScreenMap") >= 0)
					{
						deleteFile(filepath);
					}
				}
				else
				{
					// report the file error
					logger.send_to_log("File is not readable");
					sendStatus(fileSocket,"OPEN ERROR: File is not readable.");
				}
			}
			else
			{
				// report the file error
				logger.send_to_log("Could not open file");
				sendStatus(fileSocket,"OPEN ERROR: File does not exist.");
			}
	    	fileSocket.close();
			serverSocket.close();	
		}
		catch (IOException ioe)
		{
			logger.system_out_write("TalteLor Utility IOException in FileTransfer.fileSend(): " + ioe);
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.fileSend(): " + e);
		}
		finally
		{
			EspUtility.closeQuietly(attachmentInputStream);
		}
	}
	
	private void sendStatus(Socket fileSocket, String message) 
	{
		try
		{
			OutputStream fileOut = fileSocket.getOutputStream();
			StringBuffer send_buff = new StringBuffer();
			String unit_id = "0B"; // unit id field of the status packet
			send_buff.append("A9~");
			send_buff.append(unit_id);
			send_buff.append("~");
			send_buff.append(message);
			send_buff.append("~");
			byte[] send_bytes = send_buff.toString().getBytes();
			fileOut.write(send_bytes, 0, send_bytes.length);
			fileOut.flush();
	
			Thread.sleep(100); // brief pause after each status packet
		}
		catch (IOException ioe)
		{
			logger.system_out_write("TalteLor Utility IOException in FileTransfer.fileSendStatus(): " + ioe);
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.fileSendStatus(): " + e);
		}
	}
	
	private void receiveFile(Socket fileSocket, boolean saveForMagic)
	{
		try
		{			
			String filename = getPath();
			File myFile = new File(filename);
			
			// create temp file for writing copy of new xml file sent by TalteLor Admin
			File tempFile = File.createTempFile("config",".tmp", new File("config"));
						
			if (myFile.exists() && myFile.canWrite() && tempFile.canWrite())
			{
		 		// spool the communication until the end of the file and the socket closes
				InputStream fileIn = fileSocket.getInputStream();
				
				// create output stream on temporary file for writing
		    	FileOutputStream attachmentOutputStream = new FileOutputStream(tempFile);			
				try
				{
		
				byte[] buffer1 = new byte[bufferSize];
				int nobytes = 0;
	
				nobytes = fileIn.read(buffer1);
	
				while(nobytes != -1) 
				{
					attachmentOutputStream.write(buffer1,0,nobytes);
					nobytes = fileIn.read(buffer1);
				}
				logger.send_to_log("File Receive complete");
				fileSocket.close();
				serverSocket.close();
				}
				catch (IOException ioe)
				{
					attachmentOutputStream.close();
					throw ioe;
				}
	
				// flush stream buffers to file and close the stream
				attachmentOutputStream.flush();
				attachmentOutputStream.close();
				
				// attempt xml parse sequence to validate before overwriting current xml file (see below)
		    	try
		    	{
		    		// verify xml file integrity by parsing, skip parsing for screenmaps
		    		if (!filename.endsWith("screenmaps.xml"))
		    		{
			    		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			            try 
			            { 
			            	// disallow DOCTYPE declarations to block XXE
			                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); 
			             } 
			             catch (Exception e) { }
			            factory.newDocumentBuilder().parse(tempFile);
			            logger.send_to_log("File Receive Parsing complete");
		    		}

			    	// rename the existing config file to a time-stamped backup name before replacing it
					if (backupFile(filename))
			    	{
						// now move the temp file that was just transferred and parsed into place as the configuration file
						if (!tempFile.renameTo(myFile))
						{
							if (copyFile(tempFile.getPath(), filename, false, null))
								tempFile.delete();
							else
								logger.system_out_write("TalteLor Utility File Receive error: Could not move the new file into place.");
						}
						cleanupBackups(filename);
			            logger.send_to_log("File Receive Backup complete");
			            
						// signal the matching loader that its file changed
						if (filename.endsWith("espadmin.xml"))
						{
							LicenseManager.getInstance().setLicenseValid(true);
						}
						else if (filename.endsWith("hosts.xml"))
						{
							ImageCrcCache.getInstance().clear();
							HostLoader.getInstance().setNeedsReload(true);
						}
						else if (filename.endsWith("devices.xml"))
						{
							DeviceConfigLoader.getInstance().setParseRequired(true);
						}
						else if (filename.endsWith("keyboards.xml"))
						{
							KeyboardMapLoader.getInstance().setKeyboardsStale(true);
						}
						else if (filename.endsWith("tapspots.xml"))
						{
							KeyboardMapLoader.getInstance().setTapSpotsStale(true);
						}
						else if (filename.endsWith("deploy.xml"))
						{
							DeployLoader.getInstance().setLoadPending(true);
						}
						else if (filename.endsWith("settings.xml"))
						{
							SettingsLoader.getInstance().setLoadPending(true);
						}
						else if (filename.endsWith("partners.xml"))
						{
							PartnerLoader.getInstance().setReloadNeeded(true);
						}
						else if (filename.endsWith("manifests.xml"))
						{
							ManifestLoader.getInstance().setReloadNeeded(true);
						}
						else if (filename.endsWith("smarttiles.xml"))
						{
							SmartTileLoader.getInstance().setNeedsReload(true);
						}
						else if (filename.endsWith("evolveserver.xml"))
						{
							EvolveConfiguration.getInstance().setLoadPending(true);
						}
			    	}
					else
					{
						logger.system_out_write("TalteLor Utility File Receive error: Could not make a backup copy of file.");
						logger.alert_write("critical", "Failed to backup file " + filename, "The server was unable to backup this file. Receive of new file cancelled.");
					}
		    	}
		    	catch (Exception e)
		    	{
		    		logger.system_out_write("TalteLor Utility File Receive Parsing error: " + e);
		    		tempFile.delete(); // xml parse error, delete the temp version of this file
		    	}
			}
			else
			{
				logger.system_out_write("TalteLor Utility File Receive error: " + filename + " or the temp file are not writeable.");
				logger.alert_write("critical", filename + " is not writeable", "The server is unable to write to this file. Receive of new file cancelled.");
			}
		}
		catch (IOException ioe)
		{
			logger.system_out_write("TalteLor Utility IOException in FileTransfer.fileReceive(): " + ioe);
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.fileReceive(): " + e);
		}
	}

	private boolean receiveFileForDevice(Socket fileSocket)
	{
		boolean file_verified = false;
		BufferedOutputStream outFile = null;
		
		try
		{
			String filename = getPath();
			InputStream fileIn = fileSocket.getInputStream();
			
			outFile = new BufferedOutputStream(new FileOutputStream(filename), bufferSize);			
	
			byte[] buffer1 = new byte[bufferSize];
			int nobytes = 0;

			nobytes = fileIn.read(buffer1, 0, bufferSize);

			while(nobytes >= 0) 
			{
				outFile.write(buffer1,0,nobytes);
				Arrays.fill(buffer1, (byte)0);
				nobytes = fileIn.read(buffer1, 0, bufferSize);
			}
			outFile.flush();
			outFile.close();
			fileIn.close();
			fileSocket.close();

			// wait for the administrator to reconnect for verification
			logger.send_to_log("File received, waiting for verification reconnection on port " + serverSocket.getLocalPort());
			serverSocket.setSoTimeout(5000); // wait at most 5 seconds for the reconnection
	        fileSocket = serverSocket.accept();
	        
	        logger.send_to_log("Verification reconnection accepted, verifying file");
       
	        // compare the expected crc value with the received file
	        long file_crc = this.getExpectedCrc();
	        long newcrc = EspUtility.getFileChecksum(getPath());
			
			if (file_crc == 0 || newcrc == file_crc)
			{
				logger.send_to_log("File Verified");
				file_verified = true;
			}
			else
			{
				logger.send_to_log("File CRC Check Failed - Bad File Transfer");
				sendStatus(fileSocket,"CRC ERROR: CRC Error in Transferred File");
			}
		}
		catch (IOException ioe)
		{
			logger.system_out_write("TalteLor Utility IOException in FileTransfer.fileReceiveforDevice(): " + ioe);
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.fileReceiveforDevice(): " + e);
		}
		finally
		{
			EspUtility.closeQuietly(outFile);
			// pause, then close the current socket and report the result
			try
			{
				Thread.sleep(1000);
				fileSocket.close();
			}
			catch (Exception e)
			{
			}
			return file_verified;
		}
	}
	
	private void receiveManifest(Socket fileSocket)
	{
		FileOutputStream attachmentOutputStream = null;
		try
		{
	        // save the manifest, keeping a .bak copy of any existing one
			String filepath = getPath();		

			File myFile = new File(filepath);
			if (myFile.exists() && myFile.canWrite()) // if the file already existed, make a backup copy of it
			{
				boolean backup_success = copyFile(filepath,filepath + ".bak",false,null);
				if (backup_success)
					logger.send_to_log("Manifest File Backup created for " + filepath);
			}
			
			InputStream fileIn = fileSocket.getInputStream();
			
			// create output stream on the manifest file for writing
	    	attachmentOutputStream = new FileOutputStream(filepath);			
	
			byte[] buffer1 = new byte[bufferSize];
			int nobytes = 0;

			nobytes = fileIn.read(buffer1);

			while(nobytes != -1) 
			{
				attachmentOutputStream.write(buffer1,0,nobytes);
				nobytes = fileIn.read(buffer1);
			}
			logger.send_to_log("Manifest File Receive complete");
			fileSocket.close();
			serverSocket.close();

			// flush stream buffers to file and close the stream
			attachmentOutputStream.flush();
			attachmentOutputStream.close();

			// attempt a parse sequence to validate before actually using it
	    	try
	    	{
	            // disallow DOCTYPE declarations to block XXE
	            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	            try { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); } catch (Exception e) {}
	            factory.newDocumentBuilder().parse(new File(filepath));
	            
	            // parse success, try to delete backup file right now if it exists
	            try
	            {
					File myBakFile = new File(filepath + ".bak");
					if (myBakFile.exists() && myBakFile.canWrite())
					{
						myBakFile.delete(); // try to get rid of it right now
					}
	            }
	            catch (Exception e)
	            {
	            	logger.system_out_write("TalteLor Utility Manifest Backup File Delete error: " + e);
	            }
	    	}
	    	catch (Exception e)
	    	{
	    		logger.system_out_write("TalteLor Utility Manifest Receive Parsing error: " + e);
	    		myFile.delete(); // xml parse error, delete the new bad manifest file from disk

	    		// if a backup file exists for this manifest, rename it back
				myFile = new File(filepath + ".bak");
				if (myFile.exists() && myFile.canWrite())
				{
					File newFile = new File(filepath);
					myFile.renameTo(newFile);
				}
	    	}
		}
		catch (IOException ioe)
		{
			logger.system_out_write("TalteLor Utility IOException in FileTransfer.fileReceive(): " + ioe);
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.fileReceive(): " + e);
		}
		finally
		{
			EspUtility.closeQuietly(attachmentOutputStream);
		}
	}
	
	private void removeManifest(Socket fileSocket)
	{
		try
		{
			// brief pause before removing
			logger.send_to_log("Remove Manifest starting...");
			Thread.sleep(1000);

			// delete the directory full of applications associated with the manifest file, then delete the manifest file itself
			String filepath = getPath();
			
			// first delete the folder of applications
			File myFile = new File(filepath);
			if (myFile.exists() && myFile.canWrite())
			{
				FileTransfer.deleteDir(logger,myFile); // delete everything under the directory
				logger.send_to_log("Manifest Directory deleted...");
			}

			// then try to delete the manifest file itself
			myFile = new File(filepath + ".xml");
			if (myFile.exists() && myFile.canWrite())
			{
				myFile.delete(); // try to get rid of it right now
				logger.send_to_log("Manifest file deleted...");
			}
			
			fileSocket.close();
			serverSocket.close();
		}
		catch (IOException ioe)
		{
			logger.system_out_write("TalteLor Utility IOException in FileTransfer.manifestRemove(): " + ioe);
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.manifestRemove(): " + e);
		}
	}

	private DeviceSession getDevice() 
	{
		return device;
	}

	public void setDevice(DeviceSession device) 
	{
		this.device = device;
	}

	private long getExpectedCrc() 
	{
		return expectedCrc;
	}

	private String getPath() 
	{
		return path;
	}
	
	public void setBackupPath(String path) 
	{
		this.backupPath = path;
	}
	
	private String getBackupPath() 
	{
		return backupPath;
	}
	
	public void setExpectedCrc(long expectedCrc) 
	{
		this.expectedCrc = expectedCrc;
	}

	public void setPath(String path) 
	{
		this.path = path;
	}
	
	public int getPort() 
	{
		return port;
	}

	private void setPort(int port) 
	{
		this.port = port;
	}
	
	private void receivePackage(Socket fileSocket)
	{
		FileOutputStream attachmentOutputStream = null;
		try
		{			
			String filename = getPath();
	        
			// spool the communication until the end of the file and the socket closes
			InputStream fileIn = fileSocket.getInputStream();
			
			// create output stream on the package file for writing
	    	attachmentOutputStream = new FileOutputStream(filename);			
	
			byte[] buffer1 = new byte[bufferSize];
			int nobytes = 0;

			nobytes = fileIn.read(buffer1);

			while(nobytes != -1) 
			{
				attachmentOutputStream.write(buffer1,0,nobytes);
				nobytes = fileIn.read(buffer1);
			}
			logger.send_to_log("Package Receive complete");
			
			// flush stream buffers to file, close the stream and socket and request a verification of file CRC
			attachmentOutputStream.flush();
			attachmentOutputStream.close();
			fileSocket.close();
	
			// wait for the administrator to reconnect for verification
			logger.send_to_log("Waiting for verification reconnection on port " + serverSocket.getLocalPort());
			serverSocket.setSoTimeout(5000); // wait at most 5 seconds for the reconnection
	        fileSocket = serverSocket.accept();
	        
	        logger.send_to_log("Verification reconnection accepted");
	        
	        // compare the expected crc value with the received package
	    	logger.send_to_log("Verifying Package");
	        long file_crc = this.getExpectedCrc();
	        long newcrc = EspUtility.getFileChecksum(getPath());
			
			if (file_crc == 0 || newcrc == file_crc)
			{
				logger.send_to_log("Package Verified");
		    	logger.send_to_log("Extracting Package");
		    	unzip(filename);
		    	logger.send_to_log("Package Extraction complete");
			}
			else
			{
				logger.send_to_log("Package CRC Check Failed - Bad File Transfer");
				sendStatus(fileSocket,"CRC ERROR: CRC Error in Deployment Package");
			}
		}
		catch (IOException ioe)
		{
			logger.system_out_write("TalteLor Utility IOException in FileTransfer.pkgReceive(): " + ioe);
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.pkgReceive(): " + e);
		}
		finally
		{
			EspUtility.closeQuietly(attachmentOutputStream);
			// always close both sockets
			try
			{
				fileSocket.close();
				serverSocket.close();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public static boolean deleteDir(TalteLorLogger logger, File dir)
	{
		try 
		{
			if (dir.isDirectory())
			{
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++)
				{
					boolean success = deleteDir(logger, new File(dir, children[i]));
					if (!success)
					{
						return false;
					}
				}
			}
	
			// The directory is now empty so delete it
			return dir.delete();
		}
		catch (Exception e) 
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.deleteDir(): " + e);
		}
		return false;
	}
	
	public static boolean deleteFiles2(TalteLorLogger logger, File dir, String filepattern)
	{
		try 
		{		
			if (dir.isDirectory())
			{
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++)
				{
					if (filepattern.equals("*.*") || children[i].startsWith(filepattern))
					{
						boolean success = new File(dir, children[i]).delete();
						if (!success)
						{
							logger.send_to_log("deleteFiles() did not delete " + children[i]);
							return false;
						}
						logger.send_to_log("deleteFiles() has deleted " + children[i]);
					}
				}
			}
			return true;
		}
		catch (Exception e) 
		{
			logger.system_out_write("TalteLor Utility Exception in FileTransfer.deleteFiles(): " + e);
		}
		return false;
	}
	
	private static boolean isInsideDirectory(String baseDir, File file) throws IOException
	{
		String target = file.getCanonicalPath();
		String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
		return target.startsWith(prefix);
	}
	
	public boolean unzip(String zipname)
	{
		boolean unzip_success = false;
		ZipFile original = null;
		InputStream is = null;
		OutputStream os = null;

    	try
		{
			File myFile = new File(zipname);
			if (!myFile.exists())
			{
				logger.send_to_log("unZip() can't open '" + zipname + "'");
			    return unzip_success;
			}
	        
			// get zip file object from filename specified and load each file stored in it
	    	original = new ZipFile(zipname);
	
	        // create buffer and read counter integer
	        byte[] rawBuf = new byte[16384];
	        int rawReadSize;
	        
	        // entries are extracted relative to the working directory
	        String baseDir = new File("").getCanonicalPath();
	        
	        // allocate a list of entries stored in the zip file (like a directory)
	        Enumeration<?> enumeration = original.entries();
	        while (enumeration.hasMoreElements()) 
	        {
	            // get the zip entry object from the list at the current index
	            ZipEntry ze = (ZipEntry) enumeration.nextElement();
	            
	    		String fn = ze.getName().replace('/', File.separatorChar);
	    		File myExistingFile = new File(fn);
	    		if (!isInsideDirectory(baseDir, myExistingFile))
	    		{
	    			logger.send_to_log("UnZip is skipping '" + fn + "', it resolves outside the working directory");
	    			continue;
	    		}
	    		if (ze.isDirectory())
	    		{
	    			myExistingFile.mkdirs();
	    			continue;
	    		}
	    		if (myExistingFile.exists())
	    			logger.send_to_log("UnZip is overwriting '" + fn + "'");
	    		else
	    			System.out.println("Unzip is writing '" + fn + "'");
	    		
	    		String paths = myExistingFile.getParent();
	    		if (paths != null)
			    {
			    	File myPathsFile = new File(paths);
			    	if (!myPathsFile.exists())
			    	{
			    		myPathsFile.mkdirs(); // create paths layers as needed
			    	}
			    }
		    	
	            // get a stream that can read data from the zip entry
	            is = original.getInputStream(ze);
	
	            // create a stream that writes the zip entry data to the target file
	            os = new FileOutputStream(fn);
	
	            // spool the file contents out of the zip, then close the streams
	            while ((rawReadSize = is.read(rawBuf)) != -1) 
	            {
	            	os.write(rawBuf, 0, rawReadSize);
	            }
	
	            is.close();
	            os.close();
	            
	            unzip_success = true;
	        }
	
	        // close the original zip to release file handle
	        original.close();
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Utility Exception in unZip(): " + e);
			unzip_success = false;
		}
		finally
		{
			EspUtility.closeQuietly(is);
			EspUtility.closeQuietly(os);
			EspUtility.closeQuietly(original);
			return unzip_success;
		}
	}
}
