package com.taltelor.VTCL;

import com.taltelor.common.TalteLorLogger;

import java.io.IOException;

/**
 * Logging Service
 */
public class Log {
	
	/**
	 * This is null on the no-op instance built with Log(boolean), so every use must check enabled
	 * first.
	 */
	private TalteLorLogger logger;
 
	// Constants per level
	public static final int LOG_LEVEL_ERROR = 1;
	public static final int LOG_LEVEL_INFO = 2;
	public static final int LOG_LEVEL_DEBUG = 3;

	// logging is 'allowed' at the following level. 
	private int level = LOG_LEVEL_DEBUG;

	
	// if the log is enabled.  Don't ever access logger witout testing this first
	private boolean enabled = true;
	
	/**
	 * Call this only on an instance built with the file constructor; the no-op instance has no
	 * logger.
	 */
	public void logToStdOutAlso(boolean stdoutLogs){
		logger.logToStdOutAlso(stdoutLogs);
	}
	
	/**
	 * Constructor for NULL logging
	 * @param isEnable Unused parameter
	 */
	public Log(boolean isEnable) {
		// this is a noop instance.
		this.enabled = false;
			
	}
	
	/**
	 * Constructor.
	 * @param logFileName the log file name
	 * @param isEnabled Whether to log messages. 
	 * @param maxLogSize the max log size
	 * @param level the logging level, used if greater than 0
	 * @throws IOException if there is an issue creating the log file
	 */
	public Log(String logFileName, boolean isEnabled, int maxLogSize, int level) throws IOException
	{
		this.enabled = isEnabled;
		// The logger is built even when isEnabled is false.
		this.logger = new TalteLorLogger(logFileName,isEnabled,maxLogSize);
		// A level of 0 or below keeps the default, LOG_LEVEL_DEBUG.
		if(level > 0){
			this.level = level;
		}
	}
	
	/** 
	 * Writes INFO log messages to log.  
	 * @param tag Name passed in from message.
	 * @param msg Message text passed in from message.
	 */
	public void i(String tag, String msg)
	{
		// Levels are cumulative: INFO is written at level 2 or 3, DEBUG only at 3, and ERROR at
		// any level above 0.
		if(enabled && this.level>=LOG_LEVEL_INFO){
			logger.info("%s - %s",tag,msg);
		}
	}
	
	/**
	 * Writes DEBUG log messages to log.  
	 * @param tag Name passed in from message.
	 * @param msg Message text passed in from message.
	 */
	public void d(String tag, String msg)
	{
		if( enabled && this.level>=LOG_LEVEL_DEBUG){
			logger.debug("%s - %s",tag,msg);
		}
	}
	
	/**
	 * Writes ERROR log messages to log.  
	 * @param tag Name passed in from message.
	 * @param msg Message text passed in from message.
	 */
	public void e(String tag, String msg)
	{
		if( enabled && this.level>0){
			logger.error("%s - %s",tag,msg);
		}
	}
	
	/**
	 * Writes VERBOSE log messages to log.  
	 * @param tag Name passed in from message.
	 * @param msg Message text passed in from message.
	 */
	public void v(String tag, String msg)
	{	
		if(enabled){
			// Verbose messages go through INFO, so they appear only at level 2 or higher.
			this.i(tag, msg);
		}
	}
	
	/**
	 * Lets callers skip building debug text that would be dropped, as the delayed update worker
	 * does.
	 */
	public boolean isDebugLogEnabled(){
		if ( enabled && this.level>=LOG_LEVEL_DEBUG){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Writes a log message without any regard to the logging level set.
	 * @param tag
	 * @param msg
	 */
	public void always(String tag, String msg)
	{	
		if(enabled){
			// Ignores the level, but still writes nothing when disabled.
			logger.always("%s - %s", tag, msg);
		}	
	}
	
	/**
	 * Saves a snapshot of the log for the given session.
	 */
	public void saveSnapShot(String sessionID){
		if(this.enabled){
			logger.saveSnapShot(sessionID);
		}
	}
}
