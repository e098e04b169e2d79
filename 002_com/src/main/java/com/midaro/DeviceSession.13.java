package com.midaro;
import com.ibm.eNetwork.ECL.ECLSession;
import com.taltelor.TCL.TCLSession;
import com.taltelor.VTCL.VTCLSession;
import java.net.InetAddress;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DeviceSession extends Thread {
	private boolean running = false;
	private boolean secureChannel = false;
	private int retryCount = 0;
	private int lastPort = 0;
	private InetAddress clientAddress = null;
	private int sessionState = 0;
	private int cursorRow = 0;
	private String prompt = "";
	private String clientLocalIp = "";
	private boolean natDetected = false;
	private boolean connected = false;
	private long startTime;
	private boolean paused = false;
	private boolean ready = false;
	private String challenge = "12345";
	private boolean suspended = false;
	private boolean authenticated = false;
	private int reconnectDelay = 0;
	private boolean recording = false;
	private int sessionLimit = 0;
	private String clientId = "";
	private int replayDelay = 0;
	private TalteLorLogger logger;
	private TalteLorLogger auditLogger;
	private EspLinkSocket handler;
	private String hostName = "";
	private boolean logEnabled = true;
	private int channel = 0;
	private String statusMessage = "";
	private int cursorColumn = 0;
	private int errorCount = 0;
	private String command = "";
	private boolean busy = false;
	private int failureCount = 0;
	private int flags = 0;
	private String sessionDescription = "";
	private String group = "";
	private boolean enabled = true;
	private String connectionInfo = "";
	private DeviceManagementSession agentWorker;
	private boolean managementActive = false;
	private SmartBrowserSession browserSession;
	private TalteLorHost tessHost;
	private TalteLorHost vtaclHost;
	private boolean vtaclActive = false;
	private EspLinkDevice device;
	private String hostLabel = "";
	private long lastActivity = 0L;
	private Vector charQueue;
	private String machineId = "";
	private int commandCount = 0;
	private String displayText = "";
	private boolean keepAlive = false;
	private boolean fastMode = false;
	private String status = "Starting..";
	private int batchSize = 0;
	private int refreshInterval = 0;
	private String hostId = "";
	private int bufferSize = 0;
	private int heartbeatSeconds = 120;
	private int idleTimeout = 30;
	private String terminalType = "";
	private boolean useHalfDuplex = false;
	private boolean closing = false;
	private long deadline = 0L;
	private String serverVersion = "0";
	private boolean proxyModeActive = false;
	private String proxyHost = "";
	private String timeStamp = "0";
	private String clientBuild = "0";
	private String serverKey = "";
	private boolean sessionOpen = false;
	private byte keyIndex = 0;
	private int columnCount = 0;
	private int rowCount = 0;
	private String username = "[unidentified]";
	private String clientVersion = "";
	private TalteLorHost activeHost;
	private static int LEVEL_BLOWFISH = 450;
	private String deviceModel = "";
	private boolean supportsEncryption = false;
	private boolean confirmed = false;
	private String lastUser = "";
	private String nextUser = "";
	private String billingString = "";
	private String extractCommand = "";
	private String lastSent = "";
	private boolean secure = false;
	private boolean dirty = false;
	private String statusText = "";
	private String pcStatus = "";
	private String keepNumbers = "";
	private int portOffset = 0;
	private int keyLength = 8;
	private byte[] sessionKey;
	private int loadedQueries = 0;
	private String currentKey = null;
	private String[] blowfishKeys = null;
	private int currentKeyIndex = 0;
	private int channelCount = 0;
	private long nextKeyRotation = 0L;
	private boolean useDefaultPort = true;
	private String encoding = "8859_1";
	private boolean useServerKey = false;
	private int inactivityTimeout = 0;
	private boolean hostTimeoutActive = true;
	public static final int MODE_PLAIN = 1;
	public static final int CIPHER_TWOFISH = 3;
	public static final int FLAG_FOUR = 4;
	public static final int STATUS_IDLE = 2;
	public static final int MODE_NONE = 0;
	public static final int STATUS_WAITING = 2;
	public static final int DEFAULT_CHANNEL = 1;
	public static final int MODE_DEFAULT = 1;

	/**
	 * Blocking FIFO queue; take waits up to the given timeout, or
	 * indefinitely when the timeout is zero.
	 */
	private class MessageQueue {
		LinkedList items = new LinkedList<>();

		public synchronized void clear() {
			items.clear();
		}

		public synchronized void put(Object item) {
			items.add(item);
			notify();
		}

		public synchronized Object take(int timeout) {
			while (items.size() == 0) {
				try {
					wait(timeout);
				} catch (InterruptedException e) {}
				if (items.size() == 0 && timeout > 0) {
					break;
				}
			}
			if (items.size() == 0) {
				return null;
			}
			return items.remove(0);
		}
	}

	public class Variable {
		private int id = 0;
		private int type = 0;
		private String name = "";
		private String value = "";

		public Variable(int id, int type, String name, String value) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.value = value;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public int getType() {
			return type;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	public class ScreenField {
		private int row = 0;
		private int column = 0;
		private int length = 0;
		private int attribute = 0;
		private String name = "";
		private String value = "";
		private int flags = 0;

		public ScreenField(int row, int column, int length, int attribute, String name, String value, int flags) {
			this.row = row;
			this.column = column;
			this.length = length;
			this.attribute = attribute;
			this.name = name;
			this.value = value;
			this.flags = flags;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		public int getLength() {
			return length;
		}

		public int getAttribute() {
			return attribute;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public int getFlags() {
			return flags;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	/**
	 * Runs the first session for the device and returns a tag naming the kind
	 * of session the negotiation asked for, or an empty string.
	 */
	private String startInitialSession() {
		String sessionType = "";
		if (isEmulatorSession() && getTclSession() != null) {
			TessSession tess = new TessSession(this, device, getLogLevel() > 0, logger.getMaxLogSize(),
					isDataTraceEnabled(), isScreenTraceEnabled());
			setTessSession(tess);
			setTclActive(true);
			setTessActive(isTessEnabled());
			setSessionDescription("TESSID=" + getTclSession().getProperties().getProperty("id"));
			tess.process();
			tess.close();
			Object released = null;
		} else if (isEmulatorSession() && getVtclSession() != null) {
			VtaclSession vtacl = new VtaclSession(this, device, getLogLevel() > 0, logger.getMaxLogSize(),
					isDataTraceEnabled(), isScreenTraceEnabled());
			setVtaclSession(vtacl);
			setVtaclActive(true);
			vtacl.process();
			vtacl.close();
			Object released = null;
		} else {
			TalteLorSession probe = new TalteLorSession(this, device, getLogLevel() > 0, logger.getMaxLogSize(),
					isDataTraceEnabled(), isScreenTraceEnabled());
			setProbeSession(probe);
			probe.process();
			if (probe.isDeviceManagementOnly()) {
				sessionType = "[DMONLY]";
			} else if (probe.isBrowser()) {
				sessionType = "[BROWSER]" + probe.getHost().getName();
			} else if (probe.isTess()) {
				tessHost = probe.getHost();
				sessionType = "[TESS]";
			} else if (probe.isVtacl()) {
				vtaclHost = probe.getHost();
				sessionType = "[VTACL]";
			}
			setExitStatus(probe.getResult());
			probe.close();
			Object released = null;
		}
		return (sessionType);
	}

	private void runDeviceManagement() {
		agentWorker = new DeviceManagementSession(this, getLogLevel() > 0, logger.getMaxLogSize());
		setManagementActive(true);
		agentWorker.setChannel(device.getChannel());
		setSessionDescription(device.getDescription());
		device = null;
		agentWorker.run();
		agentWorker.close();
		agentWorker = null;
	}

	private void runBrowserSession(String target) {
		browserSession = new SmartBrowserSession(this, getLogLevel() > 0, logger.getMaxLogSize());
		setBrowserActive(true);
		browserSession.setChannel(device.getChannel());
		browserSession.setTarget(target);
		setSessionDescription(device.getDescription());
		device = null;
		browserSession.process();
		browserSession.close();
		browserSession = null;
	}

	private void runTessSession() {
		setTclActive(true);
		setTessActive(true);
		TessSession tess = new TessSession(this, device, getLogLevel() > 0, logger.getMaxLogSize(),
				isDataTraceEnabled(), isScreenTraceEnabled());
		tess.setHost(tessHost);
		setTessSession(tess);
		setSessionDescription(getSessionLabel());
		tess.process();
		setExitStatus(tess.getResult());
		tess.close();
		Object released = null;
	}

	private void runVtaclSession() {
		setVtaclActive(true);
		VtaclSession vtacl = new VtaclSession(this, device, getLogLevel() > 0, logger.getMaxLogSize(),
				isDataTraceEnabled(), isScreenTraceEnabled());
		vtacl.setHost(vtaclHost);
		setVtaclSession(vtacl);
		vtacl.process();
		setExitStatus(vtacl.getResult());
		vtacl.close();
		Object released = null;
	}

	public void setCharQueue(Vector charQueue) {
		this.charQueue = charQueue;
	}

	protected void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	private void setRunning(boolean running) {
		this.running = running;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	private void setCursorColumn(int cursorColumn) {
		this.cursorColumn = cursorColumn;
	}

	protected void setUseDefaultPort(boolean useDefaultPort) {
		this.useDefaultPort = useDefaultPort;
	}

	private void setClosing(boolean value) {
		closing = value;
	}

	public void setAuditLogger(TalteLorLogger auditLogger) {
		this.auditLogger = auditLogger;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	private void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	/**
	 * Stores the four Blowfish keys, blanking any key that is shorter than 8
	 * characters or that the cipher rejects even after trimming to 128 bits.
	 */
	protected void setBlowfishKeys(String[] keys) {
		try {
			if (getEncryptionLevel() != 2 && getEncryptionLevel() != 3) {
				return;
			}
			this.blowfishKeys = keys;
			for (int i = 0; i < 4; i++) {
				if (this.blowfishKeys[i] == null) {
					this.blowfishKeys[i] = "";
				}
				if (this.blowfishKeys[i].length() >= 8) {
					while (true) {
						try {
							Cipher.getInstance("Blowfish/ECB/PKCS5Padding")
									.init(1, new SecretKeySpec(this.blowfishKeys[i].getBytes("8859_1"), "Blowfish"));
							break;
						} catch (Exception e) {
							logger.send_to_log("setBFKeys - BFKey[" + i + "] raised Exception: " + e);
							if (this.blowfishKeys[i].length() > 16) {
								logger.send_to_log("setBFKeys - BFKey[" + i + "] failed test, trimming to 128 bit.");
								this.blowfishKeys[i] = StringUtil.truncate(this.blowfishKeys[i], 16);
								continue;
							}
							logger.send_to_log("setBFKeys - BFKey[" + i + "] failed all tests, setting to null.");
							this.blowfishKeys[i] = "";
							break;
						}
					}
				} else {
					this.blowfishKeys[i] = "";
				}
			}
		} catch (Exception e) {
			logger.send_to_log("setBFKeys Exception: " + e);
			this.blowfishKeys = new String[4];
		}
	}

	protected void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	private void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	private void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	private void setClientAddress(InetAddress clientAddress) {
		this.clientAddress = clientAddress;
	}

	/**
	 * Stores the client's local IP, expanding a compressed IPv6 address ("::")
	 * into its full eight groups.
	 */
	private void setClientLocalIp(String address) {
		if (address.contains("::")) {
			try {
				String[] parts = address.split(":");
				if (parts.length < 8) {
					int missing = 9 - parts.length;
					int gapIndex = address.indexOf("::");
					String head = address.substring(0, gapIndex);
					String tail = address.substring(gapIndex + 1);
					for (int n = 0; n < missing; n++) {
						head = head + ":0";
					}
					address = head + tail;
				}
			} catch (Exception e) {
				logger.system_out_write("setClientLocalIP() Exception while normalizing the IPv6 address - " + e);
			}
		}
		this.clientLocalIp = address;
	}

	public void setNatDetected(boolean value) {
		natDetected = value;
	}

	private void setSessionState(int value) {
		sessionState = value;
	}

	private void setHostName(String hostName) {
		this.hostName = hostName;
	}

	protected void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	private void setHostId(String hostId) {
		this.hostId = hostId;
	}

	private void setUseHalfDuplex(boolean useHalfDuplex) {
		this.useHalfDuplex = useHalfDuplex;
	}

	/**
	 * Selects the current Blowfish key, either the one given or, when null, the
	 * configured key at the current index, and schedules the next rotation.
	 * Returns whether the key was accepted by the cipher.
	 */
	private boolean setCurrentBlowfishKey(String key) {
		boolean accepted = false;
		if (key != null) {
			this.currentKey = key;
		} else {
			if (this.currentKey == null) {
				currentKeyIndex = 0;
			}
			this.currentKey = blowfishKeys[currentKeyIndex];
		}
		if (this.currentKey.length() == 0) {
			return accepted;
		}
		while (true) {
			try {
				Cipher.getInstance("Blowfish/ECB/PKCS5Padding")
						.init(1, new SecretKeySpec(this.currentKey.getBytes("8859_1"), "Blowfish"));
				accepted = true;
				if (getKeyRotationMinutes() > 0) {
					nextKeyRotation = new Date().getTime() + getKeyRotationMinutes() * 60000;
					logger.send_to_log("setCurrentBFKey() has set BFKeyNextRotation to " + nextKeyRotation);
				}
			} catch (Exception e) {
				logger.send_to_log("setCurrentBFKey() Exception: " + e);
				if (this.currentKey.length() > 16) {
					this.currentKey = StringUtil.truncate(this.currentKey, 16);
					continue;
				}
			}
			return accepted;
		}
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	private void setSessionOpen(boolean sessionOpen) {
		this.sessionOpen = sessionOpen;
	}

	private void setReplayDelay(int replayDelay) {
		this.replayDelay = replayDelay;
	}

	protected void setSupportsEncryption(boolean supportsEncryption) {
		this.supportsEncryption = supportsEncryption;
	}

	protected void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	protected void setLastUser(String lastUser) {
		this.lastUser = lastUser;
	}

	protected void setNextUser(String nextUser) {
		this.nextUser = nextUser;
	}

	protected void setBillingString(String billingString) {
		this.billingString = billingString;
	}

	protected void setExtractCommand(String extractCommand) {
		this.extractCommand = extractCommand;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	private void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private void setBatchSize(int batchSize) {
		if (batchSize < 5) {
			batchSize = 5;
		}
		if (batchSize > 50) {
			batchSize = 50;
		}
		this.batchSize = batchSize;
	}

	private void setHandler(EspLinkSocket socket) {
		handler = socket;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	private void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}

	protected void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public void setProxyModeActive(boolean proxyModeActive) {
		this.proxyModeActive = proxyModeActive;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setClientBuild(String clientBuild) {
		this.clientBuild = clientBuild;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	private void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public void setSessionDescription(String description) {
		sessionDescription = description;
	}

	private void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	private void setStatus(String value) {
		status = value;
	}

	/**
	 * Records the user id for the device, logs the action to the audit log and
	 * forwards it to usage tracking when that is enabled.
	 */
	protected void setUsername(String username, String action) {
		this.username = username;
		if (username.length() > 0) {
			auditLogger.send_to_log("Device '" + getDeviceName() + "' at IP " + getDeviceIp() + " with MAC "
					+ getDeviceMac() + " for User ID '" + username + "' " + action + ".");
			if (isUsageTrackingEnabled()) {
				logger.send_to_log("TalteLor Handler processing Usage Tracking User ID for '" + getDeviceLabel()
						+ "' with '" + action + "'.");
				UsageTracker.getInstance().trackUser(action, this);
			}
		}
	}

	private void setRefreshInterval(int value) {
		if (value < 10) {
			value = 10;
		}
		if (value > 150) {
			value = 150;
		}
		refreshInterval = value;
	}

	private void setManagementActive(boolean managementActive) {
		this.managementActive = managementActive;
	}

	protected void setLastSent(String lastSent) {
		this.lastSent = lastSent;
	}

	protected void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	protected void setPcStatus(String value) {
		pcStatus = value;
	}

	protected void setKeepNumbers(String keepNumbers) {
		this.keepNumbers = keepNumbers;
	}

	protected void setSecure(boolean secure) {
		this.secure = secure;
	}

	protected void setDirty(boolean value) {
		dirty = value;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	private void setRecording(boolean recording) {
		this.recording = recording;
	}

	public void setSessionLimit(int sessionLimit) {
		this.sessionLimit = sessionLimit;
	}

	private void setKeyIndex(byte keyIndex) {
		this.keyIndex = keyIndex;
	}

	/**
	 * Sets the clock from an "HH:MM:SS" time and builds the session key: random
	 * bytes for encrypted levels, an all-zero key otherwise.
	 */
	private void initSessionKey(String time) {
		switch (getEncryptionLevel()) {
			case 1:
			case 2:
			case 3:
				setClockSeconds(Integer.parseInt(time.substring(0, 2)) * 3600
						+ Integer.parseInt(time.substring(3, 5)) * 60 + Integer.parseInt(time.substring(6, 8)));
				sessionKey = new byte[keyLength];
				for (int i = 0; i < keyLength; i++) {
					sessionKey[i] = (byte) randomBetween(1, 255);
				}
				break;
			default:
				sessionKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				break;
		}
	}

	private void setPortOffset(int value) {
		portOffset = value;
	}

	private void setHostLabel(String hostLabel) {
		this.hostLabel = hostLabel;
	}

	private void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}

	protected void setClientId(String clientId) {
		this.clientId = clientId;
	}

	private void setFastMode(boolean fastMode) {
		this.fastMode = fastMode;
	}

	private void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	protected void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	protected void setReconnectDelay(int reconnectDelay) {
		this.reconnectDelay = reconnectDelay;
	}

	protected void setLastPort(int lastPort) {
		this.lastPort = lastPort;
	}

	protected void setRetryCount(int value) {
		retryCount = value;
	}

	protected void setSecureChannel(boolean value) {
		secureChannel = value;
	}

	private void setCommand(String command) {
		this.command = command;
	}

	private void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public void setHeartbeatSeconds(int heartbeatSeconds) {
		this.heartbeatSeconds = heartbeatSeconds;
	}

	private void setConnectionInfo(String connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	protected void setGroup(String group) {
		this.group = group;
	}

	private void setCursorRow(int row) {
		cursorRow = row;
	}

	private void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	private void setSharing(boolean sharing) {
		this.sharing = sharing;
	}

	private void setEspControlFile(String espControlFile) {
		this.espControlFile = espControlFile;
	}

	private void setUseTls(boolean useTls) {
		this.useTls = useTls;
	}

	private void setSessionExpired(boolean sessionExpired) {
		this.sessionExpired = sessionExpired;
	}

	private void setContainsMessages(boolean containsMessages) {
		this.containsMessages = containsMessages;
	}

	private void setDisconnecting(boolean disconnecting) {
		this.disconnecting = disconnecting;
	}

	private void setBusy(boolean busy) {
		this.busy = busy;
	}

	protected void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	protected void setZoomColumn(int zoomColumn) {
		this.zoomColumn = zoomColumn;
	}

	protected void setDynamicNatSupport(boolean dynamicNatSupport) {
		this.dynamicNatSupport = dynamicNatSupport;
		if (dynamicNatSupport) {
			logger.send_to_log("Server-Side support for Client Dynamic NAT is enabled");
		} else {
			logger.send_to_log("Server-Side support for Client Dynamic NAT is disabled");
		}
	}

	protected void setConnected(boolean value) {
		connected = value;
	}

	protected void setParentSession(DeviceSession parentSession) {
		this.parentSession = parentSession;
	}

	protected void setSessionInitializationRequired(boolean sessionInitializationRequired) {
		this.sessionInitializationRequired = sessionInitializationRequired;
	}

	protected void setSecureOnly(boolean secureOnly) {
		this.secureOnly = secureOnly;
	}

	protected void setTerminated(boolean value) {
		terminated = value;
	}

	protected void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public void setListeners(Vector listeners) {
		this.listeners = listeners;
	}

	protected void setReady(boolean value) {
		ready = value;
	}

	protected void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	protected void setQueued(boolean queued) {
		this.queued = queued;
	}

	protected void setGraylist(String graylist) {
		this.graylist = graylist;
	}

	public void setReplayLoopCount(int replayLoopCount) {
		this.replayLoopCount = replayLoopCount;
	}

	public void setDataPort(int dataPort) {
		this.dataPort = dataPort;
	}

	protected void setReplayStatus(boolean value) {
		replayStatus = value;
	}

	private void setStatusMessage(String value) {
		statusMessage = value;
	}

	private void setBrowserActive(boolean browserActive) {
		this.browserActive = browserActive;
	}

	private void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	/**
	 * Sets the screen recognition inactivity timeout. A zero timeout falls back
	 * to the host's own inactivity timeout, if it has one. Whenever the timeout
	 * changes, the input socket is interrupted so it picks up the new value.
	 */
	public void setScreenRecoInactivityTimeout(TalteLorLogger logger, int seconds) {
		try {
			int changed = 0;
			int hostTimeout = getHost().getInactivityTimeout();
			if (seconds == 0 && hostTimeout > 0 && !hostTimeoutActive) {
				seconds = hostTimeout;
				hostTimeoutActive = true;
				changed = 1;
			} else if (seconds > 0) {
				hostTimeoutActive = false;
				changed = 1;
			}
			inactivityTimeout = seconds;
			if (changed != 0) {
				if (hostTimeoutActive) {
					logger.send_to_log("setScreenRecoInactivityTimeout: Interrupting Input Socket to set up a Host Inactivity Timeout of "
							+ seconds + " seconds.");
				} else {
					logger.send_to_log("setScreenRecoInactivityTimeout: Interrupting Input Socket to set up a Screen Reco Inactivity Timeout of "
							+ seconds + " seconds.");
				}
				inputSocket.interruptInput();
			}
		} catch (Exception e) {
			logger.system_out_write("setScreenRecoInactivityTimeout() Exception - " + e);
		}
	}

	protected void setAllowResume(boolean allowResume) {
		this.allowResume = allowResume;
	}

	protected void setCommandLimit(int commandLimit) {
		this.commandLimit = commandLimit;
	}

	private void setFlags(int flags) {
		this.flags = flags;
	}

	protected void setWithSession(boolean value) {
		withSession = value;
	}

	private void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	protected void setAllowAnonymous(boolean allowAnonymous) {
		this.allowAnonymous = allowAnonymous;
	}

	protected void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setKickoff(boolean value) {
		kickoff = value;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setActiveHost(TalteLorHost activeHost) {
		this.activeHost = activeHost;
	}

	public void setEclSession(ECLSession eclSession) {
		this.eclSession = eclSession;
	}

	public void setTclSession(TCLSession tclSession) {
		this.tclSession = tclSession;
	}

	public void setVtclSession(VTCLSession vtclSession) {
		this.vtclSession = vtclSession;
	}

	public void setOneShot(boolean oneShot) {
		this.oneShot = oneShot;
	}

	protected void setLocallyInitiated(boolean locallyInitiated) {
		this.locallyInitiated = locallyInitiated;
	}

	private void setTessActive(boolean tessActive) {
		this.tessActive = tessActive;
	}

	protected void setInputMode(int inputMode) {
		this.inputMode = inputMode;
	}

	protected void setSlotIndex(int value) {
		slotIndex = value;
	}

	private void setTclActive(boolean value) {
		tclActive = value;
	}

	private void setVtaclActive(boolean value) {
		vtaclActive = value;
	}

	private void setConnectedFlag(boolean connectedFlag) {
		this.connectedFlag = connectedFlag;
	}

	private void setTessSession(TessSession tessSession) {
		this.tessSession = tessSession;
	}

	private void setVtaclSession(VtaclSession vtaclSession) {
		this.vtaclSession = vtaclSession;
	}

	private void setProbeSession(TalteLorSession probeSession) {
		this.probeSession = probeSession;
	}

	protected void setCommandCount(int commandCount) {
		this.commandCount = commandCount;
	}

	protected void setStarted(boolean started) {
		this.started = started;
	}

	protected void setUseServerKey(boolean useServerKey) {
		this.useServerKey = useServerKey;
	}

	protected void setHostCommand(String hostCommand) {
		this.hostCommand = hostCommand;
	}

	protected void setLogged(boolean logged) {
		this.logged = logged;
	}

	protected void setUseJapaneseProtocol(boolean useJapaneseProtocol) {
		this.useJapaneseProtocol = useJapaneseProtocol;
	}

	/** Stores a user variable; only indexes 0 to 9 are accepted. */
	public void setUserVariable(int index, String value) {
		if (index >= 0 && index <= 9) {
			userVariables[index] = value;
		}
	}

	private void setFinished(boolean finished) {
		this.finished = finished;
	}

	private void setAsc(String asc) {
		this.asc = asc;
	}
}
