package com.midaro;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * TalteLorManager keeps track of the device sessions and answers the
 * UDP administration requests: file and device transfers, connection group
 * lists, session data, user variables, remote program execution and
 * mnemonic commands.
 */
public final class TalteLorManager extends Thread {
	private long timestamp = 0L;
	private TalteLorLogger logger;
	private TalteLorLogger auditLogger;
	private boolean active = true;
	private boolean configChanged = true;
	private EspLinkSocket serverSocket;
	private static Vector sessions;
	private ListenerThread listenerThread;
	private String statusText = "";
	protected static int ackPort = 702;
	protected static int REPLY_OK = 703;
	protected static int REPLY_DENIED = 603;
	protected static int auditPort = 621;
	private boolean keepAlive = true;

	private ArrayList activeRequests;
	
	private int bufferSize2 = 1024;

	private int activeCount = 0;
	
	protected String deviceGroup = "";
	protected boolean advancedMode = false;

	private TalteLorIQServer config;

	private boolean active2 = true;

	private boolean optionEnabled = false;

	private int counter = 0;

	private int secondaryCount = 0;

	private boolean settingEnabled = false;

	/**
	 * A PrintStream that discards everything written to it.
	 */
	public class NullPrintStream extends PrintStream {
	
	  public NullPrintStream() {
		    super(new OutputStream() { 
		          public void write(int arg0) {} 
		          public void write(byte[] arg0, int arg1, int arg2) {}
		    });
	  }
	}
	
	private void adminDeviceTransferRequest(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing Device Transfer Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			int replyPort = 0;

			String sessionNo = data.substring(6,11);
			String fileType = data.substring(12,14);
			String fileName = data.substring(15,23).trim();
			String fileExtension = data.substring(24,27).trim();
			String fileNameAndExtension = fileName;

			if (fileExtension.length() > 0) {
				fileNameAndExtension = fileNameAndExtension + "." + fileExtension;
			}

			if (sessions.isEmpty()) {
				logger.system_out_write("Device Transfer Request: No Sessions Exist");
				sendFileTransferResponse(senderIAddress, senderPort, replyPort);
			} else {
				DeviceSession session = getSession2(sessionNo);
				if (session == null) {
					logger.system_out_write("Device Transfer Request: Session " + sessionNo + " Not Found");
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
				} else if (!session.isAlive()) {
					logger.system_out_write("Device Transfer Request: Session " + sessionNo + " Not Active");
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
				} else {

					FileTransfer fileTransfer = new FileTransfer(logger,fileType,getBootCount(),getCountLimit());

					if (fileTransfer.getPort() > 0) {
						fileTransfer.setBufferSize(getBufferSize());
						sendFileTransferResponse(senderIAddress, senderPort, fileTransfer.getPort());
						fileTransfer.setBackupPath(fileNameAndExtension);
						String fullName = "files" + File.separator + fileName + "." + session.getDeviceName();
						if (fileExtension.length()>0) {
							fullName = fullName + "." + fileExtension;
						}
						fileTransfer.setPath(fullName.replace(":","."));
						fileTransfer.setDevice(session);
						fileTransfer.start();
					}
				}
			}
		} catch (Exception e) {
			logger.system_out_write("Exception in adminDeviceTransferRequest(): " + e);
		}
	}

	private void adminDeviceTransferRequestLongName(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing Long Name Device Transfer Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			int replyPort = 0;

			String sessionNo = data.substring(6,11);
			String fileType = data.substring(12,14);

			long crc = 0;
			try {
				crc = Long.parseLong(data.substring(37,45), 16);
			} catch (Exception e) {
			}
			
			int pathLength = Integer.parseInt(data.substring(46,49));
			String fullPath = data.substring(50,50 + pathLength).trim();

			if (fileType.equals("MP")) {
				FileTransfer fileTransfer = new FileTransfer(logger,fileType,getBootCount(),getCountLimit());
				if (fileTransfer.getPort() > 0) {
					fileTransfer.setBufferSize(getBufferSize());
					String completeName = fullPath.replace('\\', File.separatorChar);
					String directoryName = getDirectoryFromPath(completeName);
					logger.system_out_write("File path: " + directoryName);
					File directory = new File(directoryName);
					if (!directory.isDirectory()) {
						logger.system_out_write("File path does not exist, creating path now.");
						directory.mkdirs();
					}
					directory = null;
					replyPort = fileTransfer.getPort();
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
					fileTransfer.setPath(completeName);
					fileTransfer.setExpectedCrc(crc);
					fileTransfer.start();
				}
			} else if (fileType.equals("MG")) {
				FileTransfer fileTransfer = new FileTransfer(logger,fileType,getBootCount(),getCountLimit());
				if (fileTransfer.getPort() > 0) {
					replyPort = fileTransfer.getPort();
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
					fileTransfer.setPath(fullPath);
					fileTransfer.start();
				}
			} else {

				String fileName = getFileNameFromPath(fullPath);

				if (sessions.isEmpty()) {
					logger.system_out_write("Device Transfer Request: No Sessions Exist");
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
				} else {
					DeviceSession session = getSession2(sessionNo);
					if (session == null) {
						logger.system_out_write("Device Transfer Request: Session " + sessionNo + " Not Found");
						sendFileTransferResponse(senderIAddress, senderPort, replyPort);
					} else if (!session.isAlive()) {
						logger.system_out_write("Device Transfer Request: Session " + sessionNo + " Not Active");
						sendFileTransferResponse(senderIAddress, senderPort, replyPort);
					} else {
						FileTransfer fileTransfer = new FileTransfer(logger,fileType,getBootCount(),getCountLimit());
						if (fileTransfer.getPort() > 0) {
							replyPort = fileTransfer.getPort();
							sendFileTransferResponse(senderIAddress, senderPort, replyPort);
							fileTransfer.setBackupPath(fullPath);
							fileTransfer.setPath("files" + File.separator + fileName + "." + session.getDeviceName() + ".tmp");
							fileTransfer.setExpectedCrc(crc);
							fileTransfer.setDevice(session);
							fileTransfer.start();
						}
					}	
				}
			}
		} catch (Exception e) {
			logger.system_out_write("Exception in adminDeviceTransferRequestLongName(): " + e);
		}
	}

	private void adminEvolveProvisionNow(InetAddress senderIAddress, int senderPort) {

		logger.system_out_write("Processing Evolve Agent Provision Now Command from "+senderIAddress.getHostAddress());
		new EvolveProvisionNowProcessor(senderIAddress, senderPort).start();
	}

	private void adminExecuteRemoteProgram(InetAddress senderIAddress, int senderPort, String data) {
		try {

			boolean executeImmediately = false;
			boolean terminateOnFailure = false;
			logger.system_out_write("Processing Execute Remote Program Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");
			String sessionNo = data.substring(6,11);

			if (data.substring(12,13).equals("1")) {
				executeImmediately = true;
			}

			if (data.substring(14,15).equals("1")) {
				terminateOnFailure = true;
			}

			int progNameLength = Integer.parseInt(data.substring(16,18));
			if (progNameLength == 0) {
				progNameLength = data.length()-20;
			}

			if (data.length()-19 < progNameLength) {
				logger.system_out_write("adminExecuteRemoteProgram(): Invalid Program Name Length");
			} else {
				String progName = data.substring(19,19+progNameLength).trim();
				if (!sessions.isEmpty()) {
					DeviceSession session = getSession2(sessionNo);
					if (session != null && session.isAlive()) {
						session.executeProgram(executeImmediately, terminateOnFailure, 
								EspUtility.processSubstitutions(progName, session.getDeviceName().trim(), session.getIpAddress(), session.getUserName(), session.getGroupName(), 
										session.getMacAddress(),session.getHostName(),logger,new ArrayList()), false, false);
					}
				}
			}

		} catch (Exception e) {
			logger.system_out_write("Exception in adminExecuteRemoteProgram(): " + e);
		}
	}

	private void adminFileTransferRequest(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing File Transfer Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			int replyPort = 0;

			String fileType = data.substring(6,7);

			String fileName = data.substring(8,63).trim();
			if (data.length()>=134)
				fileName = data.substring(8,111).trim();
			if ((fileType.equals("A")) || (fileType.equals("B")))
				fileName = data.substring(8,163).trim();

			if (fileType.equals("S") || fileType.equals("R")) {
				fileName = "deploy" + File.separator + "files" + File.separator + fileName;
				File directory = new File("deploy" + File.separator + "files");
				if (!directory.isDirectory()) {
					directory.mkdirs();
				}
				directory = null;
			} else if (fileType.equals("M") || fileType.equals("N") || fileType.equals("O")) {
				fileName = "manifests" + File.separator + fileName;
				File directory = new File("manifests");
				if (!directory.isDirectory()) {
					directory.mkdirs();
				}
				directory = null;
			} else if (fileName.endsWith(".xml") || fileName.endsWith(".xml.tmp")) {
				if ((!fileType.equals("A")) && (!fileType.equals("B")))
					fileName = "config" + File.separator + fileName;
				if (fileType.equals("P") && fileName.endsWith("espadmin.xml")) {
					active = true;
				} else if (fileType.equals("A") && fileName.endsWith("espadmin.xml.tmp")) {
					active = true;
				}
				if (fileType.equals("P") && fileName.endsWith("esppooladmin.xml")) {
					configChanged = true;
				} else if (fileType.equals("A") && fileName.endsWith("esppooladmin.xml.tmp")) {
					configChanged = true;
				}
				if ((fileType.equals("P") && fileName.endsWith("screenmaps.xml")) || 
					(fileType.equals("A") && fileName.endsWith("screenmaps.xml.tmp"))) {
					File checkFile = new File(fileName);
					if (!checkFile.exists()) {
						logger.system_out_write("Processing File Transfer Request: Creating 'screenmaps.xml' for the first time.");
						checkFile.createNewFile();
					}
					checkFile = null;
				}
				if ((fileType.equals("G") && fileName.endsWith("smarttiles.xml")) || 
						(fileType.equals("B") && fileName.endsWith("smarttiles.xml.tmp"))) {
					File checkFile = new File(fileName);
					if (!checkFile.exists()) {
						logger.system_out_write("Processing File Transfer Request: Creating 'smarttiles.xml' for the first time.");
						checkFile.createNewFile();
					}
					checkFile = null;
				}
				if ((fileType.equals("G") && fileName.endsWith("evolveserver.xml")) || 
						(fileType.equals("B") && fileName.endsWith("evolveserver.xml.tmp"))) {
					File checkFile = new File(fileName);
					if (!checkFile.exists()) {
						logger.system_out_write("Processing File Transfer Request: Creating 'evolveserver.xml' for the first time.");
						checkFile.createNewFile();
					}
					checkFile = null;
				}
			} else if (fileType.equals("Z")) {
				fileName = "deploy" + File.separator + fileName;
				File directory = new File("deploy");
				if (!directory.isDirectory()) {
					directory.mkdir();
				}
				directory = null;
			} else if (fileName.startsWith("TalteLorScreenDump")) {
				String sessionNo = StringUtils.right(fileName,5);
				fileName = "files" + File.separator + fileName + ".txt";
				File directory = new File("files");
				if (!directory.isDirectory()) {
					directory.mkdir();
				}
				directory = null;
				DeviceSession session = getSession2(sessionNo);
				if (session != null) {
					if (session.isTelnetActive()) {
						if (session.is5250Session()) {
							session.get5250Emulator().writeScreenDump(false);
						} else if (session.is3270Session()) {
							session.get3270Emulator().writeScreenDump(false);
						} else {
							session.getVtEmulator().writeScreenDump(false);
						}
					}
				}
			} else if (fileName.startsWith("TalteLorScreenMap")) {
				String sessionNo = StringUtils.right(fileName,5);
				fileName = "files" + File.separator + fileName + ".xml";
				File directory = new File("files");
				if (!directory.isDirectory()) {
					directory.mkdir();
				}
				directory = null;
				DeviceSession session = getSession2(sessionNo);
				if (session != null) {
					if (session.isTelnetActive()) {
						if (session.is5250Session()) {
							session.get5250Emulator().writeScreenMap();
						} else if (session.is3270Session()) {
							session.get3270Emulator().writeScreenMap();
						} else {
							session.getVtEmulator().writeScreenMap();
						}
					}
				}
			} else {
				fileName = "logs" + File.separator + fileName;
			}
			long crc = 0;
			if (fileType.equals("Z") && (data.length()>=95)) {
				crc = Long.parseLong(data.substring(86,94), 16);
			}
			FileTransfer fileTransfer = new FileTransfer(logger,fileType,getBootCount(),getCountLimit());

			if (fileType.equals("D") || fileType.equals("R")) {
				boolean response = fileTransfer.deleteFile(fileName);
				int mReplyPort = 0;
				if (response)
					mReplyPort = 1;
				sendFileTransferResponse(senderIAddress, senderPort, mReplyPort);
			} else {		
				if (fileTransfer.getPort() > 0) {
					fileTransfer.setBufferSize(getBufferSize());
					replyPort = fileTransfer.getPort();
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
					if ((!fileType.equals("A")) && (!fileType.equals("B"))) {
						fileTransfer.setPath(fileName);
						fileTransfer.setExpectedCrc(crc);
					} else {
						File current = new File(fileName);
						fileTransfer.setBackupPath(fileName);
						String oldFileName = "config" + File.separator + current.getName().substring(0,current.getName().length()-4);
						current = null;
						fileTransfer.setPath(oldFileName);
					}
					fileTransfer.start();
				}
			}
		} catch (Exception e) {
			logger.system_out_write("Exception in adminFileTransferRequest(): " + e);
		}
	}

	private void sendFileTransferResponse(InetAddress senderIAddress, int senderPort, int replyPort) {
		DatagramPacket packet;
		StringBuffer dataBuffer;

		try {
			packet = new DatagramPacket(new byte[12], 12);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			dataBuffer = new StringBuffer(12); 
			dataBuffer.append("A9~0B~");
			dataBuffer.replace(6,10,StringUtils.right("00000" + replyPort, 5));
			dataBuffer.replace(11,11,"~");
			packet.setData(dataBuffer.toString().getBytes());
			serverSocket.send(packet);
			packet = null;

		} catch (java.io.IOException mIOException) {
			logger.system_out_write("IOException in adminFileTransferResponse() - " + mIOException);
		} catch (Exception mIOException) {
			logger.system_out_write("Exception in adminFileTransferResponse() - " + mIOException);
		}
	}

	private void adminGetGroups(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing Connection Group List Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			String requestMode = data.substring(6,7);
			
			ConnectionListHandler listManager = 
				new ConnectionListHandler(logger,requestMode,"","",senderIAddress.getHostAddress());
			if (listManager.getListenPort() > 0) {
				sendGroupListResponse(senderIAddress, senderPort, listManager.getListenPort(),"12");
				listManager.start();
			}

		} catch (Exception e) {
			logger.system_out_write("Exception in adminGetGroups(): " + e);
		}
	}
	
	private void sendGroupListResponse(InetAddress senderIAddress, int senderPort, int replyPort, String responseCode) {
		DatagramPacket packet;
		StringBuffer dataBuffer;

		try {
			packet = new DatagramPacket(new byte[12], 12);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			dataBuffer = new StringBuffer(12); 
			dataBuffer.append("A9~");
			dataBuffer.append(responseCode);
			dataBuffer.append("~");
			dataBuffer.replace(6, 10, StringUtils.right("00000" + replyPort, 5));
			dataBuffer.replace(11,11,"~");
			packet.setData(dataBuffer.toString().getBytes());
			serverSocket.send(packet);
			packet = null;

		} catch (java.io.IOException mIOException) {
			logger.system_out_write("IOException in adminFileTransferResponse() - " + mIOException);
		} catch (Exception mIOException) {
			logger.system_out_write("Exception in adminFileTransferResponse() - " + mIOException);
		}
	}
	
	private void adminGetGroupSubnets(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing Connection Group Subnet List Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			String requestMode = data.substring(6,7);
			String beginningSubnet = data.substring(8,58).trim();
			
			ConnectionListHandler listManager = 
				new ConnectionListHandler(logger,requestMode,beginningSubnet,"",senderIAddress.getHostAddress());
			if (listManager.getListenPort() > 0) {
				sendGroupListResponse(senderIAddress, senderPort, listManager.getListenPort(),"12");
				listManager.start();
			}

		} catch (Exception e) {
			logger.system_out_write("Exception in adminGetGroups(): " + e);
		}
	}
	
	private void adminGetGroupSubnetSessions(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing Connection Group Subnet Sessions List Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			String requestMode = data.substring(6,7);
			String beginningSubnet = data.substring(8,58).trim();
			String groupName = data.substring(59,74).trim();
			if ((groupName.length()==0) && (data.length()>81)) 
				groupName = data.substring(81,data.length()-1).trim();
			
			ConnectionListHandler listManager = 
				new ConnectionListHandler(logger,requestMode,beginningSubnet,groupName,senderIAddress.getHostAddress());
			if (listManager.getListenPort() > 0) {
				sendGroupListResponse(senderIAddress, senderPort, listManager.getListenPort(),"12");
				listManager.start();
			}
			
		} catch (Exception e) {
			logger.system_out_write("Exception in adminGetGroups(): " + e);
		}
	}

	private void adminGetNextSessionData(InetAddress senderIAddress, int senderPort, String data) {
		try {

			DatagramPacket packet = new DatagramPacket(new byte[158], 158);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			
			String sessionNo = data.substring(6,11);
			DeviceSession session = null;
			if (sessionNo.equals("00000")) {
				logger.system_out_write("Processing Reliable Session List Request from " + senderIAddress.getHostAddress() +
						": '" + data + "'");
			}
			if (sessions.isEmpty()) {
				packet.setData("A9~08~     ~".getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			}
			
			// Reply with the first live session after the requested one ("00000" means the first one)
			boolean searchMode = false;
			for (int i=0; i<sessions.size(); i++) {
				session = (DeviceSession)sessions.elementAt(i);
				if (session.isAlive() && !session.getStatus().equals("Terminated")) {
					if (sessionNo.equals("00000"))
						searchMode = true;
					if (searchMode) {
						packet.setData(buildSessionReport(session,"08",senderIAddress.getHostAddress()).toString().getBytes());
						serverSocket.send(packet);
						packet = null;
						return;
					}
					
					if (session.getSessionNumber().equals(sessionNo))
						searchMode = true;
				} 
			}
			
			packet.setData("A9~08~     ~".getBytes());
			serverSocket.send(packet);
			packet = null;
			
		} catch (IOException ioException) {
			logger.system_out_write("TalteLor Manager: IOException in adminGetNextSessionData() - " + ioException);
		} catch (Exception exception) {
			logger.system_out_write("TalteLor Manager: Exception in adminGetNextSessionData() - " + exception);
		}
	}

	private void adminGetServerDateTime(InetAddress senderIAddress, int senderPort) {
		try {
			String currentDate = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
			logger.system_out_write("Processing Get Server Date/Time request from " + senderIAddress.getHostAddress() + ": " + currentDate);
			DatagramPacket packet = new DatagramPacket(new byte[21], 21);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			packet.setData(("A9~15~" + currentDate + "~").getBytes());
			serverSocket.send(packet);
			packet = null;
		} catch (Exception exception) {
			logger.system_out_write("Exception in adminGetServerDateTime(): " + exception);
		}
	}
	
	private void adminGetSessionData(InetAddress senderIAddress, int senderPort, String data) {
		try {

			DatagramPacket packet = new DatagramPacket(new byte[158], 158);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			
			String sessionNo = data.substring(6,11);
			logger.system_out_write("Processing Get Session Data Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");
			if (sessions.isEmpty()) {
				packet.setData("A9~0A~     ~".getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			}
			
			DeviceSession session = getSession2(sessionNo);
			
			if (session == null) {
				packet.setData("A9~0A~     ~".getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			} else if (session.isAlive() && !session.getStatus().equals("Terminated")) {
				packet.setData(buildSessionReport(session,"0A",senderIAddress.getHostAddress()).toString().getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			} else {
				packet.setData("A9~0A~     ~".getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			}
		} catch (IOException ioException) {
			logger.system_out_write("TalteLor Manager: IOException in adminGetThisSessionData() - " + ioException);
		} catch (Exception exception) {
			logger.system_out_write("TalteLor Manager: Exception in adminGetThisSessionData() - " + exception);
		}
	}
	
	private void adminGetSessionUserVariables(InetAddress senderIAddress, int senderPort, String data) {
		try {

			DatagramPacket packet = new DatagramPacket(new byte[516], 516);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			
			String sessionNo = data.substring(6,11);
			logger.system_out_write("Processing Get Session User Variables Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");
			if (sessions.isEmpty()) {
				packet.setData("A9~1A~~".getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			}
			
			DeviceSession session = getSession2(sessionNo);
			
			if (session == null) {
				packet.setData("A9~1A~~".getBytes());
				serverSocket.send(packet);
			} else if (!session.isAlive()) {
				packet.setData("A9~1A~~".getBytes());
				serverSocket.send(packet);
			} else {
				StringBuffer dataString = new StringBuffer();
				dataString.append("A9~1A~");
				for (int i=0; i<=9; i++) {
					dataString.append(session.getUserVariable(i).trim() + "~");
				}
				packet.setData(dataString.toString().getBytes());
				serverSocket.send(packet);
			}
		} catch (IOException ioException) {
			logger.system_out_write("TalteLor Manager: IOException in adminGetThisSessionUserVariables() - " + ioException);
		} catch (Exception exception) {
			logger.system_out_write("TalteLor Manager: Exception in adminGetThisSessionUserVariabled() - " + exception);
		}
	}

	private void adminSendMnemonicCommand(String data) {
		try {

			if (!isInitialized() && (isInitialized() || !isShuttingDown())) {
				logger.system_out_write("Server is not licensed for Sending Mnemonic Commands, ignoring request.");
				return;
			}
			
			String sessionString = data.substring(6,11);
			String mnemonicText = StringUtils.right(data,data.length()-12);
			
			if (mnemonicText.equals("[taltelor menu]") || mnemonicText.startsWith("[call")) {
				logger.system_out_write("The mnemonic command '" + mnemonicText + "' is not allowed. Ignoring request to Send Mnemonic Command.");
				return;
			}
			
			DeviceSession session = getSession2(sessionString);
			
			if (session == null) {
				logger.system_out_write("Requested Session " + sessionString + " was not found. Ignoring request to Send Mnemonic Command.");
			} else {
				if (session.isTelnetActive()) {
					if (session.is5250Session()) {
						session.send5250Mnemonic(mnemonicText,false);
					} else if (session.is3270Session()) {
						session.send3270Mnemonic(mnemonicText,false);
					} else {
						session.sendVtMnemonic(mnemonicText,false);
					}
				} else {
					logger.system_out_write("Session " + sessionString + " is not running a telnet session. Ignoring request to Send Mnemonic Command.");
				}
			}
					
		} catch (Exception exception) {
			logger.system_out_write("Exception in adminSendMnemonicCommand(): " + exception);
		}
	}

}
