package com.taltelor.common;

import com.taltelor.common.Interfaces.ITalteLorLogger;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Logger that forwards messages to <code>com.midaro.TalteLorLogger</code>, optionally echoing them
 * to standard output.
 */
public final class TalteLorLogger implements ITalteLorLogger
{
	private com.midaro.TalteLorLogger logger = null;
	private String logFileName;
	private int maxLogSize = 0;
	private BlockingQueue<String> logQueue = new LinkedBlockingQueue<String>();
	private boolean logToStdOut = false;
	
	/**
	 * Creates the logger.<br>
	 * 
	 * @param logFileName
	 *             The file name to store the logs in<br>
	 * @param isEnabled
	 *             If true, then the logs should be saved, if false, then they should
	 *             not be<br>
	 * @param maxLogSize
	 *             The maximum number of bytes the log file should be until it rolls
	 *             over<br> 
	 *                    
	 * @throws IOException
	 *             If the underlying logger cannot be created<br>             
	 */
	public TalteLorLogger(String logFileName, boolean isEnabled, int maxLogSize) throws IOException
	{
		// If the underlying logger throws IOException, construction fails before the name and size
		// are stored.
		logger 		= new com.midaro.TalteLorLogger(logFileName, isEnabled, maxLogSize);
		this.logFileName 	= logFileName;
		this.maxLogSize 	= maxLogSize;
	}

	protected final String getLogFileName()
	{
		return logFileName;
	}
	
	public final String getLogFilePath()
	{
		return null;
	}

	/**
	 * Returns the maximum log size the log file can be before it rolls over.<br>
	 * @return The maximum log size.<br>
	 */
	public final int getMaxLogSize()
	{
		return maxLogSize;
	}
	
	public final boolean saveSnapShot(String sessionID)
	{
		return logger.saveSnapShot(sessionID);
	}

	@Override
	public final void system_out_write(String message)
	{
		logger.system_out_write(message);
	}
	
	@Override
	public final void send_to_log(String message)
	{
		// The underlying logger always receives the message; the stdout echo follows only after
		// logToStdOutAlso(true).
		logger.send_to_log(message);
		if( logToStdOut){
			System.out.println(message);
		}
	}
	
	@Override
	public final void exception( Exception e )
	{
		// A null exception message is written as "[e] null".
		String err = "[e] " + e.getMessage();
		send_to_log( err );
	}
	
	@Override
	public final void exception(String msg, Exception e )
	{
		String err = "[e] " + msg + " "+ e.getMessage();
		send_to_log( err );
	}
	
	@Override
	public final void error( String s, Object... args)
	{
		// String.format treats s as a format, so a literal % must be written %%, and a specifier
		// without a matching argument throws.
		String msg = String.format( s, args );
		String err = "[e] " + msg;
		send_to_log( err );
	}
	
	@Override
	public final void info( String s, Object... args)
	{
		String msg = String.format( s, args );
		String err = "[i] " + msg;
		send_to_log( err );
	}
	
	@Override
	public final void debug(String s, Object... args)
	{
		String msg = String.format( s, args );
		// No level filter is applied, so debug messages are always passed on.
		String err = "[d] " + msg;
		send_to_log( err );		
	}
	
	public final void logToStdOutAlso(boolean stdoutLogs)
	{
		// Affects send_to_log and the level methods, not system_out_write.
		logToStdOut = stdoutLogs;
	}
	
	public final void always( String s, Object... args)
	{
		String msg = String.format( s, args );
		String err = "[ ] " + msg;
		send_to_log( err );
	}

}
