/*
 * Exposes the current session's number, ID, port and SLUID, accepts new ID, port and encryption
 * level values, and declares saveSessionINI.
 */
package com.taltelor.common.Interfaces;

public interface ISessionIniProvider {

	public int getSessionPortCurrent();

	public String getSessionIDCurrent();

	public String getSLUID();

	public int getSessionNumberCurrent();
	
	public void setSessionIDCurrent(String sessionID);

	public void setSessionEncryptLevelCurrent(int encryptLevel);

	public void saveSessionINI();

	public void setSessionPortCurrent(int port);

}
