/*
 * Declares access to the current session's port, ID and session number, a setter for encrypt
 * level, an SLUID getter, and saving the session INI.
 */
package com.taltelor.VTCL.common.Interfaces;

public interface ISessionIniProvider {
    void setSessionEncryptLevelCurrent(int level);

    String getSLUID();
    int getSessionNumberCurrent();

    int getSessionPortCurrent();

    void setSessionPortCurrent(int port);
    String getSessionIDCurrent();

    void setSessionIDCurrent(String sessionID);

    void saveSessionINI();
}
