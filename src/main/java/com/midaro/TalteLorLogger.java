package com.midaro;

import com.beldara.agent.EvolveConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Class for write progress log to a file, or to the console. */

public final class TalteLorLogger
{
	@SuppressWarnings("unused")	
	static final String copyright = "(c) Copyright 2001-2024 Example Software Ltd. All rights reserved.";

	
	// Number of days before we "age out" the log files
	private int purgeDays = 0;
	
	private	DataOutputStream output;
    /**
     * Static, so writes and rotations from every logger instance in the process are serialized on
     * one monitor.
     */
    private static final Object lock = new Object();
	private	File logFile;

	private	String logPath;
	private boolean logEnabled;
    private int maxLogSize = 0;
	private	SimpleDateFormat dateFormat;


	/**
	 * A logger for fileLocation that writes nothing, kept by a class whose log file can't be opened.
	 * With logging off the constructor opens no file, so it does not throw.
	 */
	public static TalteLorLogger disabled(String fileLocation)
	{
		try
		{
			return new TalteLorLogger(fileLocation, false, 0);
		}
		catch (IOException never)
		{
			throw new UncheckedIOException(never);
		}
	}

	//----------------------------------
	// TalteLorLogger constructor, fileName is which file to log to, logEnable specifies if logging is enabled or disabled.

	public TalteLorLogger(String fileLocation, boolean logEnable, int maxSize) throws IOException
	{
		dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");	
		setLogPath(fileLocation);	
		setLogEnabled(logEnable);
		setMaxLogSize(maxSize);

		// An oversized existing file is backed up or deleted before the stream is opened, so this
		// run starts a fresh file.
		if(isLogEnabled())
		{
			// First check the size of the log if needed 
			if(getMaxLogSize() > 0)
			{
				logFile = new File(fileLocation);

				if ( logFile.exists() )
				{
					// maxLogSize is in KB, so 5000 gives 5,120,000 bytes. The product is computed
					// in int, so values above 2,097,151 wrap.
					long maxBytes = 1024 * getMaxLogSize();

					if( logFile.length() > maxBytes )
					{
						if( logFile.canWrite() )
						{
						    // Names compare case-insensitively. Only these logs are kept as
						    // backups, and the iqagent log only when backup is enabled in
						    // EvolveConfiguration. All others are deleted.
						    if ( logFile.getName().toLowerCase().equals("staylinkedmanager.log") ||
						    	 logFile.getName().toLowerCase().equals("staylinkedusage.log") ||
							     (logFile.getName().toLowerCase().equals("staylinkediqagent.log") &&  EvolveConfiguration.getInstance().isLogBackupEnabled()) ||
							     logFile.getName().toLowerCase().equals("staylinkedstats.log") )
							{
						    	// Backed-up log
								if ( backupLog(getLogPath()) )
								{	
									// Run log purge
									new LogCleanupThread(getLogPath()).start();
								}
								else
								{
									logFile.delete();
								}
							}
							// All other logs
							// no backup just delete
							else
							{
								logFile.delete();
							}
						}
					}
				}
			}

			// Open the file and its OutputStream
			output = new DataOutputStream(new FileOutputStream(fileLocation, true));
		}
	}
	

	//---------------------------------
	// Save a snapshot of the current log
	
	public boolean saveSnapShot( String command ) 
	{
		boolean snapShotGood = false;
		
		if(isLogEnabled())
		{
			// send_to_log below re-enters this same lock. Java monitors are reentrant, so the
			// thread does not block on itself.
			synchronized(lock) 
			{
				try
				{
				    File myFIle = new File(getLogPath());
					String oldLogFileName = myFIle.getName();			
					String timeStamp = new SimpleDateFormat( "yyyyMMddHHmmss").format( new Date() );
					// The snapshot is named SnapShot.<command>.<yyyyMMddHHmmss>.<log name>. It is
					// written to the logs directory under the working directory, whatever
					// directory the live log is in.
					String newLogFileName = "logs" + File.separator + "SnapShot." + command + "." + timeStamp + "." + oldLogFileName;

					// Create header entry for snapShot
					send_to_log("User has requested to save a snapshot of this log to: " + newLogFileName);
					send_to_log("-----------------------------------------------------------------------------------------------------------------------------");					
						
					// flush the log
					output.flush();
					
					// copy the log to new file
					try (BufferedInputStream rl = new BufferedInputStream(new FileInputStream(getLogPath()));
					     BufferedOutputStream wl = new BufferedOutputStream(new FileOutputStream(newLogFileName)))
					{
					byte[] buf = new byte[8192];
					// Copies in 8 KB blocks until read returns -1 at end of file.
					for(int c = rl.read(buf); c >= 0; c = rl.read(buf)) 
					{
					    wl.write(buf, 0, c);
					}
					rl.close();
					wl.close();
					}
					
					// close the log
					output.flush();
					output.close();
					// The live log is deleted and then reopened without append, so it restarts
					// empty after the snapshot.
					myFIle.delete();
					
					// create a new log
					output = new DataOutputStream(new FileOutputStream(getLogPath(), false));

					// Write about the new log
					send_to_log("A snapshot of this log was just saved to: " + newLogFileName);
					send_to_log("This log has been cleared after the snapshot.");
					send_to_log("-----------------------------------------------------------------------------------------------------------------------------");					
						
					snapShotGood = true;
				}
				catch( Exception e )
				{
					system_out_write("TalteLor Logger Exception in FileTransfer.fileCopy(): " + e);
				}
			}
		}		
		
		// True only when every step, including the reopen, completed without an exception.
		return(snapShotGood);
	}

	//-----------------------------------------------------------
	// If needed backup the OLD log file

	private boolean backupLog(String oldLogFileName) 
	{
		boolean logIsGood = false;
		
		try 
		{
			// build new log name
			String timeStamp = new SimpleDateFormat( "yyyyMMddHHmmss").format( new Date() );
			// Drops the trailing "log" but keeps the dot. For example,
			// "logs/TalteLorManager.log" becomes "logs/TalteLorManager." plus a yyyyMMddHHmmss
			// stamp plus ".log". This assumes a three-letter extension.
			String oldNoType = StringUtil.left(oldLogFileName, (oldLogFileName.length()) - 3);
			String newLogFileName = oldNoType + timeStamp + ".log";
			
			// rename the file
			File oldFile = new File(oldLogFileName);
			File newFile = new File(newLogFileName);
			// Success reported to callers is the boolean returned by renameTo, unless an
			// exception is thrown.
			boolean renamed = oldFile.renameTo(newFile);

			// Log was good
			logIsGood = renamed;
		}
		catch( Exception e )
		{
			System.out.println("TalteLorLogger.fileBackup() exception: " + e + " (" + getLogPath() + ")" );
			logIsGood = false;
		}
			
		return(logIsGood);
	}

	//---------------------------------
	// Get the log path

	private String getLogPath()
	{
	    return logPath;
	}

	//---------------------------------
	// Get the max log size

	public int getMaxLogSize()
	{
	    return maxLogSize;
	}

	//---------------------------------
	// getLogEnabled, returns if logging is enabled or disabled.

	public boolean isLogEnabled()
	{
	    return logEnabled;
	}

	//-------------------------------------------------------------------------------
	// Restart the log - log to the new file

	public void restartLog(String logPath) throws IOException
	{
		// When logging is disabled nothing changes, including the stored path.
		if(isLogEnabled())
		{
			synchronized(lock)
			{
			// Stop logging to current file
			output.flush();
			output.close();
	
			// Start logging to the new file
			setLogPath(logPath);		
			output = new DataOutputStream(new FileOutputStream(logPath, true));
			}
		}
	}

	//-------------------------------------------------------------------------------
	// Run the old log cleanup

	public void runOldLogCleanup()
	{
		// Points the cleanup at the logs directory. The prefix "dummylog" limits the count-based
		// pass to files starting with that name, so otherwise the run only purges files older than
		// purgeDays.
		new LogCleanupThread("logs/dummylog.log").start();
	}
	
	//---------------------------------
	// send_to_log, writes record to the log when logging is enabled

	public void send_to_log(String record)
	{
		if(isLogEnabled())
			system_out_write(record);
	}


	//---------------------------------
	// set logging to enable or disable

	public void setLogEnabled(boolean logEnable)
	{
		logEnabled = logEnable;
	}


	//---------------------------------
	// set the log path

	private void setLogPath(String set)
	{
	    logPath = set;
	}

	//---------------------------------
	// set the maxLogSize

	public void setMaxLogSize(int maxSize ) 
	{
	    maxLogSize = maxSize;
	}

	//---------------------------------
	// set the number of days to keep 

	public void setPurgeDays( int inputDays )
	{	
		// This is a fixed list of values we can select from
		if( inputDays != 0 && inputDays != 7 && inputDays != 14 && inputDays != 30 && inputDays != 90 && inputDays != 180 && inputDays != 365)
		{
			system_out_write("TalteLorLogger new Log Purge Days of " + inputDays + " is invalid, setting to zero (0).");
			inputDays = 0;
		}

		if( inputDays != purgeDays )
		{
			system_out_write("TalteLorLogger setting new Log Purge Days to " + inputDays + ".");
		}

		purgeDays = inputDays;
	}

	//---------------------------------
	// System.out.write replacement method, writes "log" using the output stream.

	/** Writes specified line to the log file, or to the console when logging is disabled. */
	public void system_out_write(String record)
	{
		if(isLogEnabled())
		{
			synchronized(lock) 
			{
	    		try
				{
					if(output == null)
						output = new DataOutputStream(new FileOutputStream(getLogPath(), true));

					// Cycle the log if needed
					if(getMaxLogSize() > 0)
					{
						// Rotation is checked on every write, before the record goes out.
						logFile = new File(getLogPath());
			
						if ( logFile.exists() )
						{
							long maxBytes = 1024 * getMaxLogSize();
			
							if( logFile.length() > maxBytes )
							{
								// The stream is closed before the rename or delete, so the file is
								// not held open while it is moved.
								if (logFile.canWrite() )
								{
									output.flush();
									output.close();
									// Only backup the listed logs, just delete all the rest
									if ( logFile.getName().toLowerCase().equals("staylinkedmanager.log") ||
										 logFile.getName().toLowerCase().equals("staylinkedusage.log") ||
									     (logFile.getName().toLowerCase().equals("staylinkediqagent.log") &&  EvolveConfiguration.getInstance().isLogBackupEnabled()) ||
								         logFile.getName().toLowerCase().equals("staylinkedstats.log") )
									{
										if ( backupLog(getLogPath()) )
										{
											// Run any needed purge
											new LogCleanupThread(getLogPath()).start();
										}
										else
										{
											logFile.delete();
										}
									}
									else
									{
										logFile.delete();
									}
									
									// Open a new file
									output = new DataOutputStream(new FileOutputStream(getLogPath(), false));
								}
							}
						}
					}

					// Each record is stamped, ends in CR LF and is encoded as ISO-8859-1.
					output.write((dateFormat.format(new Date()) + " - " + record + '\r' + '\n').getBytes("8859_1"));	
		        }
		        catch(IOException exception)
				{
		        	System.out.println("TalteLorLogger.system_out_write() exception: " + exception + " (" + getLogPath() + ")" );
				}  
			}
		}
		else synchronized(lock)
		{
			System.out.println(dateFormat.format(new Date()) + " - " + record + " (" + getLogPath() + ")" );
		}
    }


	//=================================
	// Write to the Alert Log

	public void alert_write(String logLevel, String sessionId, String logText)
	{  
		// Always write alert file
		String alertFileName = "logs" + File.separator + "TalteLorAlerts.log";
		
		// First we need to make sure it is not too big
		try 
		{
			// Cycle the log if needed
			if(getMaxLogSize() > 0)
			{
				// The alert log shares this logger's maxLogSize and is checked even when logging
				// is disabled.
				File alertFile = new File(alertFileName);
	
				if ( alertFile.exists() )
				{
					long maxBytes = 1024 * getMaxLogSize();
	
					if( alertFile.length() > maxBytes )
					{	
						// Back up the alert log, or delete it if the backup fails
						if( alertFile.canWrite() )
						{
							if ( backupLog(alertFileName) )
							{
								// Run any needed log cleanup
								new LogCleanupThread(alertFileName).start();
							}
							else
							{
								alertFile.delete();
							}
						}
					}
				}
			}
			
			// open the file and write the entry
			try (DataOutputStream output = new DataOutputStream(new FileOutputStream(alertFileName, true)))
			{
			// Written outside the shared lock. Each call opens, appends and closes the file, and
			// this local output shadows the field. Quote characters inside the values are written
			// as they are.
			final String stamp;
			synchronized(lock)
			{
				stamp = dateFormat.format( new Date() );
			}
			final String myOutput = "\""+ stamp + "\", \"" + logLevel  + "\", \""  +  sessionId + "\", \""  +  logText  + "\"";
			// getBytes() with no charset uses the platform default, unlike the ISO-8859-1 main
			// log.
			output.write(( myOutput  + '\r' + '\n').getBytes());
			output.flush();
			output.close();
			}

		}

		catch( IOException e )
		{
			// Error writing alerts log
			System.out.println("TalteLorLogger.alert_write() exception: " + e + " (" + getLogPath() + ")" );
		}

	}

	//------------------------------
	// Look for older logs and delete if needed

	protected class LogCleanupThread extends Thread 
	{    	
		/**
		 * Trims the files of one log. It deletes files past purgeDays, then keeps at most
		 * logFileCount others by removing the oldest.
		 */
		private String fileName;
		/**
		 * matchedFile and foundCount are updated from inside the filter while listFiles runs.
		 */
		File matchedFile;
		int foundCount = 0;
		int matchedFileCount = 0;
		
		//----------------------------------------------------------
        // Constructor - sets up the worker thread

		public LogCleanupThread( String fileN ) 
		{
            super("LoggerCleanup");

            try
			{
                fileName = fileN;
			}
			catch (Exception e)
			{
				System.out.println("Exception in LoggerCleanup() constructor: " + e);
			}
		}

		//-----------------------------
        // Kick off the thread

		public void run() 
		{
		    try
			{
		    	// Let any pending log closes run
		    	sleep(1000);
				
				// Root for the logs
		    	File file = new File(fileName);
		    	String tempString = file.getName(); 
				// Strips ".log", so "logs/TalteLorManager.log" gives the prefix
				// "TalteLorManager", which matches the live log and its timestamped backups.
				String endStr = StringUtil.left(tempString, tempString.length() - 4);
		    	final String endsWith  = endStr;
		    	int passCount = 0;
		    	
				// Set up default for using logfile system
		    	int logFileCount = 11;

		    	// If we are looking for the iqagent log cleanup, only clean up the EvolveBackupCount number of log files ...
				if ( endStr.toLowerCase().equals("staylinkediqagent") )
					logFileCount =  EvolveConfiguration.getInstance().getBackupCount();

				// Files last modified before this time are past the purge days
				Calendar cutoffDate = Calendar.getInstance();
				cutoffDate.setTime(new Date());
				// With purgeDays at 0 the cutoff is now, but no age check uses it then.
				cutoffDate.add(Calendar.DATE, -purgeDays);
				final long cutoffTime = cutoffDate.getTimeInMillis();

				int fileCount;
		    	do
				{
		    		File rootFile = file.getParentFile();

			    	class myFileFilter implements FilenameFilter 
					{
			             public boolean accept(File dir, String name)
						 {
			            	 boolean isFileMatch = false;

			            	 foundCount +=1;

			            	 matchedFile = new File( dir, name ); 

			            	 // Can't work with directories and read only files here
							if ( matchedFile.isFile() && matchedFile.canWrite() ) 
							{
					            // Prefix matches are always returned. Other session-style files
					            // are returned only when age purging is on and they are older than
					            // the cutoff.
					            isFileMatch = name.startsWith(endsWith);   	
					           
					            if ( ! isFileMatch && purgeDays > 0 && ( name.startsWith("TalteLorSession.") || name.startsWith("TalteLorHandler.") || name.startsWith("TalteLorSocket.") || name.startsWith("TalteLorProxy.") || name.startsWith("SnapShot.") ) )
								{
				                    // If it is more than the days allowed delete it
				        		    isFileMatch = matchedFile.lastModified() < cutoffTime;
								}
							}
							
							return( isFileMatch );
			            }
			        };
			        
		            // Run the filter
					foundCount = 0;
					matchedFileCount = 0;
			    	// If the directory is missing, listFiles returns null, the loop throws, and
			    	// the catch below ends the run.
			    	File[] mylogFiles = rootFile.listFiles(new myFileFilter()); 

		    		fileCount = 0;
		    		File oldFile;
		    		// Placeholder for the oldest file. Its lastModified is 0 while no file named
		    		// "dummy" exists, so the first counted file replaces it.
		    		File newFile = new File("dummy"); 
		    		
					for (int i = 0; i < mylogFiles.length; i++)
					{
						oldFile = mylogFiles[i];
						
						// If we are purging based on days, just check it here (and don't do extra processing, no need)
		    			if(purgeDays > 0 && oldFile.lastModified() < cutoffTime )
						{
							// delete the file
							oldFile.delete();
							matchedFileCount += 1;
						}
						else
						{
							// if the file name is not the same as the log, count it toward the number of files kept
							if( ! oldFile.getName().equals(file.getName()) ) 
							{
								fileCount +=1;

								// Keep track of the oldest file
								if ( newFile.lastModified() == 0 || 
									 newFile.lastModified() > oldFile.lastModified() )
									newFile = oldFile;									
							}
						}
					}
	
	    	    	// Each pass deletes only the single oldest file, and at most 3 passes run. So
	    	    	// 14 files over a limit of 11 go down to 11, while 20 go down to 17.
	    	    	if ( fileCount > logFileCount )
					{
    	    			// delete the oldest file
    	    			newFile.delete();
		    		}

	    	    	passCount += 1;
		    	}
				while ( fileCount > logFileCount && passCount < 3 );

		    	// The counts reflect only the last pass and only age-based deletions.
		    	if ( matchedFileCount > 0)
		    		System.out.println("LoggerCleanup() has deleted " + matchedFileCount + " old log files out of " + foundCount + " total log files.");
		    	
			}
			catch (Exception e)
			{
		    	System.out.println("Exception in LoggerCleanup.run(): " + e);
			}
		}
		
	}
}
