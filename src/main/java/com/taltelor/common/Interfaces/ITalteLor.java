/*
 * Reports a pre-licensed flag character, version strings, a service version, and a server build
 * number that callers can set.
 */
package com.taltelor.common.Interfaces;

public interface ITalteLor {

	public char getPreLicensed();

	public String getVersionMajor();

	public String getVersionMinor();

	public String getVersionBuild();

	public String getServiceVersion();

	public void setServerBuild(int serverBuild);
	
	public int getServerBuild();

}
