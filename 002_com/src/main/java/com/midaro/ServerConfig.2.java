package com.midaro;

import com.beldara.agent.Reporter;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Thread that holds the server settings loaded from config/espadmin.xml.
 */
public final class ServerConfig extends Thread {
	private boolean active = true;
	private int bufferSize = 512;
	private ShutdownHook shutdownHook;
	private int activeCount2 = 0;
	private TalteLorLogger logger;
	private String[] encryptKeys = null;
	private int keyRotationInterval = 0;
	private boolean allowUnencrypted = true;
	private String bindAddress = "";
	private String statusText = "";
	protected static int REPLY_OK = 703;
	protected static int REPLY_DENIED = 603;
	protected static int serviceCode = 802;
	protected static int authPort = 304;
	protected static int sessionCode = 611;
	protected static int auditPort = 621;
	private boolean authRequired = false;
	private boolean keepAlive = true;
	private ArrayList natOutsideList;
	private ArrayList activeRequests;
	private int pendingCount = 0;
	private Vector authorizedAddresses;
	private boolean alertsEnabled = false;
	private int cleanupInterval = 0;
	private IqServer config;
	private int state = 0;
	private ArrayList propertyKeys;
	private ArrayList licenseList;
	private ArrayList alertRecipients;
	private String licenseType = "3";
	private String expiryHoursSetting = "24";
	private int batchSize = 250;

	/**
	 * Stream that discards everything written to it. Both write methods are overridden, so bulk
	 * writes return at once instead of going byte by byte.
	 */
	public class NullPrintStream extends PrintStream {
		public NullPrintStream() {
			super(new OutputStream() {
				public void write(int b) {
				}

				public void write(byte[] b, int off, int len) {
				}
			});
		}
	}

	/**
	 * Rereads config/espadmin.xml, relative to the working directory, and pushes each attribute
	 * into its setter. After one successful parse, later calls return at once unless pForce is
	 * true. pSuppressLogConfig skips reconfiguring the stdout/stderr logs. An absent attribute
	 * reads as "", so numeric settings keep their previous value, while Y/N flags read without a
	 * length check become false.
	 */
	protected void loadConfig(boolean pForce, boolean pSuppressLogConfig) {
		if (!active && !pForce)
			return;
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document doc = null;
		NodeList nl = null;
		Element el = null;
		String path = "config/espadmin.xml";
		String data = "";
		// The NAT lists are emptied and the key slots replaced before the file is opened. A load
		// that fails to parse therefore still leaves them empty, with all four keys null.
		natOutsideList.clear();
		activeRequests.clear();
		// Four slots, filled by the position of each encrypt_key element under encrypt_keys.
		encryptKeys = new String[4];
		try {
			factory = DocumentBuilderFactory.newInstance();
			// If the parser rejects this feature, parsing still goes ahead without it. Only a
			// message is printed.
			try {factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);} catch (Exception exx) {System.out.println("getConfigData() Unable to setFeature(disallow-doctype-decl): " + exx);}
			builder = factory.newDocumentBuilder();
			doc = builder.parse(new File(path));
			// Cleared only after the parse succeeds. A missing or malformed file leaves active
			// true, so the next unforced call tries again. A failure inside the sections below
			// does not.
			active = false;
			try {
				nl = doc.getElementsByTagName("server");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("mac");
					if (data.length() > 0)
						setDeviceName(data.trim().toUpperCase(Locale.US));
					data = el.getAttribute("sna");
					if (data.length() > 0)
						setHostName(data.trim());
					data = el.getAttribute("ip");
					if (data.length() > 0)
						setBindAddress(data.trim());
					data = el.getAttribute("port");
					try {
						if (data.length() > 0)
							setPort(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Server Port Value: "
										+ data);
					}
					data = el.getAttribute("expand_partitions");
					try {
						setSecurityEnabled(data.toUpperCase(Locale.US).equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Expand Partitions Value: "
										+ data);
					}
					// An absent maintenance attribute explicitly turns the setting off rather than
					// keeping the previous value.
					data = el.getAttribute("maintenance");
					if (data.length() > 0)
						setAuthRequired(data.toUpperCase(Locale.US).equals("Y"));
					else
						setAuthRequired(false);
				}
				nl = doc.getElementsByTagName("logging");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("mode");
					try {
						if (data.length() > 0)
							setMaxSessions(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Debug Mode Value: "
										+ data);
					}
					data = el.getAttribute("maxsize");
					try {
						if (data.length() > 0)
							setRetryCount2(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Max Log Size Value: "
										+ data);
					}
					// Snapshot taken before purgedays is applied. The logger is told the new purge
					// value only when this getter reports a change.
					int originalValue = getSessionTimeout();
					data = el.getAttribute("purgedays");
					try {
						if (data.length() > 0)
							setThreadPriority(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Log Purge Days Value: "
										+ data);
					}
					if (originalValue != getSessionTimeout()
							&& logger != null)
						logger.setPurgeDays(getSessionTimeout());
					// Reset before reading, so removing lowrange from the file clears the old
					// value instead of keeping it. The same holds for highrange and ipv6prefix
					// below.
					setTimeoutMillis(0);
					data = el.getAttribute("lowrange");
					if (data.length() > 0)
						setTimeoutMillis(parseIpToLong(data));
					setIntervalMillis(0);
					data = el.getAttribute("highrange");
					if (data.length() > 0)
						setIntervalMillis(parseIpToLong(data));
					setAuthKey("");
					data = el.getAttribute("ipv6prefix");
					if (data.length() > 0)
						setAuthKey(data.trim());
					data = el.getAttribute("usesessionid");
					try {
						setLoggingEnabled(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Use Session ID for Log Value: "
										+ data);
					}
					data = el.getAttribute("reconnectalerts");
					try {
						setLogToFile(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Reconnect Alerts Value: "
										+ data);
					}
					// Snapshot taken so the stdout/stderr logs are reconfigured only when the
					// setting actually changes.
					boolean previous = isRedirectEnabled();
					data = el.getAttribute("logstdouterr");
					try {
						// Exactly one character is accepted. Longer values are reported and
						// ignored, and an empty value leaves the setting unchanged.
						if (data.length() == 1)
							setEnabled(data.toUpperCase().equals("Y"));
						else if (data.length() > 0)
							System.out
									.println("getConfigData() Invalid Log StdOutErr Value: "
											+ data);
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Log StdOutErr Value: "
										+ data);
					}
					// When the caller suppresses log configuration, the new flag is still stored
					// but the logs are not touched.
					if (!pSuppressLogConfig) {
						if (previous != isRedirectEnabled())
							configureStdOutErrLogs();
					}
				}
				nl = doc.getElementsByTagName("statistics");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("interval");
					try {
						if (data.length() > 0)
							setStatsInterval(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Statistics Interval Value: "
										+ data);
					}
					data = el.getAttribute("maxsize");
					try {
						if (data.length() > 0)
							setMaxRetries(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Stats Max Size Value: "
										+ data);
					}
					data = el.getAttribute("counts_only");
					try {
						setTracing(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Stats Counts Only Value: "
										+ data);
					}
				}
				nl = doc.getElementsByTagName("sessions");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("oneperip");
					try {
						setVerbose(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid One Session Per IP Value: "
										+ data);
					}
					data = el.getAttribute("orphandetect");
					try {
						setDebugMode(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Orphan Session Detection Value: "
										+ data);
					}
					data = el.getAttribute("encryptlevel");
					try {
						if (data.length() > 0)
							setIdleTimeout(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Encrypt Level Value: "
										+ data);
					}
					data = el.getAttribute("maximum");
					try {
						if (data.length() > 0)
							setThreadCount(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Maximum Sessions Value: "
										+ data);
					}
				}
				nl = doc.getElementsByTagName("firewall");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("useportrange");
					try {
						setKeepAlive(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Use Port Range Value: "
										+ data);
					}
					data = el.getAttribute("lowport");
					try {
						if (data.length() > 0)
							setDeviceCount(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Host Port Low Value: "
										+ data);
					}
					data = el.getAttribute("highport");
					try {
						if (data.length() > 0)
							setMaxSessionsPerIp(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Host Port High Value: "
										+ data);
					}
					// When this check fails, only setKeepAlive(false) is applied. The two port
					// values stay as read.
					if (getRequestCount() < getErrorCount()) {
						setKeepAlive(false);
						System.out
								.println("getConfigData() Host Port High is less than Host Port Low.");
					}
					// nat elements are collected from the whole document, but only when a firewall
					// element exists. Entry x of natOutsideList pairs with entry x of
					// activeRequests. A missing attribute is stored as "".
					nl = doc.getElementsByTagName("nat");
					if (nl.getLength() > 0) {
						for (int x = 0; x < nl.getLength(); x++) {
							el = (Element) nl.item(x);
							natOutsideList.add(x, el.getAttribute("outside"));
							activeRequests.add(x, el.getAttribute("inside"));
						}
						natOutsideList.trimToSize();
						activeRequests.trimToSize();
					}
				}
				nl = doc.getElementsByTagName("adminfirewall");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("lowport");
					try {
						if (data.length() > 0)
							setHeartbeat(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Admin Port Low Value: "
										+ data);
					}
					data = el.getAttribute("highport");
					try {
						if (data.length() > 0)
							setBacklog(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Admin Port High Value: "
										+ data);
					}
					// Unlike the host range, a failed check here resets both admin ports to 0.
					if (getCountLimit() < getBootCount()) {
						setHeartbeat(0);
						setBacklog(0);
						System.out
								.println("getConfigData() Admin Port High is less than Admin Port Low.");
					}
				}
				nl = doc.getElementsByTagName("devicenat");
				if (nl.getLength() > 0) {
					data = ((Element) nl.item(0)).getAttribute("server_support");
					try {
						setStopRequested(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Server NAT Support: "
										+ data);
					}
					el = (Element) nl.item(0);
					data = el.getAttribute("use_public_ip");
					try {
						setShowDialog(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid NAT Use Public IP: "
										+ data);
					}
				}
				nl = doc.getElementsByTagName("protocol");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("queue_size");
					if (data.length() > 0)
						try {
							int tenPercent = Integer.parseInt(data);
							// Unlike the other protocol values, an out-of-range queue size is not
							// ignored but replaced with 32. Both 20 and 100 become 32.
							if (tenPercent < 32 || tenPercent > 96) {
								System.out.println("getConfigData() Queue Size Value is out of range (32-96), using 32: " + data);
								tenPercent = 32;
							}
							setBlockSize(tenPercent);
						} catch (Exception exx) {
							System.out
									.println("getConfigData() Invalid Queue Size Value: "
											+ data);
						}
					data = el.getAttribute("queue_throttle");
					if (data.length() > 0)
						try {
							int tenPercent = Integer.parseInt(data);
							// Out-of-range values here and in the checks below are only reported,
							// and the previous setting stays in force.
							if (tenPercent < 0 || tenPercent > 31) {
								System.out.println("getConfigData() Queue Throttle Value is out of range (0-31): " + data);
							} else
								setRetryCount(tenPercent);
						} catch (Exception exx) {
							System.out
									.println("getConfigData() Invalid Queue Throttle Value: "
											+ data);
						}
					data = el.getAttribute("dm_timeout");
					if (data.length() > 0)
						try {
							int tenPercent = Integer.parseInt(data);
							if (tenPercent < 15 || tenPercent > 120) {
								System.out.println("getConfigData() DM Timeout Value is out of range (15-120): " + data);
							} else
								setSessionTimeout(tenPercent * 1000);
						} catch (Exception exx) {
							System.out
									.println("getConfigData() Invalid DM Timeout Value: "
											+ data);
						}
					data = el.getAttribute("admin_mtu");
					if (data.length() > 0)
						try {
							int tenPercent = Integer.parseInt(data);
							if (tenPercent < 256 || tenPercent > 2048) {
								System.out.println("getConfigData() Admin MTU Value is out of range (256-2048): " + data);
							} else
								setSendBufferSize(tenPercent);
						} catch (Exception exx) {
							System.out
									.println("getConfigData() Invalid Admin MTU Value: "
											+ data);
						}
					data = el.getAttribute("traffic_class");
					if (data.length() > 0)
						try {
							int tenPercent = Integer.parseInt(data);
							if (tenPercent < 0 || tenPercent > 255) {
								System.out.println("getConfigData() Traffic Class Value is out of range (0-256): " + data);
							} else
								setReceiveBufferSize(tenPercent);
						} catch (Exception exx) {
							System.out
									.println("getConfigData() Invalid Traffic Class Value: "
											+ data);
						}
				}
				nl = doc.getElementsByTagName("authenticate");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("admin_password");
					if (data.length() > 0)
						setPrefix(data.trim());
					data = el.getAttribute("dmo_password");
					if (data.length() > 0)
						setDemoPrefix(data.trim());
					data = el.getAttribute("sdmo_password");
					if (data.length() > 0)
						setSerialPrefix(data.trim());
					data = el.getAttribute("device_authentication");
					try {
						if (data.length() > 0)
							setMaxSockets(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Device Authentication Level: "
										+ data);
					}
					data = el.getAttribute("authentication_timeout");
					try {
						if (data.length() > 0)
							setAuthTimeout(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Device Authentication Timeout: "
										+ data);
					}
				}
				nl = doc.getElementsByTagName("administration");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("fail_action");
					if (data.length() > 0)
						setAlertMode(data.trim());
					data = el.getAttribute("expire_days");
					try {
						if (data.length() > 0)
							setPingInterval(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Administration Password Expiration Days: "
										+ data);
					}
					data = el.getAttribute("max_attempts");
					try {
						if (data.length() > 0)
							setMaxAttempts(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Administration Max Logon Attempts: "
										+ data);
					}
				}
				nl = doc.getElementsByTagName("devmanage");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("dm_user");
					if (data.length() > 0)
						setActivationCode(data.trim());
					data = el.getAttribute("dm_password");
					if (data.length() > 0)
						setProductCode(data.trim());
				}
				nl = doc.getElementsByTagName("jre");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("encoding");
					if (data.length() > 0)
						if (!data.toLowerCase().equals(getEncoding().toLowerCase())) {
							if (logger != null)
								logger.send_to_log("Server will now use the '" + data + "' JRE encoding.");
							setCharset(data.trim());
						}
				}
				nl = doc.getElementsByTagName("encrypt_keys");
				// Runs only when exactly one encrypt_keys element exists. With none or several,
				// keyRotationInterval and allowUnencrypted keep their old values, but the keys
				// stay null.
				if (nl.getLength() == 1) {
					el = (Element) nl.item(0);
					data = el.getAttribute("rotation_interval");
					if (data.length() > 0)
						try {
							keyRotationInterval = Integer.parseInt(data);
							// 0 turns rotation off and is kept as is. Other values must lie in
							// 5..1440. For example, 3 or 2000 becomes 120, and 60 stays 60.
							if (keyRotationInterval != 0 && (keyRotationInterval < 5 || keyRotationInterval > 1440)) {
								System.out.println("getConfigData() Key Rotation Interval Value, " + data + ", is out of range, defaulting to 120.");
								keyRotationInterval = 120;
							}
						} catch (Exception exx) {
							System.out.println("getConfigData() Invalid Key Rotation Interval Value: " + data);
						}
					data = el.getAttribute("allow_unencrypted");
					try {
						allowUnencrypted = data.toUpperCase().equals("Y");
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Allow Unencrypted: " + data);
					}
					int count = 0;
					NodeList nl2 = el.getElementsByTagName("encrypt_key");
					if (nl2.getLength() > 0) {
						for (int i = 0; i < nl2.getLength(); i++) {
							// An empty encrypt_key element leaves its slot null. Only non-empty
							// decrypted values count toward the two-key minimum.
							if (nl2.item(i).getFirstChild() != null) {
								data = nl2.item(i).getFirstChild().getNodeValue();
								encryptKeys[i] = EspUtility.decryptXor(data.trim(), i, logger);
								if (encryptKeys[i].length() > 0)
									count++;
							}
						}
					}
					// Key rotation needs at least two usable keys
					if (count < 2)
						keyRotationInterval = 0;
				}
				nl = doc.getElementsByTagName("usage_tracking");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("usage_enabled");
					try {
						setLogEnabled(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Tracking Enabled Value: "
										+ data);
					}
					data = el.getAttribute("usage_logging");
					try {
						setStopped(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Tracking Logging Value: "
										+ data);
					}
					data = el.getAttribute("session_enabled");
					try {
						setVerbose2(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Session Enabled Value: "
										+ data);
					}
					data = el.getAttribute("session_days");
					try {
						if (data.length() > 0)
							setVersion(data.trim().toLowerCase(Locale.US));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Session Age Value: "
										+ data);
					}
					data = el.getAttribute("activity_enabled");
					try {
						setTraceEnabled(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Activity Enabled Value: "
										+ data);
					}
					data = el.getAttribute("activity_days");
					try {
						if (data.length() > 0)
							setStatusCode(data.trim().toLowerCase(Locale.US));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Activity Age Value: "
										+ data);
					}
					data = el.getAttribute("statistics_enabled");
					try {
						setLogTarget(data.toLowerCase());
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Statistics Enabled Value: "
										+ data);
					}
					data = el.getAttribute("statistics_days");
					try {
						if (data.length() > 0)
							setMode(data.trim().toLowerCase(Locale.US));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Statistics Age Value: "
										+ data);
					}
					data = el.getAttribute("userid_enabled");
					try {
						setTrackUsage(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage UserID Enabled Value: "
										+ data);
					}
					data = el.getAttribute("userid_days");
					try {
						if (data.length() > 0)
							setLicenseType(data.trim().toLowerCase(Locale.US));
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage UserID Age Value: " + data);
					}
					data = el.getAttribute("purge_interval");
					try {
						if (data.length() > 0) {
							String sTemp = data.trim().toLowerCase(Locale.US);
							// The worker is interrupted only when the value differs from
							// expiryHoursSetting, so an unchanged file does not disturb it.
							if (!expiryHoursSetting.equals(sTemp)) {
								setTimeoutHours(sTemp);
								UsageTracker.getInstance().interruptWorker();
							}
						}
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage Tracking Database Cleanup Interval Value: " + data);
					}
					data = el.getAttribute("purge_batch_size");
					try {
						if (data.length() > 0)
							setPollMillis(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage Tracking Database Cleanup Batch Size Value: " + data);
					}
					data = el.getAttribute("purge_export");
					try {
						setDirty(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage Purge Export Value: " + data);
					}
					data = el.getAttribute("queue_depth_max");
					try {
						if (data.length() > 0)
							setBatchSize(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage Tracking Database Queue Max Depth Value: " + data);
					}
					data = el.getAttribute("queue_depth_resume");
					try {
						if (data.length() > 0)
							setInterval(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage Tracking Database Queue Resume Depth Value: " + data);
					}
				}
				// These four values are captured here, after the earlier sections have run. Only
				// changes made between this point and the check below can trigger a restart.
				boolean logToFileSetting = isLogToFile();
				String userFilterSetting = getUserFilter();
				int defaultPortSetting = getDefaultPort();
				boolean alertsOnErrorSetting = isAlertsOnError();
				nl = doc.getElementsByTagName("iqserver");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("enabled");
					if (data.length() > 0)
						setActive(data.trim().equals("Y"));
					data = el.getAttribute("ip");
					if (data.length() > 0)
						setFilterAddress(data.trim());
					data = el.getAttribute("port");
					try {
						if (data.length() > 0)
							setAlternatePort(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid iQ Tech Preview Port Value: "
										+ data);
					}
					if (nl.item(0).getFirstChild() != null)
						setServerName(nl.item(0).getFirstChild().getNodeValue()
								.trim());
				}
				data = el.getAttribute("ssl_enabled");
				if (data.length() > 0)
					setUseSsl(data.trim().equals("Y"));
				data = el.getAttribute("email_alerts");
				if (data.length() > 0)
					setReadOnly(data.trim().equals("Y"));
				data = el.getAttribute("logging");
				try {
					if (data.length() > 0)
						setProtocolMode(Integer.parseInt(data));
				} catch (Exception exx) {
					System.out
							.println("getConfigData() Invalid iQ Tech Preview Logging Value: "
									+ data);
				}
				data = el.getAttribute("session_expiration");
				try {
					if (data.length() > 0)
						setSessionExpiry(Integer.parseInt(data));
				} catch (Exception exx) {
					System.out
							.println("getConfigData() Invalid iQ Tech Preview Session Expiration Value: "
									+ data);
				}
				// propertyKeys and licenseList are parallel lists. A pair is added only when both
				// constant and value are non-empty, which keeps their indices aligned.
				propertyKeys.clear();
				licenseList.clear();
				String key = "";
				String value = "";
				nl = doc.getElementsByTagName("smtpproperty");
				if (nl.getLength() > 0) {
					for (int x = 0; x < nl.getLength(); x++) {
						el = (Element) nl.item(x);
						key = el.getAttribute("constant");
						value = el.getAttribute("value");
						if (key != null && value != null)
							if (key.length() > 0 && value.length() > 0) {
								propertyKeys.add(key);
								licenseList.add(value);
							}
					}
				}
				alertRecipients.clear();
				nl = doc.getElementsByTagName("recipient_alert");
				if (nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						key = nl.item(i).getFirstChild().getNodeValue().trim();
						if (key != null)
							if (key.length() > 0)
								alertRecipients.add(key);
					}
				}
				// A label is set only when exactly one such element exists. An empty element
				// throws inside the try, and the label is left unchanged without a message.
				nl = doc.getElementsByTagName("activity1");
				try {
					if (nl.getLength() == 1)
						setBoundLabel(1, nl.item(0).getFirstChild().getNodeValue());
				} catch (Exception exx) {
				}
				nl = doc.getElementsByTagName("activity2");
				try {
					if (nl.getLength() == 1)
						setBoundLabel(2, nl.item(0).getFirstChild().getNodeValue());
				} catch (Exception exx) {
				}
				nl = doc.getElementsByTagName("activity3");
				try {
					if (nl.getLength() == 1)
						setBoundLabel(3, nl.item(0).getFirstChild().getNodeValue());
				} catch (Exception exx) {
				}
				// If any captured value changed, the server is restarted. When restartServer()
				// returns false, the config thread is interrupted instead.
				if (config != null) {
					if (logToFileSetting != isLogToFile()
							|| !userFilterSetting.equals(getUserFilter())
							|| defaultPortSetting != getDefaultPort()
							|| alertsOnErrorSetting != isAlertsOnError())
						if (!config.restartServer())
							config.interrupt();
				}
				nl = doc.getElementsByTagName("keyboards");
				if (nl.getLength() > 0) {
					data = ((Element) nl.item(0)).getAttribute("usedefaultmaps");
					try {
						KeyboardMapLoader.getInstance().setUseDefaults(
								data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Keyboards Use Default Maps: "
										+ data);
					}
				}
				// Runs after every section, so the server name passed on may come from the
				// iqserver element text read above.
				loadAddressInUse();
				LicenseManager.getInstance().setAuthKey(getServerName());
			} catch (Exception exx) {
				System.out.println("getConfigData() XML reading error: " + exx);
			}
		} catch (Exception exx) {
			System.out.println("getConfigData() Parsing error: " + exx);
		}
	}
	
	public class ShutdownHook extends Thread {
		private TalteLorLogger logger;

		public ShutdownHook(TalteLorLogger pLogger) {
			logger = pLogger;
			try {
				logger.system_out_write("Trellisync Shutdown Hook is installed.");
			} catch (Exception shx) {
				logger.system_out_write("Trellisync ShutdownHook(EspLinkLogger thisLogger) constructor raised an exception: " + shx);
			}
		}

		public void run() {
			try {
				// The end report is sent at most once, since the flag is set after it is sent. If
				// sendServerEnd throws, the flag stays false and only the exception is logged.
				if (trapShutdown && !shutdownTrapped) {
					Reporter.getInstance().sendServerEnd("Shutdown Trapped");
					shutdownTrapped = true;
				}
				logger.system_out_write("Trellisync Shutdown has been trapped.");
			} catch (Exception shx) {
				logger.system_out_write("Trellisync ShutdownHook.run()" + " raised an exception: " + shx);
			}
		}
	}
}
