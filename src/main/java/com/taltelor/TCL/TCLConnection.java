package com.taltelor.TCL;

import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The commStatus values are the CONNECTION_* constants; IsCommReady() tests only for
 * CONNECTION_READY.
 */
public class TCLConnection implements Runnable {
	
	/**
	 * Iteration runs over a snapshot, so listeners added during a callback do not receive that
	 * round.
	 */
	protected CopyOnWriteArrayList<TCLCommNotify> notifyList = new CopyOnWriteArrayList<>();
	private Properties properties = new Properties();
	
	public static final int CONNECTION_INIT			= 0;	// Init, can issue ActivateLU
	public static final int CONNECTION_PND_INACTIVE	= 1;	// InactivateLU is pending
	public static final int CONNECTION_INACTIVE		= 2;	// Inactive, can issue ActivateLU
	public static final int CONNECTION_PND_ACTIVE	= 3;	// Active is pending
	public static final int CONNECTION_ACTIVE		= 4;	// Active, but Device is off, can issue PowerOnDevice
	public static final int CONNECTION_READY		= 5;	// Active and Device is on

	public static final int CONNECTION_SESSION_INITIATION_FAILED = 17;
	public static final int CONNECTION_SESSION_FAILURE = 18;

	private boolean tcpNoDelay = true;
	private boolean keepAlive = false;
	/**
	 * Starts at 0, which is CONNECTION_INIT.
	 */
	private int commStatus = 0;
	
	public TCLConnection(Properties properties) {
		this.properties = properties;
		
	}

	@Override
	public void run() {

		
	}

	public Properties getProperties() {
		return properties;
	}

	public void setCommStat(int status) {
		commStatus = status;
	}

	public void SetConnectionTimeout(int connectionTimeout) {
		
	}

	public int GetCommStatus() {
		return commStatus;
	}

	public int GetTimeout() {
		return 0;
	}

	/**
	 * True only for CONNECTION_READY (5); every other status, including CONNECTION_ACTIVE, gives
	 * false.
	 */
	public boolean IsCommReady() {
		if (commStatus == CONNECTION_READY) {
			return true;
		} else {
			return false;
		}
	}

	public boolean IsCommStarted() {
		if (commStatus == CONNECTION_READY) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isKeepAlive() {
		return false;
	}

	public boolean isTCPNODELAY() {
		return tcpNoDelay;
	}

	/**
	 * The listener is added before the broadcast, so it also gets the event. With initEvent, every
	 * registered listener, not just the new one, is told whether the connection is ready. Adding
	 * the same listener twice means it is notified twice.
	 */
	public void RegisterCommEvent(TCLCommNotify listener, boolean initEvent) {
		
		notifyList.add(listener);
		
		if (initEvent) {
			TCLConnection connection = this;
			for(TCLCommNotify conn : notifyList) {
				conn.NotifyEvent(connection, IsCommReady());
			}
		}
				
	}
}
