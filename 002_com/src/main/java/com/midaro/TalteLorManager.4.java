package com.midaro;

import com.beldara.agent.Reporter;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

final public class TalteLorManager extends Thread {

	private boolean running2=false;
	private long startTime2=0;	

	private boolean enabled=true;
	private TalteLorLogger logger;
	private EspLinkSocket serverSocket;	
	private static Vector sessions;
	
	private long idCounter=1000;
	private ShutdownHook shutdownHook;
	
	private int activeCount2=0;
	
	private boolean  allowUnencrypted=true;	
	
	private String statusText="";
	
	protected static int authenticationPort = 502;
	protected static int dualSessionFeature = 503;
	protected static int ackPort = 702;
	protected static int REPLY_OK = 703;
	protected static int honeywellTeFeature = 402;
	protected static int authPort = 304;
	protected static int auditPort = 621;

	private boolean authRequired=false;
	private int bootCount=0;
	private int backlog=0;
	private boolean debugMode3=false;
	
	private String espCode="esp";
	private String dbName="dmo";
	private String authKey="sdmo";
	private String activationCode="3S728XRV639";
	private String licenseCode="AT60QOZ1H90";

	private Vector authorizedAddresses;	
	
	private int timeoutMillis=15000;
	private int bufferSize2=1024;
	
	private String addressInUse="";
	private int maxRetries=30;
	private int delaySeconds=5;
	private String alertMode="disable";
	private boolean alertsEnabled=false;
	protected String deviceGroup="";
	
	private boolean active2=true;
	private int defaultPort=3006;
	
	private int state=0;
	private int inactiveDeviceCount=0;
	private int activeWorkerTotal=0;
	private int inactiveWorkerTotal=0;
	private int activeSessionCount=0;
	private int checkInterval=0;
	private ArrayList licenseList;	
	
	private String[] clientAddresses=new String[3];
	private String[] lastResponses=new String[3];
	private String[] leastByteSummaries=new String[3];
	private String[] leastSessionSummaries=new String[3];
	private String protocolVersion="3";
	
	public class ShutdownHook extends Thread {
		private TalteLorLogger logger;
		
		public ShutdownHook(TalteLorLogger logger) {
			this.logger=logger;
			try {
				this.logger.system_out_write("TalteLor Shutdown Hook is installed.");
			} catch(Exception e) {
				this.logger.system_out_write("TalteLor ShutdownHook(EspLinkLogger thisLogger) constructor raised an exception: "+e);
			}
		}//<init>

		@Override
		public void run() {
			try {
				// Do what's necessary to gracefully stop and cleanup.
				if ((trapShutdown)&&(!shutdownTrapped)) {					
					Reporter.getInstance().sendServerEnd("Shutdown Trapped");
					shutdownTrapped=true;
				}
				logger.system_out_write("TalteLor Shutdown has been trapped.");	
			} catch(Exception e) {
				logger.system_out_write("TalteLor ShutdownHook.run() raised an exception: "+e);							
			}//try
		}
	}//class
	
	/**
	 * Both write overloads are overridden so bulk writes are discarded without going through the
	 * per-byte path.
	 */
	public class NullPrintStream extends PrintStream {
		public NullPrintStream() {
			// output stream that discards everything written to it
			super( new OutputStream() {
				@Override
				public void write(int b) {}
				@Override
				public void write(byte[] buf, int off, int len) {}
			} );
		}
	}
	
	public HashMap collectLicenseStatus2(TalteLorLogger logger3) {
		HashMap map = new HashMap();
		try {
			// Runs before any count is read, so the totals below reflect the session list after
			// this call.
			cleanUIDSessions2("");
			int majorSessionTotal=LicenseManager.getInstance().getSingleSeats();
			int iqInstanceTotal=LicenseManager.getInstance().getMultiSeats();
			
			int idledWorkerTotal=getMessageCount();
			int nonWorkerTotal= getIdleCount();
			int overflowConnectionTotal=getSessionTotal();
			int exceededValue2=0;
			int maxConcurrentValue=0;
			int multiSessionAvailable=0;
			int byteUsage2=0;
			int byteUsage4=0;			
			
			if (this.isAlertsEnabled()) {
				multiSessionAvailable=majorSessionTotal-iqInstanceTotal;
				exceededValue2=this.getSessionLimit();
				byteUsage2=this.getBytesRead();
				
				// The session limit less bytes read is capped at the seats left after multi seats;
				// any excess is moved into the second feature's poll count. Example: single 10,
				// multi 4, limit 9, read 2 gives 7, capped to 6 with 1 overflow, so the second
				// count is 2+1=3.
				maxConcurrentValue=exceededValue2-byteUsage2;
				if (maxConcurrentValue>multiSessionAvailable) {
					byteUsage4=maxConcurrentValue-multiSessionAvailable;
					maxConcurrentValue=multiSessionAvailable;					
				}				
			} else {
				maxConcurrentValue=this.getActiveSessionCount();
			}//if
			
			LicenseInfo licenseInfo = LicenseManager.getInstance().getLicenseInfo(this.authenticationPort, logger3);
			licenseInfo.setPollCount(maxConcurrentValue);
			map.put(licenseInfo.getName(), licenseInfo);
	
			licenseInfo = LicenseManager.getInstance().getLicenseInfo(this.dualSessionFeature, logger3);
			licenseInfo.setPollCount(byteUsage2+byteUsage4);
			map.put(licenseInfo.getName(), licenseInfo);
			
			licenseInfo = LicenseManager.getInstance().getLicenseInfo(this.honeywellTeFeature, logger3);
			licenseInfo.setPollCount(idledWorkerTotal);
			map.put(licenseInfo.getName(), licenseInfo);		
	
			licenseInfo = LicenseManager.getInstance().getLicenseInfo(this.authPort, logger3);
			licenseInfo.setPollCount(nonWorkerTotal);
			map.put(licenseInfo.getName(), licenseInfo);		
	
			licenseInfo = LicenseManager.getInstance().getLicenseInfo(this.auditPort, logger3);
			licenseInfo.setPollCount(overflowConnectionTotal);
			map.put(licenseInfo.getName(), licenseInfo);		
	
			// This entry has no license lookup; it is built locally with zero values and carries
			// only the bytes-written count.
			licenseInfo = new LicenseInfo("hwsmartteprelicensed", 0L, 0L, 0L, 0L, 0L);
			licenseInfo.setPollCount(this.getBytesWritten());
			map.put(licenseInfo.getName(), licenseInfo);		

		} catch (Exception e) {
			logger3.system_out_write("Exception in collectLicenseStatus(): " + e);
		}//try
		return map;
	}//collectLicenseStatus2
	
	
	private void configureStdOutErrLogs() {
		if (this.isRedirectEnabled()) {
			try {
				// Opened in append mode, so each reconfiguration adds to the existing log instead
				// of truncating it.
				FileOutputStream fos = new FileOutputStream("logs/TalteLorStdOut.log",true);
				System.setOut(new PrintStream(fos));
				System.out.println((new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS")).format(new Date()) + " - Configuration updated, TalteLorStdOut.log file is restarted.");
			} catch (IOException e) {
				System.out.println("TalteLorManager.configureStdOutErrLogs(): Unable to change System.out to TalteLorStdOut.log");
			}			
			try {
				FileOutputStream fos = new FileOutputStream("logs/TalteLorStdErr.log",true);
				System.setErr(new PrintStream(fos));
				System.err.println((new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS")).format(new Date()) + " - Configuration updated, TalteLorStdErr.log file is restarted.");
			} catch (IOException e) {
				// System.err could not be replaced, so the failure is reported on System.out,
				// which may already point at the new file.
				System.out.println("TalteLorManagerconfigureStdOutErrLogs(): Unable to change System.err to TalteLorStdErr.log");
			}
		} else {
			// Each closing message is written before its stream is replaced, so it reaches the old
			// destination and not the discarded one.
			System.out.println((new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS")).format(new Date()) + " - Configuration updated, shutting down TalteLorStdOut.log file.");			
			System.setOut(new NullPrintStream());
			System.err.println((new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS")).format(new Date()) + " - Configuration updated, shutting down TalteLorStdErr.log file.");			
			System.setErr(new NullPrintStream());
		}		
	}//configureStdOutErrLogs
	
	private String convertIpToUid(String address) {
		try {
			if(address.contains(":")) {
				// IPv6 address: strip the colons and keep the last 12 characters, zero-padded on the left.
				address = address.replace(":", "");
				String rString = ("000000000000"+address);

				// Example: "fe80::1" becomes "fe801", padded to "000000000000fe801", and the last
				// 12 characters give "0000000fe801".
				address = rString.substring(rString.length()-12);
				return address;
			}
			StringTokenizer stringtokenizer = new StringTokenizer(address, ".");
			// Anything that is not exactly four dotted parts yields ""; a non-numeric part throws
			// and is also turned into "" by the catch.
			if (stringtokenizer.countTokens() != 4) {
				return "";
			}//if
			return Long.toString(((Integer.parseInt(stringtokenizer.nextToken()) * 256 + Integer.parseInt(stringtokenizer.nextToken())) * 256 + Integer.parseInt(stringtokenizer.nextToken())) * 256L + Integer.parseInt(stringtokenizer.nextToken()));
		} catch (Exception e) {
			logger.system_out_write("convertIPtoUID Exception: " + e);
			return "";
		}//try
	}//convertIpToUid

	protected static int countDeviceGroupSessions2(TalteLorLogger  logger2, String argDevGroup) {
		// Holds the shared vector's lock for the whole scan so its size cannot change between the
		// size check and elementAt.
		synchronized (sessions) {
			DeviceSession session = null;		
			int count=0;
	
			try {
				if (!sessions.isEmpty()) {			
					for (int i = 0; i < sessions.size(); i++) {
						session = (DeviceSession)sessions.elementAt(i);
						if (session != null) {
							if (session.isAlive()) {
								// A null argDevGroup never matches; a session whose group is null
								// throws, and the count gathered so far is returned.
								if (session.getDeviceGroup().equals(argDevGroup)) {
									count++;
								}
							}						
						}
					}
				}
			} catch(Exception e) {
				logger2.system_out_write("Exception in countDeviceGroupSessions(): " +e);
			}			
			return count;
		}//synchronized
	}//countDeviceGroupSessions

	protected void countIqActivityDetails(TalteLorLogger logger2) {
		long procStartTime=System.currentTimeMillis();
		HashMap userMap=new HashMap(sessions.size());
		HashMap deviceMap=new HashMap(sessions.size());	
		
		DeviceSession session = null;		
		String userNameX="";
		int userCountX=0;
		int deviceCountX=0;
		String uniqueKeyX="";
		String connectionIDX="";
		long lastActivityX=0;
		long time2=0;
		
		try {
			// Reset all result slots first so a run with fewer than three users or devices, or no
			// sessions, leaves no entries from the previous run.
			clientAddresses[0]="";
			clientAddresses[1]="";
			clientAddresses[2]="";
			lastResponses[0]="";
			lastResponses[1]="";
			lastResponses[2]="";		
			leastByteSummaries[0]="";
			leastByteSummaries[1]="";
			leastByteSummaries[2]="";
			leastSessionSummaries[0]="";
			leastSessionSummaries[1]="";
			leastSessionSummaries[2]="";
			
			if (!sessions.isEmpty()) {			
				for (int i = 0; i < sessions.size(); i++) {
					session = (DeviceSession)sessions.elementAt(i);
					// we only check alive sessions...
					if ((session != null)&&(session.isAlive()&&(!session.isStopping())&&(!session.isDisconnected())&&(!session.isUnassigned())&&(!session.getStatus().equals("Terminated"))&&(session.isIdentified()))) {
						userNameX = session.getUserName().trim();
						if (userNameX.equalsIgnoreCase("[unidentified]")) {
							userNameX = "";
						}//if

						uniqueKeyX = session.getSessionKey();
						connectionIDX = session.getConnectionId();
						lastActivityX = session.getLastActivityTime();
						
						// update userMap regardless of value of deviceGroup.
						if (userNameX.length() > 0) {
							if (!userMap.containsKey(userNameX)) {
								userMap.put(userNameX, uniqueKeyX+connectionIDX+lastActivityX);
								userCountX++;
							} else {							
								// Stored values are sessionKey+connectionId+lastActivity, so this
								// assumes key and id together are exactly 17 characters; any other
								// length breaks the parse and the catch below ends the whole pass
								// with the arrays only partly filled.
								time2=Long.parseLong(((String)userMap.get(userNameX)).substring(17));
								if (lastActivityX>time2) {	
									userMap.remove(userNameX);
									userMap.put(userNameX, uniqueKeyX+connectionIDX+lastActivityX);
								}//if
							}//if
						}//if

						if (!deviceMap.containsKey(uniqueKeyX)) {
							deviceMap.put(uniqueKeyX, connectionIDX+lastActivityX);
							deviceCountX++;
						} else {		
							// Device values are connectionId+lastActivity, so this assumes every
							// connection id is exactly 5 characters long.
							time2=Long.parseLong(((String)deviceMap.get(uniqueKeyX)).substring(5));					
							if (lastActivityX>time2) {
								deviceMap.remove(uniqueKeyX);
								deviceMap.put(uniqueKeyX, connectionIDX+lastActivityX);
							}//if
						}//if
					}
				}//for
				

				
				long maxLast2=0;
				long maxLast3=0;
				long maxLast4=0;
				long minLast2=Long.MAX_VALUE;
				long minLast3=Long.MAX_VALUE;
				long minLast4=Long.MAX_VALUE;
				if (userCountX>0) {
					Iterator itr = userMap.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry pairs = (Map.Entry)itr.next();
						time2=Long.parseLong(((String)pairs.getValue()).substring(17));
						// Keeps the three latest timestamps in descending order, shifting older
						// entries down a slot. Strict comparison means a tie with a slot falls
						// through to the next slot rather than displacing it.
						if (time2>maxLast2) {
							maxLast4=maxLast3;
							maxLast3=maxLast2;
							maxLast2=time2;	
							lastResponses[2]=lastResponses[1];
							lastResponses[1]=lastResponses[0];
							// Each slot holds "user~key+id+time"; slots stay "" when fewer than
							// three users were found.
							lastResponses[0]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2>maxLast3) {
							maxLast4=maxLast3;
							maxLast3=time2;	
							lastResponses[2]=lastResponses[1];
							lastResponses[1]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2>maxLast4) {
							maxLast4=time2;	
							lastResponses[2]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						}//if
						
						// Mirror of the block above for the three oldest timestamps; minimums
						// start at Long.MAX_VALUE so the first entry always lands in slot 0.
						if (time2<minLast2) {
							minLast4=minLast3;
							minLast3=minLast2;
							minLast2=time2;
							leastSessionSummaries[2]=leastSessionSummaries[1];
							leastSessionSummaries[1]=leastSessionSummaries[0];
							leastSessionSummaries[0]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2<minLast3) {
							minLast4=minLast3;
							minLast3=time2;
							leastSessionSummaries[2]=leastSessionSummaries[1];
							leastSessionSummaries[1]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2<minLast4) {
							minLast4=time2;	
							leastSessionSummaries[2]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						}//if
					}//while
				}//if
				
				maxLast2=0;
				maxLast3=0;
				maxLast4=0;
				minLast2=Long.MAX_VALUE;
				minLast3=Long.MAX_VALUE;
				minLast4=Long.MAX_VALUE;
				if (deviceCountX>0) {
					Iterator itr = deviceMap.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry pairs = (Map.Entry)itr.next();
						time2=Long.parseLong(((String)pairs.getValue()).substring(5));
						if (time2>maxLast2) {
							maxLast4=maxLast3;
							maxLast3=maxLast2;
							maxLast2=time2;	
							clientAddresses[2]=clientAddresses[1];
							clientAddresses[1]=clientAddresses[0];
							clientAddresses[0]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2>maxLast3) {
							maxLast4=maxLast3;
							maxLast3=time2;	
							clientAddresses[2]=clientAddresses[1];
							clientAddresses[1]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2>maxLast4) {
							maxLast4=time2;	
							clientAddresses[2]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						}//if
						
						if (time2<minLast2) {
							minLast4=minLast3;
							minLast3=minLast2;
							minLast2=time2;	
							leastByteSummaries[2]=leastByteSummaries[1];
							leastByteSummaries[1]=leastByteSummaries[0];
							leastByteSummaries[0]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2<minLast3) {
							minLast4=minLast3;
							minLast3=time2;	
							leastByteSummaries[2]=leastByteSummaries[1];
							leastByteSummaries[1]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2<minLast4) {
							minLast4=time2;	
							leastByteSummaries[2]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						}//if						
					}//while
				}//if
			}//if
			long runMillis=System.currentTimeMillis()-procStartTime;
			if (this.getMaxIdleTime()==2) {
				logger2.system_out_write("TalteLorManager.countIQActivityDetails() completed in "+runMillis+"ms.");
			}
		} catch(Exception e) {
			logger2.system_out_write("Exception in countIQActivityDetails(): " +e);
		}//try
	}//countIQActivityDetails

	protected String countIqInteractions(TalteLorLogger logger2) {
		DeviceSession session = null;
		long totalInbound=0;
		long totalOutbound=0;
		
		try {
			if (!sessions.isEmpty()) {			
				for (int i = 0; i < sessions.size(); i++) {
					session = (DeviceSession)sessions.elementAt(i);
					// we only check active sessions...
					if ((session != null) && (session.isAlive())) {
						// Only the first non-null counter set is used, in primary, secondary,
						// tertiary order. Note that the secondary set's inbound value comes from
						// getInboundTotal.
						if (session.getPrimaryCounters() != null) {
							// If the outbound read throws after the inbound one succeeded, that
							// session's inbound value is still counted.
							try {							
								totalInbound += session.getPrimaryCounters().getInboundCount();
								totalOutbound += session.getPrimaryCounters().getOutboundCount();
							} catch(Exception e) {
								// ignore
							}//try
						} else if (session.getSecondaryCounters() != null) {
							try {						
								totalInbound += session.getSecondaryCounters().getInboundTotal();
								totalOutbound += session.getSecondaryCounters().getOutboundCount();
							} catch(Exception e) {
								// ignore
							}//try
						} else if (session.getTertiaryCounters() !=null) {
							try {						
								totalInbound += session.getTertiaryCounters().getInboundMessages();
								totalOutbound += session.getTertiaryCounters().getOutboundCount();
							} catch(Exception e) {
								// ignore
							}//try
						}//if
					}
				}//for
			}//if
		} catch(Exception e) {
			logger2.system_out_write("Exception in countIQInteractions(): " +e);
		}//try
		// Result format is "inbound~outbound", e.g. "120~95".
		return Long.toString(totalInbound)+"~"+Long.toString(totalOutbound);		
	}//countIQInteractions
	
	protected void countIqWorkers(TalteLorLogger logger2) {
		long procStartTime=System.currentTimeMillis();
		HashMap userMap=new HashMap(sessions.size());
		HashMap deviceMap=new HashMap(sessions.size());		
		DeviceSession session = null;		
		String userNameX="";
		int userCountX=0;
		int deviceCountX=0;
		String uniqueKeyX="";
		long time2=0;
		long cutOffTime=0;
		
		try {
			// Fields are zeroed before counting; if the scan throws, they keep the partial counts
			// reached.
			this.state=0;
			this.inactiveDeviceCount=0;
			this.activeWorkerTotal=0;
			this.inactiveWorkerTotal=0;
			this.activeSessionCount=0;
			this.checkInterval=0;
			
			// activity within the last hour counts as active
			cutOffTime=System.currentTimeMillis()-3600000;
			if (!sessions.isEmpty()) {			
				for (int i = 0; i < sessions.size(); i++) {
					session = (DeviceSession)sessions.elementAt(i);
					// we only check alive sessions...
					if ((session != null)&&(session.isAlive()&&(!session.isStopping())&&(!session.isDisconnected())&&(!session.isUnassigned())&&(!session.getStatus().equals("Terminated"))&&(session.isIdentified()))) {
						userNameX = session.getUserName().trim();
						// An unidentified user is excluded from the worker counts but still
						// counted as a device by its session key.
						if (userNameX.equalsIgnoreCase("[unidentified]")) {
							userNameX = "";
						}//if

						uniqueKeyX = session.getSessionKey();
						time2 = session.getLastActivityTime();
						
						// Sessions are counted one by one here, while workers and devices below
						// are counted once each using their latest activity.
						if (time2>cutOffTime) {
							activeSessionCount++;
						} else {
							checkInterval++;
						}//if
						
						// update userMap regardless of value of deviceGroup.
						if (userNameX.length() > 0) {
							if (!userMap.containsKey(userNameX)) {
								userMap.put(userNameX, new Long(time2));
								userCountX++;
							} else {
								if (time2>((Long)userMap.get(userNameX)).longValue()) {
									userMap.remove(userNameX);
									userMap.put(userNameX, new Long(time2));
								}//if
							}//if
						}//if

						if (!deviceMap.containsKey(uniqueKeyX)) {
							deviceMap.put(uniqueKeyX, new Long(time2));
							deviceCountX++;
						} else {							
							if (time2>((Long)deviceMap.get(uniqueKeyX)).longValue()) {
								deviceMap.remove(uniqueKeyX);
								deviceMap.put(uniqueKeyX, new Long(time2));
							}//if
						}//if
					}
				}//for
				
				if (userCountX>0) {
					Iterator itr = userMap.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry pairs = (Map.Entry)itr.next();
						time2=((Long)pairs.getValue()).longValue();
						if (time2>cutOffTime) {
							this.activeWorkerTotal++;
						} else {
							this.inactiveWorkerTotal++;
						}//if
					}//while
				}//if
				if (deviceCountX>0) {
					Iterator itr = deviceMap.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry pairs = (Map.Entry)itr.next();						
						time2=((Long)pairs.getValue()).longValue();
						if (time2>cutOffTime) {
							// The state field receives the active device count and checkInterval
							// the inactive session count, matching the log lines below.
							this.state++;
						} else {
							this.inactiveDeviceCount++;
						}//if
					}//while
				}//if
			}//if
			long runMillis=System.currentTimeMillis()-procStartTime;
			// Verbose counts and timing are logged only when getMaxIdleTime() returns 2.
			if (this.getMaxIdleTime()==2) {
				logger2.system_out_write("TalteLorManager.countIQWorkers() counted "+this.activeWorkerTotal+" active and "+this.inactiveWorkerTotal+" inactive workers.");
				logger2.system_out_write("TalteLorManager.countIQWorkers() counted "+this.state+" active and "+this.inactiveDeviceCount+" inactive devices.");
				logger2.system_out_write("TalteLorManager.countIQWorkers() counted "+this.activeSessionCount+" active and "+this.checkInterval+" inactive sessions.");
				logger2.system_out_write("TalteLorManager.countIQWorkers() completed in "+runMillis+"ms.");
			}
		} catch(Exception e) {
			logger2.system_out_write("Exception in countIQWorkers(): " +e);
		}//try
	}//countIQWorkers
	
	protected void disableDeviceManagement2(String arg2) {
		DeviceSession session = null;
			
		try {
			if (!sessions.isEmpty()) {			
				for (int i = 0; i < sessions.size(); i++) {
					session = (DeviceSession)sessions.elementAt(i);
					if (session != null) {
						// Every session with a matching address is disabled, not just the first
						// one.
						if (arg2.equals(session.getDeviceAddress())) {
							session.setEnabled(false);
						}//if
					}
				}//for
			}//if
		} catch(Exception e) {
			logger.system_out_write("Exception in disableDeviceManagement(): " +e);
		}//try
	}//disableDeviceManagement

	public Vector getSessions() {
		// Returns the shared static vector itself, so changes made by a caller are seen by every
		// user of this class.
		return sessions;
	}

	private void loadAddressInUse() {		
		BufferedReader br = null;
		addressInUse="";
		String strLine=null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream("addressinuse.txt")));
			// Only the first line is used, trimmed; if the file is missing or empty, addressInUse
			// stays "".
			while ((strLine = br.readLine()) != null) {
				addressInUse=strLine.trim();
				break;
			}//while		
		} catch(Exception e) {
		} finally {
			if (br != null) {
				try {
					br.close();
					br=null;
				} catch(Exception e) {}//ignore
			}//if
		}//try
	}//loadAddressInUse
	
	protected int getMaxRetries2() {
		return this.maxRetries;
	}
	
	protected String getMode() {
		return this.alertMode;
	}
	
	protected int getDelaySeconds() {
		return this.delaySeconds;
	}
	
	private int getBufferSize() {
			return this.bufferSize2;
	}
	
	private String getEspCode() {
		String result="";
		// Values longer than 10 characters hold the shift count after the tenth character, which
		// is applied to the first 10; a non-numeric suffix throws NumberFormatException to the
		// caller. Shorter values are returned unchanged.
		if (this.espCode.length()>10) {
			int rnd=Integer.parseInt(StringUtils.right(this.espCode, this.espCode.length()-10));
			result=EspUtility.shiftCharacters(StringUtils.left(this.espCode,10),rnd);
		} else {
			result=this.espCode;
		}//if
		return result;		
	}//getEspCode

	private int getCountLimit() {
		return this.backlog;
	}
	
	private int getBootCount() {
		return this.bootCount;
	}//getBootCount
	
	protected String getLicenseCode() {
		String result="";
		// Only an 11-character value is accepted, so the shift is a single digit; every "Z" is
		// removed from the result and any other length yields "".
		if (this.licenseCode.length()==11) {
			int rnd=Integer.parseInt(StringUtils.right(this.licenseCode, this.licenseCode.length()-10));
			result=EspUtility.shiftCharacters(StringUtils.left(this.licenseCode,10),rnd);
			result=result.replaceAll("Z", "");		
		} else {
			result="";
		}//if
		return result;
	}//getLicenseCode

	protected String getSerialCode() {
		String result="";
		if (this.activationCode.length()==11) {
			int rnd=Integer.parseInt(StringUtils.right(this.activationCode, this.activationCode.length()-10));
			result=EspUtility.shiftCharacters(StringUtils.left(this.activationCode,10),rnd);
			result=result.replaceAll("Z", "");	
			// Same rule as getLicenseCode, with the result also lower-cased.
			result=result.toLowerCase();
		} else {
			result="";
		}//if
		return result;
	}//getSerialCode

	private String getDmoCode() {
		String result="";
		if (this.dbName.length()>10) {
			int rnd=Integer.parseInt(StringUtils.right(this.dbName, this.dbName.length()-10));
			result=EspUtility.shiftCharacters(StringUtils.left(this.dbName,10),rnd);
		} else {
			result=this.dbName;
		}//if
		return result;		
	}//getDmoCode
	
	private String getSdmoCode() {
		String result="";
		if (this.authKey.length()>10) {
			int rnd=Integer.parseInt(StringUtils.right(this.authKey, this.authKey.length()-10));
			result=EspUtility.shiftCharacters(StringUtils.left(this.authKey,10),rnd);
		} else {
			result=this.authKey;
		}//if
		return result;		
	}//getSdmoCode
}//class TalteLorManager
