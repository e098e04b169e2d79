package com.midaro;

import com.beldara.agent.EvolveDataQueue;
import com.beldara.agent.IqCommon;
import com.beldara.agent.Reporter;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Server thread that owns the session list. `sessions` is static, so every instance and every
 * inner handler reads the same Vector.
 */
public final class ServerConfig extends Thread {

    private long startTime2 = 0;
    private TalteLorLogger logger;
    private TalteLorLogger auditLogger;
    private EspLinkSocket serverSocket;
    private static Vector sessions;
    private ListenerThread listenerThread;
    private PoolIntervalThread agentThread;
    private int authFailures = 0;
    private boolean running = true;
    private String statusText = "";
    protected static int REPLY_OK = 703;
    private boolean shuttingDown = false;
    private Vector activeUsers;
    private Vector authorizedAddresses;
    private int bufferSize2 = 1024;
    private int activeCount = 0;
    private int requestCount = 0;
    private int cleanupInterval = 0;
    private TalteLorIQServer config;
    private boolean active2 = true;
    private boolean autoRestart2 = false;
    private int state = 0;
    private int inactiveDeviceCount = 0;
    private String[] clientAddresses = new String[3];
    private boolean connected = false;
    private String protocolVersion = "3";
    private boolean trapShutdown = false;
    private boolean shutdownTrapped = false;


/**
 * Serves one list request over a one-shot TCP connection. The constructor opens the listening
 * socket and run() accepts a single client, streams the records and closes both sockets. If no
 * socket could be opened, getListenPort() stays 0.
 */
protected class ConnectionListHandler extends Thread {
    private ServerSocket serverSocket;
    private int listenPort = 0;
    private String command = "";
    private String deviceFilter = "";
    private String subnetFilter = "";
    private String responseAddress = "1.1.1.1";

    public ConnectionListHandler(TalteLorLogger threadLogger, String command, String deviceFilter, String subnetFilter, String responseAddress) {
        super("TalteLor Connection List Handler");
        try {
            this.command = command;
            this.deviceFilter = deviceFilter;
            this.subnetFilter = subnetFilter;
            this.responseAddress = responseAddress;
            int startPort = 0;
            int endPort = 0;

            // Get allowed port range if configured
            startPort = ServerConfig.this.getBootCount();
            endPort = ServerConfig.this.getCountLimit();

            // Try to find an available port in the specified range
            if (startPort != 0 || endPort != 0) {
                threadLogger.send_to_log("TalteLorConnectionList attempting to open a socket on a TCP port between " + startPort + " and " + endPort);
                for (int port = startPort; port <= endPort; port++) {
                    try {
                        this.serverSocket = new ServerSocket(port);
                        break;
                    } catch (BindException bex) {
                        // Only an "in use" message moves on to the next port. Any other bind
                        // failure ends the scan. The match is on the exception text, so it depends
                        // on the platform's wording.
                        if (bex.getMessage().toLowerCase().indexOf("in use") < 0) {
                            threadLogger.system_out_write("TalteLorConnectionList Bind Exception - " + bex);
                            break;
                        } else if (port >= endPort) {
                            threadLogger.system_out_write("TalteLorConnectionList could not Create Socket - No further ports available between " + startPort + " and " + endPort + ", attempting random port");
                            this.serverSocket = new ServerSocket(0);
                            break;
                        }
                    } catch (SocketException sx) {
                        threadLogger.system_out_write("TalteLorConnectionList Socket Exception - " + sx);
                        break;
                    } catch (UnknownHostException ux) {
                        threadLogger.system_out_write("TalteLorConnectionList Unknown Host Exception - " + ux);
                        break;
                    }
                }
            } else {
                // No range configured, use OS-assigned random port
                threadLogger.send_to_log("TalteLorConnectionList requesting random TCP port");
                this.serverSocket = new ServerSocket(0);
            }

            setListenPort(serverSocket.getLocalPort());
            threadLogger.system_out_write("TalteLorConnectionList started and listening on port " + getListenPort());
        } catch (IOException io) {
            threadLogger.system_out_write("IOException in TalteLorConnectionList() - " + io);
        } catch (Exception ie) {
            threadLogger.system_out_write("Exception in TalteLorConnectionList() - " + ie);
        }
    }

    public void run() {
        Socket aSocket = null;

        try {
            // Set socket timeout for accept operation
            serverSocket.setSoTimeout(5000);
            aSocket = serverSocket.accept();

            // With no filters, S lists subnets, T device types, G device groups and A all
            // sessions. Any other command sends nothing and just closes.
            if (deviceFilter.length() == 0 && subnetFilter.length() == 0) {
                // Both IPv4 and IPv6 subnets go out on the same connection, IPv4 first.
                if (command.equals("S")) {
                    sendSubnets2(aSocket);
                    sendIpv6Subnets(aSocket);
                } else if (command.equals("T")) {
                    sendDeviceTypes2(aSocket);
                } else if (command.equals("G")) {
                    sendDeviceGroups2(aSocket);
                } else if (command.equals("A")) {
                    sendSessions2(aSocket);
                }
            } else {
                // U always lists sessions for that user, whatever the subnet filter holds.
                if (command.equals("U")) {
                    sendSessions2(aSocket);
                } else if (subnetFilter.length() == 0) {
                    sendSubnets2(aSocket);
                    sendIpv6Subnets(aSocket);
                } else {
                    sendSessions2(aSocket);
                }
            }

            aSocket.close();
            serverSocket.close();
        } catch (IOException io) {
            ServerConfig.this.logger.system_out_write("IOException in TalteLorConnectionList.run(): " + io);
        } catch (Exception ex) {
            ServerConfig.this.logger.system_out_write("Exception in TalteLorConnectionList.run(): " + ex);
        }
    }

    /**
     * Sends one report per live, non-terminated session that passes the filters, waiting for the
     * client after each one.
     */
    private void sendSessions2(Socket aSocket) {
        DeviceSession aDeviceSession = null;
        DataInputStream input_stream = null;
        OutputStream output_stream = null;
        StringBuffer responseBuffer;

        try {
            input_stream = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
            output_stream = aSocket.getOutputStream();

            if (!sessions.isEmpty()) {
                for (int i = 0; i < sessions.size(); i++) {
                    aDeviceSession = (DeviceSession) sessions.elementAt(i);
                    if (aDeviceSession != null && aDeviceSession.isAlive() && !aDeviceSession.getStatus().equals("Terminated")) {
                        boolean match = false;
                        String deviceAddr = aDeviceSession.getDeviceAddress();
                        // The session's InetAddress text is preferred only when it has one and is
                        // set to use it. Otherwise the stored device address string is used.
                        if (aDeviceSession.hasInetAddress() && aDeviceSession.useInetAddress()) {
                            deviceAddr = aDeviceSession.getInetAddress().getHostAddress();
                        }
                        if (deviceFilter.length() == 0) {
                            if (subnetFilter.length() == 0) {
                                match = true;
                            } else {
                                // This is a plain text prefix test, not a network mask.
                                match = deviceAddr.startsWith(subnetFilter);
                            }
                        } else {
                            // T and G need both the type or group to match and the address to
                            // start with the subnet filter. An empty subnet filter matches every
                            // address, since startsWith("") is true.
                            if (command.equals("T")) {
                                if (deviceFilter.equals(aDeviceSession.getDeviceType())) {
                                    match = deviceAddr.startsWith(subnetFilter);
                                }
                            } else if (command.equals("G")) {
                                if (deviceFilter.equals(aDeviceSession.getDeviceGroup())) {
                                    match = deviceAddr.startsWith(subnetFilter);
                                }
                            } else if (command.equals("U")) {
                                // U compares the user name only; the subnet filter plays no part
                                // here.
                                match = deviceFilter.equals(aDeviceSession.getUser());
                            }
                        }

                        if (match) {
                            responseBuffer = buildSessionReport(aDeviceSession, "14", responseAddress);
                            output_stream.write(responseBuffer.toString().getBytes(), 0, responseBuffer.length());
                            output_stream.flush();
                            // Lockstep: the next record is sent only after one byte comes back. If
                            // the client closes, readByte throws EOFException and the catch ends
                            // the listing.
                            input_stream.readByte();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("Exception in sendSessions(): " + e);
        }
    }

    /**
     * Lists each distinct IPv4 subnet of live sessions, in first-seen order. IPv6 sessions are
     * left to sendIpv6Subnets.
     */
    private void sendSubnets2(Socket aSocket) {
        DeviceSession aDeviceSession = null;
        ArrayList<String> uniqueSubnets = new ArrayList<String>();
        DataInputStream input_stream = null;
        OutputStream output_stream = null;

        try {
            input_stream = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
            output_stream = aSocket.getOutputStream();

            if (!sessions.isEmpty()) {
                for (int i = 0; i < sessions.size(); i++) {
                    aDeviceSession = (DeviceSession) sessions.elementAt(i);
                    if (aDeviceSession != null && aDeviceSession.isAlive() && !aDeviceSession.getStatus().equals("Terminated") && !aDeviceSession.isIpv6()) {
                        boolean match = false;
                        if (deviceFilter.length() == 0) {
                            match = true;
                        } else if (command.equals("T")) {
                            match = deviceFilter.equals(aDeviceSession.getDeviceType());
                        } else if (command.equals("G")) {
                            match = deviceFilter.equals(aDeviceSession.getDeviceGroup());
                        }
                        if (match) {
                            String deviceAddr = aDeviceSession.getDeviceAddress();
                            if (aDeviceSession.hasInetAddress() && aDeviceSession.useInetAddress()) {
                                deviceAddr = aDeviceSession.getInetAddress().getHostAddress();
                            }
                            // subnet is the address up to its last dot
                            for (int j = deviceAddr.length() - 1; j >= 0; j--) {
                                if (deviceAddr.charAt(j) == '.') {
                                    String subnet = deviceAddr.substring(0, j);
                                    if (!uniqueSubnets.contains(subnet)) {
                                        uniqueSubnets.add(subnet);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Each value goes out as "A9~12~<value>~" and waits for a one-byte acknowledgement,
            // the same as the session records. The type and group lists below use the same format.
            for (int i = 0; i < uniqueSubnets.size(); i++) {
                StringBuffer subnetReply = new StringBuffer();
                subnetReply.append("A9~12~");
                subnetReply.append((String) uniqueSubnets.get(i));
                subnetReply.append("~");
                output_stream.write(subnetReply.toString().getBytes(), 0, subnetReply.length());
                output_stream.flush();
                input_stream.readByte();
            }
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("Exception in sendSubnets(): " + e);
        }
    }

    /**
     * Same as sendSubnets2, but only for IPv6 sessions.
     */
    private void sendIpv6Subnets(Socket aSocket) {
        DeviceSession aDeviceSession = null;
        ArrayList<String> uniqueSubnets = new ArrayList<String>();
        DataInputStream input_stream = null;
        OutputStream output_stream = null;

        try {
            input_stream = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
            output_stream = aSocket.getOutputStream();

            if (!sessions.isEmpty()) {
                for (int i = 0; i < sessions.size(); i++) {
                    aDeviceSession = (DeviceSession) sessions.elementAt(i);
                    if (aDeviceSession != null && aDeviceSession.isAlive() && !aDeviceSession.getStatus().equals("Terminated") && aDeviceSession.isIpv6()) {
                        boolean match = false;
                        if (deviceFilter.length() == 0) {
                            match = true;
                        } else if (command.equals("T")) {
                            match = deviceFilter.equals(aDeviceSession.getDeviceType());
                        } else if (command.equals("G")) {
                            match = deviceFilter.equals(aDeviceSession.getDeviceGroup());
                        }
                        if (match) {
                            String deviceAddr = aDeviceSession.getDeviceAddress();
                            if (aDeviceSession.hasInetAddress() && aDeviceSession.useInetAddress()) {
                                deviceAddr = aDeviceSession.getInetAddress().getHostAddress();
                            }
                            // subnet is the address up to its fourth colon
                            int colonCount = 0;
                            for (int j = 0; j < deviceAddr.length(); j++) {
                                if (deviceAddr.charAt(j) == ':') {
                                    colonCount++;
                                    if (colonCount >= 4) {
                                        String subnet = deviceAddr.substring(0, j);
                                        if (!uniqueSubnets.contains(subnet)) {
                                            uniqueSubnets.add(subnet);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < uniqueSubnets.size(); i++) {
                StringBuffer subnetReply = new StringBuffer();
                subnetReply.append("A9~12~");
                subnetReply.append((String) uniqueSubnets.get(i));
                subnetReply.append("~");
                output_stream.write(subnetReply.toString().getBytes(), 0, subnetReply.length());
                output_stream.flush();
                input_stream.readByte();
            }
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("Exception in sendSubnets(): " + e);
        }
    }

    /**
     * Lists each distinct device type of live sessions, in first-seen order.
     */
    private void sendDeviceTypes2(Socket aSocket) {
        DeviceSession aDeviceSession = null;
        ArrayList<String> deviceTypes = new ArrayList<String>();
        DataInputStream input_stream = null;
        OutputStream output_stream = null;

        try {
            input_stream = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
            output_stream = aSocket.getOutputStream();

            if (!sessions.isEmpty()) {
                for (int i = 0; i < sessions.size(); i++) {
                    aDeviceSession = (DeviceSession) sessions.elementAt(i);
                    if (aDeviceSession != null && aDeviceSession.isAlive() && !aDeviceSession.getStatus().equals("Terminated")) {
                        String deviceType = aDeviceSession.getDeviceType();
                        if (!deviceTypes.contains(deviceType)) {
                            deviceTypes.add(deviceType);
                        }
                    }
                }
            }

            for (int i = 0; i < deviceTypes.size(); i++) {
                StringBuffer typeReply = new StringBuffer();
                typeReply.append("A9~12~");
                typeReply.append((String) deviceTypes.get(i));
                typeReply.append("~");
                output_stream.write(typeReply.toString().getBytes(), 0, typeReply.length());
                output_stream.flush();
                input_stream.readByte();
            }
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("Exception in sendDeviceTypes(): " + e);
        }
    }

    private void sendDeviceGroups2(Socket aSocket) {
        DeviceSession aDeviceSession = null;
        ArrayList<String> deviceGroups = new ArrayList<String>();
        DataInputStream input_stream = null;
        OutputStream output_stream = null;

        try {
            input_stream = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
            output_stream = aSocket.getOutputStream();

            if (!sessions.isEmpty()) {
                for (int i = 0; i < sessions.size(); i++) {
                    aDeviceSession = (DeviceSession) sessions.elementAt(i);
                    // Sessions without a group are skipped, so no entry is sent for them.
                    if (aDeviceSession != null && aDeviceSession.isAlive() && !aDeviceSession.getStatus().equals("Terminated") && aDeviceSession.getDeviceGroup() != null) {
                        String deviceGroup = aDeviceSession.getDeviceGroup();
                        if (!deviceGroups.contains(deviceGroup)) {
                            deviceGroups.add(deviceGroup);
                        }
                    }
                }
            }

            for (int i = 0; i < deviceGroups.size(); i++) {
                StringBuffer groupReply = new StringBuffer();
                groupReply.append("A9~12~");
                groupReply.append((String) deviceGroups.get(i));
                groupReply.append("~");
                output_stream.write(groupReply.toString().getBytes(), 0, groupReply.length());
                output_stream.flush();
                input_stream.readByte();
            }
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("Exception in sendDeviceGroups(): " + e);
        }
    }

    public int getListenPort() {
        return listenPort;
    }

    private void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }
}


/**
 * Shutdown hook that reports the trapped shutdown once, when trapping is enabled.
 */
public class ShutdownHook extends Thread {

	/**
	 * An inner class, so it reads and sets the enclosing server's trapShutdown and shutdownTrapped
	 * flags.
	 */
	private TalteLorLogger logger;

	public ShutdownHook(TalteLorLogger thisLogger) {
		this.logger = thisLogger;
		try {
			logger.system_out_write("TalteLor Shutdown Hook is installed.");
		} catch (Exception e) {
		    logger.system_out_write("TalteLor ShutdownHook(EspLinkLogger thisLogger) constructor raised an exception: " + e);
		}
	}

	public void run() {
		try {
		    // The end report is sent only while trapping is enabled, and at most once per server.
		    if (trapShutdown && !shutdownTrapped)
		    {
		        // Report the shutdown only once
	            Reporter.getInstance().sendServerEnd("Shutdown Trapped");
	            // The flag is set only after the send succeeds. If sendServerEnd throws, a later
	            // run will try again.
	            shutdownTrapped = true;
		    }
			// Logged on every run, whether or not the report was sent.
			logger.system_out_write("TalteLor Shutdown has been trapped.");
		} catch(Exception e) {
			logger.system_out_write("TalteLor ShutdownHook.run() raised an exception: " + e);
		}
	}
}


/**
 * Special overload of FileOutputStream that inserts timestamps into the output
 * text to be written to our log files.  Timestamps are in MM/dd/yyyy HH:mm:ss:SSS format.
 */
public class LogFileOutputStream extends FileOutputStream {

	/**
	 * Only the (String, boolean) constructor sets this. With the other constructors it stays null,
	 * writeTimestamp's format call fails inside its catch, and no stamp is written.
	 */
	private SimpleDateFormat timestampFormat;
	private ArrayList excludedPatterns = new ArrayList();

	public LogFileOutputStream(File file, boolean append) throws FileNotFoundException {
		super(file, append);
	}
	public LogFileOutputStream(File file) throws FileNotFoundException {
		super(file);
	}
	public LogFileOutputStream(FileDescriptor fd) {
		super(fd);
	}
	public LogFileOutputStream(String name, boolean append) throws FileNotFoundException {
		super(name, append);
		// Exclusions are loaded before the start line is written, so the start line is filtered
		// like any other output.
		this.timestampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");
		if (name.endsWith("TalteLorStdOut.log") || name.endsWith("TalteLorStdErr.log"))
			loadExclusions();
		if (name.endsWith("TalteLorStdErr.log")) {
			try {
			    write("Starting 'TalteLorStdErr.log' output.\r\n".getBytes());
			} catch (IOException ioe) {
			}
		}
	}
	public LogFileOutputStream(String name) throws FileNotFoundException {
		super(name);
	}

	/**
	 * The closing line goes through write(), so it is filtered and stamped. A failure to write it
	 * does not stop the file from closing.
	 */
	public void close() throws IOException {
		try {
		    write("Closing log file output.\r\n".getBytes());
		} catch (IOException ioe) {
		}
		super.close();
	}
	/**
	 * The whole chunk is dropped if it contains any excluded pattern anywhere in it.
	 */
	public void write(byte[] bytes) throws IOException {
		if (!this.excludedPatterns.isEmpty()) {
			String bString = new String(bytes);
			for (int i=0; i<this.excludedPatterns.size(); i++) {
				if (bString.contains((String)this.excludedPatterns.get(i)))
					return;
			}
		}
		this.writeTimestamp(bytes);
		super.write(bytes);
	}
	public void write(byte[] bytes, int off, int len) throws IOException {
		if (!this.excludedPatterns.isEmpty()) {
			String bString = new String(bytes);
			for (int i=0; i<this.excludedPatterns.size(); i++) {
				if (bString.contains((String)this.excludedPatterns.get(i)))
					return;
			}
		}
		// A one-byte write gets no stamp. Neither does a two-byte write whose first array byte is
		// CR (13) or LF (10). This way a line ending written on its own does not start a new
		// stamped line.
		if ((len > 2) || (len == 2 && bytes[0] != 13 && bytes[0] != 10))
			this.writeTimestamp(bytes);
		super.write(bytes, off, len);
	}

	private void writeTimestamp(byte[] bytes) {
		// no timestamp if the text already starts with "MM/dd/yyyy HH:mm:ss:SSS - "
		boolean insert = false;
		// Text shorter than the 25-byte stamp prefix cannot already carry one, so it is always
		// stamped.
		if (bytes.length < 25) {
			insert = true;
		} else {
			// The check looks for '/' at 2 and 5, a space at 10, ':' at 13, 16 and 19, and '-' at
			// 24. These are the separators of "MM/dd/yyyy HH:mm:ss:SSS - ".
			if (	(bytes[2] != 47) ||
					(bytes[5] != 47) ||
					(bytes[10] != 32) ||
					(bytes[13] != 58) ||
					(bytes[16] != 58) ||
					(bytes[19] != 58) ||
					(bytes[24] != 45) )
				insert = true;
		}
		if (insert) {
			try {
				// Written with super.write so the stamp itself is not filtered or stamped again.
				super.write((this.timestampFormat.format(new Date())+" - ").getBytes());
			} catch (Exception ignoreMeForNow) {
			}
		}
	}
	/**
	 * Reads excludefromlogs.txt from the working directory, one trimmed pattern per line. If the
	 * file is missing or unreadable, the list stays empty and nothing is excluded.
	 */
	private void loadExclusions() {
		BufferedReader in = null;
		try {
		    in = new BufferedReader(new InputStreamReader(new FileInputStream("excludefromlogs.txt")));
			String thisLine = null;
			while ((thisLine = in.readLine()) != null) {
				// The comment test runs before trimming. An indented "  #x" is therefore kept as
				// the pattern "#x".
				if (!thisLine.startsWith(";") && !thisLine.startsWith("#")) {
					if (thisLine.trim().length() > 0)
						this.excludedPatterns.add(thisLine.trim());
				}
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try
                    {
                        in.close();
                    }
				catch (Exception e1)
                    {
                    }
			}
		}
	}
}


/**
 * PrintStream that discards everything written to it. Both write forms are overridden so neither
 * single bytes nor arrays reach any sink.
 */
public class NullPrintStream extends PrintStream {

	public NullPrintStream() {
		super( new OutputStream() {
			public void write( int b ) {
			}
			public void write( byte[] buf, int off, int len ) {
			}
		});
	}
}


/**
 * Value holder for one license. Only pollCount can change after construction, and it starts at 0.
 */
public static class LicenseInfo {

	public static final String SINGLE_TYPE = "single";
	public static final String MULTI_TYPE = "multi";
	public static final String HWSMARTTE_TYPE = "hwsmartte";
	public static final String TEKTERM_TYPE = "tekterm";
	public static final String EVOLVE_DEVICE_TYPE = "evolvedevice";
	public static final String HWSMARTTE_PRELICENSED_TYPE = "hwsmartteprelicensed";

	private String name = "";
	private long expiresAt = 0l;
	private long issuedAt = 0l;
	private long lastSeen = 0l;
	private long validUntil = 0l;
	private long renewedAt = 0l;
	private long pollCount = 0l;

	public LicenseInfo(String name, long expiresAt, long issuedAt, long lastSeen,
	                   long validUntil, long renewedAt) {
		this.name = name;
		this.expiresAt = expiresAt;
		this.issuedAt = issuedAt;
		this.lastSeen = lastSeen;
		this.validUntil = validUntil;
		this.renewedAt = renewedAt;
	}
	public String getName() {
		return this.name;
	}
	public long getExpiresAt() {
		return this.expiresAt;
	}
	public long getIssuedAt() {
		return this.issuedAt;
	}
	public long getLastSeen() {
		return this.lastSeen;
	}
	public long getValidUntil() {
		return this.validUntil;
	}
	public long getRenewedAt() {
		return this.renewedAt;
	}
	public long getPollCount() {
		return this.pollCount;
	}
	public void setPollCount(long value) {
		this.pollCount = value;
	}
}

/**
 * Re-provisions the Evolve agent on its own thread. It then reports the outcome by datagram to the
 * given address and port.
 */
protected class EvolveProvisionNowProcessor extends Thread {
    InetAddress address;
    int port;

    public EvolveProvisionNowProcessor(InetAddress address, int port) {
        super("Evolve Agent Provision Now Processor");
        this.address = address;
        this.port = port;
    }

    public void run() {
        try {
            ServerConfig.this.logger.send_to_log("TalteLor Manager: EvolveProvisionNow is running. Removing old Access Token.");
            // The old token is removed before initialize() and provision(), so provisioning does
            // not reuse it.
            EvolveDataQueue.getInstance().getWorker().removeAccessToken();// remove old Access Token
            EvolveDataQueue.getInstance().getWorker().initialize();
            IqCommon.ProvisionStatus newStatus = EvolveDataQueue.getInstance().getWorker().provision();
            String code = "F";

            // "S" on success, "F" otherwise
            if (newStatus == IqCommon.ProvisionStatus.OK) {
                code = "S";
            }
            String detail = IqCommon.describeStatus(newStatus);
            // For unknown_error, the worker's last error message replaces the generic status text.
            if (newStatus == IqCommon.ProvisionStatus.unknown_error) {
                detail = EvolveDataQueue.getInstance().getWorker().getLastErrorMessage();
            }

            // This 8-byte buffer is only a placeholder. setData below replaces it and sets the
            // length to the whole reply.
            byte[] buffer = new byte[8];
            DatagramPacket reportDatagram = new DatagramPacket(buffer, buffer.length);
            reportDatagram.setAddress(this.address);
            reportDatagram.setPort(this.port);

            StringBuffer requestBuffer = new StringBuffer();
            // Reply format is "A9~23~<S|F>~<detail>~".
            requestBuffer.append("A9~23~");
            requestBuffer.append((String) code);
            requestBuffer.append("~");
            requestBuffer.append(detail);
            requestBuffer.append("~");
            reportDatagram.setData(requestBuffer.toString().getBytes());
            ServerConfig.this.serverSocket.send(reportDatagram);
        }
        catch (IOException io) {
            ServerConfig.this.logger.system_out_write("TalteLor Manager: IOException in EvolveProvisionNow.run() - " + io);
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("TalteLor Manager: Exception in EvolveProvisionNow.run() - " + e);
        }
    }
}


}
