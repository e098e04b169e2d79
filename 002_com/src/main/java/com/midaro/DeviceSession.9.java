package com.midaro;
import com.ibm.eNetwork.ECL.ECLSession;
import com.taltelor.TCL.TCLSession;
import com.taltelor.VTCL.VTCLSession;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * One thread per device session. Every sender frames its message as "AA~", a three-digit sequence
 * number, a message type between tildes, then '~'-separated fields.
 */
public final class DeviceSession extends Thread {

  private DatagramConnection connection;
  private int retryCount = 0;
  private int protocol = 0;
  private int defaultPort = 1018;
  private InetAddress clientAddress = null;
  private int lastPort = 0;
  private int state = 0;
  private String prompt = "";
  private String clientLocalIp = "";
  private boolean registered = false;
  private boolean authenticated = false;
  private boolean suspended = false;
  private long lastTimeMs;
  private long startTime;
  private boolean hostReady = false;
  private boolean debugEnabled = false;
  private String defaultCode = "12345";
  private boolean traceEnabled = false;
  private boolean sharedSession = false;
  private int retryCount2 = 0;
  private int screenColumns = 0;
  private int flagX = 0;
  private int lastKey = 0;
  private String cursorData = "";
  private int licenseMode = 0;
  private int channelCount = 0;
  private boolean appendSuffix = false;
  private TalteLorLogger logger;
  private String lastSettings = "";
  private TalteLorLogger traceLogger;
  /**
   * Holds the last packet sequence number handed out by nextSequence, so it stays within 1..255
   * after the first call.
   */
  private int portOffset = 0;
  private DatagramConnection handler;
  private String clientId = "";
  private boolean firstScreen = true;
  private int channel = 0;
  private String lastMessage = "";
  private String deviceName = "";
  private int tokenCount = 0;
  private int currentRow = 0;
  private int errorCount2 = 0;
  private String command = "";
  private boolean licenseChecked = false;
  private boolean autoLogon = false;
  private boolean screenDirty = false;
  private int cursorRow = 0;
  private int cursorCol = 0;
  private int keyCount = 0;
  private int counter2 = 0;
  private String deviceModel = "";
  private String espControlFile = "";
  private boolean keepAliveEnabled = true;
  private String realm = "";
  private TalteLorSession connection2;
  private AgentSession agentWorker;
  private SmartBrowserSession sessionWorker;
  private TaclSession altSession;
  private TalteLorHost hostSettings;
  private boolean closing = false;
  private VtaclSession aclHandler;
  private boolean aclSession = false;
  private GroupConfig config;
  private boolean configLoaded = false;
  private String connectionInfo = "";
  private long lastActivity = 0L;
  private SessionTask sessionTask = new SessionTask();
  private boolean monitorActive = false;
  private int monitorBufferSize = 32;
  private int recvCount = 0;
  private Vector listeners;
  private String currentHost = "";
  private String pendingData = "";
  private boolean idleNotified = false;
  private String status = "Starting..";
  private int errorCode = 0;
  private int bufferSize = 0;
  private String machineId = "";
  private int dataPort = 0;
  private int heartbeatSeconds = 120;
  private int heartbeatSeconds2 = 30;
  private String hostName2 = "";
  private String hostLabel = "";
  private int lastStatus = 0;
  private boolean hostConnected = false;
  private long deadline = 0L;
  private String serverVersion = "0";
  private boolean sessionStarted = false;
  private String proxyHost = "";
  private String protocolVersion = "0";
  private String clientVersion2 = "0";
  private String clientVersion = "";
  private boolean restarting = false;
  private byte keyIndex = 0;
  private String remoteHost = "";
  private int depth = 0;
  private int inputMode = 0;
  private String userId = "[unidentified]";
  private String deviceLabel = "";
  private ECLSession eclSession = null;
  private TCLSession tclSession = null;
  private TalteLorHost activeSession;
  private DeviceSession linkedHandler = null;
  /**
   * Static, so this value is shared by every session in the process.
   */
  private static int blockSize = 450;
  private String filePath = "";
  private boolean recording = false;
  private String hostKeyName = "";
  private String lastSent = "";
  private String displayWidth = "";
  private String group = "";
  private String title = "";
  private boolean partnerFlag = false;
  private boolean connectedFlag = false;
  private String credentialType = "";
  private String hostName = "";
  private String displayText = "";
  private String lastError = "";
  private int errorCount = 0;
  private byte[] keyBytes;
  private Cipher blowfishCipher;
  private int blockCount = 0;
  private int cycle = 0;
  private Cipher encryptCipher;
  private Cipher decryptCipher;
  /**
   * The senders treat "*default" (in any case) as the platform charset and fall back to the
   * platform charset when this name is unsupported.
   */
  private String charsetName = "8859_1";
  private String[] recentLines = new String[10];
  private boolean blowfishReady = false;
  private boolean blowfishActive = false;
  private boolean natDetected = false;
  private boolean waiting = false;
  public final static int LEVEL_BLOWFISH = 2;
  /**
   * The values 1, 2 and 4 are the modes that findSession matches on.
   */
  public final static int SHARE_BY_CLIENT_ID = 4;
  public final static int MODE_NONE = 0;
  public final static int SHARE_BY_CLIENT_VERSION = 2;
  public final static int SHARE_BY_LOCAL_IP = 1;
  public final static int MODE_ALTERNATE = 3;
  public final static int DEFAULT_MODE = 1;

  /**
   * Inner class, so each instance belongs to a DeviceSession; newCaptionVariable creates one. The
   * first constructor argument is stored as the row and the second as the column.
   */
  public class CaptionVariable {
    private String name = "";
    private String value = "";
    private int row = 0;
    private int column = 0;

    public CaptionVariable(int xPos, int yPos, String capGroup, String value) {
      this.row = xPos;
      this.column = yPos;
      this.name = capGroup;
      this.value = value;
    }

    public int getRow() {
      return this.row;
    }

    public String getName() {
      return this.name;
    }

    public String getValue() {
      return this.value;
    }

    public int getColumn() {
      return this.column;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setValue(String val) {
      this.value = val;
    }
  }

  /**
   * Inner class created through newTapSpot. The constructor stores its arguments in order, and
   * setName and setValue replace host and hint.
   */
  public class TapSpot {
    private String host = "";
    private String hint = "";
    private int id = 0;
    private int rate = 0;
    private int retries = 0;
    private int bottom = 0;
    private int flags = 0;

    public TapSpot(int id, int seconds, int count, int area, String keys, String hint, int timeoutSeconds) {
      this.id = id;
      this.rate = seconds;
      this.retries = count;
      this.bottom = area;
      this.host = keys;
      this.hint = hint;
      this.flags = timeoutSeconds;
    }

    public int getId() {
      return this.id;
    }

    public int getRate() {
      return this.rate;
    }

    public int getRetries() {
      return this.retries;
    }

    public int getBottom() {
      return this.bottom;
    }

    public String getHost() {
      return this.host;
    }

    public String getHint() {
      return this.hint;
    }

    public int getFlags() {
      return this.flags;
    }

    public void setName(String keys) {
      this.host = keys;
    }

    public void setValue(String hint) {
      this.hint = hint;
    }
  }

  /**
   * Does nothing when isKeepAlive() is false. Any exception is logged and not rethrown, so callers
   * never see a failure.
   */
  public void showTile(int tileID, int mode, boolean makeVisible) {
    try {
      if (!isKeepAlive()) {
        logger.send_to_log("esp_TILE_Show() - Device does not support graphics.");
        return;
      }
      logger.send_to_log("esp_TILE_Show()");
      int pkid = nextSequence();
      String license = LicenseManager.getInstance().getAuthKey();
      // The capacity is only a hint and the buffer starts empty. Each replace starts exactly at
      // the current length, so it appends. A start past the length throws, and a start before it
      // overwrites. The result is 29 characters, e.g. pkid 7, license "ABC", tile 12, mode 3,
      // visible: "AA~007~65~ABC     ~012~003~1~".
      StringBuffer outBuf = new StringBuffer(29);
      outBuf = outBuf.replace(0, 2, "AA~");
      outBuf = outBuf.replace(3, 5,
          StringUtils.right("000" + Integer.toString(pkid), 3));
      outBuf = outBuf.replace(6, 9, "~65~");
      // The license is padded with spaces to fill an eight-character field.
      outBuf = outBuf.replace(10, 17, StringUtils.left(license + "        ", 8));
      outBuf = outBuf.replace(18, 18, "~");
      outBuf = outBuf.replace(19, 21,
          StringUtils.right("000" + Integer.toString(tileID), 3));
      outBuf = outBuf.replace(22, 22, "~");
      outBuf = outBuf.replace(23, 25,
          StringUtils.right("000" + Integer.toString(mode), 3));
      outBuf = outBuf.replace(26, 26, "~");
      if (makeVisible) {
        outBuf = outBuf.replace(27, 27, "1");
      } else {
        outBuf = outBuf.replace(27, 27, "0");
      }
      outBuf = outBuf.replace(28, 28, "~");
      sendString(outBuf.toString());
    } catch (Exception e) {
      logger.system_out_write("TalteLor Handler exception in esp_TILE_Show(): " + e);
    }
  }

  /**
   * Tag "1" is sent for TTS, "3" for LANG, and "2" for any other kind. A LANG request also stores
   * its text in remoteHost.
   */
  public void sendVoiceSupport(String kind, String text) {
    logger.send_to_log("esp_VoiceSupport(" + kind + ", " + text + ")");
    int pkid = 0;
    // "0" = no voice support, "1" = TTS only, "2" = ASR only
    String asrtts = getSessionId();
    String tag = "1";

    if (asrtts.equals("0")) {
      logger.send_to_log("esp_VoiceSupport() This device is not capable of TTS or ASR.");
      return;
    }

    if (!kind.equals("TTS") && !kind.equals("LANG")) {
      if (asrtts.equals("1")) {
        logger.send_to_log("esp_VoiceSupport() This device is not capable of ASR.");
        return;
      }

      tag = "2";
    } else {
      if (asrtts.equals("2")) {
        logger.send_to_log("esp_VoiceSupport() This device is not capable of TTS.");
        return;
      }

      if (kind.equals("LANG")) {
        tag = "3";
        remoteHost = text;
      }
    }

    // The sequence number is drawn only after the capability checks, so rejected calls do not use
    // one up. It must be drawn before the transform, because the same pkid goes into the transform
    // and into the header.
    pkid = nextSequence();

    byte[] inputData;
    byte[] outputData;

    if (charsetName.toLowerCase().equals("*default")) {
      inputData = text.getBytes();
    } else {
      try {
        inputData = text.getBytes(charsetName);
      } catch (UnsupportedEncodingException ue) {
        inputData = text.getBytes();
      }
    }

    if (getTransformMode() == 1) {
      outputData = transformIfEnabled(pkid, inputData);
    } else {
      outputData = inputData;
    }

    // The header is 16 characters, e.g. pkid 9, tag 1, text "Hi": "AA~009~48~1~002~". The payload
    // follows, and a final 0x7e ('~') ends the packet.
    StringBuffer buffer = new StringBuffer(16);
    buffer = buffer.replace(0, 2, "AA~");
    buffer = buffer.replace(3, 5,
        StringUtils.right("000" + Integer.toString(pkid), 3));
    buffer = buffer.replace(6, 9, "~48~");
    buffer = buffer.replace(10, 10, tag);
    buffer = buffer.replace(11, 11, "~");
    buffer = buffer.replace(12, 14,
        StringUtils.right("000" + Integer.toString(text.length()), 3));
    buffer = buffer.replace(15, 15, "~");

    byte[] header = buffer.toString().getBytes();
    byte[] outBytes = new byte[header.length + outputData.length + 1];

    System.arraycopy(header, 0, outBytes, 0, header.length);
    System.arraycopy(outputData, 0, outBytes, header.length, outputData.length);
    outBytes[outBytes.length - 1] = (byte) 0x7e;
    sendPacket(outBytes);
  }

  /**
   * Empty text returns before a sequence number is drawn. The payload is encoded, then
   * space-compressed, then transformed when getTransformMode() is 1. The length field holds the
   * final byte count.
   */
  public void sendXYPrint(int col, int row, String text, int mode) {
    int pkid = 0;
    logger.send_to_log("esp_XYPrint()");
    if (text.length() == 0) {
      logger.send_to_log("This call contains nothing to send to the client.");
      return;
    }
    // mode bit 4: pad the rest of the line with spaces
    if ((mode & 4) == 4) {
      // Padding runs only when the text ends before getBufferSize(), e.g. buffer 80, col 10, five
      // characters gives 65 spaces. It is applied before the reverse-video escapes, so those
      // escapes do not count toward the width.
      if ((col + text.length()) < getBufferSize()) {
        int fillSize = getBufferSize() - (col + text.length());
        text = text + StringUtils.repeat(' ', fillSize);
      }
    }
    // mode bit 2: reverse video
    if ((mode & 2) == 2) {
      text = prefixEscape("[7m") + text + prefixEscape("[0m");
    }

    byte[] inputData;
    byte[] outputData;

    if (charsetName.toLowerCase().equals("*default")) {
      inputData = text.getBytes();
    } else {
      try {
        inputData = text.getBytes(charsetName);
      } catch (UnsupportedEncodingException ue) {
        inputData = text.getBytes();
      }
    }

    pkid = nextSequence();
    outputData = compressSpaces(inputData);

    if (getTransformMode() == 1) {
      outputData = transformIfEnabled(pkid, outputData);
    }

    // The header is 21 characters, e.g. pkid 3, col 5, row 2, 10 bytes: "AA~003~14~05~02~0010~".
    StringBuffer buffer = new StringBuffer(21);
    buffer = buffer.replace(0, 2, "AA~");
    buffer = buffer.replace(3, 5,
        StringUtils.right("000" + Integer.toString(pkid), 3));
    buffer = buffer.replace(6, 9, "~14~");
    // columns above 99 are sent as two hex digits of (column + 100)
    if (col > 99) {
      // Col 100 becomes 200, "C8", and col 155 becomes 255, "FF". The shift makes the first
      // character C..F, so it cannot be mistaken for decimal 00..99. Only columns up to 155 fit in
      // two hex digits.
      int c1 = col + 100;
      String hLen = Integer.toHexString(c1);
      hLen = "  " + hLen.toUpperCase();
      buffer = buffer.replace(10, 11, StringUtils.right(hLen, 2));
    } else {
      buffer = buffer.replace(10, 11,
          StringUtils.right("00" + Integer.toString(col), 2));
    }
    buffer = buffer.replace(12, 12, "~");
    // The row is a two-digit decimal field, and the length is four digits, so one packet carries
    // at most 9999 payload bytes.
    buffer = buffer.replace(13, 14,
        StringUtils.right("00" + Integer.toString(row), 2));
    buffer = buffer.replace(15, 15, "~");
    buffer = buffer.replace(16, 19,
        StringUtils.right("0000" + Integer.toString(outputData.length), 4));
    buffer = buffer.replace(20, 20, "~");

    byte[] header = buffer.toString().getBytes();
    byte[] outBytes = new byte[header.length + outputData.length + 1];

    System.arraycopy(header, 0, outBytes, 0, header.length);
    System.arraycopy(outputData, 0, outBytes, header.length, outputData.length);
    outBytes[outBytes.length - 1] = (byte) 0x7e;
    sendPacket(outBytes);
  }

  /**
   * Same framing as sendXYPrint but with type "28". The packet ends with a region trailer in place
   * of the lone 0x7e.
   */
  public void sendXYPrintC(int col, int row, String text, int mode, int regionRightX, int regionBottomY, int repeat) {
    int pkid = 0;
    logger.send_to_log("esp_XYPrintC()");
    if (text.length() == 0) {
      logger.send_to_log("This call contains nothing to send to the client.");
      return;
    }
    // A single character at the last column of the bottom row, without padding, goes out as a
    // plain XYPrint. That call applies its own reverse-video handling.
    if ((row == regionBottomY) && (col == (regionRightX - 1)) && (text.length() == 1)) {
      if ((mode & 4) != 4) {
        logger.send_to_log("Transforming to XYPrint()");
        sendXYPrint(col, row, text, mode);
        return;
      }
    }
    if ((mode & 4) == 4) {
      if ((col + text.length()) < getBufferSize()) {
        int fillSize = getBufferSize() - (col + text.length());
        text = text + StringUtils.repeat(' ', fillSize);
      }
    }

    if ((mode & 2) == 2) {
      text = prefixEscape("[7m") + text + prefixEscape("[0m");
    }

    byte[] inputData;
    byte[] outputData;

    if (charsetName.toLowerCase().equals("*default")) {
      inputData = text.getBytes();
    } else {
      try {
        inputData = text.getBytes(charsetName);
      } catch (UnsupportedEncodingException ue) {
        inputData = text.getBytes();
      }
    }
    pkid = nextSequence();
    outputData = compressSpaces(inputData);

    if (getTransformMode() == 1) {
      outputData = transformIfEnabled(pkid, outputData);
    }

    StringBuffer buffer = new StringBuffer(21);
    buffer = buffer.replace(0, 2, "AA~");
    buffer = buffer.replace(3, 5,
        StringUtils.right("000" + Integer.toString(pkid), 3));
    buffer = buffer.replace(6, 9, "~28~");

    if (col > 99) {
      int c1 = col + 100;
      String hLen = Integer.toHexString(c1);
      hLen = "  " + hLen.toUpperCase();
      buffer = buffer.replace(10, 11, StringUtils.right(hLen, 2));
    } else {
      buffer = buffer.replace(10, 11,
          StringUtils.right("00" + Integer.toString(col), 2));
    }

    buffer = buffer.replace(12, 12, "~");
    buffer = buffer.replace(13, 14,
        StringUtils.right("00" + Integer.toString(row), 2));
    buffer = buffer.replace(15, 15, "~");
    buffer = buffer.replace(16, 19,
        StringUtils.right("0000" + Integer.toString(outputData.length), 4));
    buffer = buffer.replace(20, 20, "~");
    byte[] header = buffer.toString().getBytes();

    // Trailer fields use the same column encoding as the header. The repeat field is one
    // character, e.g. right 80, bottom 24, repeat 1: "80~24~1~".
    StringBuffer buffer2 = new StringBuffer(8);
    if (regionRightX > 99) {
      int c2 = regionRightX + 100;
      String hX = Integer.toHexString(c2);
      hX = "  " + hX.toUpperCase();
      buffer2 = buffer2.replace(0, 1, StringUtils.right(hX, 2));
    } else {
      buffer2 = buffer2.replace(0, 1,
          StringUtils.right("00" + Integer.toString(regionRightX), 2));
    }
    buffer2 = buffer2.replace(2, 2, "~");
    buffer2 = buffer2.replace(3, 4,
        StringUtils.right("00" + Integer.toString(regionBottomY), 2));
    buffer2 = buffer2.replace(5, 5, "~");
    buffer2 = buffer2.replace(6, 6, StringUtils.right(Integer.toString(repeat), 1));
    buffer2 = buffer2.replace(7, 7, "~");
    // The leading '~' closes the payload field, and the trailer's own last '~' ends the packet.
    byte[] repeats = ("~" + buffer2.toString()).getBytes();

    byte[] outBytes = new byte[header.length + outputData.length + repeats.length];
    System.arraycopy(header, 0, outBytes, 0, header.length);
    System.arraycopy(outputData, 0, outBytes, header.length, outputData.length);
    System.arraycopy(repeats, 0, outBytes, header.length + outputData.length, repeats.length);
    sendPacket(outBytes);
  }

  public char getSelectedChar() {
    if (getCurrentRow() == 0) {
      return '\0';
    } else {
      return (char) getCurrentRow();
    }
  }

  public int getCurrentRow() {
    return currentRow;
  }

  public int getHeartbeatSeconds2() {
    return heartbeatSeconds2;
  }

  public int getCursorRow() {
    return cursorRow;
  }

  private int getCycle() {
    return cycle;
  }

  public int getDataPort() {
    return dataPort;
  }

  public String getFilePath() {
    return filePath;
  }

  public InetAddress getClientAddress() {
    return clientAddress;
  }

  public String getClientLocalIp() {
    return clientLocalIp;
  }

  public int getLastPort() {
    return lastPort;
  }

  public String getClientId() {
    return clientId;
  }

  public String getConnectionMode() {
    if (isHandshakeDone()) {
      return "HW";
    } else {
      return "SL";
    }
  }

  public String getPrompt() {
    return prompt;
  }

  public String getMachineId() {
    return machineId;
  }

  public int getChannel() {
    return channel;
  }

  protected int getChannelCount() {
    return channelCount;
  }

  public int getErrorCode() {
    return errorCode;
  }

  private DatagramConnection getHandler() {
    return handler;
  }

  private String getCurrentHost() {
    return currentHost;
  }

  private String getHostKeyName() {
    return hostKeyName;
  }

  private String getLastSent() {
    return lastSent;
  }

  private String getDisplayWidth() {
    return displayWidth;
  }

  private String getGroup() {
    return group;
  }

  private int getDepth() {
    return depth;
  }

  protected int getInputMode() {
    return inputMode;
  }

  /**
   * A loaded config takes precedence. With no config and none of the four workers present, the
   * placeholder is returned. Otherwise the flags are tested in the order shown.
   */
  public String getSessionDescription() {
    if (config != null) {
      return config.getGroupDescription();
    } else {
      if ((agentWorker == null) && (sessionWorker == null)
          && (connection2 == null) && (altSession == null)) {
        return "[Confirming or Upgrading]";
      }
      if (isWaiting()) {
        return agentWorker.getPendingInput();
      } else if (isClosing()) {
        return sessionWorker.getStatusMessage();
      } else if (isUsingBlowfish()) {
        return altSession.getProgramName();
      } else if (isUsingPlain()) {
        return aclHandler.getDeviceName();
      } else {
        return connection2.getDeviceType();
      }
    }
  }

  public String getClientVersion() {
    return clientVersion;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public String getClientVersion2() {
    return clientVersion2;
  }

  public String getProtocolVersion() {
    return protocolVersion;
  }

  public String getHostLabel() {
    return hostLabel;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public long getDeadline() {
    return deadline;
  }

  public String getStatus() {
    return status;
  }

  public String getUserId() {
    return userId;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public byte getKeyIndex() {
    return keyIndex;
  }

  public String getTitle() {
    return title;
  }

  private String getCredentialType() {
    return credentialType;
  }

  private String getHostName() {
    return hostName;
  }

  private String getDisplayText() {
    return displayText;
  }

  private byte[] getKeyBytes() {
    return keyBytes;
  }

  private boolean isPartnerFlag() {
    return partnerFlag;
  }

  private boolean isConnectedFlag() {
    return connectedFlag;
  }

  private int getTransformMode() {
    return errorCount;
  }

  public String getConnectionInfo() {
    return connectionInfo;
  }

  public long getLastActivity() {
    return lastActivity;
  }

  protected String getCursorData() {
    return cursorData;
  }

  protected int getRetryCount2() {
    return retryCount2;
  }

  public int getLocalPort() {
    return connection.getLocalPort();
  }

  private int getProtocol() {
    return protocol;
  }

  private int getRetryCount() {
    return retryCount;
  }

  public String getCommand() {
    return command;
  }

  public int getErrorCount2() {
    return errorCount2;
  }

  public String getCharsetName() {
    return charsetName;
  }

  public int getHeartbeatSeconds() {
    return heartbeatSeconds;
  }

  public String getRealm() {
    return realm;
  }

  public String getEspControlFile() {
    return espControlFile;
  }

  private int getState() {
    return state;
  }

  public String getLastMessage() {
    return lastMessage;
  }

  public TalteLorLogger getLogger() {
    return logger;
  }

  public String getHostTag() {
    if (lastSettings.length() == 0) {
      lastSettings = getClientLocalIp();
      if (isNatDetected()) {
        lastSettings = getClientAddress().getHostAddress() + "-" + getClientLocalIp();
      }
      if (appendSuffix) {
        lastSettings = getClientLocalIp() + "." + getClientId();
      }
      lastSettings = lastSettings.replace(":", ".");
    }
    return lastSettings;
  }

  public boolean isAppendSuffix() {
    return appendSuffix;
  }

  public String getHostName2() {
    return hostName2;
  }

  // packet sequence number, cycling through 1..255
  private int nextSequence() {
    portOffset++;
    if (portOffset > 255) {
      portOffset = 1;
    }
    return portOffset;
  }

  public int getCursorCol() {
    return cursorCol;
  }

  public int getKeyCount() {
    return keyCount;
  }

  /**
   * The arguments are passed positionally, so the TapSpot getters return them in constructor order
   * whatever these parameter names say.
   */
  public TapSpot newTapSpot(int tapPage, int id, int kind, int order, String targetKey, String label, int pauseTime) {
    return new TapSpot(tapPage, id, kind, order, targetKey, label, pauseTime);
  }

  public ScreenField newScreenField(int mapId, int field, int row, int col, int fillMode, int width, int maxLen, boolean yesNo, String fillChar, String code1, String code2) {
    return new ScreenField(mapId, field, row, col, fillMode, width, maxLen, yesNo, fillChar, code1, code2);
  }

  public CaptionVariable newCaptionVariable(int mapId, int page, String label, String defaultValue) {
    return new CaptionVariable(mapId, page, label, defaultValue);
  }

  public GraphicField newGraphicField(int pageNumber, int fileNumber, int wizardId, int mapId, int xPosition, int yPosition, int x, int y, String fgColor, String bgColor, String mask) {
    return new GraphicField(pageNumber, fileNumber, wizardId, mapId, xPosition, yPosition, x, y, fgColor, bgColor, mask);
  }

  public FieldCapture newFieldCapture(int screenNumber, int section, int fieldId, int colWidth, int rowX, int colY, String capReEx, String jmpPageLabel, String capGroup) {
    return new FieldCapture(screenNumber, section, fieldId, colWidth, rowX, colY, capReEx, jmpPageLabel, capGroup);
  }

  protected DeviceSession getLinkedHandler() {
    return linkedHandler;
  }

  private String getLastError() {
    return lastError;
  }

  private int getMonitorBufferSize() {
    return monitorBufferSize;
  }

  private int getRecvCount() {
    return recvCount;
  }

  /**
   * Uses the same source order as getDeviceSettings and getSessionLogger: closing first, then
   * aclSession, then connection2. The initial empty list is always replaced.
   */
  protected ArrayList getInputList() {
    ArrayList inputList = new ArrayList();
    if (closing) {
      inputList = altSession.getRegexGroups();
    } else if (aclSession) {
      inputList = aclHandler.getMessageList();
    } else {
      inputList = connection2.getMacroList();
    }
    return inputList;
  }

  protected String getDeviceName() {
    return deviceName;
  }

  public int getLastStatus() {
    return lastStatus;
  }

  protected TalteLorHost getDeviceSettings() {
    TalteLorHost settings = null;
    if (closing) {
      settings = altSession.getSessionOptions();
    } else if (aclSession) {
      settings = aclHandler.getKeyboard();
    } else {
      settings = connection2.getSettings();
    }
    return settings;
  }

  /**
   * Depends on getDeviceSettings returning a non-null settings object.
   */
  protected int getInactivityTimeout() {
    return getDeviceSettings().getInactivityTimeout();
  }

  /**
   * Returns null when the selected worker fails to supply a logger.
   */
  protected TalteLorLogger getSessionLogger() {
    TalteLorLogger l = null;
    try {
      if (closing) {
        l = altSession.getLogger();
      } else if (aclSession) {
        l = aclHandler.getLogger();
      } else {
        l = connection2.getLogger();
      }
    } catch (Exception e) {
      // no logger available; null is returned
    }
    return l;
  }

  public int getLicenseMode() {
    return licenseMode;
  }

  protected ArrayList getCaptureList() {
    if (closing) {
      return altSession.getRegexGroups();
    } else if (aclSession) {
      return aclHandler.getMessageList();
    } else {
      return connection2.getMacroList();
    }
  }

  // mode 1: local IP, 2: client version, 4: client id, otherwise prompt
  protected DeviceSession findSession(String sid, int mode) {
    DeviceSession usk = null;
    DeviceSession tmpSession = null;
    try {
      try {
        if (!listeners.isEmpty()) {
          for (int i = 0; i < listeners.size(); i++) {
            tmpSession = (DeviceSession) listeners.elementAt(i);
            if (tmpSession.isAlive()) {
              if (tmpSession.isAwaitingAck()) {
                switch (mode) {
                  case 1:
                    if (tmpSession.getClientLocalIp().equals(sid)) {
                      usk = tmpSession;
                      return usk;
                    }
                    break;
                  case 2:
                    if (tmpSession.getClientVersion().equals(sid)) {
                      usk = tmpSession;
                      return usk;
                    }
                    break;
                  case 4:
                    if (tmpSession.getClientId().equals(sid.toUpperCase())) {
                      usk = tmpSession;
                      return usk;
                    }
                    break;
                  default:
                    if (tmpSession.getPrompt().equals(sid)) {
                      usk = tmpSession;
                      return usk;
                    }
                    break;
                }
              }
            }
          }
        }
      } catch (Exception e) {
        logger.system_out_write("Exception in getShareSession(): " + e);
      }
    } catch (Throwable t) {
      // any other failure yields no session
    }
    return usk;
  }

  public int getCount() {
    return tokenCount;
  }

  public int getCounter2() {
    return counter2;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getLastTime() {
    return lastTimeMs;
  }

  public String getSecondaryName() {
    return secondaryName;
  }

  public String getDeviceLabel() {
    return deviceLabel;
  }

  public TalteLorHost getActiveSession() {
    return activeSession;
  }

  public ECLSession getEclSession() {
    return eclSession;
  }

  public TCLSession getTclSession() {
    return tclSession;
  }

  public VTCLSession getVtclSession() {
    return vtclSession;
  }

  protected int getScreenColumns() {
    return screenColumns;
  }

  protected int getFlagX() {
    return flagX;
  }

  public TalteLorLogger getConnectionLogger() {
    return connection.getLogger();
  }

  public TaclSession getAltSession() {
    return altSession;
  }

  public VtaclSession getAclHandler() {
    return aclHandler;
  }

  public TalteLorSession getConnection2() {
    return connection2;
  }

  /**
   * These packet and byte counters return 0 while no connection is set.
   */
  public long getPacketsSent() {
    if (connection == null) {
      return 0L;
    } else {
      return connection.getPacketsSent();
    }
  }

  public long getPacketsReceived() {
    if (connection == null) {
      return 0L;
    } else {
      return connection.getPacketsReceived();
    }
  }

  public long getBytesSent() {
    if (connection == null) {
      return 0L;
    } else {
      return connection.getBytesSent();
    }
  }

  public long getBytesReceived() {
    if (connection == null) {
      return 0L;
    } else {
      return connection.getBytesReceived();
    }
  }
}
