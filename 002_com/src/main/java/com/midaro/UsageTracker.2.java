package com.midaro;

import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class UsageTracker {

	static final int DEBUG_LEVEL = 2;

	private ServerConfig settings;
	private TalteLorLogger logger;

	private UsageThread		iqThread;

	private UserIdThread	alertThread;

	private SessionThread	sessionQueue;

	private StatisticsThread statisticsQueue;

	private Connection connection3 = null;
	private Connection secondaryConnection = null;

	private Statement statement3 = null;
	private Statement secondaryStatement = null;
	private boolean enabled = true;

	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private boolean verbose = false;
	private boolean exportEnabled = false;

	// A queue that reaches the maximum depth stays paused until it drains below the resume depth.
	private int maxQueueDepth = 500;
	private int queueResumeDepth = 250;

	private boolean pauseActive = false;

	private boolean sessionQueueFull = false;
	private boolean statisticsQueueFull = false;
	private boolean userIdQueueFull = false;

	private int[] intervalActivityCounts = new int[3];

	private ActivityQueue activities = new ActivityQueue();

	private static String sqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	protected void addIQActivityInterval2(TalteLorLogger caller, Date when) {

		String mytime = "";
		String sql = "";

		try {
			mytime = this.timestampFormat.format(when);

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addIQActivityInterval() says the DB is not running.");

					return;
				}
			}

			sql = "INSERT INTO IQACTINTERVAL VALUES('" + mytime + "', 1, " + this.intervalActivityCounts[0] + ")";

			if (this.verbose) {
				this.logger
						.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}
			if (this.settings.getMaxIdleTime() == DEBUG_LEVEL) {
				caller.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}

			executeIqUpdate(caller, sql);

			sql = "INSERT INTO IQACTINTERVAL VALUES('" + mytime + "', 2, " + this.intervalActivityCounts[1] + ")";

			if (this.verbose) {
				this.logger
						.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}
			if (this.settings.getMaxIdleTime() == DEBUG_LEVEL) {
				caller.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}

			executeIqUpdate(caller, sql);

			sql = "INSERT INTO IQACTINTERVAL VALUES('" + mytime + "', 3, " + this.intervalActivityCounts[2] + ")";

			if (this.verbose) {
				this.logger
						.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}
			if (this.settings.getMaxIdleTime() == DEBUG_LEVEL) {
				caller.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}

			executeIqUpdate(caller, sql);

			this.intervalActivityCounts[0] = 0;
			this.intervalActivityCounts[1] = 0;
			this.intervalActivityCounts[2] = 0;
		} catch (Exception e) {

			this.logger.system_out_write("TalteLorUsage - Exception in addIQActivityInterval(): " + e);

			caller.system_out_write("TalteLorUsage - Exception in addIQActivityInterval(): " + e);
		}

	}

	protected void addIQAlerts2(TalteLorLogger caller, String title, String description, String severity) {

		String mytime = "";
		String sql = "";

		try {
			mytime = this.timestampFormat.format(new Date());

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addIQAlerts() says the DB is not running.");

					return;
				}

			}

			sql = "INSERT INTO IQALERTS VALUES('" + mytime + "', '" + sqlLiteral(title) + "', '" + sqlLiteral(description) + "', '"
					+ sqlLiteral(severity) + "')";

			if (this.verbose) {
				this.logger.send_to_log("TalteLorUsage - addIQAlerts() is adding a record to the IQALERTS table: " + sql);
			}
			if (this.settings.getMaxIdleTime() == DEBUG_LEVEL) {
				caller.send_to_log("TalteLorUsage - addIQAlerts() is adding a record to the IQALERTS table: " + sql);
			}

			executeIqUpdate(caller, sql);
		} catch (Exception e) {

			this.logger.system_out_write("TalteLorUsage - Exception in addIQAlerts(): " + e);

			caller.system_out_write("TalteLorUsage - Exception in addIQAlerts(): " + e);
		}
	}

	protected void addIQInterval2(TalteLorLogger caller, Date when, int activeLicenses, int issuedLicenses,
			int allotedLicenses, int expiredLicenses, int openSessions, int authenticated, int connections, int disconnects,
			int idleDisconnects, int expiredDisconnects, int appliedDisconnects, int sessionLogons, int sshLogons, int telnetLogons,
			int hostLogons) {

		String mytime = "";
		String sql = "";

		try {
			mytime = this.timestampFormat.format(when);

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addIQInterval() says the DB is not running.");

					return;
				}

			}

			sql = "INSERT INTO IQINTERVAL VALUES('" + mytime + "', " + activeLicenses + ", " + issuedLicenses + ", "
					+ allotedLicenses + ", " + expiredLicenses + ", " + openSessions + ", " + authenticated + ", " + connections + ", "
					+ disconnects + ", " + idleDisconnects + ", " + expiredDisconnects + ", " + appliedDisconnects + ", "
					+ sessionLogons + ", " + sshLogons + ", " + telnetLogons + ", " + hostLogons + ")";

			if (this.verbose) {
				this.logger.send_to_log("TalteLorUsage - addIQInterval() is adding a record to the IQINTERVAL table: " + sql);
			}
			if (this.settings.getMaxIdleTime() == DEBUG_LEVEL) {
				caller.send_to_log("TalteLorUsage - addIQInterval() is adding a record to the IQINTERVAL table: " + sql);
			}

			executeIqUpdate(caller, sql);
		} catch (Exception e) {

			this.logger.system_out_write("TalteLorUsage - Exception in addIQInterval(): " + e);

			caller.system_out_write("TalteLorUsage - Exception in addIQInterval(): " + e);
		}
	}

	protected boolean addLicenseSpeech2(TalteLorLogger caller, String sluid) {

		synchronized (this.iqThread) {

			boolean result = false;

			String sql = "";

			if (!this.enabled) {
				return result;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addLicenseSpeech() says the DB is not running.");

					return result;
				}

			}

			try {
				if (sluid.equals("")) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeech() says this device has a blank SLUID.");

					boolean bool = result;return bool;
				}

				if ((this.pauseActive) && (this.iqThread.queueSize() < this.queueResumeDepth)) {

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeech() queue size (" + this.iqThread.queueSize()
							+ ") is below queue resume depth. Resuming usage updates.");

					this.pauseActive = false;
				}

				if (this.pauseActive) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeech() queue is full (" + this.iqThread.queueSize()
							+ "), this usage record for UID " + sluid + " is not updated.");

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeech() queue is full (" + this.iqThread.queueSize()
							+ "), this usage record for UID " + sluid + " is not updated.");

					boolean bool = result;return bool;
				}

				if (this.iqThread.queueSize() >= this.maxQueueDepth) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeech() queue size (" + this.iqThread.queueSize()
							+ ") exceeds the maximum queue depth, this usage record for UID " + sluid + " is not updated.");

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeech() queue size (" + this.iqThread.queueSize()
							+ ") exceeds the maximum queue depth, this usage record for UID " + sluid + " is not updated.");

					this.logger.alert_write(
							"warning",
							"Usage Tracking Database Update Queue for Usage has exceeded the maximum depth.",
							"The database update queue for Usage tracking has exceeded the maximum depth of "
									+ this.maxQueueDepth
									+ " entries. Usage records will not be added or updated until the queue is consumed and the depth is reduced to "
									+ this.queueResumeDepth + " entries.");

					this.pauseActive = true;

					boolean bool = result;return bool;
				}

				int seats = LicenseManager.getInstance().getSpeechSeats();

				int used = countLicensesUsed2(caller, 1, sluid);
				if (used >= seats) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeech() has no Speech Seats available.");

					boolean bool = result;return bool;
				}

				sql = "UPDATE USAGE SET LICENSEFLAGS = 'Y' || SUBSTR(LICENSEFLAGS,2) WHERE SLUID='" + sqlLiteral(sluid) + "'";

				if (this.verbose) {
					this.logger.send_to_log("TalteLorUsage - addLicenseSpeech() is pushing Usage data onto the queue ("
							+ (this.iqThread.queueSize() + 1) + "): " + sql);
				}

				this.iqThread.enqueue(sql);

				result = true;
			} catch (Exception e) {

				caller.system_out_write("TalteLorUsage - Exception in addLicenseSpeech(): " + e);
			} finally {
				// Any throwable is swallowed and the current result returned.
				return result;
			}
		}
	}

	protected boolean addLicenseSpeechLink2(TalteLorLogger caller, String sluid) {

		synchronized (this.iqThread) {

			boolean result = false;

			String sql = "";

			if (!this.enabled) {
				return result;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addLicenseSpeechLink() says the DB is not running.");

					return result;
				}

			}

			try {
				if (sluid.equals("")) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeechLink() says this device has a blank SLUID.");

					boolean bool = result;return bool;
				}

				if ((this.pauseActive) && (this.iqThread.queueSize() < this.queueResumeDepth)) {

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeechLink() queue size (" + this.iqThread.queueSize()
							+ ") is below queue resume depth. Resuming usage updates.");

					this.pauseActive = false;
				}

				if (this.pauseActive) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeechLink() queue is full (" + this.iqThread.queueSize()
							+ "), this usage record for UID " + sluid + " is not updated.");

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeechLink() queue is full (" + this.iqThread.queueSize()
							+ "), this usage record for UID " + sluid + " is not updated.");

					boolean bool = result;return bool;
				}

				if (this.iqThread.queueSize() >= this.maxQueueDepth) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeechLink() queue size (" + this.iqThread.queueSize()
							+ ") exceeds the maximum queue depth, this usage record for UID " + sluid + " is not updated.");

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeechLink() queue size (" + this.iqThread.queueSize()
							+ ") exceeds the maximum queue depth, this usage record for UID " + sluid + " is not updated.");

					this.logger.alert_write(
							"warning",
							"Usage Tracking Database Update Queue for Usage has exceeded the maximum depth.",
							"The database update queue for Usage tracking has exceeded the maximum depth of "
									+ this.maxQueueDepth
									+ " entries. Usage records will not be added or updated until the queue is consumed and the depth is reduced to "
									+ this.queueResumeDepth + " entries.");

					this.pauseActive = true;

					boolean bool = result;return bool;
				}

				int seats = LicenseManager.getInstance().getWSeats();

				int used = countLicensesUsed2(caller, 2, sluid);
				if (used >= seats) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeechLink() has no SpeechLink Seats available.");

					boolean bool = result;return bool;
				}

				sql = "UPDATE USAGE SET LICENSEFLAGS = SUBSTR(LICENSEFLAGS,1,1) || 'Y' || SUBSTR(LICENSEFLAGS,3) WHERE SLUID='"
						+ sqlLiteral(sluid) + "'";

				if (this.verbose) {
					this.logger.send_to_log("TalteLorUsage - addLicenseSpeechLink() is pushing Usage data onto the queue ("
							+ (this.iqThread.queueSize() + 1) + "): " + sql);
				}

				this.iqThread.enqueue(sql);

				result = true;
			} catch (Exception e) {

				caller.system_out_write("TalteLorUsage - Exception in addLicenseSpeechLink(): " + e);
			} finally {
				// Any throwable is swallowed and the current result returned.
				return result;
			}
		}
	}

	protected void addSession2(DeviceSession session) {

		synchronized (this.sessionQueue) {

			String sql = "";

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					session.getLogger().send_to_log("TalteLorUsage - addSession() says the DB is not running.");

					return;
				}

			}

			try {
				if (session.getSluid().equals("")) {

					session.getLogger().send_to_log("TalteLorUsage - addSession() says this device has a blank SLUID.");

					return;
				}

				if ((this.sessionQueueFull) && (this.sessionQueue.queueSize() < this.queueResumeDepth)) {

					this.logger.send_to_log("TalteLorUsage - addSession() queue size (" + this.sessionQueue.queueSize()
							+ ") is below queue resume depth. Resuming session adds.");

					this.sessionQueueFull = false;
				}

				if (this.sessionQueueFull) {

					session.getLogger().send_to_log("TalteLorUsage - addSession() queue is full (" + this.sessionQueue.queueSize()
							+ "), this session record for UID " + session.getSluid() + " is not added.");

					this.logger.send_to_log("TalteLorUsage - addSession() queue is full (" + this.sessionQueue.queueSize()
							+ "), this session record for UID " + session.getSluid() + " is not added.");

					return;
				}

				if (this.sessionQueue.queueSize() >= this.maxQueueDepth) {

					session.getLogger().send_to_log(
							"TalteLorUsage - addSession() queue size (" + this.sessionQueue.queueSize()
									+ ") exceeds the maximum queue depth, this session record for UID " + session.getSluid()
									+ " is not added.");

					this.logger.send_to_log("TalteLorUsage - addSession() queue size (" + this.sessionQueue.queueSize()
							+ ") exceeds the maximum queue depth, this session record for UID " + session.getSluid()
							+ " is not added.");

					this.logger.alert_write(
							"warning",
							"Usage Tracking Database Update Queue for Sessions has exceeded the maximum depth.",
							"The database update queue for Session tracking has exceeded the maximum depth of "
									+ this.maxQueueDepth
									+ " entries. Session records will not be added or updated until the queue is consumed and the depth is reduced to "
									+ this.queueResumeDepth + " entries.");

					this.sessionQueueFull = true;

					return;
				}

				String startTime = this.timestampFormat.format(new Date(session.getStartTimeMillis()));

				sql = "INSERT INTO SESSION VALUES('" + sqlLiteral(session.getSluid()) + "', '" + startTime + "', '"
						+ session.getRecordingFlag() + "'";

				if (session.isUsingBlowfish()) {
					sql = sql
							+ ", '"
							+ StringUtil.left(session.getHostSession().getDeviceName().replaceAll("'", "''"), 50)
							+ "', '"
							+ StringUtil.left(session.getHostSession().getHostConfig().getConfigName().replaceAll("'", "''"), 50)
							+ "', '"
							+ StringUtil.left(session.getHostSession().getHostConfig().getConfigAddress().replaceAll("'", "''"), 50)
							+ "', '" + session.getHostSession().getHostConfig().getConfigPort() + "', '"
							+ session.getHostSession().getHostConfig().getConfigFlag(false) + "', '"
							+ session.getHostSession().getHostConfig().getConfigDescription() + "', '"
							+ session.getHostSession().getHostConfig().getConfigVersion() + "', '"
							+ session.getHostSession().getSessionId() + "x";
				} else if (session.isUsingPlain()) {
					sql = sql
							+ ", '"
							+ StringUtil.left(session.getTelnetSession().getHostName().replaceAll("'", "''"), 50)
							+ "', '"
							+ StringUtil.left(session.getTelnetSession().getTelnetConfig().getConfigName().replaceAll("'", "''"), 50)
							+ "', '"
							+ StringUtil.left(session.getTelnetSession().getTelnetConfig().getConfigAddress().replaceAll("'", "''"), 50)
							+ "', '" + session.getTelnetSession().getTelnetConfig().getConfigPort() + "', '"
							+ session.getTelnetSession().getTelnetConfig().getConfigFlag(false) + "', '"
							+ session.getTelnetSession().getTelnetConfig().getConfigDescription() + "', '"
							+ session.getTelnetSession().getTelnetConfig().getConfigVersion() + "', '"
							+ session.getTelnetSession().getSessionKey() + "x";
				} else {
					sql = sql
							+ ", '"
							+ StringUtil.left(session.getSshSession().getSshHostName().replaceAll("'", "''"), 50)
							+ "', '"
							+ StringUtil.left(session.getSshSession().getSshConfig().getConfigName().replaceAll("'", "''"), 50)
							+ "', '"
							+ StringUtil.left(session.getSshSession().getSshConfig().getConfigAddress().replaceAll("'", "''"), 50)
							+ "', '" + session.getSshSession().getSshConfig().getConfigPort() + "', '"
							+ session.getSshSession().getSshConfig().getConfigFlag(false) + "', '"
							+ session.getSshSession().getSshConfig().getConfigDescription() + "', '"
							+ session.getSshSession().getSshConfig().getConfigVersion() + "', '"
							+ session.getSshSession().getSshEnvironmentId() + "x";
				}

				sql = sql + session.getDisplayWidth() + "', '" + StringUtil.left(session.getUserName(), 10).replaceAll("'", "''")
						+ "',  " + session.getClientVersion() + ", '" + session.getLocalAddress() + ":" + session.getLocalPort()
						+ "', '" + session.getRemoteAddress().getHostAddress() + ":" + session.getRemotePort() + "', '"
						+ session.getCipherName() + "', null)";

				if (this.verbose) {
					this.logger.send_to_log("TalteLorUsage - addSession() is pushing Session data onto the queue ("
							+ (this.sessionQueue.queueSize() + 1) + "): " + sql);
				}

				this.sessionQueue.enqueue(sql);

				String fromDevice = session.getSluid();

				if ((session.getDisplayName().trim().length() > 0)
						&& (!session.getDisplayName().trim().equals("[unidentified]"))) {

					fromDevice = session.getDisplayName().trim();
					fromDevice = fromDevice.replace('|', '!');
				}

				String activityLog = fromDevice + "|" + "Session Started";
				activityLog = activityLog + "|" + startTime;

				this.activities.add(activityLog);
			} catch (Exception e) {

				session.getLogger().system_out_write("TalteLorUsage - Exception in addSession(): " + e);
			}
		}
	}

	protected void addStatistics2(DeviceSession session, String when) {

		synchronized (this.statisticsQueue) {

			String sql = "";

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					this.logger.send_to_log("TalteLorUsage - addStatistics() says the DB is not running.");

					return;
				}

			}

			if (this.connection3 == null) {
				return;
			}

			try {
				if (session.getSluid().equals("")) {

					this.logger.send_to_log("TalteLorUsage - addStatistics() says this device has a blank SLUID.");

					return;
				}

				if (session.getSluid().equals("DEADDEADDEAD")) {

					this.logger.send_to_log("TalteLorUsage - addStatistics() says this device has been isolated.");

					return;
				}

				if ((this.statisticsQueueFull) && (this.statisticsQueue.queueSize() < this.queueResumeDepth)) {

					this.logger.send_to_log("TalteLorUsage - addStatistics() queue size (" + this.statisticsQueue.queueSize()
							+ ") is below queue resume depth. Resuming statistics adds.");

					this.statisticsQueueFull = false;
				}

				if (this.statisticsQueueFull) {

					this.logger.send_to_log("TalteLorUsage - addStatistics() queue is full (" + this.statisticsQueue.queueSize()
							+ "), this statistics record for UID " + session.getSluid() + " is not added.");

					return;
				}

				if (this.statisticsQueue.queueSize() >= this.maxQueueDepth) {

					this.logger.send_to_log("TalteLorUsage - addStatistics() queue size (" + this.statisticsQueue.queueSize()
							+ ") exceeds the maximum queue depth, this statistics record for UID " + session.getSluid()
							+ " is not added.");

					this.logger.alert_write(
							"warning",
							"Usage Tracking Database Update Queue for Statistics has exceeded the maximum depth.",
							"The database update queue for Statistics tracking has exceeded the maximum depth of "
									+ this.maxQueueDepth
									+ " entries. Statistics records will not be added until the queue is consumed and the depth is reduced to "
									+ this.queueResumeDepth + " entries.");

					this.statisticsQueueFull = true;

					return;
				}

				long commStart = 0L;
				long commStop = 0L;

				if (session.getSshSession() != null) {

					commStart = session.getSshSession().getStatsStart();
					commStop = session.getSshSession().getStatsEnd();
				} else if (session.getHostSession() != null) {

					commStart = session.getHostSession().getStatsStart();
					commStop = session.getHostSession().getStatsEnd();
				} else if (session.getTelnetSession() != null) {

					commStart = session.getTelnetSession().getStatsStart();
					commStop = session.getTelnetSession().getStatsEnd();
				}

				if (when.length() == 0) {
					when = this.timestampFormat.format(new Date());
				}

				sql = "INSERT INTO STATISTICS VALUES('" + sqlLiteral(session.getSluid()) + "', '" + sqlLiteral(when) + "', '"
						+ session.getRecordingFlag() + "', " + session.getPacketCount() + ", " + session.getKeepAlive() + ", "
						+ session.isTunnelled() + ", " + session.getEventFlag() + ", " + session.getSendCount() + ", "
						+ session.getRetryCount() + ", " + session.getLinkState() + ", " + session.getErrorCount() + ", "
						+ session.getSequence() + ", " + session.getBlockCount() + ", " + commStop + ", " + commStart + ")";

				if (this.verbose) {
					this.logger.send_to_log("TalteLorUsage - addStatistics() is pushing Statistics data onto the queue ("
							+ (this.statisticsQueue.queueSize() + 1) + "): " + sql);
				}

				this.statisticsQueue.enqueue(sql);
			} catch (Exception e) {

				this.logger.system_out_write("TalteLorUsage - Exception in addStatistics(): " + e);
			}
		}
	}

	protected void addUserID2(String displayName, DeviceSession session) {

		synchronized (this.alertThread) {

			TalteLorLogger caller = session.getLogger();

			if (caller == null) {
				caller = session.getServerLogger();
			}

			String sql = "";

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addUserID() says the DB is not running.");

					return;
				}

			}

			try {
				if (session.getSluid().equals("")) {

					caller.send_to_log("TalteLorUsage - addUserID() says this device has a blank SLUID.");

					return;
				}

				if ((this.userIdQueueFull) && (this.alertThread.queueSize() < this.queueResumeDepth)) {

					this.logger.send_to_log("TalteLorUsage - addUserID() queue size (" + this.alertThread.queueSize()
							+ ") is below queue resume depth. Resuming userID adds.");

					this.userIdQueueFull = false;
				}

				if (this.userIdQueueFull) {

					caller.send_to_log("TalteLorUsage - addUserID() queue is full (" + this.alertThread.queueSize()
							+ "), this userID record for UID " + session.getSluid() + " is not added.");

					this.logger.send_to_log("TalteLorUsage - addUserID() queue is full (" + this.alertThread.queueSize()
							+ "), this userID record for UID " + session.getSluid() + " is not added.");

					return;
				}

				if (this.alertThread.queueSize() >= this.maxQueueDepth) {

					caller.send_to_log("TalteLorUsage - addUserID() queue size (" + this.alertThread.queueSize()
							+ ") exceeds the maximum queue depth, this userID record for UID " + session.getSluid()
							+ " is not added.");

					this.logger.send_to_log("TalteLorUsage - addUserID() queue size (" + this.alertThread.queueSize()
							+ ") exceeds the maximum queue depth, this userID record for UID " + session.getSluid()
							+ " is not added.");

					this.logger.alert_write(
							"warning",
							"Usage Tracking Database Update Queue for UserIDs has exceeded the maximum depth.",
							"The database update queue for UserID tracking has exceeded the maximum depth of "
									+ this.maxQueueDepth
									+ " entries. UserID records will not be added until the queue is consumed and the depth is reduced to "
									+ this.queueResumeDepth + " entries.");

					this.userIdQueueFull = true;

					return;
				}

				String when = this.timestampFormat.format(new Date());

				String deviceName = session.getDisplayName().replaceAll("'", "''");

				String userId = session.getUserName();
				userId = userId.replaceAll("'", "''");

				displayName = displayName.replaceAll("'", "''");

				sql = "INSERT INTO USERID VALUES('" + sqlLiteral(session.getSluid()) + "', '" + when + "', '"
						+ StringUtil.left(deviceName, 50) + "', '" + StringUtil.left(displayName, 50) + "', '"
						+ StringUtil.left(userId, 10) + "', '" + session.getRecordingFlag() + "')";

				if (this.verbose) {
					this.logger.send_to_log("TalteLorUsage - addUserID() is pushing UserID data onto the queue ("
							+ (this.alertThread.queueSize() + 1) + "): " + sql);
				}

				this.alertThread.enqueue(sql);
			} catch (Exception e) {

				caller.system_out_write("TalteLorUsage - Exception in addUserID(): " + e);
			}
		}
	}
}
