/*
 * Holds shared defaults for the agent's server connection, the provisioning status values with
 * their display text, and a helper that fills placeholders in script text.
 */
package com.beldara.agent;

import com.midaro.TalteLorLogger;
import com.midaro.StringUtil;

public final class IqCommon {

    public static final String copyright = "(c) Copyright 2020-2024 Acme Corporation. All rights reserved.";
    public static final boolean defaultUseHttps = false;
    public static final String defaultServerIp = "127.0.0.1";
    public static final int defaultServerPort = 6969;
    public static final int defaultTimeoutSeconds = 5;
    public static final boolean defaultEnabled = false;
    public static final int defaultInitialCount = 0;
    public static final int bufferSize = 1024;
    public static final boolean verbose = false;
    public static final int pollIntervalSeconds = 10;
    public static final boolean ignoreSslErrors = false;
    public static final boolean trustAllCerts = false;
    public static final int maxRetryCount = 5;
    public static final boolean logVerbose = false;
    public static final String tokenFilePath = "config/evolvetoken.xml";

    /**
     * Outcomes of a provisioning attempt, each of which describeStatus maps to user-facing text.
     */
    public enum ProvisionStatus {
        invalid_credentials,
        no_credentials,
        OK, 
        connection_error,
        unknown_error;


        /**
         * Returns a copy of the constants in declaration order, so callers may change the array
         * freely.
         */
        public static ProvisionStatus[] allValues() {
            return values().clone();
        }
    }


    /**
     * unknown_error shares the default branch, so any value without its own case reads as an
     * unknown failure.
     */
    public static String describeStatus(ProvisionStatus sts) {
        switch (sts) {
            case connection_error:
                return "Provisioning failed: Connection error";
            case invalid_credentials:
                return "Provisioning failed: Invalid server credentials";
            case no_credentials:
                return "Provisioning failed: No server credentials";
            case OK:
                return "Provisioning succeeded";
            case unknown_error:
            default:
                return "Provisioning failed: Unknown error";

        }
    }


    /**
     * Replaces every [sluid], then every [hostname], then every [sessionid] in script; hostname
     * and workstation are trimmed but sluid is not. If an exception occurs, it is logged and the
     * text substituted so far is returned, so the result may still contain tags.
     */
    public static String substituteIqVariables(String script, String sluid, String hostname, String workstation, TalteLorLogger logger) {
        int pos = -1;
        String result = script;
        try {
            while (true) {
                pos = result.indexOf("[sluid]");
                if (pos < 0) break;
                // 7, 10 and 11 are the tag lengths, so the right part is whatever follows the tag.
                // For "run [sluid] now" with sluid "42", pos is 4 and 15-4-7 leaves " now", giving
                // "run 42 now".
                result = StringUtil.left(result, pos) + sluid + StringUtil.right(result, (result.length() - pos - 7));
            }

            while (true) {
                pos = result.indexOf("[hostname]");
                if (pos < 0) break;
                result = StringUtil.left(result, pos) + hostname.trim() + StringUtil.right(result, (result.length() - pos - 10));
            }

            while (true) {
                pos = result.indexOf("[sessionid]");
                if (pos < 0) break;
                result = StringUtil.left(result, pos) + workstation.trim() + StringUtil.right(result, (result.length() - pos - 11));
            }

        } catch (Exception e) {
            logger.system_out_write("IQCommon Exception in substituteIQVariables for script '" + result + "': " + e);
        }
        return result;
    }

}
