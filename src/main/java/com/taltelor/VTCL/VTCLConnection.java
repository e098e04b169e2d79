package com.taltelor.VTCL;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * VTCLConnection class
 *
 */
public class VTCLConnection implements ISmartTEPropertySetter, Runnable{

	/**
	 * Listeners are held weakly, so registering one does not keep it alive. Collected entries stay
	 * in the list but are skipped on notify. Copy-on-write lets iteration run while others
	 * register.
	 */
	protected CopyOnWriteArrayList<WeakReference<VTCLCommNotify>> listeners = new CopyOnWriteArrayList<WeakReference<VTCLCommNotify>>();

	/**
	 * The constructor replaces this default with the caller's object.
	 */
	protected Properties properties = new Properties();
	
	public Properties getProperties()
	{
		return properties;
	}
	
	@Override
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}
	
	@Override
	public void run(){
		
	}
	
	/** Connection in the process of being inactive state. */
	public static final int CONNECTION_PND_INACTIVE=1;
	/** Connection inactive, but ready for service. */
	public static final int CONNECTION_INACTIVE=2;	
	/** Connection in the process of becoming an active host
	 * session. */
	public static final int CONNECTION_PND_ACTIVE=3;
	/** Connection active. */
	public static final int CONNECTION_ACTIVE=4;
	/** Connection ready, active host session and received the Receiver
	 * Ready state message. */
	public static final int CONNECTION_READY=5;
	/** Connection initialization failed. */
	public static final int CONNECTION_SESSION_INITIATION_FAILED=17;
	/** Connection failure reason. */
	public static final int CONNECTION_SESSION_FAILURE=18;
	/** Initial connection status. */
	public static final int CONNECTION_INIT=0;
	
	/** Guard for setting the TCP no delay option on the socket. */
	private boolean tcpNoDelay = true;
	
	/** Guard for keep alive use in the socket. */
	private boolean keepAlive = false;

	/**
	 * Starts at CONNECTION_INIT (0).
	 */
	private int commStat = 0;
	

	public VTCLConnection(Properties properties){
		// The caller's Properties object is kept, not copied, so setProperty writes into it and
		// getProperties returns that same object.
		this.properties = properties;
	}
	
	public int getCommStat(){
		return commStat;
	}
	
	/**
	 * Any int is accepted, including codes outside the CONNECTION_ constants.
	 */
	public void setCommStat(int status){
		this.commStat = status;
	}
	
	/**
	 * Set the timeout for the connection when connecting sockets
	 * @param timeout in milliseconds
	 */
	public void SetConnectionTimeout(int timeout){
		
	}
	
	/**
	 * Returns the communication status of this object.
	 * @return the current connection status code
	 */
	public int GetCommStatus(){
		return commStat;
	}
	
	/**
	 * Returns the inactive timeout value.
	 * @return timeout
	 */
	public int GetTimeout(){
		// Always returns 0.
		return 0;
	}

	/**
	 * Identifies if the communication status is in ready state.
	 * @return true if status is ready, false if not.
	 */
	public boolean IsCommReady(){
		if(commStat == CONNECTION_READY){
			return true;
		}
		return false;
	}
	
	/**
	 * Identifies if the communication status is in start state.
	 * @return true if status is start, false if not.
	 */
	public boolean IsCommStarted(){
		// True only for CONNECTION_INACTIVE, not for the pending, active or ready states.
		if(commStat == CONNECTION_INACTIVE){
			return true;
		}
		return false;
	}

	/**
	 * Gets the keep alive flag.
	 * @return flag true if the keep alive is set to true
	 */	
	public boolean isKeepAlive(){
		return keepAlive;
	}
	
	/**
	 * Gets the TCP no delay flag.
	 * @return flag TCP no delay
	 */
	public boolean isTCPNODELAY(){
		// tcpNoDelay defaults to true and keepAlive to false. This class has no setter for either.
		return tcpNoDelay;
	}

	/**
	 * Registers a communication event. If requested, an event is also
	 * sent immediately to the registered listeners.
	 * @param event the VTCLCommNotify object.
	 * @param initEvent send the current event and status of this object
	 */
	public void RegisterCommEvent(VTCLCommNotify event, boolean initEvent){
		// Duplicates are not detected, so a listener added twice is notified twice.
		listeners.add(new WeakReference(event));
		//fire an event notifying the connection status
		if(initEvent){
			VTCLConnection conn = this;
			// With initEvent, every live listener, not only the new one, is told whether the
			// connection is ready.
			Iterator<WeakReference<VTCLCommNotify>> iterator = listeners.iterator();
			WeakReference ref = null;
			while(iterator.hasNext()){
				ref = iterator.next();
				VTCLCommNotify listener = (VTCLCommNotify)ref.get();
				if(listener != null){
					listener.NotifyEvent(conn, IsCommReady());
				}
			}
		}
	}
}
