package com.midaro;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

public final class DeviceSession extends Thread
{
    private EspLinkSocket connection;
    private Vector blacklistedPorts;
    private boolean authenticated = false;
    private long timeDelay;

    // Registration challenge sent with the connect accept and expected back in the registration request.
    private String challenge = "12345";
    private boolean encrypted = false;
    private boolean blowfish = false;
    private int cryptoLevel = 0;
    private boolean deviceReady = false;
    private TalteLorLogger logger;
    private boolean idleTimeout;
    private EspLinkSocket partnerSocket;
    private String sessionKey = "";

    // Used to buffer contiguous characters when a command is longer than the buffer on the device.
    private String longDataBuffer = "";
    private boolean queued = false;
    private int counter = 0;
    private SmartBrowserSession sessionWorker;
    private SmartBrowserControl partnerControl;
    private AlternateSession altSession;
    private boolean closing = false;
    private AclHandler aclHandler;
    private boolean aclSession = false;
    private boolean mapPanelMode = false;
    private String statusText = "";
    private int formUsage = 0;
    private boolean cursorVisible = false;
    private long timeStamp = 0L;
    private String password = "";
    private String currentForm = "";
    private String partnerCode = "";
    private boolean active = false;
    private boolean resetDone = false;
    private String dialogText = "";
    private boolean multiThreadedClient = false;
    private String sessionName = "";
    private boolean performanceMode = false;
    private String deviceName = "";
    private String versionText = "";
    private String lastError = "";
    private int bfCps = 8;
    private int priority = 0;
    private int sequenceNumber = 0;
    private long lastActivity = 0L;
    private String encoding = "8859_1";
    private String[] actionMenu = new String[10];
    private boolean partnerPendingAction = false;

    public static final int FLAG_FOUR = 4;

    public static final int LEVEL_ONE = 1;

    public static final int STATE_WAIT = 5;

    public static final int MOUSE_INPUT = 3;

    public class Item
    {
        private int id = 0;
        private int type = 0;
        private String label = "";
        private String value = "";

        public Item(int id, int type, String label, String value)
        {
            this.id = id;
            this.type = type;
            this.label = label;
            this.value = value;
        }

        public int getId()
        {
            return id;
        }

        public String getLabel()
        {
            return label;
        }

        public String getValue()
        {
            return value;
        }

        public int getType()
        {
            return type;
        }

        public void setLabel(String label)
        {
            this.label = label;
        }

        public void setValue(String value)
        {
            this.value = value;
        }
    }

    /**
       Processes an AH mnemonic command message from the client.
       @param mnSegment The raw message data from the client.
       @return True if the message is an AH message and was parsed successfully.
    */
    private boolean parseMnemonicCommand2(byte[] mnSegment)
    {
        boolean completedSynchronously = false;

        try
        {
            if (mnSegment[0] == (byte) 'A' && mnSegment[1] == (byte) 'H')
            {
                setRetryLimit(1);
                int segLength = Integer.parseInt(new String(mnSegment, 3, 2));
                if (longDataBuffer.length() > 0)
                {
                    setCommand(longDataBuffer + new String(mnSegment, 6, segLength));
                    longDataBuffer = "";
                }
                else
                    setCommand(new String(mnSegment, 6, segLength));
                completedSynchronously = true;
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in parseMnemonicCommand() - " + x);
        }
        return completedSynchronously;
    }

    /**
       Processes an AG mouse input message from the client.
       @param mouseInput The raw message data from the client.
       @return True if the message is an AG message and was parsed successfully.
    */
    private boolean parseMouseInput2(byte[] mouseInput)
    {
        boolean processedSynchronously = false;

        try
        {
            if (mouseInput[0] == (byte) 'A' && mouseInput[1] == (byte) 'G')
            {
                setRetryLimit(3);
                setRetryDelay(Integer.parseInt(new String(mouseInput, 3, 2), 16));
                setRetryCount(Integer.parseInt(new String(mouseInput, 6, 2), 16));
                processedSynchronously = true;
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in parseMouseInput() - " + x);
        }
        return processedSynchronously;
    }

    /**
       Processes an AD scan input message from the client.
       @param scanInput The raw message data from the client.
       @return True if the message is an AD message and was parsed successfully.
    */
    private boolean parseScanInput2(byte[] scanInput)
    {
        boolean completedSynchronously = false;
        try
        {
            if (scanInput[0] == (byte) 'A' && scanInput[1] == (byte) 'D')
            {
                setRetryLimit(2);
                setPending(Integer.parseInt(new String(scanInput, 3, 2), 16));
                int position = 11;
                int segmentLength = 0;
                // A three-digit length moves the data one byte further.
                if (scanInput[10] != (byte) '~' && scanInput[11] == (byte) '~')
                {
                    segmentLength = Integer.parseInt(new String(scanInput, 8, 3));
                    position = 12;
                }
                else
                    segmentLength = Integer.parseInt(new String(scanInput, 8, 2));

                // The byte after the data selects the key byte used to XOR-decode the data.
                if (scanInput.length > position + 1 + segmentLength)
                {
                    int keySelector = scanInput[position + 1 + segmentLength] & 0xff;
                    if (this.getEncryptionMode() == 1 && keySelector > 0)
                    {
                        byte subKey = this.getKeyBytes()[keySelector % this.bfCps];
                        for (int a = position; a < position + segmentLength; a++)
                            scanInput[a] = (byte)((scanInput[a] & 0xff) ^ (subKey & 0xff));
                    }
                }
                if (longDataBuffer.length() > 0)
                {
                    setCommand(longDataBuffer + new String(scanInput, position, segmentLength));
                    longDataBuffer = "";
                }
                else
                    setCommand(new String(scanInput, position, segmentLength));
                com.beldara.agent.Reporter.getInstance().sendSessionScan(getSessionName(), getSessionCode());
                completedSynchronously = true;
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in parseScanInput() - " + x);
        }
        return completedSynchronously;
    }

    /**
       Processes an AS smart tile show message from the client.
       @param smartInput The raw message data from the client.
       @return True if the message is a well-formed AS message and was handled successfully.
    */
    private boolean parseSmartTileShow2(byte[] smartInput)
    {
        boolean completedSynchronously = false;
        try
        {
            if (smartInput[0] == (byte) 'A' && smartInput[1] == (byte) 'S')
            {
                // A request holds a 3-digit X and a 3-digit Y.
                if (smartInput.length == 11)
                {
                    int smX = Integer.parseInt(new String(smartInput, 3, 3));
                    int smY = Integer.parseInt(new String(smartInput, 7, 3));
                    if (this.closing)
                        altSession.processSmartTileRequest3(smX, smY);
                    else
                    {
                        if (this.aclSession)
                            aclHandler.processSmartTileRequest2(smX, smY);
                        else
                            sessionWorker.processSmartTileRequest4(smX, smY);
                    }
                    completedSynchronously = true;
                }
                else
                    logger.system_out_write("TalteLor Handler: parseSmartTileShow() found malfomed API data '" + new String(smartInput) + "'");
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in parseSmartTileShow() - " + x + " where SmartTile data is '" + new String(smartInput) + "'");
        }
        return completedSynchronously;
    }

    /**
       Processes an AI voice command message from the client.
       @param commandInput The raw message data from the client.
       @return True if the message is an AI message and was parsed successfully.
    */
    private boolean parseVoiceCommand2(byte[] commandInput)
    {
        boolean completedSynchronously = false;
        try
        {
            if (commandInput[0] == (byte) 'A' && commandInput[1] == (byte) 'I')
            {
                setRetryLimit(4);
                int segmentLength = Integer.parseInt(new String(commandInput, 3, 3));

                // The byte after the data selects the key byte used to XOR-decode the data.
                if (commandInput.length > 8 + segmentLength)
                {
                    int keySelector = commandInput[8 + segmentLength] & 0xff;
                    if (this.getEncryptionMode() == 1 && keySelector > 0)
                    {
                        byte subKey = this.getKeyBytes()[keySelector % this.bfCps];
                        for (int a = 7; a < 7 + segmentLength; a++)
                            commandInput[a] = (byte)((commandInput[a] & 0xff) ^ (subKey & 0xff));
                    }
                }
                if (longDataBuffer.length() > 0)
                {
                    setCommand(longDataBuffer + new String(commandInput, 7, segmentLength));
                    longDataBuffer = "";
                }
                else
                    setCommand(new String(commandInput, 7, segmentLength));
                completedSynchronously = true;
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in parseVoiceCommand() - " + x);
        }
        return completedSynchronously;
    }

    /**
     This method creates the challenge used for device registration.
     @param headerByte The character the challenge is derived from.
     @return A 5-character string used for registration.
     */
    private String registrationExtension2(char headerByte)
    {
        String authString = "";
        try
        {
            char currentChar;
            int index = (headerByte % 36);
            // Keep the five lookups inside the 36-character table.
            if (index > 31)
                index -= 5;
            for (int g = 0; g < 5; g++)
            {
                currentChar = "6DKRYUOIC5SG80BMZ2EV3AXN1H9FWQ4JP7LT".charAt(index + g);
                authString += "6DKRYUOIC5SG80BMZ2EV3AXN1H9FWQ4JP7LT".charAt((currentChar + headerByte) % 36);
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in registrationExtension() - " + x);
        }
        return authString;
    }

    /**
        This method optionally opens a new socket for the client (within the configured port range or on a port the
        OS provides) and then sends an A1~ connect accept message back to the client.
        @param monitor True to open a new socket before sending the connect accept.
        @return True if the connect accept was sent.
    */
    private boolean processConnect2(boolean monitor)
    {
        boolean completedSynchronously = false;

        if (monitor)
        {
            if (this.isMonitorEnabled())
            {
                int minPort = this.getPortRangeStart();
                int maxPort = this.getPortRangeEnd();
                int serverPort = this.getSocket().getLocalPort();
                logger.send_to_log("TalteLor Handler is attempting to open a socket on IP " + this.getLocalAddressText() + " on a UDP port between " + minPort + " and " + maxPort);
                for (int controlPort = minPort; controlPort <= maxPort; controlPort++)
                {
                    connection = null;
                    if (controlPort != serverPort)
                    {
                        if (!blacklistedPorts.contains(new Integer(controlPort)))
                        {
                            try
                            {
                                connection = new EspLinkSocket(this.getClientVersionNumber() > 2, logger.getMaxLogSize(), this.getLogPrefix(), InetAddress.getByName(this.getLocalAddressText()), controlPort, this.getKeyRotationTime(), this.getSocketBufferSize());
                                break;
                            }
                            catch (BindException bx)
                            {
                                // The "address in use" text differs by OS and language.
                                if (bx.getMessage().toLowerCase().indexOf("in use") >= 0
                                    || bx.getMessage().toLowerCase().indexOf("bereits verwendet") >= 0 || bx.getMessage().toLowerCase().indexOf("name does not exist") >= 0
                                    || (this.statusText.length() > 0 && bx.getMessage().indexOf(this.statusText) >= 0))
                                {
                                    if (controlPort >= maxPort)
                                    {
                                        logger.system_out_write("TalteLor Handler: Could not Create Socket - No further ports available between " + minPort + " and " + maxPort);
                                        logger.alert_write("critical", "Could not create socket for client - No further ports available between " + minPort + " and " + maxPort, "Use the TalteLor Administrator - Firewall Settings to increase the number of available client ports.");
                                        if (!blacklistedPorts.isEmpty())
                                        {
                                            logger.system_out_write("TalteLor Handler: Port BlackList contains " + blacklistedPorts.size() + " temporarily blacklisted ports. Server is now clearing the port blacklist for reuse.");
                                            logger.alert_write("critical", "Port BlackList contains " + blacklistedPorts.size() + " temporarily blacklisted ports.", "Server is now clearing the port blacklist for reuse.");
                                            blacklistedPorts.clear();
                                        }
                                        return false;
                                    }
                                }
                                else
                                {
                                    logger.system_out_write("TalteLor Handler: Socket Exception - " + bx);
                                    return false;
                                }
                            }
                            catch (SocketException sx)
                            {
                                logger.system_out_write("TalteLor Handler: Socket Exception - " + sx);
                                return false;
                            }
                            catch (UnknownHostException ux)
                            {
                                logger.system_out_write("TalteLor Handler: Unknown Host Exception - " + ux);
                                return false;
                            }
                        }
                    }
                    else
                        logger.send_to_log("TalteLor Handler: Skipping Server Port " + serverPort + " found between fixed ports " + minPort + " and " + maxPort);
                }
                if (connection == null)
                {
                    logger.system_out_write("TalteLor Handler: Could not Create Socket - No further ports available between " + minPort + " and " + maxPort);
                    logger.alert_write("critical", "Could not create socket for client - No further ports available between " + minPort + " and " + maxPort, "Use the TalteLor Administrator - Firewall Settings to increase the number of available client ports.");
                    if (!blacklistedPorts.isEmpty())
                    {
                        logger.system_out_write("TalteLor Handler: Port BlackList contains " + blacklistedPorts.size() + " temporarily blacklisted ports. Server is now clearing the port blacklist for reuse.");
                        logger.alert_write("critical", "Port BlackList contains " + blacklistedPorts.size() + " temporarily blacklisted ports.", "Server is now clearing the port blacklist for reuse.");
                        blacklistedPorts.clear();
                    }
                    return false;
                }
            }
            else
            {
                logger.send_to_log("TalteLor Handler is attempting to open a socket on IP " + this.getLocalAddressText() + " on OS provided UDP port");
                try
                {
                    connection = new EspLinkSocket(this.getClientVersionNumber() > 2, logger.getMaxLogSize(), this.getLogPrefix(), InetAddress.getByName(this.getLocalAddressText()), this.getKeyRotationTime(), this.getSocketBufferSize());
                }
                catch (UnknownHostException uhx)
                {
                    logger.system_out_write("TalteLor Handler: Unknown Host Exception - " + uhx);
                    return false;
                }
                catch (SocketException sx)
                {
                    logger.system_out_write("TalteLor Handler: Could not Create Socket - " + sx);
                    return false;
                }
            }
            if (this.getClientBuild() >= 6001)
                connection.setServerSequence(this.getLinkSequence());
            connection.setQueued(false);
            if (this.getTrafficClass() > 0)
            {
                try
                {
                    this.connection.setTrafficClass(this.getTrafficClass());
                    logger.send_to_log("TalteLor Handler has set Client2Host Socket Traffic Class = 0x" + Integer.toHexString(this.getTrafficClass()));
                }
                catch (Exception x)
                {
                    logger.send_to_log("TalteLor Handler tried to set Client2Host Socket Traffic Class = 0x" + Integer.toHexString(this.getTrafficClass()) + " but trapped an Exception: " + x);
                }
            }
        }

        com.beldara.agent.Reporter.getInstance().sendSessionUpdate(getSessionName(), getSessionCode(), getSessionVersion());
        logger.send_to_log("TalteLor Handler is using socket on IP " + connection.getLocalAddress().getHostAddress() + " Port " + connection.getLocalPort());
        DatagramPacket response = new DatagramPacket(new byte[42], 42);

        try
        {
            response.setAddress(this.getRemoteAddress());
            response.setPort(this.getRemotePort());
            StringBuffer authString = new StringBuffer(42);
            // With client authentication the message carries the 5-character challenge as well.
            if (this.isConnected())
                authString = new StringBuffer(48);
            authString.replace(0, 2, "A1~");
            authString.replace(3, 7, this.getSessionCode());
            authString.replace(8, 8, "~");
            authString.replace(9, 23, StringUtils.left(this.getDeviceLabel() + "               ", 15));
            authString.replace(24, 24, "~");
            authString.replace(25, 29, StringUtils.right("00000" + Integer.toString(connection.getLocalPort()), 5));
            authString.replace(30, 30, "~");
            authString.replace(31, 32, StringUtils.right("00" + ServerConfig.versionMajor, 2));
            authString.replace(33, 33, "~");
            authString.replace(34, 35, StringUtils.right("00" + ServerConfig.patchLevel, 2));
            authString.replace(36, 36, "~");
            authString.replace(37, 40, StringUtils.right("0000" + ServerConfig.productCode, 4));
            authString.replace(41, 41, "~");

            if (this.isConnected())
            {
                this.challenge = this.registrationExtension2(authString.charAt(7));
                authString.replace(42, 46, challenge);
                authString.replace(47, 47, "~");
                this.challenge = this.buildRegistrationCode(authString.charAt(7));
            }

            response.setData(authString.toString().getBytes());
            logger.send_to_log("Sending Connect Accept to " + response.getAddress().getHostAddress() + " Port " + response.getPort());
            getSocket().send(response);
            completedSynchronously = true;
        }
        catch (IOException iox)
        {
            logger.system_out_write("TalteLor Handler: IOException could not Acknowledge Connection - " + iox);
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in processConnect() - " + x);
        }
        return completedSynchronously;
    }

    /**
     Prompts the user of the device for an ID and records it.  The method loops until the ID is entered,
     the user exits or the input times out.
     @return True if an ID was entered and recorded.
     */
    private boolean processDeviceAuthentication2()
    {
        String capturedData = "";
        boolean success = false;
        int tryCount = 0;
        int inactivityTimeout = this.getInactivityTimeout();

        try
        {
            setTargetAddress("Requesting ID");
            clearScreen();
            putText(0, 0, "TalteLor", 2);
            putText(0, 1, "Identification", 2);
            putText(0, 3, "Enter ID:", 1);
            do
            {
                if (capturedData.length() == 0)
                    showInputField(0, 4, " ", 5, 0, 4, 1);
                else
                    showInputField(0, 4, capturedData, 5, capturedData.length(), 4, 1);
                processDeviceInput(inactivityTimeout * 1000);
                int inputType = this.getInputType();
                if (inputType == 1)
                {
                    if (this.getInputText().equals("[enter]"))
                    {
                        if (capturedData.length() <= 0)
                            continue;
                        success = true;
                        break;
                    }
                    if (this.getInputText().equals("[device-exit]"))
                        break;
                    if (this.getInputText().equals("[redisplay]") || this.getInputText().equals("[renegotiate]"))
                    {
                        // Negotiate the device size.
                        if (this.getInputText().equals("[renegotiate]"))
                        {
                            if (this.getDeviceConfig(true))
                                this.setPsSize(this.getDisplayWidth(), this.getDisplayHeight());
                        }
                        clearScreen();
                        putText(0, 0, "TalteLor", 2);
                        putText(0, 1, "Identification", 2);
                        putText(0, 3, "Enter ID:", 1);
                    }
                }
                else if (inputType == 2)
                {
                    capturedData = this.getInputText();
                    if (capturedData.length() > 20)
                        capturedData = capturedData.substring(0, 20);
                    success = true;
                    break;
                }
                else if (inputType == 0)
                {
                    char mrac = this.readChar();
                    if (Character.isISOControl(mrac))
                    {
                        if (mrac == (char) 8 || mrac == (char) 127)
                        {
                            // Backspace or delete.
                            if (capturedData.length() > 0)
                                capturedData = capturedData.substring(0, capturedData.length() - 1);
                        }
                        else if (mrac == (char) 10 || mrac == (char) 13)
                        {
                            if (capturedData.length() <= 0)
                                continue;
                            success = true;
                            break;
                        }
                        else if (mrac == '\u001b')
                            break;
                    }
                    else if (capturedData.length() < 20)
                        capturedData = capturedData + mrac;
                }
            }
            while (true);
            if (success)
            {
                this.recordUserLogin(capturedData, "Recorded via Device Authentication");
            }
            clearScreen();
            this.setCursor(0, 0, 1);
            return success;
        }
        catch (SocketTimeoutException ex)
        {
            logger.send_to_log("TalteLor Handler: SocketTimeoutException in processDeviceAuthentication() - " + ex);
            // An inactivity timeout of zero means the timeout is disabled.
            if (inactivityTimeout > 0)
            {
                logger.send_to_log("Session for " + this.getClientName() + " has encountered an inactivity timeout of " + (inactivityTimeout / 1000) + " seconds. This session is being terminated by TalteLor due to inactivity.");
                logger.alert_write("warning", "The session for " + this.getClientName() + " has been terminated by TalteLor due to inactivity.", "The session encountered an inactivity timeout of " + (inactivityTimeout / 1000) + " seconds and the session has been terminated.");
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in processDeviceAuthentication() - " + x);
        }
        return success;
    }

    /**
     Tells the user that a partner session is available, asks whether to join it when a choice is
     allowed, waits for a response and implements the response.
     */
    private void processPartnerPrompt2()
    {
        try
        {
            this.setSessionState(3);
            StringBuffer partnerBuffer = new StringBuffer(" * TalteLor *" + StringUtils.repeat(' ', this.getDisplayWidth() - 15));
            if (this.getWorker().isUsingBlowfish() && !this.isTerminateRequested())
            {
                if (this.isKeepAlive())
                    this.sendDialog("TalteLor", "Partnering not allowed on non-TESS device.", "OK", "[key=000D00]", "", "");
                else
                {
                    clearScreen();
                    partnerBuffer.append(" Partner Session" + StringUtils.repeat(' ', this.getDisplayWidth() - 16));
                    partnerBuffer.append(" not Allowed on" + StringUtils.repeat(' ', this.getDisplayWidth() - 15));
                    partnerBuffer.append(" non-TESS device." + StringUtils.repeat(' ', this.getDisplayWidth() - 18));
                    partnerBuffer.append(" Press any key..." + StringUtils.repeat(' ', this.getDisplayWidth() - 18));
                    showInputField(0, 0, partnerBuffer.toString(), 2, 0, 0, 3);
                }
            }
            else
            {
                if (!this.isKeepAlive())
                {
                    clearScreen();
                    partnerBuffer.append(" Partner Session" + StringUtils.repeat(' ', this.getDisplayWidth() - 16));
                    partnerBuffer.append(" is Available" + StringUtils.repeat(' ', this.getDisplayWidth() - 13));
                    showInputField(0, 0, partnerBuffer.toString(), 2, 0, 0, 3);
                }
                StringBuffer dialogBuffer;
                if (this.isResetDone())
                {
                    dialogBuffer = new StringBuffer(" Would you like to" + StringUtils.repeat(' ', this.getDisplayWidth() - 18));
                    dialogBuffer.append(" (J)oin or (S)kip?");
                    if (this.isKeepAlive())
                        this.sendDialog("TalteLor", "Partner Session is Available", "Join", "[key=004A00]", "Skip", "[key=005300]");
                }
                else
                {
                    dialogBuffer = new StringBuffer(" Press any key to" + StringUtils.repeat(' ', this.getDisplayWidth() - 17));
                    dialogBuffer.append(" join session now.");
                    if (this.isKeepAlive())
                        this.sendDialog("TalteLor", "Partner Session is Available", "Join Now", "[key=004A00]", "", "");
                }
                if (!this.isKeepAlive())
                    this.showInputField(0, 3, dialogBuffer.toString(), 1, 0, 0, 3);
            }
            String partnerInput = "";
            do
            {
                this.processDeviceInput(0);
                if (this.getWorker().isUsingBlowfish() && !this.isTerminateRequested())
                {
                    logger.send_to_log("processPartnerPrompt: Non-TESS device not allowed to join partner session.");
                    this.setAllowAnonymous(false);
                    this.setConfirmed(false);
                    this.getWorker().setAllowAnonymous(false);
                    this.getWorker().setParentHandler(null);
                    this.setTargetAddress("");
                    clearScreen();
                    this.setCursor(0, 0, 1);
                    return;
                }
                partnerInput = String.valueOf(this.readChar());
                // Without a choice any key joins the session.
                if (!this.isResetDone())
                    break;
                // A tap on one of the dialog buttons selects join or skip by its column.
                if (this.getInputType() == 3)
                {
                    int cursorXPos = this.getCursorColumn();
                    if (this.getPartnerMode() == 4)
                    {
                        if (cursorXPos >= 2 && cursorXPos <= 7)
                            partnerInput = "j";
                        if (cursorXPos >= 11 && cursorXPos <= 18)
                            partnerInput = "s";
                    }
                }
            }
            while (!partnerInput.toLowerCase().equals("j") && !partnerInput.toLowerCase().equals("s"));
            if (this.isResetDone())
            {
                if (partnerInput.toLowerCase().equals("j"))
                    logger.send_to_log("processPartnerPrompt: User has selected to join partner session.");
                else
                {
                    logger.send_to_log("processPartnerPrompt: User has selected not to join partner session.");
                    this.setAllowAnonymous(false);
                    this.setConfirmed(false);
                    this.getWorker().setAllowAnonymous(false);
                    this.getWorker().setParentHandler(null);
                    this.setTargetAddress("");
                }
            }
            clearScreen();
            this.setCursor(0, 0, 1);
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in processPartnerPrompt() - " + x);
        }
    }

    /**
        Receives the A3~ registration request from the client and answers it with an A4~ accept message, or
        with an A5~ reject message when the client authentication challenge does not match.
        @return True if the registration request was answered.
    */
    private boolean processRegistration2()
    {
        boolean completedSynchronously = false;
        DatagramPacket response = new DatagramPacket(new byte[9], 9);
        if (this.isConnected())
            response = new DatagramPacket(new byte[15], 15); // The request is 6 bytes longer to contain the challenge.
        DatagramPacket reply = new DatagramPacket(new byte[9], 9);
        try
        {
            reply.setAddress(this.getRemoteAddress());
            reply.setLength(9);
            if (this.isConnected())
                response.setLength(15);
            else
                response.setLength(9);
            this.connection.setSoTimeout(10000);
            this.connection.receive(response);
            String input = new String(response.getData(), 0, response.getLength());
            this.setSessionTimeout(response.getPort());
            reply.setPort(this.getRemotePort());
            logger.send_to_log("TalteLor Handler Processing Registration for " + this.getClientName() + " at " + this.getRemoteAddress().getHostAddress() + " Port " + this.getRemotePort());
            if (input.startsWith("A3~"))
            {
                if (input.length() < 9)
                {
                    logger.send_to_log("Invalid Registration Request Length, was " + input.length() + ", should be 9.");
                    return false;
                }
                boolean accept = true;
                if (this.isConnected() && (input.length() < 15 || !input.substring(9, 14).equals(this.challenge)))
                    accept = false;
                StringBuffer tmpBuf = new StringBuffer(9);
                if (accept)
                {
                    tmpBuf.replace(0, 2, "A4~");
                    tmpBuf.replace(3, 7, this.getSessionCode());
                    tmpBuf.replace(8, 8, "~");
                }
                else
                    tmpBuf.replace(0, 7, "A5~0001~");
                reply.setData(tmpBuf.toString().getBytes());
                if (!accept)
                    logger.send_to_log("Sending Registration Reject to " + reply.getAddress().getHostAddress() + " Port " + reply.getPort());
                else
                    logger.send_to_log("Sending Registration Accept to " + reply.getAddress().getHostAddress() + " Port " + reply.getPort());
                this.connection.send(reply);
                Thread.sleep(100);
                this.connection.setQueued(true);
                completedSynchronously = true;
            }
            else
                logger.send_to_log("Invalid Registration Request: '" + input + "'");
        }
        catch (IOException iox)
        {
            logger.system_out_write("TalteLor Handler: IOException Could not Process Registration - " + iox);
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in processRegistration() - " + x);
        }
        return completedSynchronously;
    }
}
