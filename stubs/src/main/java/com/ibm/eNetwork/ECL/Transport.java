// Stands in for IBM's host access library (com.ibm.eNetwork.ECL.Transport), which cannot be had
// here: only the members that this project calls. The stand-in makes no SSH connection, so it never
// asks for a user, a password or keyboard-interactive answers; what is given is only kept.
package com.ibm.eNetwork.ECL;

import java.util.Properties;

public class Transport {

    private final SSHIntf sshIntf = new SSHIntf();
    private String user;
    private String password;

    public SSHIntf getSSHIntf() {
        return sshIntf;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The SSH side of the transport. */
    public static class SSHIntf {

        private String[] userauthInfoResponse;

        public void notifyUserAction() {
        }

        /** No keyboard-interactive request is ever pending: an empty one. */
        public Object[] getUserauthInfoRequest() {
            return new Object[0];
        }

        public void setUserauthInfoResponse(String[] response) {
            userauthInfoResponse = response;
        }

        /** No SSH connection, so no KEY_SSH_DISCONNECT_REASON, KEY_SSH_DISCONNECT_DESC or KEY_SSH_AUTHENTICATION. */
        public Properties getConnectionStatus() {
            return new Properties();
        }
    }
}
