/*
 * Sends tagged messages to a TalteLorLogger only when logging is enabled and the configured level
 * reaches the message's level, writing each one as "tag - message". The four-argument constructor
 * creates the logger and sets both the enabled flag and the level. i, d and e compare the level
 * before delegating, and v goes through i. always and saveSnapShot check only the enabled flag.
 */
package com.taltelor.tess.tekterm;

import com.taltelor.common.TalteLorLogger;

import java.io.IOException;

/**
 * Level-filtered wrapper over TalteLorLogger. Levels rise with detail: ERROR 1, INFO 2, DEBUG 3.
 */
public class Log {
	private TalteLorLogger          logger;
	public static final int                LOG_LEVEL_ERROR = 1;
	public static final int                LOG_LEVEL_INFO = 2;
	public static final int                LOG_LEVEL_DEBUG = 3;
	private int                                     logLevel = LOG_LEVEL_INFO;
	private boolean                              enabled = false;
	
	public void logToStdOutAlso(boolean stdoutLogs) {
		logger.logToStdOutAlso(stdoutLogs);
	}
	
	public Log(boolean isEnabled) {
		enabled = false;
	}
	
	public Log(String logFileName, boolean isEnabled, int maxLogSize, int level) throws IOException {
		enabled = isEnabled;
		logger = new TalteLorLogger(logFileName, isEnabled, maxLogSize);
		// A level of zero or below keeps the INFO default, so passing 0 logs errors and info but
		// not debug.
		if (level > 0) {
			logLevel = level;
		}
	}
	
	public void i(String tag, String msg) {
		if (enabled && (logLevel >= LOG_LEVEL_INFO)) {
			logger.info("%s - %s", tag, msg);
		}
	}
	
	public void d(String tag, String msg) {
		if (enabled && (logLevel >= LOG_LEVEL_DEBUG)) {
			logger.debug("%s - %s", tag, msg);
		}
	}
	
	public void e(String tag, String msg) {
		if (enabled && (logLevel >= LOG_LEVEL_ERROR)) {
			logger.error("%s - %s", tag, msg);
		}
	}
	
	// Verbose messages are logged at info level
	public void v(String tag, String msg) {
		// Because v delegates to i, a verbose message is also dropped unless the level is INFO or
		// higher.
		if (enabled) {
			i(tag, msg);
		}
	}
	
	public boolean isDebugLogEnabled() {
		if (enabled && (logLevel >= LOG_LEVEL_DEBUG)) {
			return true;
		}
		
		return false;
	}
	
	public void always(String tag, String msg) {
		// The level is not checked here, so this writes even at LOG_LEVEL_ERROR.
		if (enabled) {
			logger.always("%s - %s", tag, msg);
		}
	}

        public void saveSnapShot(String sessionID) {
            if (enabled) {
                logger.saveSnapShot(sessionID);
            }
        }                
}
