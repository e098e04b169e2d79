package com.taltelor.TCL;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 TCLSessionManager class
 
 Singleton, so only one instance of TCLSessionManager is ever created throughout the library.
*/
public class TCLSessionManager {
	private static volatile TCLSessionManager instance = null;
	private ConcurrentHashMap<String,TCLSession> sessions = new ConcurrentHashMap<String,TCLSession>();
	
	public static TCLSessionManager getInstance() {
		if (instance == null) {
			synchronized (TCLSessionManager.class) {
				if (instance == null)
					instance = new TCLSessionManager();
			}
		}
		return instance;
	}
	
	private TCLSessionManager() {}
	
	/** <P>
	Create a new session from the given properties.
	
	TESS_HOST, TESS_HOST_PORT and SESSION_NAME must be present.
	The newly created session is stored under its session name.
	@param props		Properties needed to set the various settings
	@see	 TCLSession
	@return Session		instance of a text connection
	@throws TCLInvalidConfigException invalid config exception
	*/
	public TCLConnection createSession(Properties props) throws TCLInvalidConfigException {
		// Check for mandatory parameters
		String host = props.getProperty("TESS_HOST");
		String port = props.getProperty("TESS_HOST_PORT");
		String sessionName = props.getProperty("SESSION_NAME");
		// These keys are only checked for presence. The session itself connects using the host and
		// port properties from its Config.
		if (host == null || port == null) 
			throw new TCLInvalidConfigException("Session Host and Session Port must be specified");
		if (sessionName == null)
			throw new TCLInvalidConfigException("Session Name must be specified");

		TCLSession session = new TCLSession(props);
		// An existing session with the same name is replaced without dispose being called on it.
		sessions.put(sessionName, session);
		return session;
	}
}
