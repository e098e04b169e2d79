package com.midaro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Singleton that processes Pool License Lease Requests with the Pool License server
* and keeps the pool keyring file up to date.
*/
public final class LicensePoolProcessor
{
	static final String copyright = "(c) Copyright 2001-2024 Bluefield Corporation. All rights reserved.";
	private static LicensePoolProcessor instance = null;

	private TalteLorLogger poolLogger;
	private TalteLorLogger sessionLogger;
	private ServerConfig settings;
	private boolean poolEnabled = false;
	private String host = "";
	private int port = 3007;
	private int checkInInterval = 10;			// Default minimum of 10 minutes
	private boolean busy = false;

	private LicensePoolProcessor()
	{
	}
	
	public static synchronized LicensePoolProcessor getInstance()
	{
		if (null == instance)
		{
			instance = new LicensePoolProcessor();
		}
		return instance;
	}

/**
*
* Called by processPoolRequest() to return the seats of an unexpired key.
* @param an EspUtility decoded from a String
* @return the number of seats of the key, or 0 if it has expired.
*/
	private int getKeySeatCount(EspUtility decodedKey)
	{
		int keySeats = 0;
		Date currentDate = new Date();
		Date expirationDate = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
	
		try
		{
			// "MM/dd/yy" parses to midnight at the start of the expiry day, so a key counts no
			// seats from that moment on. A two-digit year is placed within the 80 years before and
			// 20 after now.
			expirationDate = dateFormat.parse(decodedKey.getExpiryDate());
		}
		catch (Exception e) // Unknown date format...
		{
			// One millisecond after the epoch always lies in the past, so an unreadable date gives
			// 0 seats.
			expirationDate = new Date(1);	// Will return expired
		}
	
		if (!currentDate.after(expirationDate))
		{
			keySeats = decodedKey.getDeviceNumber();
		}
	
		return keySeats;
	}

	/**
	* Called from requestLease() to get the number of minutes to wait before next lease check.
	* The interval is kept between 10 and 300 minutes.
	*
	* @return int for the check in interval in minutes
	*/
	protected int getCheckInInterval()
	{
		// Clamps the stored value: a server value of 500 becomes 300, and 5 becomes 10.
		if (checkInInterval > 300)
		{
			checkInInterval = 300;
		}
	
		if (checkInInterval < 10)
		{
			checkInInterval = 10;
		}
	
		return checkInInterval;
	}
	/**
	* Called from requestLease() to get the Pool License Server host address.
	*
	* @return String for the pool server host address.
	*/
	protected String getHost()
	{
		return host;
	}
	
	/**
	* Called from requestLease() to get the Pool License Server host port number.
	*
	* @return int for the pool server host port number.
	*/
	protected int getPort()
	{
		return port;
	}
	
	/**
	* Called to determine if a Pool Request is being processed.
	*
	* @return boolean representing the busy state.
	*/
	protected boolean isBusy()
	{
		return busy;
	}


/**
 * Processes a Pool License request: reads the existing pool keys, requests leases for the seats in use
 * and writes a new pool keyring file if the server returned new keys.
 * @param char for the request type ('1', '2' or '3').
 * @param char for the seat type used with request type '3': '1' (single) or '2' (dual).
 * @param TalteLorLogger in use
 * @param DeviceSession to be serviced while waiting, may be null
 * @return String with the error message, "[NOT ENABLED]", "[BUSY]" or "" on success.
 */
	protected String processPoolRequest(char requestType, char returnType, TalteLorLogger logger, DeviceSession d)
	{
		String responseMsg = "";
		
		if (!isPoolEnabled())
		{
			logger.send_to_log("processPoolRequest() determined that Pool Processing is not enabled.");
			return "[NOT ENABLED]";
		}
	
		// A request made while another is running returns "[BUSY]" at once instead of waiting.
		if (busy)
		{
			logger.send_to_log("processPoolRequest() is already busy...");
			return "[BUSY]";
		}
	
		busy = true;
	
		// Initialize Pool Logger if necessary.
		if (poolLogger == null)
		{
			try
			{
				poolLogger = new TalteLorLogger("logs/BluefieldPoolRequest.log", settings.getAccessLevel() > 0, settings.getLogger().getMaxLogSize());
	
				poolLogger.send_to_log("---------------------------------");
				poolLogger.send_to_log("Bluefield Pool Request Processor");
			}
			catch (IOException e) // Failure creating Logger
			{
				System.out.println("EspLinkPoolRequest: Could not create log file");
				poolLogger = null;
			}
		}
		else
		{
			// Pool logging follows the access level on every request. It is turned off in place
			// when the level drops to 0, and started with a new logger when the level rises above
			// 0.
			if (poolLogger.isLogEnabled() && settings.getAccessLevel() == 0)
			{
				poolLogger.send_to_log("Logging has been turned off.");
				poolLogger.setLogEnabled(settings.getAccessLevel() > 0);
			}
			else if (!poolLogger.isLogEnabled() && settings.getAccessLevel() > 0)
			{
				poolLogger.setLogEnabled(settings.getAccessLevel() > 0);
	
				try
				{
					poolLogger = new TalteLorLogger("logs/BluefieldPoolRequest.log", true, settings.getLogger().getMaxLogSize());
	
					poolLogger.send_to_log("---------------------------------");
					poolLogger.send_to_log("Bluefield Pool Request Processor");
					poolLogger.send_to_log("Logging has been turned on.");
				}
				catch (IOException e) // Failure creating Logger
				{
					System.out.println("EspLinkPoolRequest: Could not create log file");
					poolLogger = null;
				}
			}
		}
	
		sessionLogger = logger;
		
		EspUtility decodedKey = null;
		String espKey;
		String key1;
		String key2;
		int poolSeats = 0;
		String newKey1 = "";
		String newKey2 = "";
		Document doc = null;
		Element root = null;
		Element key = null;
		Node keyValue = null;
	
		espKey = "";
		key1 = "";
		key2 = "";
	
		try
		{
			boolean useKeyring = true;
	
			poolLogger.send_to_log("--------------------------------------------------------");
			poolLogger.send_to_log("processPoolRequest() is running with request type '" + requestType + "'...");
	
			try
			{
				NodeList nlk = null;
	
				try
				{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	
					try
					{
						// Rejects any DOCTYPE in the keyring file; a parser that lacks this
						// feature is still used.
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}
					catch (Exception ex)
					{
					}
	
					DocumentBuilder builder = factory.newDocumentBuilder();
	
					doc = builder.parse(new File("config/esppool.xml"));
				}
				catch (Exception e)
				{
					// A missing or unreadable keyring file leaves doc null; useKeyring false then
					// skips every read of doc.
					useKeyring = false;
				}
	
				try
				{
					if (useKeyring && doc.getElementsByTagName("keyring").getLength() > 0)
					{
						nlk = doc.getElementsByTagName("key");
	
						if (nlk.getLength() > 0)
						{
							for (int i = 0; i < nlk.getLength(); i++)
							{
								espKey = nlk.item(i).getFirstChild().getNodeValue();
	
								decodedKey = new EspUtility(espKey);
	
								if (decodedKey.isValid())
								{
									int licenseType = decodedKey.getLicenseType();

									if (licenseType == ServerConfig.ackPort)
									{
										// Only the first valid key of each license type is kept;
										// later keys of the same type are ignored.
										if (key1.length() == 0)
										{
											key1 = espKey;
											poolSeats = getKeySeatCount(decodedKey);
										}
									}
									else if (licenseType == ServerConfig.REPLY_OK)
									{
										if (key2.length() == 0)
										{
											key2 = espKey;
											getKeySeatCount(decodedKey);
										}
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					poolLogger.system_out_write("processPoolRequest XML reading error: " + e.toString());
				}
	
				// Single seats
				if ((requestType == '1') ||
					 (requestType == '2') ||
					 ((requestType == '3') && (returnType == '1')))
				{
					// Single seats requested are those in use beyond the permanent single seats.
					// For example, 14 in use with 10 permanent asks for 4, and 8 in use asks for
					// 0.
					int permSeatsSingle = LicenseManager.getInstance().getSingleTotal();
					int sessionCountSingle = settings.getActiveSessionCount();
	
					poolLogger.send_to_log("processPoolRequest() Perm Seats Single = " + permSeatsSingle);
					poolLogger.send_to_log("processPoolRequest() getSessionCount() = " + sessionCountSingle);
	
					if (settings.isAlertsEnabled())
					{
						// Here seats in use are getSessionLimit() minus getBytesRead(); for
						// example, 50 and 20 give 30.
						sessionCountSingle = settings.getSessionLimit() - settings.getBytesRead();
						poolLogger.send_to_log("processPoolRequest() Dual Session Processing in effect. getSessionCountSingle() = " + sessionCountSingle);
					}
	
					if (sessionCountSingle > permSeatsSingle)
					{
						poolSeats = sessionCountSingle - permSeatsSingle;
						poolLogger.send_to_log("processPoolRequest() setting current seats in use to " + poolSeats);
					}
					else
					{
						poolLogger.send_to_log("processPoolRequest() setting current seats in use to zero.");
						poolSeats = 0;
					}
	
					newKey1 = requestLease(settings.getServerName(), '1', requestType, poolSeats, key1, d);
				}
	
				// Dual seats
				if ((requestType == '1') || (requestType == '2') ||
					 ((requestType == '3') && (returnType == '2')))
				{
					int extraMultiSeats = LicenseManager.getInstance().getExtraMultiSeats();
					int poolUsedMultiSeats = settings.getBytesRead();
	
					poolLogger.send_to_log("processPoolRequest() Perm Seats Dual = " + extraMultiSeats);
					poolLogger.send_to_log("processPoolRequest() getSessionCountDual() = " + poolUsedMultiSeats);
	
					if (poolUsedMultiSeats > extraMultiSeats)
					{
						// Same rule for dual seats: 7 used with 5 extra multi seats asks for 2.
						poolUsedMultiSeats -= extraMultiSeats;
						poolLogger.send_to_log("processPoolRequest() setting current seats in use to " + poolUsedMultiSeats);
					}
					else
					{
						poolLogger.send_to_log("processPoolRequest() setting current seats in use to zero.");
						poolUsedMultiSeats = 0;
					}
	
					// For request type '3' with no poolSeats and no permanent single seats, the
					// whole session limit is requested as dual seats.
					if (requestType == '3')
					{
						if (poolSeats == 0)
						{
							if (LicenseManager.getInstance().getSingleTotal() == 0)
							{
								poolUsedMultiSeats = settings.getSessionLimit();
							}
						}
					}
	
					newKey2 = requestLease(settings.getServerName(), '2', requestType, poolUsedMultiSeats, key2, d);
				}
	
				if (newKey1.startsWith("ERROR: ") || newKey2.startsWith("ERROR: "))
				{
					// The same error text from both leases, such as one unreachable server, is
					// reported once.
					if (newKey1.equals(newKey2))
					{
						responseMsg = newKey1 + " (Single and Dual Requests)";
						newKey1 = "";
						newKey2 = "";
					}
					else
					{
						if (newKey1.startsWith("ERROR: "))
						{
							responseMsg = newKey1 + " (Single Request)";
							newKey1 = "";
						}
						else
						{
							responseMsg = newKey2 + " (Dual Request)";
							newKey2 = "";
						}
					}
	
					poolLogger.send_to_log("processPoolRequest() " + responseMsg);
					
					if (poolLogger.isLogEnabled())
					{
						poolLogger.alert_write("warning", "License Pool Processing Error", responseMsg);
					}
				}
	
				// The keyring file is rewritten only when a lease returned a non-empty key that
				// differs from the one read. An empty return leaves the file as it is.
				if (((newKey1.length() > 0) && (!newKey1.equals(key1))) || (newKey2.length() > 0) && !newKey2.equals(key2))
				{
					poolLogger.send_to_log("processPoolRequest() creating new pool keyring file.");
	
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	
					try
					{
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					}
					catch (Exception ex)
					{
					}
	
					DocumentBuilder builder = factory.newDocumentBuilder();
	
					Document newDoc = builder.newDocument();
	
					root = newDoc.createElement("keyring");
	
					// A side whose lease returned nothing or the same key keeps its old key. The
					// file therefore holds at most one key of each type, single first.
					if (newKey1.length() > 0 && !newKey1.equals(key1))
					{
						key1 = newKey1;
					}
	
					if (key1.length() > 0)
					{
						key = newDoc.createElement("key");
						keyValue = newDoc.createTextNode(key1);
						key.appendChild(keyValue);
	
						root.appendChild(key);
					}
	
					if (newKey2.length() > 0 && !newKey2.equals(key2))
					{
						key2 = newKey2;
					}
	
					if (key2.length() > 0)
					{
						key = newDoc.createElement("key");
						keyValue = newDoc.createTextNode(key2);
						key.appendChild(keyValue);
	
						root.appendChild(key);
					}
	
					newDoc.appendChild(root);
	
					try (FileWriter writer = new FileWriter("config/esppool.xml"))
					{
	
						// ASCII output without indenting.
						OutputFormat format = new OutputFormat("XML", "US-ASCII", false);
	
						format.setPreserveSpace(true);
	
						XMLSerializer serial = new XMLSerializer(writer, format);
	
						serial.serialize(newDoc);

						writer.close();
	
						poolLogger.send_to_log("processPoolRequest() pool keyring file has been created.");
	
						// The license is marked valid only after the new keyring has been written.
						LicenseManager.getInstance().setLicenseValid(true);
					}
					catch (IOException ioe)
					{
						poolLogger.system_out_write("processPoolRequest() XML serialization error: " + ioe);
						ioe.printStackTrace();
					}
				}
	
				poolLogger.send_to_log("processPoolRequest() has completed.");
				// busy is cleared on both the normal and the exception path so later requests can
				// run.
				busy = false;
	
				return responseMsg;
			}
			catch (Exception e)
			{
				poolLogger.system_out_write("Exception in processPoolRequest(): " + e);
				busy = false;
	
				return responseMsg;
			}
		}
		catch (Throwable t)
		{
			return responseMsg;
		}
	}

/**
 * Requests a seat lease from the Pool License Server.
 * While waiting for the response (up to 10 read timeouts) the device is serviced.
 *
 * @param String for the server name
 * @param char for the lease type, '1' (single) or '2' (dual).
 * @param char for the request type.
 * @param int for the number of seats in use.
 * @param String for the current Pool License Key.
 * @param DeviceSession to be serviced while waiting, may be null
 * @return String containing the Pool License Key of the response, "" on timeout, or an "ERROR: " message.
 *
 */
	private String requestLease(String serverName, char leaseType, char requestType, int nSeats, String key, DeviceSession d)
	{
		String inputMessage = "";
		String retKey = "";
		Socket sock = null;
	
		try
		{
			int i = 0;
			PrintWriter out = null;
			BufferedReader in = null;
			InetAddress addr = null;
			String response = "";
			char code;
			String reply = "";
			int interval = 0;
			StringBuffer netEncode = null;
	
			poolLogger.send_to_log("requestLease() is resolving host '" + getHost() + "'...");
			addr = InetAddress.getByName(getHost());
			poolLogger.send_to_log("requestLease() host has resolved to: " + addr.toString());
	
			sock = new Socket(addr, getPort());
	
			// Each read waits at most 1 second; readLine() then throws SocketTimeoutException,
			// which is an InterruptedIOException.
			sock.setSoTimeout(1000);
	
			out = new PrintWriter(sock.getOutputStream());
			in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
	
			netEncode = new StringBuffer();
	
			// Fields are joined with '~' so the response can be read back at fixed offsets.
			netEncode.append("AA~01~");
			netEncode.append(StringUtil.left(serverName + "        ", 8));
			netEncode.append("~");
			netEncode.append(leaseType);
			netEncode.append("~");
			netEncode.append(requestType);
			netEncode.append("~");
			netEncode.append(StringUtil.right("0000" + Integer.toString(nSeats), 4));
			netEncode.append("~");
			netEncode.append(StringUtil.left(key + "                       ", 23));
			netEncode.append("~");
	
			inputMessage = StringUtil.left(netEncode.toString(), 24);
	
			poolLogger.send_to_log("requestLease() is processing request '" + inputMessage + "'...");
			sessionLogger.send_to_log("requestLease() is processing request '" + inputMessage + "'...");
	
			out.println(netEncode.toString());
			out.flush();
	
			while (true)
			{
				try
				{
					response = in.readLine();
				}
				catch (InterruptedIOException ioe)
				{
					// The first 9 timeouts service the device and read again. The 10th gives up
					// after about 10 seconds of reading and returns "".
					if (++i < 10)
					{
						if (d != null)
						{
							poolLogger.send_to_log("Timeout in requestLease(), servicing device and waiting.");
							sessionLogger.send_to_log("Timeout in requestLease(), servicing device and waiting.");
							d.sendPoll(50);
						}

						continue;
					}

					poolLogger.send_to_log("Timeout in requestLease() waiting for data from IP " + getHost());
					sessionLogger.send_to_log("Timeout in requestLease() waiting for data from IP " + getHost());
	
					sock.close();
					sock = null;
				}
	
				if (sock != null)
				{
					// The response is read at fixed offsets: action code at 17, interval in
					// minutes at 19 to 22, and the 23-character key at 24 to 46, space-padded as
					// the request pads it (a blank key is no key). A closed connection makes
					// readLine() return null, which ends as an "ERROR: " result.
					code = response.charAt(17);
					reply = response.substring(19, 23);
					retKey = response.substring(24, 47).trim();
	
					poolLogger.send_to_log("requestLease() Response Action Code   = " + code);
					poolLogger.send_to_log("requestLease() Response Interval      = " + reply);
	
					sessionLogger.send_to_log("requestLease() Response Action Code   = " + code);
					sessionLogger.send_to_log("requestLease() Response Interval      = " + reply);
	
					if (!retKey.equals(key))
					{
						poolLogger.send_to_log("requestLease() Response contains new pool license key");
						sessionLogger.send_to_log("requestLease() Response contains new pool license key");
					}
	
					sock.close();
	
					try
					{
						// A non-numeric interval is logged and the current interval kept.
						interval = Integer.parseInt(reply);
	
						if (interval != getCheckInInterval())
						{
							setCheckInInterval(interval);
							poolLogger.send_to_log("requestLease() Check-In Interval has been updated to " + interval + " minutes.");
						}
					}
					catch (Exception e)
					{
						poolLogger.system_out_write("requestLease() Check-In Interval Exception: " + e);
					}
				}

				return retKey;
			}
		}
		catch (Exception e)
		{
			// Any failure, including an unresolved host or a refused connection, becomes an
			// "ERROR: " string that processPoolRequest() reports.
			retKey = "ERROR: Exception in requestLease(): " + e;

			if (sock != null)
			{
				try
				{
					sock.close();
				}
				catch (IOException ce)
				{
				}
			}
		}
	
		return retKey;
	}


	protected void setSettings(ServerConfig s)
	{
		settings = s;
	}
	
	/**
	* Called by requestLease() to update the Check-In Interval from the returned data.
	*/
	protected void setCheckInInterval(int i)
	{
		checkInInterval = i;
	}
	
	protected void setHost(String h)
	{
		host = h;
	}
	
	protected void setPort(int p)
	{
		port = p;
	}
	
	protected void setPoolEnabled(boolean b)
	{
		poolEnabled = b;
	}
	
	/**
	* Called from processPoolRequest() to determine if Pool Licensing is in use and Pool Requests should be made with the host server.
	*
	* @return boolean for the pool enabled state.
	*/
	protected boolean isPoolEnabled()
	{
		return poolEnabled;
	}
}
