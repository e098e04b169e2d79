/*
 * Relays one telnet session between a single local client and a remote telnet host, logging and
 * optionally filtering the traffic. The creator sets the host name, host port and proxy mode, then
 * calls getClientPort to open a listening socket on a free local port before calling start,
 * because run accepts on that socket. run waits for one client, connects to the host, then starts
 * a ServerListener that copies client bytes to the host while run copies host bytes to the client.
 * Both threads share the streams, proxyMode and the volatile running flag. Whichever thread stops
 * first calls closeSockets, which closes the shared sockets so the other thread's blocking read
 * fails and that thread ends too.
 */
package com.midaro;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A simple (one connection at-a-time) TCP proxy for a telnet session. It can log the data
 * passed back and forth through the session, and it can scrub the telnet 'Are You There'
 * command and certain ESC sequences from the data received from the host.
 */
public final class TelnetProxyThread extends Thread {
    // Member Fields
    @SuppressWarnings("unused")
    static final String COPYRIGHT = "(c) Copyright 2001-2024 Acme Ltd. All rights reserved.";
    /**
     * Per-session log file; its maximum size comes from the owner's logger.
     */
    private TalteLorLogger logger = null;
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private DataInputStream clientIn;
    private DataOutputStream clientOut;
    private Socket hostSocket;
    private DataInputStream hostIn;
    private DataOutputStream hostOut;
    private String hostName;
    private int hostPort, proxyPort;
    private String emulationType;
    private String encoding;
    private String sessionName;
    /**
     * Volatile because both forwarding threads read it while closeSockets can clear it from either
     * thread.
     */
    private volatile boolean running = true;
    /**
     * Read by both threads on every buffer to decide whether to log, filter, or both.
     */
    private int proxyMode = 0;
    private TalteLorSession owner;

    // Constructors
    public TelnetProxyThread(TalteLorSession owner, DeviceSession telnetSession) {
        super("Acme Telnet Proxy Client Listener for Session " + telnetSession.getSessionName());
        // Any failure here is written to the owner's logger, and the fields after the failing step
        // stay at their defaults.
        try {
            // Get a new logger for this specific thread with a unique name for the log.
            logger = new TalteLorLogger(
                    "logs/AcmeProxy." + telnetSession.getSessionId() + ".log",
                    true, owner.getLogger().getMaxLogSize());
            logger.send_to_log("*****************************************");
            logger.send_to_log("Acme Telnet Proxy for Session " + telnetSession.getSessionName());
            this.emulationType = owner.getSettings().getEmulation();
            this.encoding = telnetSession.getCharsetName();
            this.sessionName = telnetSession.getSessionName();
            this.owner = owner;
        } catch (Exception ex) {
            owner.getLogger().system_out_write("AcmeTelnetProxy constructor Exception: " + ex);
        }
    }

    // Methods
    protected void setHostName(String hostName) {
        // Read by run when it opens the outgoing connection, so it must be set before start.
        this.hostName = hostName;
    }

    protected void setHostPort(int hostPort) {
        this.hostPort = hostPort;
    }

    /**
     * A value outside the accepted range falls back to 0, so a mode of -1 or 7 means logging only.
     */
    protected void setProxyMode(int proxyMode) {
        // Bounds check arguments for proxy mode.
        // 0 = Log Only, 1 = Scrub Only, 2 = Scrub and Log
        if (proxyMode >= 0 && proxyMode <= 3) {
            this.proxyMode = proxyMode;
        } else {
            this.proxyMode = 0;
        }
    }

    protected int getClientPort() {
        // Stays -1 if the listening socket cannot be opened, and the caller gets -1 back.
        this.proxyPort = -1;
        try {
            // Port 0 makes the operating system pick a free local port, which is then read back
            // and returned so the client can be pointed at it.
            this.serverSocket = new ServerSocket(0);
            this.proxyPort = serverSocket.getLocalPort();
        } catch (IOException ex) {
            this.logger.system_out_write("IOException in AcmeTelnetProxy.getClientPort(): " + ex);
        } catch (SecurityException ex) {
            this.logger.system_out_write("SecurityException in AcmeTelnetProxy.getClientPort(): " + ex);
        } catch (Exception ex) {
            this.logger.system_out_write("Exception in AcmeTelnetProxy.getClientPort(): " + ex);
        }
        return this.proxyPort;
    }

    protected boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        // These two flags record how far setup got, so the catch blocks can tell a client wait
        // timeout from a failed host connection.
        boolean hostServerFound = false;
        boolean listeningServerFound = false;
        byte[] requestLine;
        int requestLength;
        try {
            String proxyMode2String = "Logging Only";
            if (proxyMode == 1) {
                proxyMode2String = "Scrubbing Only";
            } else if (proxyMode == 2) {
                proxyMode2String = "Logging and Scrubbing";
            }
            this.logger.send_to_log("      Proxy Mode: " + proxyMode2String);
            this.logger.send_to_log("Proxy Connection: 127.0.0.1:" + this.proxyPort);
            this.logger.send_to_log(" Host Connection: " + this.hostName + " Port " + this.hostPort);
            this.logger.send_to_log("  Emulation Type: " + this.emulationType);
            this.logger.send_to_log("    JRE Encoding: " + this.encoding);
            this.logger.send_to_log("******************************************");

            this.logger.send_to_log("Waiting for connection from Acme Telnet Client...");
            // accept gives up after 5 seconds; the resulting SocketTimeoutException is reported
            // with listeningServerFound still false.
            serverSocket.setSoTimeout(5000);
            this.clientSocket = serverSocket.accept();
            listeningServerFound = true;
            this.logger.send_to_log("Acme Telnet Client has connected to the proxy.");

            this.logger.send_to_log("Acme Proxy is attempting to connect to telnet server at " +
                    this.hostName + " Port " + hostPort + "...");
            InetSocketAddress hostAddress = new InetSocketAddress(this.hostName, this.hostPort);
            this.hostSocket = new Socket();
            // The host connection is given 30 seconds before a timeout.
            this.hostSocket.connect(hostAddress, 30000);
            hostServerFound = true;
            int hostPortNumber = this.hostSocket.getLocalPort();
            this.logger.send_to_log("Acme Proxy has connected to the telnet server using origination port " + hostPortNumber + ".");

            this.hostIn = new DataInputStream(hostSocket.getInputStream());
            this.hostOut = new DataOutputStream(hostSocket.getOutputStream());

            this.clientIn = new DataInputStream(clientSocket.getInputStream());
            this.clientOut = new DataOutputStream(clientSocket.getOutputStream());

            // The listener is started only after all four streams exist, because it reads clientIn
            // and writes hostOut.
            ServerListener listener = new ServerListener();
            listener.start();

            // Set up the forwarding buffer.
            requestLength = 0;
            // Each read forwards whatever has arrived, up to 4096 bytes, so one buffer may hold a
            // partial or several screen updates.
            requestLine = new byte[4096];

            do {
                requestLength = this.hostIn.read(requestLine);

                // A negative count means the host closed the connection, which ends this direction
                // and leads to closeSockets.
                if (requestLength < 0) {
                    break;
                }
                boolean sendToHost = true;

                // Filtering happens only while the owner reports extended wait, in modes 1 or 2,
                // and only for reads longer than one byte.
                if (owner.isExtendedWait() &&
                        (proxyMode == 1 || proxyMode == 2) && requestLength > 1) {
                    // Only a read made up of exactly the two bytes 0xFF 0xF6 is dropped; the same
                    // pair inside a longer read is passed on.
                    if (requestLength == 2 && (requestLine[0] == (byte) 0xFF) && requestLine[1] == (byte) 0xF6) {
                        if (proxyMode == 2) {
                            this.logger.system_out_write("*** CONSUMING TELNET COMMAND 'ARE YOU THERE' 0xFFF6 ***");
                        }
                        sendToHost = false;
                    } else {
                        // Each ESC (0x1B) that has a following byte in the same buffer is checked;
                        // an ESC in the last position is left untouched because its partner is in
                        // the next read.
                        for (int i = 0; i < requestLength; i++) {
                            if (requestLine[i] == 0x1b && i + 1 < requestLength) {
                                // Scrub any invalid CONTROL characters or SL1R or PA escape sequences.
                                if (requestLine[i + 1] < ' ') {
                                    if (proxyMode == 2) {
                                        this.logger.system_out_write("*** SUPRESSING INVALID ESC SEQUENCE 0x1B 0x" +
                                                StringUtil.right("00" + Integer.toHexString(requestLine[i + 1]) , 2).toUpperCase() +
                                                " at Index " + i + " ***");
                                    }
                                    requestLine[i++] = ' ';
                                    requestLine[i] = ' ';
                                } else if (requestLine[i + 1] == 0x7e) {
                                    if (proxyMode == 2) {
                                        this.logger.system_out_write("*** ZEROING SL1R ESC SEQUENCE 0x1B 0x7E at Index " + i + " ***");
                                    }
                                    requestLine[i++] = 0;
                                    requestLine[i] = 0;
                                } else if (requestLine[i + 1] == 0x56) {
                                    // Block the SPA ESC sequence.
                                    if (proxyMode == 2) {
                                        this.logger.system_out_write("*** ZEROING SPA ESC SEQUENCE 0x1B 0x56 at Index " + i + " ***");
                                    }
                                    requestLine[i++] = 0;
                                    requestLine[i] = 0;
                                } else if (requestLine[i + 1] == 0x57) {
                                    // Block the EPA ESC sequence.
                                    if (proxyMode == 2) {
                                        this.logger.system_out_write("*** ZEROING EPA ESC SEQUENCE 0x1B 0x57 at Index " + i + " ***");
                                    }
                                    requestLine[i++] = 0;
                                    requestLine[i] = 0;
                                } else if (requestLine[i + 1] == 0x46) {
                                    // Block the SSA ESC sequence.
                                    if (proxyMode == 2) {
                                        this.logger.system_out_write("*** ZEROING SSA ESC SEQUENCE 0x1B 0x46 at Index " + i + " ***");
                                    }
                                    requestLine[i++] = 0;
                                    requestLine[i] = 0;
                                } else if (requestLine[i + 1] == 0x47) {
                                    // Block the ESA ESC sequence.
                                    if (proxyMode == 2) {
                                        this.logger.system_out_write("*** ZEROING ESA ESC SEQUENCE 0x1B 0x47 at Index " + i + " ***");
                                    }
                                    requestLine[i++] = 0;
                                    requestLine[i] = 0;
                                }
                            }
                        }
                    }
                }
                // A dropped 'Are You There' read is neither logged nor forwarded.
                if (sendToHost) {
                    // Logging is turned on.
                    if (proxyMode == 0 || proxyMode == 2) {
                        // Host data is tagged "S(" with its byte count, and client data "C(", so
                        // both directions can be told apart in one log; the bytes are decoded with
                        // the platform default charset.
                        this.logger.system_out_write("S(" + requestLength + ")" + new String(requestLine, 0, requestLength));
                    }

                    // send the received line to the client.
                    clientOut.write(requestLine, 0, requestLength);
                }
            } while (running);
        } catch (ConnectException ex) {
            // A refused connection after a client has already connected means the host port has no
            // listener.
            if (listeningServerFound && !hostServerFound) {
                this.logger.system_out_write("Acme Proxy has determined that nothing is listening on port " +
                        this.hostPort + " on the telnet server machine at " + this.hostName + ".");
            } else {
                this.logger.system_out_write("ConnectException in AcmeTelnetProxy.run(): " + ex);
            }
        } catch (SocketTimeoutException ex) {
            if (!listeningServerFound) {
                this.logger.system_out_write("Acme Proxy has timed-out while waiting for a connection from the Acme Telnet Client.");
            } else if (!hostServerFound) {
                this.logger.system_out_write("Acme Proxy has timed-out (SocketTimeoutException) while attempting to connect to the telnet server.");
            } else {
                this.logger.system_out_write("SocketTimeoutException in AcmeTelnetProxy.run(): " + ex);
            }
        } catch (IOException ex) {
            this.logger.system_out_write("Server-side receiving socket was closed: " + ex);
            // A message containing "closed" usually comes from a socket shut by closeSockets,
            // often called by the other thread, and is reported as the normal end of the session.
            if (ex.getMessage().contains("closed")) {
                this.logger.system_out_write("Telnet session terminated. Server-side receiving socket was closed.");
            } else {
                this.logger.system_out_write("IOException in AcmeTelnetProxy.run(): " + ex);
            }
        } catch (SecurityException ex) {
            this.logger.system_out_write("SecurityException in AcmeTelnetProxy.run(): " + ex);
        } catch (Exception ex) {
            this.logger.system_out_write("Exception in AcmeTelnetProxy.run(): " + ex);
        }
        // Reached after a normal end and after every caught exception, so both directions are
        // always torn down.
        this.closeSockets();
    }

    /**
     * Can be called by both threads; any exception from a close is swallowed.
     */
    protected void closeSockets() {
        // Close all the sockets that were opened.
        running = false;
        try {
            if (this.serverSocket != null) this.serverSocket.close();
            if (this.clientIn != null) this.clientIn.close();
            if (this.clientOut != null) this.clientOut.close();
            if (this.hostIn != null) this.hostIn.close();
            if (this.hostOut != null) this.hostOut.close();
            if (this.clientSocket != null) this.clientSocket.close();
            if (this.hostSocket != null) this.hostSocket.close();
        } catch (Exception e) {
            // Ignored
        }
    }

    // Forwards the data received from the client to the host.
    private class ServerListener extends Thread {
        // Constructor
        public ServerListener() {
            // Uses the enclosing proxy's sessionName, which the constructor set.
            super("Acme Telnet Proxy Server Listener for Session " + sessionName);
        }

        @Override
        public void run() {
            byte[] requestLine;
            int requestLength;
            try {
                // Set up the forwarding buffer.
                requestLength = 0;
                requestLine = new byte[4096];
                do {
                    // Blocks until the client sends data; a negative count means the client
                    // disconnected.
                    requestLength = clientIn.read(requestLine);
                    if (requestLength < 0) {
                        break;
                    }
                    // Logging is turned on.
                    if (proxyMode == 0 || proxyMode == 2) {
                        logger.system_out_write("C(" + requestLength + ")" + new String(requestLine, 0, requestLength));
                    }

                    // send the received line to the host.
                    hostOut.write(requestLine, 0, requestLength);
                } while (running);
            } catch (IOException ex) {
                logger.system_out_write("Client-side sending socket was closed: " + ex);
                // Same test as in run: a closed-socket message is treated as the session ending,
                // not as an error.
                if (ex.getMessage().contains("closed")) {
                    logger.system_out_write("Telnet session terminated. Client-side sending socket was closed.");
                } else {
                    logger.system_out_write("IOException in AcmeTelnetProxy.ServerListener.run(): " + ex);
                }
            } catch (SecurityException ex) {
                logger.system_out_write("SecurityException in AcmeTelnetProxy.ServerListener.run(): " + ex);
            } catch (Exception ex) {
                logger.system_out_write("Exception in AcmeTelnetProxy.ServerListener.run(): " + ex);
            }
            // Closing everything here makes the host-to-client loop in run fail its blocking read
            // and stop as well.
            closeSockets();
        }
    }
}
