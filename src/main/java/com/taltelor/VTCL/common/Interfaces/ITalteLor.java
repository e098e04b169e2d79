/*
 * Declares read access to version strings and a pre-licensed character, plus a settable server
 * build number.
 */
package com.taltelor.VTCL.common.Interfaces;

public interface ITalteLor {
    char getPreLicensed();

    String getVersionMajor();

    String getVersionMinor();

    String getVersionBuild();

    String getServiceVersion();

    void setServerBuild(int serverBuild);

    int getServerBuild();

}
