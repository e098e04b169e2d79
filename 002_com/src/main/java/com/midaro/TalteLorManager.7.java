package com.midaro;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public final class TalteLorManager extends Thread
{
	private long lastTimeMillis = 0;
	private TalteLorLogger logger   = null;
	private TalteLorLogger auditLogger    = null;

	private boolean running           = true;
	private boolean active            = true;
	private boolean listening         = true;
	private int sessionCount			= 0;

	/**
	 * Static, so it is shared by every instance. The statistics and ping passes remove sessions
	 * that are no longer alive while walking it.
	 */
	private static Vector sessions = null;

	private ListenerThread listenerThread  = null;
	private StayLinkGui connectionSettings = null;

	private String statusText = "";
	private String errorText = "";

	protected static String fixLevel = "00";
	protected static int primaryPort = 702;
	protected static int secondaryPort = 703;
	protected static int commandPort = 506;
	protected static int adminPort = 621;

	private boolean authRequired = false;
	private boolean shuttingDown = false;
	private boolean keepAlive = true;

	// Temporarily blacklisted UDP ports
	private Vector activeUsers = null;
	private ArrayList authorizedAddresses = null;

	private boolean paused = false;
	private String demoPrefix = "dmo";
	private String secureDemoPrefix = "sdmo";
	private int licenseCount = 0;
	private Vector clientList = null;
	private boolean checkedSession = false;
	private boolean debugMode = false;
	private boolean traceEnabled = false;
	private int bufferSize = 1024;
	private int errorCount = 0;
	protected String serverTitle = "";
	private boolean autoStart = true;
	private boolean verbose = false;
	private int portOffset = 0;
	private int sessionIndex = 0;
	private String[] primaryHosts = new String[3];
	private String[] backupHosts = new String[3];
	private boolean poolMode = false;
	private boolean licensed = false;
	private String logLevel = "3";
	private String traceLevel = "3";
	private int maxLogSize = 500;


	/**
	 * Statistics thread. Each cycle reloads configuration, logs mode and interval changes, sleeps,
	 * then pings or reports depending on the mode.
	 */
	protected class ListenerThread extends Thread
	{
		// All logging for the TalteLor Statistics is in logs/TalteLorStats.log

		private TalteLorLogger logger = null;
		private String previousMode = "none";
		private int intervalMs = 0;
		private boolean enabled = true;
		private int maxSingleSessions = 0;
		private int maxMultiSessions = 0;
		private int maxPrelicensedSessions = 0;

		public ListenerThread()
		{
			super("TalteLor Statistics");

			try
			{
				logger = new TalteLorLogger("logs/TalteLorStats.log", true, getPoolSize());

			} catch (IOException e) {

				System.out.println("TalteLorStats: Could not create log file");
				// With a null logger, run() ends on its first check, so no statistics are written.
				logger = null;
			}
		}


		public void run()
		{
			while (logger != null && enabled)
			{
				// Reloading every cycle lets mode, interval and log size changes take effect
				// without a restart.
				TalteLorManager.this.loadConfig(false, false);

				if (logger.getMaxLogSize() != getPoolSize())
				{
					logger.setMaxLogSize(getPoolSize());
					logger.system_out_write("New Statistics Log Size = " + getPoolSize() + " KB");
				}

				// Transitions are judged against previousMode before it is overwritten below.
				// Assigning it earlier would suppress the start, end and change messages.
				if (previousMode.equals("none") && !getEncryptionType().equals("none"))
				{
					logger.system_out_write("------------------------------");
					logger.system_out_write("Starting TalteLor Statistics");
					logger.system_out_write("Statistics Interval = " + getAuthFailures() + " min.");
				}
				else if (!previousMode.equals("none") && getEncryptionType().equals("none"))
				{
					logger.system_out_write("TalteLor Statistics Ending");
				}
				else if (!previousMode.equals("none") && intervalMs != getAuthFailures() * 60 * 1000)
				{
					logger.system_out_write("New Statistics Interval = " + getAuthFailures() + " min.");
				}

				previousMode = getEncryptionType();
				// The interval is configured in minutes; 5 gives 300000 ms.
				intervalMs = getAuthFailures() * 60 * 1000;

				// A zero interval reports nothing, but the loop still wakes each minute to pick up
				// configuration changes.
				if (intervalMs == 0)
					waitFor(60 * 1000);	// one minute
				else
				{
					waitFor(intervalMs);

					// This is re-checked because enabled may be cleared while the thread sleeps.
					if (enabled)
					{
						if (isConnected() && (getEncryptionType().equals("database") || getEncryptionType().equals("both")))
						{
							pingSessions();
						}
						
						if (getEncryptionType().equals("log") || getEncryptionType().equals("both"))
						{
							reportSessions();
						}

						if (isConnected())
						{
							UsageTracker.getInstance().purgeDeviceStatistics2(getSessionTtl());
						}
					}
				}
			}
		}



		private void reportSessions()
		{
			try
			{
				ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

				long totalBytesIn = 0;
				long totalBytesOut = 0;
				long totalPktsIn = 0;
				long totalPktsOut = 0;
				long totalOOS = 0;
				long totalRTX = 0;
				long totalDup = 0;
				long totalSOK = 0;
				long totalAgd = 0;
				long totalTXF = 0;
				long totalRco = 0;
				
				long totalKey = 0;
				long totalScn = 0;
				long totalCmd = 0;
				long totalTch = 0;
				long totalSpot = 0;
				long totalVce = 0;

				int terminatingSessions = 0;

				logger.system_out_write("----------------------------");
				logger.system_out_write("Reporting Session Statistics");

				if (isAlertsEnabled())
				{
					if (maxPrelicensedSessions > 0)
					{
						logger.system_out_write("    Maximum Prelicensed Sessions = " + maxPrelicensedSessions);
						logger.system_out_write("Maximum Licensed Single Sessions = " + maxSingleSessions);
						logger.system_out_write(" Maximum Licensed Multi Sessions = " + maxMultiSessions);
						logger.system_out_write("    JVM Current, Maximum Threads = " + threadMXBean.getThreadCount() + ", " + threadMXBean.getPeakThreadCount());
					}
					else
					{
						logger.system_out_write(" Maximum Single Sessions = " + maxSingleSessions);
						logger.system_out_write("  Maximum Multi Sessions = " + maxMultiSessions);
						logger.system_out_write("Current, Maximum Threads = " + threadMXBean.getThreadCount() + ", " + threadMXBean.getPeakThreadCount());
					}
				}
				else
				{
					if (maxPrelicensedSessions > 0)
					{
						logger.system_out_write("Maximum Prelicensed Sessions = " + maxPrelicensedSessions);
						logger.system_out_write("   Maximum Licensed Sessions = " + maxSingleSessions);
						logger.system_out_write("JVM Current, Maximum Threads = " + threadMXBean.getThreadCount() + ", " + threadMXBean.getPeakThreadCount());
					}
					else
					{
						logger.system_out_write("        Maximum Sessions = " + maxSingleSessions);
						logger.system_out_write("Current, Maximum Threads = " + threadMXBean.getThreadCount() + ", " + threadMXBean.getPeakThreadCount());
					}
				}

				// Recomputes the maxima for the next report. The header lines above print the
				// values from the previous count, or values raised since then by the update
				// methods.
				countSessions2();

				// In secure mode, session rows, totals and the port list are all skipped, leaving
				// only the header lines.
				if (!isSecureMode())
				{
					if (sessions.size() > 0)
					{
                                                logger.system_out_write("SesID IP Address      MAC Address   PSNT  PRCV  KBSNT  KBRCV   OOS   RTX   DUP   SOK   AGD   TXF   RCO   KEY   SCN   CMD   TCH  SPOT   VCE");
						for (int i = 0; i < sessions.size(); i++)
						{
							DeviceSession session = (DeviceSession)sessions.elementAt(i);

							if (session.isAlive())
							{
								// Terminated sessions stay in the vector and are counted here, but
								// they are neither listed nor totalled. They still appear in the
								// session count on the total line.
								if (session.getStatus().equals("Terminated"))
								{
									terminatingSessions++;
									continue;
								}

								long bytesIn = session.getBytesIn();
								long bytesOut = session.getBytesOut();
								long packetsIn = session.getPacketsIn();
								long packetsOut = session.getPacketsOut();
								int currentOOS = session.getOosCount();
								int currentRTX = session.getRetransmitCount();
								int currentDuplicate = session.getDuplicateCount();
								int currentSOK = session.getSokCount();
								int currentAgd = session.getAgedCount();
								int currentTXF = session.getTxfCount();
								int currentRco = session.getRcoCount();
								// Integer division truncates: 1500 bytes shows as 1K and anything
								// under 1024 shows as 0K.
								long kb_sent = bytesIn / 1024;
								long kb_rcv	 = bytesOut / 1024;

                                                                session.refreshStatistics();
								long key = 0;
								long scn = 0;
								long cmd = 0;
								long tch = 0;
								long spot = 0;
								long vce = 0;
								
								// Only one of the three stat sets is read, chosen by session type.
								// Each count is read before clearCounts(), so every report covers
								// only the activity since the previous report.
								if (session.hasStats())
								{
									if (session.isGuiSession())
									{
										if (session.getVtStats() != null)
										{
											key = session.getVtStats().countKeys();
											scn = session.getVtStats().countScreens();
											cmd = session.getVtStats().countCommands();
											tch = session.getVtStats().countTouches();
											spot = session.getVtStats().countSpots();
											vce = session.getVtStats().countVoice();
											session.getVtStats().clearCounts();
										}
									}
									else if (session.isFileTransfer())
									{
										if (session.getFtStats() != null)
										{
											key = session.getFtStats().countKeys();
											scn = session.getFtStats().countScreens();
											cmd = session.getFtStats().countCommands();
											tch = session.getFtStats().countTouches();
											spot = session.getFtStats().countSpots();
											vce = session.getFtStats().countVoice();
											session.getFtStats().clearCounts();
										}
									}
									else
									{
										if (session.getGuiStats() != null)
										{
											key = session.getGuiStats().countKeys();
											scn = session.getGuiStats().countScreens();
											cmd = session.getGuiStats().countCommands();
											tch = session.getGuiStats().countTouches();
											spot = session.getGuiStats().countSpots();
											vce = session.getGuiStats().countVoice();
											session.getGuiStats().clearCounts();
										}
									}
								} 

								String deviceName = session.getDeviceName();

								// A long name keeps its rightmost 15 characters. A shorter one is
								// right-padded, so the column lines up with the header.
								if (session.isLongName())
									deviceName = StringUtil.right(deviceName, 15);

								if (deviceName.length() < 15)
									deviceName = deviceName + StringUtil.repeat(' ', 15 - deviceName.length());

								String macAddress = session.getMacAddress();
								// The MAC address is padded to 12 but never cut, so a longer value
								// shifts the later columns.
								if (macAddress.length() < 12)
									macAddress = macAddress + StringUtil.repeat(' ', 12 - macAddress.length());

								String line = session.getSessionId() + " "
			 						+ deviceName + " "            // 15
			 						+ macAddress + " "            // 12
			 						+ formatPadded(packetsIn, 	5) + " "
			 						+ formatPadded(packetsOut, 	5) + " "
			 						+ formatPadded(kb_sent, 	5) + "K "
			 						+ formatPadded(kb_rcv, 		5) + "K "
			 						+ formatPadded(currentOOS,		5) + " "
			 						+ formatPadded(currentRTX,		5) + " "
			 						+ formatPadded(currentDuplicate,5) + " "
			 						+ formatPadded(currentSOK,		5) + " "
			 						+ formatPadded(currentAgd,		5) + " "
			 						+ formatPadded(currentTXF,		5) + " "
			 						+ formatPadded(currentRco,		5) + " "
			 						+ formatPadded(key,				5) + " "
			 						+ formatPadded(scn,				5) + " "
			 						+ formatPadded(cmd,				5) + " "
			 						+ formatPadded(tch,				5) + " "
			 						+ formatPadded(spot,			5) + " "
			 						+ formatPadded(vce,				5);

								logger.system_out_write(line);
								// deviceName is the trimmed and padded 15-character form here, not
								// the raw name.
								com.beldara.agent.Reporter.getInstance().sendSessionStatistics(getServerName(), session.getSessionId(), deviceName, session.getUserName(), 
									packetsIn, packetsOut, bytesIn, bytesOut, currentOOS, currentRTX, currentDuplicate, currentSOK, currentAgd, currentTXF, currentRco, 
									key, scn, cmd, tch, spot, vce);

								// running totals
								totalBytesIn += bytesIn;
								totalBytesOut += bytesOut;
								totalPktsIn += packetsIn;
								totalPktsOut += packetsOut;
								totalOOS += currentOOS;
								totalRTX += currentRTX;
								totalDup += currentDuplicate;
								totalSOK += currentSOK;
								totalAgd += currentAgd;
								totalTXF += currentTXF;
								totalRco += currentRco;
								
								totalKey += key;
								totalScn += scn;
								totalCmd += cmd;
								totalTch += tch;
								totalSpot += spot;
								totalVce += vce;

							}
							else
								sessions.removeElementAt(i);
						} //for

						long kb_sent = totalBytesIn / 1024;
						long kb_rcv	 = totalBytesOut / 1024;

						String line = "               "
							+ formatPadded(sessions.size(), 4) + " "
							+ "Session Total: "
							+ formatPadded(totalPktsIn, 5) + " "
							+ formatPadded(totalPktsOut, 5) + " "
							+ formatPadded(kb_sent, 5) + "K "
							+ formatPadded(kb_rcv, 5) + "K "
							+ formatPadded(totalOOS, 5) + " "
							+ formatPadded(totalRTX, 5) + " "
							+ formatPadded(totalDup, 5) + " "
							+ formatPadded(totalSOK, 5) + " "
							+ formatPadded(totalAgd, 5) + " "
							+ formatPadded(totalTXF, 5) + " "
							+ formatPadded(totalRco, 5) + " "
							+ formatPadded(totalKey, 5) + " "
							+ formatPadded(totalScn, 5) + " "
							+ formatPadded(totalCmd, 5) + " "
							+ formatPadded(totalTch, 5) + " "
							+ formatPadded(totalSpot, 5) + " "
							+ formatPadded(totalVce, 5);

						logger.system_out_write(line);

						if (terminatingSessions > 0)
						{
							line = "There are currently " + formatPadded(terminatingSessions, 3)
								+ " terminated sessions that have been isolated in the system.";

							logger.system_out_write(line);
						}
					}
					else
					{
						logger.system_out_write("No active sessions to report");
					}

					if (activeUsers.size() > 0)
					{
						// Above 12 ports, only the count is written, which keeps the line short.
						if (activeUsers.size() > 12)
							logger.system_out_write("Temporarily Blacklisted UDP Port Count: " + activeUsers.size());
						else
						{
							StringBuffer buf = new StringBuffer();

							for (int i=0; i<activeUsers.size(); i++)
							{
								if (i > 0)
									buf.append(',');

								buf.append(activeUsers.get(i));
							}

							logger.system_out_write("Temporarily Blacklisted UDP Ports: " + buf.toString());
						}
					}
					else
						logger.system_out_write("No blacklisted UDP ports to report");

				} // suppressed information for ESP400 Secure users
			}
			catch (Exception e)
			{
				logger.system_out_write("Exception in adminDumpStats(): " + e);
			}
		}


		/**
		 * Hands each live, non-terminated session to UsageTracker. One timestamp is taken per pass
		 * so all rows of the pass share it. The 10 ms pause spaces out the writes.
		 */
		private void pingSessions()
		{
			if (sessions.size() > 0)
			{
				String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());

				for (int i = 0; i < sessions.size(); i++)
				{
					DeviceSession session = (DeviceSession)sessions.elementAt(i);

					if (session.isAlive() && !session.getStatus().equals("Terminated"))
					{
						UsageTracker.getInstance().addStatistics2(session, ts);
						try { Thread.sleep(10); } catch (Exception e) {}
					}
					else
						sessions.removeElementAt(i);
				}
			}
		}


		/**
		 * Counts sessions that are live, not terminating and not system sessions, keyed by user
		 * name. Shared sessions count only as prelicensed. The first use of a name adds a single.
		 * A second use moves one from singles to duplicates, and any further copies add nothing.
		 * For example, user names A, A, A, B give 1 single and 1 multi.
		 */
		private void countSessions2()
		{
			HashMap<String,Object> hm = new HashMap<String,Object>(sessions.size());
			HashMap<String,Object> dups = new HashMap<String,Object>(sessions.size());
			int singlesBasic = 0;
			int duplicatesBasic = 0;
			int prelicensed = 0;
			
			try
			{
				if (!sessions.isEmpty())
				{
					for (int i = 0; i < sessions.size(); i++)
					{
						DeviceSession sess = (DeviceSession)sessions.elementAt(i);
	
						if (sess == null || !sess.isAlive() || sess.isTerminating() || sess.isSystemSession()) 
							continue;
						
						String name = sess.getUserName();
						
						if (sess.isSharedSession())
						{
							prelicensed++;  // counts pre-licensed sessions
						}
						else
						{
							if (hm.containsKey(name))
							{
								// see if we already have duplicate sessions
								if (!dups.containsKey(name))
								{										
									dups.put(name, null);
									duplicatesBasic++;	// if someone has been counted twice now 3 times do not want to show 3 duplicates
									
									// if this session is the 2nd 'instance' of a user name/device name then only 1 single
									if (singlesBasic > 0)
										singlesBasic--;
								}
								continue;
							}
							
							// if this user name has never been used then add to single count and save in hash map
							singlesBasic++;
							hm.put(name, null);
						}
					}
				}
	
				// These assignments overwrite the maxima outright, so a value raised by an update
				// method lasts only until the next report.
				maxSingleSessions = singlesBasic;
				maxMultiSessions = duplicatesBasic;
				maxPrelicensedSessions = prelicensed;
			}
			catch (Exception e)
			{
				logger.system_out_write("Exception in countSessions(): " + e);
			}
		}
		
		/**
		 * Right-aligns the value in size columns and never truncates. For example, 42 at size 5
		 * gives "   42", while 123456 stays "123456" and widens the row.
		 */
		private String formatPadded(long value, int size)
		{
			String str = Long.toString(value);
			String spaces = "";
			
			int needed = size - str.length();
			
			if (needed > 0)
				spaces = StringUtil.repeat(' ', needed);

			return spaces + str;
		}


		/**
		 * Only raises the stored maximum; lower values are ignored.
		 */
		protected void updateMaxMultiSessions(int multi)
		{
			if (multi > maxMultiSessions)
				maxMultiSessions = multi;
		}

		protected void updateMaxPrelicensedSessions(int prelicensed)
		{
			if (prelicensed > maxPrelicensedSessions)
				maxPrelicensedSessions = prelicensed;
		}
		
		protected void updateMaxSingleSessions(int single)
		{
			if (single > maxSingleSessions)
				maxSingleSessions = single;
		}


		/** this is a helper method
		 * Waits awhile allowing other threads to execute.
		 */
		private void waitFor(long aLoopCount)
		{
			try
			{
				// An interrupt is logged and ends the wait early; the calling loop carries on.
				Thread.sleep(aLoopCount);
			}
			catch (InterruptedException ex)
			{
				logger.system_out_write("waitAwhile(" + aLoopCount + ") interrupted");
			}
		}

	}



	// pool check-in thread
	protected class PoolIntervalThread extends Thread
	{
		private TalteLorLogger logger = null;
		private int intervalMs = 0;
		private boolean enabled = true;

		public PoolIntervalThread()
		{
			super("TalteLor Pool Interval");

			try
			{
				// Logging is on only while getAccessLevel() is above zero. The run loop switches
				// it as that value changes.
				logger = new TalteLorLogger("logs/TalteLorPoolInterval.log", getAccessLevel() > 0, getRetryCount());

			} catch (IOException e) {

				System.out.println("EspLinkPoolInterval: Could not create log file");
				logger = null;
			}
		}


		/**
		 * Sends one startup request before the loop, then one check-in per interval. A failed
		 * request is only logged, as a result beginning with "ERROR: ".
		 */
		public void run()
		{
			logger.send_to_log("---------------------------------");
			logger.send_to_log("TalteLor Pool Startup Processor");
			
			if (LicensePoolProcessor.getInstance().isPoolEnabled())
			{
				logger.send_to_log("Server IP   = " + LicensePoolProcessor.getInstance().getHost());
				logger.send_to_log("Server Port = " + LicensePoolProcessor.getInstance().getPort());
				
				String result = LicensePoolProcessor.getInstance().processPoolRequest2('1', '3', logger, null);
				
				if (result.startsWith("ERROR: "))
					logger.send_to_log("Pool Server Startup Processing " + result);
			}
			else 
				logger.send_to_log("Pool Server Processing is not enabled.");
			
			while (enabled)
			{
				try
				{
					// The previous intervalMs is compared with the configured minutes before being
					// overwritten. This logs a header when the interval goes from zero to
					// non-zero, an end message on the way back, and a change notice otherwise.
					if (intervalMs == 0 && LicensePoolProcessor.getInstance().getCheckInInterval() > 0)
					{
						logger.send_to_log("----------------------------------");
						logger.send_to_log("TalteLor Pool Interval Processor");
						
						if (LicensePoolProcessor.getInstance().isPoolEnabled())
						{
							logger.send_to_log("Server IP   = " + LicensePoolProcessor.getInstance().getHost());
							logger.send_to_log("Server Port = " + LicensePoolProcessor.getInstance().getPort());
						}
						else
							logger.send_to_log("Pool Server Processing is not enabled.");
							
						logger.send_to_log("Interval    = " + LicensePoolProcessor.getInstance().getCheckInInterval() + " min.");
					}
					else if (intervalMs > 0 && LicensePoolProcessor.getInstance().getCheckInInterval() == 0)
					{
						logger.send_to_log("TalteLor Pool Interval Ending");
					}
					else if (intervalMs > 0 && LicensePoolProcessor.getInstance().getCheckInInterval() * 60 * 1000 != intervalMs)
					{
						logger.send_to_log("TalteLor Pool Interval Changed to " + LicensePoolProcessor.getInstance().getCheckInInterval() + " minutes.");
					}
	
					intervalMs = LicensePoolProcessor.getInstance().getCheckInInterval() * 60 * 1000;
	
					logger.send_to_log("TalteLor Pool Interval Processor Waiting " + LicensePoolProcessor.getInstance().getCheckInInterval() + " minutes...");
	
					// A zero interval sleeps for no time, so the loop re-reads the interval at
					// once.
					waitFor(intervalMs); // either once or periodic interval to check pool licensing
	
					if (running)
					{
						// Configuration is reloaded after the wait, so each pass acts on current
						// settings.
						checkReloadConfig2();
						loadPoolConfig("config/esppooladmin.xml", false);
						TalteLorManager.this.loadConfig(false, false);
	
						if (logger.isLogEnabled() && getAccessLevel() == 0)
						{
							logger.send_to_log("Logging has been turned off.");
							logger.setLogEnabled(getAccessLevel() > 0);
						}
						else if (!logger.isLogEnabled() && getAccessLevel() > 0)
						{
							// turn logging on
							logger.setLogEnabled(getAccessLevel() > 0);
	
							try
							{
								// A new logger is created when logging is turned back on.
								logger = new TalteLorLogger("logs/TalteLorPoolInterval.log", getAccessLevel() > 0, getRetryCount());
	
							} catch (IOException e) {
	
								System.out.println("EspLinkPoolInterval: Could not create log file");
								logger = null;
							}
	
							logger.send_to_log("----------------------------------");
							logger.send_to_log("TalteLor Pool Interval Processor");
							logger.send_to_log("Logging has been turned on.");
						}
						
						if (LicensePoolProcessor.getInstance().isPoolEnabled())
						{
							logger.send_to_log("TalteLor Pool Interval Processing Now");
	
							// A busy pool processor skips this pass, and the request waits for the
							// next interval.
							if (!LicensePoolProcessor.getInstance().isBusy())
							{
								// ensure all interfaces seat counts are up to date
								LicenseManager.getInstance().calcSeatCounts(logger);
								
								String result = LicensePoolProcessor.getInstance().processPoolRequest2('2', '3', logger, null);
								
								if (result.startsWith("ERROR: "))
									logger.send_to_log("Pool Server Interval Processing " + result);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Exceptions are caught per pass, so one failure does not end the thread.
					System.out.println("EspLinkPoolInterval.run() Exception: " + e);
				}
			}
		}


		/** this is a helper method
		 * Waits awhile allowing other threads to execute.
		 */
		private void waitFor(long aLoopCount)
		{
			try
			{
				Thread.sleep(aLoopCount);
			}
			catch (InterruptedException ex)
			{
				logger.send_to_log("waitAwhile(" + aLoopCount + ") interrupted");
			}
		}
	}
	

	/**
	 * Print stream that discards everything written to it. Both write forms are overridden, so
	 * bulk writes are dropped without going byte by byte.
	 */
	public class NullPrintStream extends PrintStream
	{
	    public NullPrintStream()
	    {
	        super(new OutputStream()
			{
	            public void write(int aVal) { }
	            public void write(byte[] aBuff, int aOff, int aLen) { }
	        });
	    }
	}
}
