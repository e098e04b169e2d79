/*
 * Keeps one process-wide registry of sessions keyed by SESSION_NAME. getInstance builds the
 * singleton lazily using double-checked locking on a volatile field. createSession requires
 * VT_HOST, VT_HOST_PORT and SESSION_NAME before it constructs a VTCLSession and stores it in the
 * map.
 */
package com.taltelor.VTCL;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class VTCLSessionManager {
	
	private static volatile VTCLSessionManager instance = null;
	private ConcurrentHashMap<String, VTCLSession> sessions = new ConcurrentHashMap<String, VTCLSession>();

	public static VTCLSessionManager getInstance() {
		if(VTCLSessionManager.instance == null) {
			synchronized (VTCLSessionManager.class) {
				if(VTCLSessionManager.instance == null) {
					VTCLSessionManager.instance = new VTCLSessionManager();
				}
			}
		}
		return VTCLSessionManager.instance;
	}

	private VTCLSessionManager() {	}

	public VTCLConnection createSession(Properties properties) throws VTCLInvalidConfigException {
		String vtHost = properties.getProperty("VT_HOST");
		String vtHostPort = properties.getProperty("VT_HOST_PORT");
		String vtSessionName = properties.getProperty("SESSION_NAME");
		
		if(vtHost == null || vtHostPort == null) {
			throw new VTCLInvalidConfigException("Session Host and Session Port must be specified");
		} else {
			if(vtSessionName == null) {
				throw new VTCLInvalidConfigException("Session Name must be specified");
			} else {	
				VTCLSession session = new VTCLSession(properties);
				// A second session with the same name replaces the first in the map; the earlier
				// session is neither disposed nor reported.
				this.sessions.put(vtSessionName, session);
				return session;
			}
		}
	}
}
