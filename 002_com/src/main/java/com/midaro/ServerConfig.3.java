package com.midaro;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public final class ServerConfig extends Thread {

   private TalteLorLogger mainLogger;
   private TalteLorLogger slLogger;
   private boolean configChanged = true;
   private ListenerThread listenerThread;
   private int authFailures = 0;
   private boolean running = true;
   private String statusData = "";
   private long startTime;
   private Vector activeUsers;
   private Vector authorizedAddresses;
   private int bufferSize = 1024;
   private int minConnections = 0;
   private boolean refreshNeeded = true;
   private boolean configFileOK = false;
   private int keyType = 0;
   private String[] configValues = new String[3];
   private boolean flag = false;
   private boolean connected = false;

	protected class ConnectionHandler extends Thread {

		private ServerSocket serverSocket;
		private int attempts = 0;
		private DeviceSession device;
		private String commandCode = "";
		private int commandType = 0;
		private String deviceName = "";
		private int bufferSize = 1024;

		public int getAttempts() {
			return attempts;
		}
		private void setAttempts(int i) {
			attempts = i;
		}

		   private void processNoSessionControl(Socket socketA) {
		       mainLogger.send_to_log("processRemoteControlNoSession: Starting....");
		       ServerSocket serverSocket = null;
		       Socket newClientSocket = null;
		       Socket newServerSocket = null;
		       try {
		           if (deviceName.trim().length() > 4) {
		               deviceName = deviceName.substring(1, deviceName.length() - 1);
		               String dim[] = deviceName.split("\\|");
		               InetAddress inetaddress1 = InetAddress.getByName(dim[0].trim());
		               mainLogger.send_to_log("processRemoteControlNoSession: Connecting to client at " + inetaddress1.getHostAddress() + ":7777....");
		               try {
		                   newClientSocket = new Socket();
		                   newClientSocket.setTcpNoDelay(true);
		                   newClientSocket.setReceiveBufferSize(65542);
		                   newClientSocket.setSendBufferSize(4096);
		                   newClientSocket.bind(null);
		                   newClientSocket.connect(new InetSocketAddress(inetaddress1, 7777), 5000);
		                   mainLogger.send_to_log("processRemoteControlNoSession: Connected to client at " + inetaddress1.getHostAddress() + ":7777");
		               } catch (IOException ioexception) {
		                   mainLogger.send_to_log("processRemoteControlNoSession: Device is not available, notifying Administrator");
		                   returnResults2("~TIMEOUT", socketA);
		                   if (newClientSocket != null) {
		                       newClientSocket.close();
		                   }
		                   return;
		               }
		               int i = getBootCount();
		               int j = getCountLimit();
		               
		               mainLogger.send_to_log("processRemoteControlNoSession: Attempting to open a server socket on a TCP port between " + i + " and " + j);
		               // Try each port of the range in turn; once all are in use, fall back to any free port.
		               for (int k = i; k <= j; k++) {
		                   try {
		                       serverSocket = new ServerSocket(k);
		                       break;
		                   } catch (BindException bindexception) {
		                       if (bindexception.getMessage().toLowerCase().indexOf("in use") >= 0) {
		                           if (k < j) {
		                               continue;
		                           }
		                           mainLogger.send_to_log("processRemoteControlNoSession: Could not create server socket - No further ports available between " + i + " and " + j + ", attempting random port");
		                           serverSocket = new ServerSocket(0);
		                       } else {
		                           mainLogger.send_to_log("processRemoteControlNoSession: Bind Exception - " + bindexception);
		                           returnResults2("~Error - Server Socket Bind Exception: " + bindexception, socketA);
		                       }
		                   } catch (SocketException socketexception) {
		                       mainLogger.send_to_log("processRemoteControlNoSession: Socket Exception - " + socketexception);
		                       returnResults2("~Error - Server Socket Exception: " + socketexception, socketA);
		                   } catch (UnknownHostException unknownhostexception) {
		                       mainLogger.send_to_log("processRemoteControlNoSession: Unknown Host Exception - " + unknownhostexception);
		                       returnResults2("~Error - Server Unknown Host Exception: " + unknownhostexception, socketA);
		                   }
		                   break;
		               }
		               if (serverSocket != null) {
		                   mainLogger.send_to_log("processRemoteControlNoSession: Server socket bound to IP " + serverSocket.getLocalSocketAddress().toString());
		                   returnResults2("~" + "Success" + "~" + serverSocket.getLocalPort() + "~", socketA);
		                   mainLogger.send_to_log("processRemoteControlNoSession: Server Socket waiting for accept() ....");
		                   try {
		                       serverSocket.setSoTimeout(5000);
		                       newServerSocket = serverSocket.accept();
		                       mainLogger.send_to_log("processRemoteControlNoSession: accept() is completed.");
		                   } catch (IOException ioexception1) {
		                       mainLogger.send_to_log("processRemoteControlNoSession: ServerSocket IOException - " + ioexception1);
		                   }
		                   if (newServerSocket.isConnected()) {
		                       newServerSocket.setTcpNoDelay(true);
		                       newServerSocket.setSendBufferSize(65542);
		                       newServerSocket.setReceiveBufferSize(4096);
		                       mainLogger.send_to_log("processRemoteControlNoSession: Creating and Starting serverProxy()...");
		                       ProxyThread proxythread = new ProxyThread(serverSocket, newServerSocket, mainLogger, newServerSocket.getLocalAddress().getHostAddress(), newServerSocket.getLocalPort(), "Server");
		                       proxythread.setAppletWidth(dim[1]);
		                       proxythread.setAppletHeight(dim[2]);
		                       mainLogger.send_to_log("processRemoteControlNoSession: Creating and Starting clientProxy()...");
		                       ProxyThread proxythread1 = new ProxyThread(serverSocket, newClientSocket, mainLogger, newServerSocket.getLocalAddress().getHostAddress(), newServerSocket.getLocalPort(), "Client");
		                       proxythread.setPeer(proxythread1);
		                       proxythread1.setPeer(proxythread);
		                       proxythread.start();
		                       proxythread1.start();
		                   }
		               }
		           }
		       } catch (Exception exception) {
		           mainLogger.send_to_log("Exception in processRemoteControlNoSession(): " + exception);
		       }
		   }
		   private void processSessionControl(Socket socket1) {
		       device.getLogger().send_to_log("processRemoteControlSession: Starting....");
		       ServerSocket serversocket = null;
		       Socket socket2 = null;
		       Socket socket3 = null;
		       try {
		           if (device != null) {
		               if (!device.isDeviceManagementAllowed()) {
		                   device.getLogger().send_to_log("processRemoteControlSession: Device Management is not allowed, notifying Administrator");
		                   returnResults2("~Error - This device is not enabled for Device Management.~", socket1);
		                   return;
		               }
		               device.getLogger().send_to_log("processRemoteControlSession: Connecting to client at " + device.getAddress().getHostAddress() + ":7777....");
		               try {
		                   socket3 = new Socket();
		                   socket3.setTcpNoDelay(true);
		                   socket3.setReceiveBufferSize(65542);
		                   socket3.setSendBufferSize(4096);
		                   socket3.bind(null);
		                   socket3.connect(new InetSocketAddress(device.getAddress(), 7777), 5000);
		                   device.getLogger().send_to_log("processRemoteControlSession: Connected to client at " + device.getAddress().getHostAddress() + ":7777");
		               } catch (IOException ioexception) {
		                   device.getLogger().send_to_log("processRemoteControlSession: Device is not available, notifying Administrator");
		                   returnResults2("~TIMEOUT", socket1);
		                   if (socket3 != null) {
		                       socket3.close();
		                   }
		                   return;
		               }
		               int i = getBootCount();
		               int j = getCountLimit();
		               device.getLogger().send_to_log("processRemoteControlSession: Attempting to open a server socket on a TCP port between " + i + " and " + j);
		               // Try each port of the range in turn; once all are in use, fall back to any free port.
		               for (int k = i; k <= j; k++) {
		                   try {
		                       serversocket = new ServerSocket(k);
		                       break;
		                   } catch (BindException bindexception) {
		                       if (bindexception.getMessage().toLowerCase().indexOf("in use") >= 0) {
		                           if (k < j) {
		                               continue;
		                           }
		                           device.getLogger().send_to_log("processRemoteControlSession: Could not create server socket - No further ports available between " + i + " and " + j + ", attempting random port");
		                           serversocket = new ServerSocket(0);
		                       } else {
		                           device.getLogger().send_to_log("processRemoteControlSession: Bind Exception - " + bindexception);
		                           returnResults2("~Error - Server Socket Bind Exception: " + bindexception, socket1);
		                       }
		                   } catch (SocketException socketexception) {
		                       device.getLogger().send_to_log("processRemoteControlSession: Socket Exception - " + socketexception);
		                       returnResults2("~Error - Server Socket Exception: " + socketexception, socket1);
		                   } catch (UnknownHostException unknownhostexception) {
		                       device.getLogger().send_to_log("processRemoteControlSession: Unknown Host Exception - " + unknownhostexception);
		                       returnResults2("~Error - Server Unknown Host Exception: " + unknownhostexception, socket1);
		                   }
		                   break;
		               }
		               if (serversocket != null) {
		                   device.getLogger().send_to_log("processRemoteControlSession: Server socket bound to IP " + serversocket.getLocalSocketAddress().toString());
		                   returnResults2("~" + "Success" + "~" + serversocket.getLocalPort() + "~" + device.getDisplayHeight() + "~" + device.getDisplayWidth() + "~", socket1);
		                   device.getLogger().send_to_log("processRemoteControlSession: Server Socket waiting for accept() ....");
		                   try {
		                       serversocket.setSoTimeout(5000);
		                       socket2 = serversocket.accept();
		                       device.getLogger().send_to_log("processRemoteControlSession: accept() is completed.");
		                   } catch (IOException ioexception1) {
		                       device.getLogger().send_to_log("processRemoteControlSession: ServerSocket IOException - " + ioexception1);
		                   }
		                   if (socket2.isConnected()) {
		                       socket2.setTcpNoDelay(true);
		                       socket2.setSendBufferSize(65542);
		                       socket2.setReceiveBufferSize(4096);
		                       device.getLogger().send_to_log("processRemoteControlSession: Creating and Starting serverProxy()...");
		                       ProxyThread proxythread = new ProxyThread(serversocket, socket2, device.getLogger(), socket2.getLocalAddress().getHostAddress(), socket2.getLocalPort(), "Server");
		                       device.getLogger().send_to_log("processRemoteControlSession: Creating and Starting clientProxy()...");
		                       ProxyThread proxythread1 = new ProxyThread(serversocket, socket3, device.getLogger(), socket2.getLocalAddress().getHostAddress(), socket2.getLocalPort(), "Client");
		                       proxythread.setPeer(proxythread1);
		                       proxythread1.setPeer(proxythread);
		                       proxythread.start();
		                       proxythread1.start();
		                   }
		               }
		           }
		       } catch (Exception exception) {
		           device.getLogger().send_to_log("Exception in processRemoteControlSession(): " + exception);
		       }
		   }

		protected class ProxyThread extends Thread {

			ServerSocket serverSocket = null;
			Socket socket = null;
			ProxyThread peer = null;
			OutputStream out;
			TalteLorLogger logger;
			String host = "";
			int port = 0;
			String label = "";
			boolean running = true;
			String appletHeight = "0", appletWidth = "0";

			public ProxyThread(ServerSocket serverSocketA, Socket socketA,
					TalteLorLogger loggerA, String hostA, int portA, String labelA) {
				super("Relaystar Device Remote Control " + labelA + " Proxy");
				serverSocket = serverSocketA;
				socket = socketA;
				logger = loggerA;
				host = hostA;
				port = portA;
				label = labelA;
				if (logger != null) {
					logger.send_to_log(label + " Proxy is instantiated.");
				}
			}

			public void setPeer(ProxyThread proxyThreadA) {
				peer = proxyThreadA;
			}

			public void write2(byte[] abyte, int i, int j)
					throws IOException {
				out.write(abyte, i, j);
			}

			public void shutdown() {
				running = false;
				try {
					socket.close();
				} catch (IOException ioexception) {
				}
			}

			public void run() {
				byte abyte0[] = new byte[65542];
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy is running...");
					}
					InputStream inputstream = socket.getInputStream();
					out = socket.getOutputStream();
					do {
						if (!running) {
							break;
						}
						String s = "";
						int i = inputstream.read(abyte0, 0, abyte0.length);
						if (i > 0) {
							s = new String(abyte0, 0, i);
						}
						if (inputstream.available() != 0 || i > 0) {
							if (label.equals("Client")) {
								if (i > 0) {
									peer.write2(abyte0, 0, i);
								} else if (logger != null) {
									logger.send_to_log(label + " Proxy has no data to send.");
								}
							} else if (s.toLowerCase().startsWith("get /slrc.html")) {
								sendHtml(out, s);
								if (reAccept2()) {
									inputstream.close();
									inputstream = socket.getInputStream();
									out = socket.getOutputStream();
								}
							} else if (s.toLowerCase().startsWith("get /blank.html")) {
								sendBlank2(out);
								if (reAccept2()) {
									inputstream.close();
									inputstream = socket.getInputStream();
									out = socket.getOutputStream();
								}
							} else if (s.toLowerCase().startsWith("get /client.jar")) {
								sendJar(out);
								if (reAccept2()) {
									inputstream.close();
									inputstream = socket.getInputStream();
									out = socket.getOutputStream();
								}
							} else if (s.toLowerCase().startsWith("get /client.class")) {
								send4042(out);
								if (reAccept2()) {
									inputstream.close();
									inputstream = socket.getInputStream();
									out = socket.getOutputStream();
								}
							} else if (i > 0) {
								peer.write2(abyte0, 0, i);
							} else if (logger != null) {
								logger.send_to_log(label + " Proxy has no data to send.");
							}
						} else {
							if (i < 0) {
								if (logger != null) {
									logger.send_to_log(label + " Proxy has detected closed socket, quiting now.");
								}
								break;
							}
							if (logger != null) {
								logger.send_to_log(label + " Proxy read no data and none waiting, quiting now.");
							}
							break;
						}
					} while (true);
				} catch (IOException ioexception) {
					if (logger != null) {
						logger.send_to_log(label
								+ " rcProxy.run() IOException: " + ioexception);
					}
				} catch (ArrayIndexOutOfBoundsException ex) {
					if (logger != null) {
						logger.send_to_log(label + " rcProxy.run() ArrayIndexOutOfBoundsException: " + ex);
					}
				} catch (Exception ioexception1) {
					if (logger != null) {
						logger.send_to_log(label
								+ " rcProxy.run() Exception: " + ioexception1);
					}
				} finally {
					try {
						socket.close();
					} catch (IOException ioexception2) {
					}
					try {
						peer.shutdown();
					} catch (Exception e2) {
					}
					if (logger != null) {
						logger.send_to_log(label + " Proxy has ended.");
					}
				}
			}

			private void send4042(OutputStream outputstream) {
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy sending NOT FOUND...");
					}
					String s = "HTTP/1.0 404 Not Found\r\n";
					s = s + "Date: " + httpDate();
					byte abyte0[] = s.getBytes();
					outputstream.write(abyte0);
				} catch (Exception exception) {
					if (logger != null) {
						logger.send_to_log(label + " Proxy Exception in send404(): " + exception);
					}
				}
			}

			private void sendBlank2(OutputStream outputstream) {
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy sending blank page...");
					}
					String s = "HTTP/1.0 200 OK\r\n";
					s = s + "Date: " + httpDate();
					s = s + "<html></html>";
					byte abyte0[] = s.getBytes();
					outputstream.write(abyte0);
				} catch (Exception exception) {
					if (logger != null) {
						logger.send_to_log(label + " Proxy Exception in sendBlank(): " + exception);
					}
				}
			}

			private void sendHtml(OutputStream outputstream, String s) {
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy parsing arguments...");
					}
					String s1 = "16", s2 = "1";
					if (device != null) {
						appletWidth = device.getDisplayWidth();
						appletHeight = device.getDisplayHeight();
					}
					if (s.indexOf("?depth=2") >= 0) {
						s1 = "2";
					} else if (s.indexOf("?depth=4") >= 0) {
						s1 = "4";
					} else if (s.indexOf("?depth=8") >= 0) {
						s1 = "8";
					}
					if (s.indexOf("&scale=2") >= 0) {
						s2 = "2";
					}
					if (s2.equals("2")) {
						try {
							appletWidth = Integer.toString(Integer.parseInt(appletWidth) * 2);
						} catch (Exception e1) {
						}
						try {
							appletHeight = Integer.toString(Integer.parseInt(appletHeight) * 2);
						} catch (Exception e1) {
						}
					}
					if (logger != null) {
						logger.send_to_log(label + " Proxy sending slrc.html..." );
					}
					BufferedInputStream bufferedinputstream = new BufferedInputStream(
							new FileInputStream("slrc.html"));
					byte abyte1[] = new byte[1024];
					String s3 = "";
					while (bufferedinputstream.read(abyte1, 0, abyte1.length) != -1) {
						s3 = s3 + new String(abyte1);
						Arrays.fill(abyte1, (byte) 0);
					}
					s3 = s3.replaceAll("\\$\\{Hostip}", host);
					s3 = s3.replaceAll("\\$\\{Hostport}", Integer.toString(port));
					s3 = s3.replaceAll("\\$\\{AppletWidth}", appletWidth);
					s3 = s3.replaceAll("\\$\\{AppletHeight}", appletHeight);
					s3 = s3.replaceAll("\\$\\{Width}", appletWidth);
					s3 = s3.replaceAll("\\$\\{Height}", appletHeight);
					s3 = s3.replaceAll("\\$\\{Depth}", s1);
					s3 = s3.replaceAll("\\$\\{Scale}", s2);
					String s4 = "HTTP/1.0 200 OK\r\n";
					s4 = s4 + "Date: " + httpDate();
					s4 = s4 + "Content-Type: html/text\r\n";
					s4 = s4 + "Content-Length: " + s3.length() + "\r\n\r\n";
					s4 = s4 + s3;
					byte abyte2[] = s4.getBytes();
					outputstream.write(abyte2);
					bufferedinputstream.close();
				} catch (Exception exception) {
					if (logger != null) {
						logger.send_to_log(label + " Proxy Exception in sendHTML(): " + exception);
					}
				}
			}

			private void sendJar(OutputStream outputstream) {
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy sending Client.jar...");
					}
					String s = "HTTP/1.0 200 OK\r\n";
					s = s + "Date: " + httpDate();
					s = s + "Content-Type: application/java-archive\r\n";
					File file = new File("Client.jar");
					s = s + "Content-Length: " + file.length() + "\r\n\r\n";
					byte abyte0[] = s.getBytes();
					outputstream.write(abyte0);
					BufferedInputStream bufferedinputstream = new BufferedInputStream(
							new FileInputStream("Client.jar"));
					byte abyte1[] = new byte[1024];
					int i;
					while ((i = bufferedinputstream.read(abyte1, 0, abyte1.length)) != -1) {
						outputstream.write(abyte1, 0, i);
					}
					bufferedinputstream.close();
				} catch (Exception exception) {
					if (logger != null) {
						logger.send_to_log(label + " Proxy Exception in sendJAR(): " + exception);
					}
				}
			}

			public void setAppletHeight(String s) {
				appletHeight = s;
			}

			public void setAppletWidth(String s) {
				appletWidth = s;
			}
			// Closes the current connection and waits for the next one on the server socket.
			private boolean reAccept2() {
				boolean flag1 = false;
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy reAccept() closing inSocket...");
					}
					socket.close();
					if (logger != null) {
						logger.send_to_log(label + " Proxy reAccept() waiting for accept()...");
					}
					serverSocket.setSoTimeout(10000);
					socket = serverSocket.accept();
					if (logger != null) {
						logger.send_to_log(label + " Proxy reAccept() accept() is completed.");
					}
					flag1 = true;
				} catch (IOException ioexception) {
					if (logger != null) {
						logger.send_to_log(label + " Proxy reAccept() IOException - " + ioexception);
					}
				} catch (Throwable throwable) {
				}
				return flag1;
			}
			private String httpDate() {
				SimpleDateFormat simpledateformat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
				String s = simpledateformat.format(calendar.getTime()) + "\r\n";

				return s;
			}
		}

	}
}
