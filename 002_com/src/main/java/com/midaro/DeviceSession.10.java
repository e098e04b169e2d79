package com.midaro;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;

public final class DeviceSession extends Thread
{
  private boolean monitorLicensed = false;

  private SessionSocket connection;

  private SessionSocket monitorSocket;

  private boolean portRangeEnabled = false;

  private int sessionMode = 0;

  private int packetSize = 1018;

  private InetAddress clientAddress = null;

  private int devicePort = 0;

  private int lastPort = 0;

  private boolean natDetected = false;

  private boolean natChecked = false;

  private boolean pendingClose = false;

  private boolean terminatePending = false;

  private long startTime;

  private boolean forceSend = false;

  private boolean linkConnected = false;

  private String challenge = "12345";

  private boolean ready = false;

  private boolean handshakeDone = false;

  private int errorCount = 0;

  private boolean terminateRequested = false;

  private boolean ownerMode = false;

  private boolean ended = false;

  private String deviceName = "";

  private boolean sendEnabled = false;

  private boolean retrying = false;

  private int packetCount = 0;

  private int droppedCount = 0;

  private TalteLorLogger logger;

  private int sequence = 0;

  private boolean resumed;

  private Vector monitorTargets = null;

  private Vector monitorPorts = null;

  private boolean logEnabled = true;

  private String lastHost = "";

  private int pollInterval = 0;

  private int inputState = 0;

  private String longDataBuffer = "";

  private boolean keyValid = false;

  private boolean exitRequested = false;

  private boolean scanning = false;

  private boolean eventFlag = false;

  private boolean warned = false;

  private int messageCount = 0;

  private int cursorRow = 0;

  private int cursorColumn = 0;

  private int columnCount = 0;

  private boolean sessionActive = true;

  private HostSession connection2;

  private boolean waiting = false;

  private boolean closing = false;

  private TaclSession altSession;

  private boolean altSessionMode = false;

  private VtaclSession aclHandler;

  private SessionConfig sessionConfig;

  private boolean aclSession = false;

  private boolean paused = false;

  private String pendingText = "";

  private long lastReceiveTime = 0L;

  private boolean resetPending = false;

  private int queueSize = 32;

  private Vector pendingPackets;

  private String statusText = "";

  private int sessionTimeout = 0;

  private boolean keepAlive = false;

  private boolean fastMode = false;

  private boolean fastModeSet = false;

  private String status = "Starting..";

  private int screenIndex = 0;

  private int portRangeEnd = 0;

  private int heartbeatSeconds = 120;

  private int heartbeatTimeout = 30;

  private String deviceId = "";

  private int screenCount = 0;

  private boolean cursorFlag = false;

  private boolean hostFlag = false;

  private long lastActivity = 0L;

  private boolean inactive = false;

  private String protocolVersion = "0";

  private boolean echoing = false;

  private boolean dataReady = false;

  private boolean flushPending = false;

  private String sessionId = "0";

  private String terminalType = "";

  private int licenseMode = 0;

  private boolean reconnecting = false;

  private boolean previouslyConnected = false;

  private boolean resetDone = false;

  private boolean receiving = false;

  private boolean sendingPending = false;

  private boolean shutdown = false;

  private String userName = "";

  private boolean suspended = false;

  private boolean holdScreen = false;

  private String deviceModel = "";

  private String firmwareVersion = "";

  private boolean colorEnabled = false;

  private String emulation = "";

  private String displayName = "";

  private int screenWidth = 0;

  private int blockSize = 8;

  private int randomSeed = 0;

  private Cipher blowfishEncipher;

  private Cipher blowfishDecipher;

  private String cipherKey = null;

  private String[] keyParts = null;

  private int keyIndex = 0;

  private long keyRotationTime = 0L;

  private boolean ipDebug = true;

  private Cipher twofishEncipher;

  private Cipher twofishDecipher;

  private String[] keyTable = new String[10];

  private boolean encrypted = false;

  private boolean blowfishReady = false;

  private boolean blowfishActive = false;

  private String authMode = "none";

  private boolean twofishReady = false;

  private boolean lastOk = false;

  private int sendAttempts = 0;

  private boolean firstPacket = true;

  private boolean handled = false;

  public static final int LEVEL_ONE = 1;

  public static final int LEVEL_THREE = 3;

  public static final int STATUS_TWOFISH = 3;

  public static final int FLAG_FOUR = 4;

  public static final int MODE_PLAIN = 1;

  public static final int CIPHER_TWOFISH = 3;

  public static final int MODE_NONE = 0;

  public static final int CIPHER_XOR = 1;

  public static final int CIPHER_BLOWFISH = 2;

  public static final int CIPHER_BLOWFISH_ALT = 2;

  public int getSendCount()
  {
    if (connection == null)
      return 0;
    return connection.getSendCount();
  }

  public int getRetryCount()
  {
    if (connection == null)
      return 0;
    return connection.getRetryCount();
  }

  public int getLinkState()
  {
    if (connection == null)
      return 0;
    return connection.getLinkState();
  }

  public int getErrorCount()
  {
    if (connection == null)
      return 0;
    return connection.getErrorCount();
  }

  public int getDropCount()
  {
    if (connection == null)
      return 0;
    return connection.getDropCount();
  }

  public int getSequence()
  {
    if (connection == null)
      return 0;
    return connection.getSequence();
  }

  private int getSessionTimeout()
  {
    return sessionTimeout;
  }

  protected String getAuthMode()
  {
    return authMode;
  }

  public String getKeyEntry(int index)
  {
    if ((index < 0) || (index > 9))
      return "";
    if (keyTable[index] == null)
      return "";
    return keyTable[index];
  }

  public String getSessionId()
  {
    return sessionId;
  }

  private void incrementPacketCount()
  {
    packetCount += 1;
  }

  protected boolean isMonitorLicensed()
  {
    return monitorLicensed;
  }

  public boolean isLogEnabled()
  {
    return logEnabled;
  }

  private boolean isDebug()
  {
    return ipDebug;
  }

  public boolean isNatDetected()
  {
    return natDetected;
  }

  public boolean isHostFlag()
  {
    return hostFlag;
  }

  public boolean isCursorFlag()
  {
    return cursorFlag;
  }

  public boolean isEchoing()
  {
    return echoing;
  }

  private boolean isSuspended()
  {
    return suspended;
  }

  private boolean isHoldScreen()
  {
    return holdScreen;
  }

  public boolean checkSession()
  {
    if (sessionActive)
    {
      if (getIdleTimeout() > 0)
      {
        long now = new Date().getTime();
        if (getLastContact() + getIdleTimeout() * 1000 < now)
          setSessionActive(false);
      }
    }
    return sessionActive;
  }

  public boolean isInactive()
  {
    return inactive;
  }

  protected boolean isWaiting()
  {
    return waiting;
  }

  private boolean isForceSend()
  {
    return forceSend || isConnected();
  }

  protected boolean isEnded()
  {
    return ended;
  }

  // Reads the flag and clears it.
  protected boolean isFastMode()
  {
    boolean value = fastMode;
    fastMode = false;
    return value;
  }

  protected boolean isFastModeValue()
  {
    return fastModeSet;
  }

  protected boolean isKeepAlive()
  {
    return keepAlive;
  }

  protected boolean isHandshakeDone()
  {
    return handshakeDone;
  }

  private boolean isPortRangeEnabled()
  {
    return portRangeEnabled;
  }

  protected boolean isHandled()
  {
    return handled;
  }

  public boolean isExitRequested()
  {
    return exitRequested;
  }

  public boolean isScanning()
  {
    return scanning;
  }

  public boolean isEventFlag()
  {
    return eventFlag;
  }

  public boolean isWarned()
  {
    return warned;
  }

  public boolean isKeyValid()
  {
    return keyValid;
  }

  public boolean hasMonitorTarget(String host)
  {
    return monitorTargets.indexOf(host) >= 0;
  }

  protected boolean isPendingClose()
  {
    return pendingClose;
  }

  protected boolean isNatChecked()
  {
    return natChecked;
  }

  protected void terminate()
  {
    setTargetAddress("DEADDEADDEAD");

    if (altSessionMode) {
      if (altSession != null)
        altSession.setStrictMode(false);
    }
    else if (aclSession) {
      if (aclHandler != null)
        aclHandler.setStrictMode(false);
    } else if (connection2 != null) {
      connection2.setStrictMode(false);
    }

    setStatus("Terminated");
  }

  protected boolean isShutdown()
  {
    return shutdown;
  }

  protected boolean isSendingPending()
  {
    return sendingPending;
  }

  private boolean isResetDone()
  {
    return resetDone;
  }

  protected boolean isReceiving()
  {
    return receiving;
  }

  protected boolean isConnected()
  {
    return linkConnected;
  }

  protected boolean isReady()
  {
    return ready;
  }

  protected boolean isResetPending()
  {
    return resetPending;
  }

  protected boolean isResumed()
  {
    return resumed;
  }

  protected boolean isPaused()
  {
    return paused;
  }

  protected boolean isClosing()
  {
    return closing;
  }

  protected boolean isSendEnabled()
  {
    return sendEnabled;
  }

  public boolean isAwaitingAck()
  {
    if (closing)
      return true;
    if (altSessionMode)
    {
      if (altSession != null)
        return altSession.isSendEnabled();
      return false;
    }
    if (aclSession)
    {
      if (aclHandler != null)
        return aclHandler.isRedirectPending();
      return false;
    }
    if (connection2 != null)
      return connection2.isExtendedWait();
    return false;
  }

  public boolean isLegacy()
  {
    return false;
  }

  public boolean isLastOk()
  {
    return lastOk;
  }

  public boolean isRetrying()
  {
    return retrying;
  }

  public boolean isReconnecting()
  {
    return reconnecting;
  }

  public boolean wasConnected()
  {
    return previouslyConnected;
  }

  protected boolean isTerminateRequested()
  {
    return terminateRequested;
  }

  protected boolean isOwnerMode()
  {
    return ownerMode;
  }

  protected boolean isAltSessionMode()
  {
    return altSessionMode;
  }

  protected boolean isAclSession()
  {
    return aclSession;
  }

  public boolean isTerminatePending()
  {
    return terminatePending;
  }

  protected boolean isBlowfishActive()
  {
    return encrypted && blowfishActive;
  }

  protected boolean isBlowfishReady()
  {
    return encrypted && blowfishReady;
  }

  protected boolean isEncrypted()
  {
    return encrypted;
  }

  protected boolean isTwofishReady()
  {
    return encrypted && twofishReady;
  }

  public boolean isDataReady()
  {
    return dataReady;
  }

  // Derives a five-character code (0-9, A-Z) from the challenge and the given character.
  private String buildRegistrationCode(char c)
  {
    String str = "";
    try
    {
      for (int i = 0; i < 5; i++)
      {
        int j = 48 + (challenge.charAt(i) + c + i) % 36;
        if ((j >= 58) && (j <= 64))
          j += 7;
        str = str + (char)j;
      }
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in registrationExtension() - " + e);
      str = challenge;
    }
    return str;
  }

  private int nextRandom(int min, int max)
  {
    randomSeed = (randomSeed * 123 % 178570);
    return min + randomSeed % (max - min + 1);
  }

  private void setRandomState(int seed)
  {
    randomSeed = seed;
  }

  public void startMonitor(String host, int port)
  {
    try
    {
      logger.send_to_log("monitorStart() - Processing Start Monitor Request...");
      if (getCipherMode() > 1)
      {
        logger.send_to_log("TalteLor Handler: Could not Start Monitor - Monitor not available for Blowfish/Twofish Encrypted Sessions");
        return;
      }
      if (isTerminatePending())
      {
        logger.send_to_log("TalteLor Handler: Could not Start Monitor - Session Terminate is pending");
        return;
      }
      if (monitorTargets.indexOf(host) >= 0)
      {
        stopMonitor(host);
        logger.system_out_write("TalteLor Handler: Monitor has been stopped for " + host + "...");
        return;
      }
      if (isMonitorLicensed())
      {
        if (!isPaused())
        {
          if (monitorSocket == null)
          {
            if (isPortRangeEnabled())
            {
              int portEnd = getPortRangeEnd();
              int localPort = getPortRangeStart();
              while (localPort <= portEnd)
              {
                try
                {
                  monitorSocket = new SessionSocket(false, 0, localPort, 32);
                  break;
                }
                catch (SocketException e)
                {
                  if (localPort >= portEnd)
                  {
                    logger.system_out_write("TalteLor Handler: Could not Create Monitor Socket - No further ports available");
                    logger.alert_write("critical", "Could not create socket for Monitor - No further ports available", "Use the TalteLor Administrator - Firewall Settings to increate the number of available ports.");
                    return;
                  }
                  localPort++;
                }
              }
            }
            else
            {
              try
              {
                monitorSocket = new SessionSocket(false, 0, 0, 32);
              }
              catch (SocketException e)
              {
                logger.system_out_write("TalteLor Handler: Could not Create Monitor Socket - " + e);
                return;
              }
            }
            monitorSocket.setTracing(false);
          }
          monitorTargets.add(host.trim());
          monitorPorts.add(new Integer(port));
          setDeviceConfig();
          if (isAltSessionMode())
            getTaclSession().resendFullScreen(false, false, false);
          else if (isAclSession())
            getVtaclSession().resendFullScreen(false, false, false);
          else
            getHostSession().resendFullScreen(false, false, false);
          logger.system_out_write("TalteLor Handler: Monitor has been started for " + host + "...");
        }
        else
        {
          logger.send_to_log("TalteLor Handler: Could not Start Monitor - Socket Queue Full");
        }
      }
      else
        logger.send_to_log("TalteLor Handler: Server Not Licensed for Session Monitor, request ingnored");
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in monitorStart() - " + e);
    }
  }

  public void stopMonitor(String host)
  {
    try
    {
      int index = monitorTargets.indexOf(host);
      if (index >= 0)
      {
        // Tell the monitoring host that monitoring has ended.
        StringBuffer buffer = new StringBuffer(12);
        buffer.replace(0, 2, "AA~");
        buffer.replace(3, 5, "000");
        buffer.replace(6, 9, "~16~");
        buffer.replace(10, 10, Integer.toString(2));
        buffer.replace(11, 11, "~");
        DatagramPacket packet = new DatagramPacket(new byte[12], 12);
        packet.setData(buffer.toString().getBytes());
        packet.setLength(12);
        packet.setAddress(InetAddress.getByName(host));
        packet.setPort(((Integer)monitorPorts.get(index)).intValue());
        monitorSocket.send(packet);
        monitorTargets.remove(index);
        monitorPorts.remove(index);
        if (monitorTargets.size() == 0)
        {
          monitorSocket.close();
          monitorSocket = null;
        }
      }
    }
    catch (IOException e)
    {
      logger.system_out_write("TalteLor Handler: IOException in monitorStop() - " + e);
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in monitorStop() - " + e);
    }
  }

  public void stopAllMonitors()
  {
    if (monitorTargets.size() > 0)
    {
      for (int i = monitorTargets.size() - 1; i >= 0; i--)
        stopMonitor((String)monitorTargets.get(i));
      if (monitorSocket != null)
      {
        monitorSocket.close();
        monitorSocket = null;
      }
    }
  }

  private byte[] receivePacket()
    throws IOException, Exception
  {
    DatagramPacket packet = new DatagramPacket(new byte[packetSize], packetSize);
    packet.setLength(packetSize);
    while (true)
    {
      try
      {
        connection.receive(packet);
      }
      catch (IOException e)
      {
        if ((isRetrying()) && (!isTerminatePending()))
        {
          sleep(1000L);
          continue;
        }
        throw e;
      }

      if (packet.getLength() == 5)
      {
        byte[] data = packet.getData();
        String text = new String(data, 0, 5);
        if (text.equals("[int]"))
          return text.getBytes();
      }
      if (isPaused())
      {
        setPaused(false);
        if (isAwaitingAck())
        {
          if (isAltSessionMode())
            getTaclSession().resendFullScreen(false, false, true);
          else if (isAclSession())
            getVtaclSession().resendFullScreen(false, false, true);
          else
            getHostSession().resendFullScreen(false, false, true);
        }
      }
      int port = packet.getPort();
      setLastPort(port);
      if ((isNatDetected()) && (isNatChecked()) && (port > 0) && (getRemotePort() != port))
      {
        logger.send_to_log("NAT TIMEOUT: Device NAT Port changed from " + getRemotePort() + " to " + port);
        setRemotePort(port);
      }
      // The first byte carries the key selector, the rest is cipher text.
      if ((getCipherMode() == 2) && (cipherKey != null))
      {
        try
        {
          byte[] data = packet.getData();
          if (initBlowfishDecipher(buildIvBlock(data[0])))
            return blowfishDecipher.doFinal(data, 1, data.length - 1);
          logger.system_out_write("TalteLor Handler: Could not initialize bfDCipher, returning packet data");
          return data;
        }
        catch (Exception e)
        {
          logger.system_out_write("TalteLor Handler: Exception in packetReceiveBytes() blowfish decryption - " + e);
          return packet.getData();
        }
      }
      if ((getCipherMode() == 3) && (cipherKey != null))
      {
        try
        {
          byte[] data = packet.getData();
          if (initTwofishDecipher(buildKeyBlock(data[0])))
            return twofishDecipher.doFinal(data, 1, data.length - 1);
          logger.system_out_write("TalteLor Handler: Could not initialize tfDCipher, returning packet data");
          return data;
        }
        catch (Exception e)
        {
          logger.system_out_write("TalteLor Handler: Exception in packetReceiveBytes() twofish decryption - " + e);
          return packet.getData();
        }
      }
      return packet.getData();
    }
  }

  private synchronized void sendPacket(byte[] data)
  {
    try
    {
      if (connection.isActive())
      {
        logger.send_to_log("SEND: (" + toFourDigitHex(connection.getPacketNumber()) + ") '" + new String(data) + "'");
        if ((getCipherMode() == 2) && (cipherKey != null))
        {
          try
          {
            byte packetKey = (byte)(connection.getPacketNumber() ^ connection.getPacketKey());
            if (initBlowfishEncipher(buildIvBlock(packetKey)))
            {
              byte[] cipherText = blowfishEncipher.doFinal(data);
              data = new byte[cipherText.length + 1];
              data[0] = packetKey;
              System.arraycopy(cipherText, 0, data, 1, cipherText.length);
            }
            else
            {
              logger.system_out_write("TalteLor Handler: Could not initialize bfECipher, sending unencrypted data");
            }
          }
          catch (Exception e)
          {
            logger.system_out_write("TalteLor Handler: Exception in packetSend() blowfish encryption - " + e);
          }
        }
        else if ((getCipherMode() == 3) && (cipherKey != null))
        {
          try
          {
            byte packetKey = (byte)(connection.getPacketNumber() ^ connection.getPacketKey());
            if (initTwofishEncipher(buildKeyBlock(packetKey)))
            {
              byte[] cipherText = twofishEncipher.doFinal(data);
              data = new byte[cipherText.length + 1];
              data[0] = packetKey;
              System.arraycopy(cipherText, 0, data, 1, cipherText.length);
            }
            else
            {
              logger.system_out_write("TalteLor Handler: Could not initialize tfECipher, sending unencrypted data");
            }
          }
          catch (Exception e)
          {
            logger.system_out_write("TalteLor Handler: Exception in packetSend() twofish encryption - " + e);
          }
        }
        int length = data.length;
        DatagramPacket packet = new DatagramPacket(new byte[length], length);
        packet.setData(data);
        packet.setLength(length);
        packet.setAddress(getRemoteAddress());
        packet.setPort(getRemotePort());
        connection.send(packet);
        // Copy the packet to every monitoring host; drop hosts that fail.
        if (monitorTargets.size() > 0)
        {
          for (int j = monitorTargets.size() - 1; j >= 0; j--)
          {
            try
            {
              packet.setAddress(InetAddress.getByName((String)monitorTargets.get(j)));
              packet.setPort(((Integer)monitorPorts.get(j)).intValue());
              monitorSocket.send(packet);
            }
            catch (IOException e)
            {
              logger.system_out_write("TalteLor Handler: IOException in packetSend()/Monitor - " + e);
              monitorTargets.remove(j);
              monitorPorts.remove(j);
            }
            catch (Exception e)
            {
              logger.system_out_write("TalteLor Handler: Exception in packetSend()/Monitor - " + e);
              monitorTargets.remove(j);
              monitorPorts.remove(j);
            }
          }
          if (monitorTargets.size() == 0)
          {
            monitorSocket.close();
            monitorSocket = null;
          }
        }
      }
      else
      {
        logger.send_to_log("SEND: OUT OF CONTEXT '" + new String(data) + "'");
      }
    }
    catch (IOException e)
    {
      if (!isTerminatePending())
      {
        logger.system_out_write("TalteLor Handler: IOException in packetSend() - " + e);
        setPaused(true);
      }
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in packetSend() - " + e);
    }
  }

  private void sendString(String text)
  {
    sendPacket(text.getBytes());
  }

  private boolean parseCursorPosition(byte[] data)
  {
    try
    {
      if ((data[0] != 65) || (data[1] != 74))
        return false;
      setInputState(5);
      setCursorRow(Integer.parseInt(new String(data, 3, 2), 16));
      setCursorColumn(Integer.parseInt(new String(data, 6, 2), 16));
      return true;
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in parseCursorPosition() - " + e);
    }
    return false;
  }

  private boolean parseAck(byte[] data)
  {
    if ((data[0] == 65) && (data[1] == 65) && (data[3] == 49) && (data[4] == 54))
    {
      setTerminatePending(true);
      return true;
    }
    return false;
  }

  private boolean parseKeyInput(byte[] data)
  {
    try
    {
      if ((data[0] != 65) || (data[1] != 67))
        return false;

      int offset = 0;
      if (data.length > 10)
      {
        int selector = data[10] & 0xFF;
        // Cipher mode 1: the key data is XOR-masked with one byte of the key.
        if ((getCipherMode() == 1) && (selector > 0))
        {
          byte key = getKeyBytes()[selector % blockSize];
          for (int m = 3; m < 9; m++)
            data[m] = (byte)(char)((byte)(char)data[m] & 0xFF ^ key & 0xFF);
        }
      }
      setRealm(new String(data, 3, 6));
      setCharCount(Integer.parseInt(new String(data, 3, 2), 16));
      int interval = Integer.parseInt(new String(data, 5, 2), 16);
      if (interval == 255)
        interval = 0;
      setPollInterval(interval);
      int flags = Integer.parseInt(new String(data, 7, 2), 16);
      setKeyValid((flags & 0x1) > 0);
      setScanning((flags & 0x2) > 0);
      setExitRequested((flags & 0x4) > 0);
      setEventFlag((flags & 0x8) > 0);
      setWarned((flags & 0x10) > 0);
      setInputState(0);

      return true;
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in parseKeyInput() - " + e + " where key data is '" + new String(data) + "'");
    }
    return false;
  }

  private void parseLongData(byte[] data)
  {
    try
    {
      if ((data[0] != 65) || (data[1] != 76))
        return;
      int length = Integer.parseInt(new String(data, 3, 3));
      int offset = 0;
      if (data.length > 8 + length)
      {
        int selector = data[(8 + length)] & 0xFF;
        if ((getCipherMode() == 1) && (selector > 0))
        {
          byte key = getKeyBytes()[selector % blockSize];
          for (int i = 7; i < 7 + length; i++)
            data[i] = (byte)(char)((byte)(char)data[i] & 0xFF ^ key & 0xFF);
        }
      }
      longDataBuffer = longDataBuffer + new String(data, 7, length);
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in parseLongData() - " + e);
    }
  }

  public class TapSpot
  {
    private int id = 0;

    private int rate = 0;

    private int retries = 0;

    private int bottom = 0;

    private String host = "";

    private String hint = "";

    private int flags = 0;

    public TapSpot(int id, int rate, int retries, int bottom, String host, String hint, int flags)
    {
      this.id = id;
      this.rate = rate;
      this.retries = retries;
      this.bottom = bottom;
      this.host = host;
      this.hint = hint;
      this.flags = flags;
    }

    public int getId()
    {
      return id;
    }

    public int getRate()
    {
      return rate;
    }

    public int getRetries()
    {
      return retries;
    }

    public int getBottom()
    {
      return bottom;
    }

    public String getHost()
    {
      return host;
    }

    public String getHint()
    {
      return hint;
    }

    public int getFlags()
    {
      return flags;
    }

    public void setHost(String value)
    {
      host = value;
    }

    public void setHint(String value)
    {
      hint = value;
    }
  }

  public class CaptionVariable
  {
    private int row = 0;
    private int column = 0;
    private String name = "";
    private String value = "";

    public CaptionVariable(int row, int column, String name, String value)
    {
      this.row = row;
      this.column = column;
      this.name = name;
      this.value = value;
    }

    public int getRow()
    {
      return row;
    }

    public String getName()
    {
      return name;
    }

    public String getValue()
    {
      return value;
    }

    public int getColumn()
    {
      return column;
    }

    public void setName(String name)
    {
      this.name = name;
    }

    public void setValue(String value)
    {
      this.value = value;
    }
  }
}
