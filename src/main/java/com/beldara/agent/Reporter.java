/*
 * Builds JSON event messages about devices, sessions, telnet links, server lifecycle, fetch
 * triggers and license status, and hands each to EvolveDataQueue.postIqMessage with priority 0 and
 * an event class name. Reporter is a lazily created singleton, and every getInstance call
 * recomputes the shared enabled flag that gates almost every send method. Most session and device
 * events also require SmartTe to be enabled, while statistics require statistics to be enabled.
 * The inner IntervalProcessor thread wakes once per configured reporting interval and, when
 * licensed and connected, collects license status from ServerConfig and posts it back through
 * reportLicenseStatus.
 */
package com.beldara.agent;

import com.midaro.TalteLorLogger;
import com.midaro.LicenseManager;
import com.midaro.DeviceSession;
import com.midaro.ServerConfig;
import com.midaro.ServerConfig.LicenseInfo;
import com.midaro.EspUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Reporter
{
    /**
     * Created on the first getInstance call; that method is synchronized on the class, so
     * concurrent first calls still build only one instance.
     */
    private static Reporter instance = null;
    /**
     * Gate checked by the send methods; getInstance overwrites it on every call, so a caller
     * holding an old reference sees the value from the most recent getInstance call by anyone.
     */
    private boolean enabled = true;
    /**
     * Replaced in the constructor by the agent name, then reused as server_sn by the server,
     * session and telnet events; sendSessionScan and reportLicenseStatus read the agent name fresh
     * instead.
     */
    private String serialNumber = "***ERROR";
    /**
     * Prepended to the event class of every message except sendFetchTrigger, which uses its own
     * full name, and sendMessage, which takes the caller's class as is.
     */
    private static String eventPrefix = "com.taltelor.smartteserver.";
    /**
     * Null until startProcessor runs; only the most recently started thread is reachable through
     * this field.
     */
    private IntervalProcessor processor;
    
    public Reporter()
    {
        this.serialNumber = EvolveDataQueue.getInstance().getAgentName();
        this.enabled = EvolveConfiguration.getInstance().isConnectEnabled();
    }
    
    /**
     * Besides creating the instance, refreshes enabled so that sending needs both the connect
     * setting on and getExtraSeats returning exactly 1; any other seat value, such as 0 or 2,
     * disables reporting.
     */
    public static synchronized Reporter getInstance()
    {
        if (instance == null) instance = new Reporter();
        
        instance.enabled = (EvolveConfiguration.getInstance().isConnectEnabled() && com.midaro.LicenseManager.getInstance().getExtraSeats() == 1);
        
        return instance;
    }
    
    /**
     * Numbers are not escaped but wrapped in quotes, so a port of 5000 is sent as the JSON string
     * "5000" rather than a number.
     */
    public synchronized void sendConnectAccept(String deviceUid, String sessionId, int sessionPort)
    {
        if (enabled && EvolveConfiguration.getInstance().isSmartTeEnabled()) EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"connect.accept",
            "{\"device_uid\":\""+JSONValue.escape(deviceUid)+"\", \"session_id\":\""+JSONValue.escape(sessionId)+"\", \"session_port\":\""+sessionPort+"\"}");
    }
    
    /**
     * Values are concatenated by hand after JSONValue.escape, which is what keeps quotes or
     * backslashes in a value from breaking the JSON; the int rows and columns go out quoted, e.g.
     * 16 becomes "16".
     */
    public synchronized void sendDeviceDetails(String deviceUid,
                                               String deviceType,
                                               String deviceId,
                                               String deviceMac,
                                               String deviceIpv4Private,
                                               String deviceIpv4Public,
                                               String deviceClientVersion,
                                               int    deviceRows,
                                               int    deviceColumns,
                                               String deviceConfigUpdated,
                                               String deviceLastSessionId,
                                               String deviceClientType)
    {
        // deviceIpv4Private must be non-null, because the comparison below calls equals on it
        // whenever sending is enabled.
        if (enabled && EvolveConfiguration.getInstance().isSmartTeEnabled()) 
        {
            // don't report the IPv4 Public when private is the same
            if (deviceIpv4Private.equals(deviceIpv4Public))
            {
                // The key is still sent, with an empty string, so the receiving side always sees
                // the same set of fields.
                deviceIpv4Public = "";
            }
            
            EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"device.details",
                "{\"device_uid\":\""+JSONValue.escape(deviceUid)+"\", "+
                "\"device_type\":\""+JSONValue.escape(deviceType)+"\", "+
                "\"device_id\":\""+JSONValue.escape(deviceId)+"\", "+
                "\"device_mac\":\""+JSONValue.escape(deviceMac)+"\", "+
                "\"device_ipv4_private\":\""+JSONValue.escape(deviceIpv4Private)+"\", "+
                "\"device_ipv4_public\":\""+JSONValue.escape(deviceIpv4Public)+"\", "+
                "\"device_client_version\":\""+JSONValue.escape(deviceClientVersion)+"\", "+
                "\"device_client_type\":\""+JSONValue.escape(deviceClientType)+"\", "+
                "\"device_rows\":\""+deviceRows+"\", "+
                "\"device_columns\":\""+deviceColumns+"\", "+
                "\"device_config_updated\":\""+JSONValue.escape(deviceConfigUpdated)+"\", "+
                "\"device_last_sessionid\":\""+JSONValue.escape(deviceLastSessionId)+"\"}");
        }
    }
    
    /**
     * Returns true only when a trigger_ready message was posted; every failed branch logs the
     * reason to the device session's logger and falls through to return false. Unlike the event
     * methods it checks only enabled, not the SmartTe setting.
     */
    public synchronized boolean sendFetchTrigger(DeviceSession deviceSession, String commandDataBuffer)
    {
        if (enabled)
        {
            // The buffer must hold exactly four comma-separated parts with the argument list in
            // the fourth, e.g. "a,b,c,INSTRUCTION=x/activate;VARIABLE1_NAME=n;VARIABLE1_VALUE=v";
            // a literal comma anywhere in a value would add a part and make the call count as
            // malformed.
            String[] data = commandDataBuffer.split(",");
            
            if (data.length == 4)
            {
                Map<String, String> arguments = new HashMap<String, String>();
                
                // Arguments are semicolon-separated name=value pairs; a pair with no value or with
                // a raw extra '=' does not split into exactly two parts and is silently dropped.
                String[] pairs = data[3].split(";");
                
                for (String p : pairs)
                {
                    String[] nameValuePair = p.split("=");
                    
                    if (nameValuePair.length == 2)
                    {
                        // Values carry the three separators in encoded form so they survive the
                        // splits above; decoding happens only after splitting, so "a[hex 3D]b"
                        // arrives here as "a=b".
                        nameValuePair[1] = nameValuePair[1].replace("[hex 2C]", ",");
                        nameValuePair[1] = nameValuePair[1].replace("[hex 3B]", ";");
                        nameValuePair[1] = nameValuePair[1].replace("[hex 3D]", "=");
                        
                        // Substitution runs on the decoded value using the session's trimmed local
                        // IP, device name, MAC, username, ID, model and logger, so each argument
                        // value can differ per device.
                        nameValuePair[1] = EspUtility.processSubstitutions(nameValuePair[1], 
                                                                           deviceSession.getClientLocalIp().trim(),
                                                                           deviceSession.getDeviceName(),
                                                                           deviceSession.getMacAddress(),
                                                                           deviceSession.getUsername(),
                                                                           deviceSession.getDeviceId(),
                                                                           deviceSession.getDeviceModel(),
                                                                           deviceSession.getLogger(),
                                                                           new ArrayList(),
                                                                           false);
                        
                        // A repeated name overwrites the earlier value, so the last occurrence in
                        // the buffer wins.
                        arguments.put(nameValuePair[0], nameValuePair[1]);
                    }
                }
                
                // INSTRUCTION is required; when it is absent or empty nothing is posted and the
                // method logs and returns false.
                String triggerUri = (String)arguments.get("INSTRUCTION");
                
                if (triggerUri != null && triggerUri.length() > 0)
                {
                    JSONObject postDataJO = new JSONObject();
                    JSONObject bodyJO = new JSONObject();
                    
                    // Only VARIABLE1 to VARIABLE10 are read; a name without a matching value is
                    // skipped, and VARIABLE11 or higher is ignored here and also dropped from the
                    // body by the startsWith check below.
                    for (int i = 1; i <= 10; i++)
                    {
                        String variableBase = "VARIABLE"+i;
                        
                        Object name = arguments.get(variableBase+"_NAME");
                        
                        if (name != null)
                        {
                            String nameStr = (String)name;
                            
                            Object value = arguments.get(variableBase+"_VALUE");
                            
                            if (value != null) postDataJO.put(nameStr, (String)value);
                        }
                    }
                    
                    // With the example buffer, postData becomes {"n":"v"} and the URI "x/activate"
                    // turns into "x/activate_unstructured"; without any variable pair the URI
                    // stays unchanged.
                    if (postDataJO.size() > 0 && triggerUri.endsWith("activate"))
                    {
                        triggerUri += "_unstructured";
                    }
                    
                    bodyJO.put("uri", triggerUri);
                    
                    // Every remaining argument is copied into the body except the listed control
                    // keys and anything starting with VARIABLE, which are already folded into uri
                    // and postData; since JSONObject is a HashMap, body key order is not fixed.
                    Set <Map.Entry <String, String> > mset =  arguments.entrySet();
                    
                    for (Map.Entry <String , String> m : mset)
                    {
                        if (!m.getKey().equals("TARGET") &&
                            !m.getKey().equals("INSTRUCTION") &&
                            !m.getKey().equals("CALLFETCHFROM") &&
                            !m.getKey().equals("ei_prov_code") &&
                            !m.getKey().equals("action") &&
                            !m.getKey().equals("service_action") &&
                                    
                            !m.getKey().startsWith("VARIABLE"))
                        {
                            bodyJO.put(m.getKey(), m.getValue());
                        }
                    }
                    
                    // postData is added only when at least one variable pair was found, so bodies
                    // without variables carry no postData key at all.
                    if (postDataJO.size() > 0) bodyJO.put("postData", postDataJO);
                    
                    EvolveDataQueue.getInstance().postIqMessage(0, "com.taltelor.fetch.trigger_ready", bodyJO.toString());
                    
                    return true;
                }
                else
                {
                    deviceSession.getLogger().send_to_log("com.taltelor.fetch.trigger_ready Message not posted because the Trigger URI is missing.");
                }
            }
            else
            {
                deviceSession.getLogger().send_to_log("com.taltelor.fetch.trigger_ready Message not posted because the API is malformed.");
            }
        }
        else
        {
            deviceSession.getLogger().send_to_log("com.taltelor.fetch.trigger_ready Message not posted because the iQ Agent is disabled or unlicensed.");
        }
        
        return false;
    }
    
    /**
     * Expects the map to hold LicenseInfo entries under six fixed keys; a missing key makes the
     * matching lookup null, and any exception while building is caught at the end, logged, and
     * nothing is posted. Unlike the other send methods it does not check enabled itself.
     */
    public synchronized void reportLicenseStatus(HashMap license, TalteLorLogger logger)
    {
        try
        {
            HashMap json = new HashMap();

            // The single and multi entries carry six fields each, hwsmartte, tekterm and
            // evolvedevice four, and hwsmartteprelicensed only used; each nested map is a
            // LinkedHashMap so its fields serialize in insertion order.
            LicenseInfo info = (LicenseInfo)license.get("single");
            
            Map licObject = new LinkedHashMap();

            licObject.put("perm", info.getExpiresAt());
            licObject.put("temp", info.getIssuedAt());
            licObject.put("tempExp", info.getLastSeen());
            licObject.put("pool", info.getValidUntil());
            licObject.put("poolExp", info.getRenewedAt());
            licObject.put("used", info.getPollCount());

            json.put("single", licObject);

            info = (LicenseInfo)license.get("multi");

            licObject = new LinkedHashMap();

            licObject.put("perm", info.getExpiresAt());
            licObject.put("temp", info.getIssuedAt());
            licObject.put("tempExp", info.getLastSeen());
            licObject.put("pool", info.getValidUntil());
            licObject.put("poolExp", info.getRenewedAt());
            licObject.put("used", info.getPollCount());

            json.put("multi", licObject);

            info = (LicenseInfo)license.get("hwsmartte");

            licObject = new LinkedHashMap();

            licObject.put("perm", info.getExpiresAt());
            licObject.put("temp", info.getIssuedAt());
            licObject.put("tempExp", info.getLastSeen());
            licObject.put("used", info.getPollCount());

            json.put("hwsmartte", licObject);

            info = (LicenseInfo)license.get("tekterm");

            licObject = new LinkedHashMap();

            licObject.put("perm", info.getExpiresAt());
            licObject.put("temp", info.getIssuedAt());
            licObject.put("tempExp", info.getLastSeen());
            licObject.put("used", info.getPollCount());

            json.put("tekterm", licObject);

            info = (LicenseInfo)license.get("evolvedevice");

            licObject = new LinkedHashMap();

            licObject.put("perm", info.getExpiresAt());
            licObject.put("temp", info.getIssuedAt());
            licObject.put("tempExp", info.getLastSeen());
            licObject.put("used", info.getPollCount());

            json.put("evolvedevice", licObject);
            
            info = (LicenseInfo)license.get("hwsmartteprelicensed");

            licObject = new LinkedHashMap();

            licObject.put("used", info.getPollCount());

            json.put("hwsmartteprelicensed", licObject);

            // The outer map is a plain HashMap, so top-level key order is not fixed. Dropping the
            // leading brace lets server_sn be spliced in first: {"single":{...},...} becomes
            // "single":{...},...} and is joined after {"server_sn": "NAME",. The map is never
            // empty here, so no stray comma can result.
            String result = JSONValue.toJSONString(json).substring(1);

            String message = "{\"server_sn\": \""+JSONValue.escape(EvolveDataQueue.getInstance().getAgentName())+"\"," +result;

            // The full message is written to the logger before posting, which lets the exact
            // payload be checked even when sending fails later.
            logger.system_out_write("license_status() JSON Data:");
            logger.system_out_write(message);

            EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"license.status", message);
        }
        catch (Exception ex)
        {
            logger.system_out_write("Exception in license_status(): " + ex);
        }
    }
    
    /**
     * Pass-through for callers that build their own event class and body; only the enabled flag is
     * checked, and the message is not validated or escaped.
     */
    public synchronized void sendMessage(String eventClass, String message)
    {
        if (enabled)
        {
            EvolveDataQueue.getInstance().postIqMessage(0, eventClass, message);
        }
    }
    
    /**
     * The server serial number is read from EvolveDataQueue on each call rather than from the
     * cached serialNumber field.
     */
    public synchronized void sendSessionScan(String deviceUid, String sessionId)
    {
        if (enabled  && EvolveConfiguration.getInstance().isSmartTeEnabled())
        {
            EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"session.scan", "{\"device_uid\":\""+JSONValue.escape(deviceUid)+"\", \"server_sn\":\""
                    +JSONValue.escape(EvolveDataQueue.getInstance().getAgentName())+"\", \"session_id\":\""+JSONValue.escape(sessionId)+"\"}");
        }
    }
    
    /**
     * Unlike the hand-built events, this one serializes a LinkedHashMap, so fields keep the order
     * listed below, counters are emitted as JSON numbers rather than quoted strings, and string
     * escaping is left to JSONValue. serverSN comes from the caller, not from serialNumber.
     */
    public synchronized void sendSessionStatistics(String serverSN,
                                                   String sessionId,
                                                   String deviceIpPrivate,
                                                   String deviceUid,
                                                   long   packetsSent,
                                                   long   packetsReceived,
                                                   long   bytesSent,
                                                   long   bytesReceived,
                                                   int    packetsReceivedOutOfSequence,
                                                   int    packetsRetransmitted,
                                                   int    packetsReceivedInDuplicate,
                                                   int    synchronizationOk,
                                                   int    agedSyncPackets,
                                                   int    transmitBufferFull,
                                                   int    existingSessionReconnects,
                                                   long   inputKeyboard,
                                                   long   inputScan,
                                                   long   inputCommand,
                                                   long   inputTouch,
                                                   long   tapSpotTouched,
                                                   long   inputVoice)
    {
        // Gated by the statistics setting instead of the SmartTe setting, so statistics can be
        // sent while session events are off, and the reverse.
        if (enabled && EvolveConfiguration.getInstance().isStatisticsEnabled())
        {
            Map object = new LinkedHashMap();

            object.put("server_sn", serverSN);
            object.put("session_id", sessionId);
            object.put("device_ipv4_private", deviceIpPrivate);
            object.put("device_uid", deviceUid);
            object.put("packets_sent", packetsSent);
            object.put("packets_received", packetsReceived);
            object.put("bytes_sent", bytesSent);
            object.put("bytes_received", bytesReceived);
            object.put("packets_received_out_of_sequence", packetsReceivedOutOfSequence);
            object.put("packets_retransmitted", packetsRetransmitted);
            object.put("packets_received_in_duplicate", packetsReceivedInDuplicate);
            object.put("synchronization_ok", synchronizationOk);
            object.put("aged_sync_packets", agedSyncPackets);
            object.put("transmit_buffer_full", transmitBufferFull);
            object.put("existing_session_reconnects", existingSessionReconnects);
            object.put("input_keyboard", inputKeyboard);
            object.put("input_scan", inputScan);
            object.put("input_command", inputCommand);
            object.put("input_touch", inputTouch);
            object.put("tap_spot_touched", tapSpotTouched);
            object.put("input_voice", inputVoice);
            
            String result = JSONValue.toJSONString(object);
            
            EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"session.statistics", result);
        }
    }
    
    public synchronized void sendRegisterAccept(String deviceUid)
    {
        if (enabled && EvolveConfiguration.getInstance().isSmartTeEnabled()) 
            EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"register.accept", "{\"device_uid\":\""+JSONValue.escape(deviceUid)+"\"}");
    }
    
    public synchronized void sendRegisterTimeout(String deviceUid)
    {
        if (enabled && EvolveConfiguration.getInstance().isSmartTeEnabled()) 
            EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"register.timeout", "{\"device_uid\":\""+JSONValue.escape(deviceUid)+"\"}");
    }
    
    public synchronized void sendServerStart(String serverName,
            String serverVersion,
            String serverBuild,
            String serverOs,
            String serverOsVersion,
            String serverJavaVersion)
    {
        // serialNumber is the agent name captured when the singleton was built, so a later agent
        // name change does not reach these events.
        if (enabled && EvolveConfiguration.getInstance().isSmartTeEnabled()) 
            EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"server.start", "{\"server_sn\":\""+JSONValue.escape(serialNumber)+"\", "+
            "\"server_name\":\""+JSONValue.escape(serverName)+"\", "+
            "\"server_version\":\""+JSONValue.escape(serverVersion)+"\", "+
            "\"server_build\":\""+JSONValue.escape(serverBuild)+"\", "+
            "\"server_os\":\""+JSONValue.escape(serverOs)+"\", "+
            "\"server_os_version\":\""+JSONValue.escape(serverOsVersion)+"\", "+
            "\"server_java_version\":\""+JSONValue.escape(serverJavaVersion)+"\"}");
    }
    
    public synchronized void sendServerEnd(String reason)
    {
        if (enabled && EvolveConfiguration.getInstance().isSmartTeEnabled()) EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"server.end", "{\"server_sn\":\""+JSONValue.escape(serialNumber)+"\", \"reason\":\""+JSONValue.escape(reason)+"\"}");
    }
    
    public synchronized void sendSessionEnd(String sessionId, String deviceUid, String sessionDeviceType, String reason)
    {
        if (enabled && EvolveConfiguration.getInstance().isSmartTeEnabled()) EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"session.end", 
            "{\"server_sn\":\""+JSONValue.escape(serialNumber)+"\", "+
            "\"session_id\":\""+JSONValue.escape(sessionId)+"\", "+
            "\"device_uid\":\""+JSONValue.escape(deviceUid)+"\", "+
            "\"session_device_type\":\""+JSONValue.escape(sessionDeviceType)+"\", "+
            "\"reason\":\""+JSONValue.escape(reason)+"\"}");
    }
    
    public synchronized void sendSessionStart(String sessionId, String deviceUid, String sessionDeviceType)
    {
        if (enabled && EvolveConfiguration.getInstance().isSmartTeEnabled()) EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"session.start", 
            "{\"server_sn\":\""+JSONValue.escape(serialNumber)+"\", "+
            "\"session_id\":\""+JSONValue.escape(sessionId)+"\", "+
            "\"device_uid\":\""+JSONValue.escape(deviceUid)+"\", "+
            "\"session_device_type\":\""+JSONValue.escape(sessionDeviceType)+"\"}");
    }
    
    public synchronized void sendSessionUpdate(String sessionId, String deviceUid, String sessionDeviceGroup)
    {
        if (enabled && EvolveConfiguration.getInstance().isSmartTeEnabled()) EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"session.update",
            "{\"server_sn\":\""+JSONValue.escape(serialNumber)+"\", "+
            "\"session_id\":\""+JSONValue.escape(sessionId)+"\", "+
            "\"device_uid\":\""+JSONValue.escape(deviceUid)+"\", "+
            "\"session_device_group\":\""+JSONValue.escape(sessionDeviceGroup)+"\"}");
    }
    
    /**
     * Interrupts without clearing running: a sleeping processor wakes early, its pause swallows
     * the interrupt, and the loop starts the next cycle at once. startProcessor must have run
     * first, since processor is null before that.
     */
    public void interruptProcessor()
    {
        processor.interrupt();
    }
    
    /**
     * Each call builds and starts a new thread and replaces the field, so only the latest thread
     * can later be stopped or interrupted through this object.
     */
    public void startProcessor(ServerConfig license, TalteLorLogger logger)
    {
        processor = new IntervalProcessor(license, logger);
        
        processor.start();
    }
    
    /**
     * The order matters: running is cleared before the interrupt, so the woken thread checks the
     * loop condition, sees false and exits instead of sleeping for another full interval.
     */
    public void stopProcessor()
    {
        if (processor != null)
        {
            processor.setRunning(false);
            processor.interrupt();
        }
    }
    
    public synchronized void sendTelnetEnd(String sessionId, String deviceUid, String reason)
    {
        if (enabled && EvolveConfiguration.getInstance().isSmartTeEnabled()) EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"telnet.end", 
            "{\"server_sn\":\""+JSONValue.escape(serialNumber)+"\", "+
            "\"session_id\":\""+JSONValue.escape(sessionId)+"\", "+
            "\"device_uid\":\""+JSONValue.escape(deviceUid)+"\", "+
            "\"reason\":\""+JSONValue.escape(reason)+"\"}");
    }
    
    public synchronized void sendTelnetStart(String sessionId, String deviceUid, String telnetHostGroup, String telnetHostEntry)
    {
        if (enabled && EvolveConfiguration.getInstance().isSmartTeEnabled()) EvolveDataQueue.getInstance().postIqMessage(0, eventPrefix+"telnet.start", 
            "{\"server_sn\":\""+JSONValue.escape(serialNumber)+"\", "+
            "\"session_id\":\""+JSONValue.escape(sessionId)+"\", "+
            "\"device_uid\":\""+JSONValue.escape(deviceUid)+"\", "+
            "\"telnet_host_group\":\""+JSONValue.escape(telnetHostGroup)+"\", "+
            "\"telnet_host_entry\":\""+JSONValue.escape(telnetHostEntry)+"\"}");
    }
    
    /**
     * Daemon-style loop that posts license status once per reporting interval, rereading the
     * licence and configuration on every cycle so changes take effect without a restart.
     */
    protected class IntervalProcessor extends Thread
    {
        /**
         * The configured interval is in minutes and is converted with int arithmetic, e.g. 15
         * minutes gives 15*60*1000 = 900000 ms.
         */
        private int intervalMillis = (EvolveConfiguration.getInstance().getReportingInterval()*60*1000);
        /**
         * Volatile so a setRunning(false) made from another thread is seen by the loop at its next
         * check.
         */
        private volatile boolean running = true;
        ServerConfig license = null;
        TalteLorLogger logger = null;
        
        public IntervalProcessor(ServerConfig license, TalteLorLogger logger)
        {
            super("TalteLor Evolve Interval Processor");
            
            this.license = license;
            this.logger = logger;
        }
        
        /**
         * Failures here are caught and logged, so a bad license collection skips one report
         * without ending the loop. Going through getInstance also refreshes the shared enabled
         * flag.
         */
        private void processLicenseStatus()
        {
            try
            {
                if (EvolveConfiguration.getInstance().isLicenseEnabled())
                {
                    logger.system_out_write("INTERVAL PROCESSOR processing License Status Event.");
                    
                    HashMap licenseObject = license.collectLicenseStatus2(logger);
                    
                    Reporter.getInstance().reportLicenseStatus(licenseObject, logger);
                }
                else
                {
                    logger.system_out_write("INTERVAL PROCESSOR detected that License Status Events are disabled.");
                }
            }
            catch (Exception ex)
            {
                logger.system_out_write("INTERVAL PROCESSOR Exception in processReportingInterval(): "+ex);
            }
        }
        
        @Override
        public void run()
        {
            logger.system_out_write("INTERVAL PROCESSOR starting.");
            
            long timeProcessing;
            // reported and notlicensed act as once-only flags: the disabled or unlicensed message
            // is logged on the first cycle of that state only and rearmed when the state clears,
            // so a long outage yields one line instead of one per interval.
            int reported = 0;
            int notlicensed = 0;
            
            try
            {
                while (running)
                {
                    long startTime = System.currentTimeMillis();
                    
                    if (running)
                    {
                        // The same seat rule as getInstance applies: only a value of exactly 1
                        // counts as licensed, and only then is the connect setting checked.
                        if (LicenseManager.getInstance().getExtraSeats() == 1)
                        {
                            if (EvolveConfiguration.getInstance().isConnectEnabled())
                            {
                                processLicenseStatus();

                                reported = 0;
                            }
                            else
                            {
                                if (reported == 0) logger.system_out_write("INTERVAL PROCESSOR Connect to Evolve Server is currently disabled.");

                                reported = 1;
                            }

                            notlicensed = 0;
                        }
                        else
                        {
                            if (notlicensed == 0) logger.system_out_write("INTERVAL PROCESSOR Evolve Server Access is not licensed");

                            notlicensed = 1;
                        }
                        
                        timeProcessing = System.currentTimeMillis() - startTime;
                        
                        // The timing line goes to send_to_log, not system_out_write, and only
                        // while connecting is enabled, so a disabled agent does not log every
                        // cycle.
                        if (EvolveConfiguration.getInstance().isConnectEnabled())
                        {
                            logger.send_to_log("INTERVAL PROCESSOR completed processing in "+timeProcessing+"ms.");
                        }
                        
                        // Keeps the sleep from going negative, since Thread.sleep rejects negative
                        // values: with a 60000 ms interval, 250 ms of work sleeps 59750 ms, but
                        // 70000 ms of work is reset to 0 and the full 60000 ms is slept.
                        if (timeProcessing > intervalMillis) timeProcessing = 0;
                        
                        // Reread before each pause so a changed reporting interval applies from
                        // this sleep on; the comparison above still used the previous cycle's
                        // value.
                        intervalMillis = (EvolveConfiguration.getInstance().getReportingInterval()*60*1000);
                        pause(intervalMillis - timeProcessing);
                    }
                }
            }
            catch (Exception ex)
            {
                // Only exceptions escaping outside processLicenseStatus reach here, for example
                // from the licence or configuration lookups, and they end the thread after
                // logging.
                logger.system_out_write("INTERVAL PROCESSOR Exception in run(): "+ex);
            }
            
            logger.system_out_write("INTERVAL PROCESSOR stopped.");
        }
        
        /**
         * Clearing the flag alone lets the current sleep finish first; stopProcessor pairs it with
         * an interrupt to stop promptly.
         */
        public void setRunning(boolean running)
        {
            this.running = running;
        }
        
        /**
         * An interrupt ends the sleep early and is swallowed without restoring the interrupt
         * status, so the caller's loop decides whether to continue or stop purely from running.
         */
        private void pause(long messageTimeout)
        {
            try 
            { 
                Thread.sleep(messageTimeout); 
            } 
            catch (InterruptedException ex) { } 
        }
    }
}
