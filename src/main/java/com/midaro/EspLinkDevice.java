/*
 * Holds one client device's settings. The constructor picks a master instance, records the device
 * IP, and then resets built-in defaults. It then passes itself to DeviceConfigLoader to apply
 * configured overrides, derives a workstation name from the name prefix and the address, and
 * copies the model, screen size and client version from the DeviceSession. Setters always write
 * this instance, but many getters read master, which is the linked handler's device when the
 * session has one. Barcode rules live in parallel vectors indexed by row, and checkBarcodeAllowed
 * returns the row index that the per-row getters take.
 */
package com.midaro;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class contains all the configurable settings for a Device
 *
 */

public final class EspLinkDevice {
	static final String COPYRIGHT = "(c) Copyright 2001-2024 Example Systems Inc. All rights reserved.";

  /**
   * Session this device belongs to. It supplies addresses, model, screen size and the linked
   * handler, and it receives the multi-session, idle and heartbeat values set in
   * initializeDefaults.
   */
  private DeviceSession settings;

  /**
   * Instance that many getters read from. It is this object unless the session's linked handler
   * returns another device. On a linked device, fields read through master therefore reflect the
   * other device, not values set on this one.
   */
  private EspLinkDevice master = null;

  /**
   * Client's local IP as reported by the session. computeWorkstationId parses it as dotted IPv4,
   * or takes the part after the last colon.
   */
  private String deviceIp = "";
  private String workstationId = "";
  private String groupDescription = "";
  private String hostGroup = "Default";
  private String namePrefix = "";
  /**
   * Controls the IPv4 name suffix. Counts 1 to 3 work on the device IP; counts above 3 work on the
   * session's client address with 4 subtracted first; 0 or less adds no suffix.
   */
  private int ipv4SuffixOctets = 3;
  private boolean ipv4UseDecimalSuffix = false;
  private boolean ipv6UseLastHextetSuffix = true;
  /**
   * Placeholder until the constructor copies the session's device model in.
   */
  private String deviceType = "[connecting]";
  /**
   * Raw row count from the session; getTerminalHeight may report one less.
   */
  private int terminalHeight;
  private int terminalWidth;
  private boolean barcodeEnableUndefined;
  private TalteLorLogger logger;
  private String clientVersion;
  private String defaultBarcodeSuffix = "";
  private boolean barcodeEnabled;
  private String defaultBarcodePrefix = "";
  private boolean barcodeFillShortScan = false;
  private boolean barcodeLastFieldEnter = false;

  // alarm settings
  private String alarmHandling = "long";
  private int vtAlarmCol = 0;
  private int vtAlarmRow = 0;
  private char vtAlarmChar = 0;
  private boolean vtAlarmHideId = false;

  // message settings
  private String messageHandlingMethod = "wls";
  private String messageAudible = "short";
  private String popupMessageLocation = "top";

  // barcode type settings, one row per type at the same index in each vector below
  private Vector barTypes;
  private Vector barAllowed;
  private Vector barMinLengths;
  private Vector barMaxLengths;
  private Vector barTrimBegins;
  private Vector barTrimEnds;
  private Vector barUseFirst;
  private Vector barPrefixes;
  private Vector barSuffixes;
  /**
   * Per-row strings returned by getSubFrom2, getSubTo2, getCtlTo2, getTrimSpaces2 and getRegex2;
   * this class only stores them.
   */
  private Vector subFroms;
  private Vector subTos;
  private Vector ctlTos;
  private Vector trimSpaces;
  private Vector regexes;
  /**
   * Parallel call lists read by 1-based position through getCallName, getCallArg and getCallValue,
   * which use this instance's lists rather than master's.
   */
  private Vector callNames;
  private Vector callArgs;
  private Vector callValues;
  private boolean allowConnection = true;
  private boolean displayOia = true;
  private boolean debugOia = false;
  private boolean allowColor = true;
  private boolean autoAddEvolveDeviceAccess = false;
  private boolean autoAddSpeechLink = false;
  /**
   * 0 means no limit; the settings log shows *NOMAX for it.
   */
  private int maxConnections = 0;

  /**
   * Parallel rows for alternate keyboards: device type, terminal type, key and name, searched by
   * findAlternateKeyboard on master.
   */
  private Vector keyboardDevices;
  private Vector keyboardTypes;
  private Vector keyboardKeys;
  private Vector keyboardNames;
  /**
   * Result of the last successful findAlternateKeyboard on this instance; empty until a match is
   * found.
   */
  private String alternateKeyboard = "";
  private String alternateKeyboardName = "";

  private boolean printEnabled = false;
  private boolean printDisplayScreen = false;
  private String printStartId = "";
  private int printStartCol = 0;
  private int printStartRow = 0;
  private String printContinueId = "";
  private String printEndId = "";
  private String printCrlfId = "\\M\\J";
  private String printCompletionAction = "";
  private String printContinueAction = "";
  private String printCancelAction = "";
  private String printDevice = "COM1";
  private long printBaudRate = 9600;
  private int printDataBits = 8;
  private char printParity = 'N';
  private int printStopBits = 1;
  private char printFlowControl = 'H';
  private int printTimeout = 5;
  private boolean printThrottling = false;

  private String startupScript5250 = "";
  private String startupScript3270 = "";
  private String startupScriptVt = "";

	/**
	 * Order matters here. The device IP must be set before computeWorkstationId reads it, and
	 * initializeDefaults must run before that call so the configured name prefix and suffix
	 * options are in place.
	 */
	public EspLinkDevice(DeviceSession passedSettings,
                       TalteLorLogger passedLogger) {

		this.settings = passedSettings;
		this.logger = passedLogger;
		this.master = this;
    // A linked handler makes its device the master; if that handler yields no device, the check
    // below restores this object.
    if (this.settings.getLinkedHandler() != null)
      master = this.settings.getLinkedHandler().getEspLinkDevice();
    if (master == null)
      master = this;

    barTypes = new Vector<Integer>();
    barAllowed = new Vector<Boolean>();
    barMinLengths = new Vector<Integer>();
    barMaxLengths = new Vector<Integer>();
    barTrimBegins = new Vector<Integer>();
    barTrimEnds = new Vector<Integer>();
    barUseFirst = new Vector<Integer>();
    barPrefixes = new Vector<String>();
    barSuffixes = new Vector<String>();
    subFroms = new Vector<String>();
    subTos = new Vector<String>();
    ctlTos = new Vector<String>();
    trimSpaces = new Vector<String>();
    regexes = new Vector<String>();
    callNames = new Vector<String>();
    callArgs = new Vector<String>();
    callValues = new Vector<String>();
    keyboardDevices = new Vector<String>();
    keyboardTypes = new Vector<String>();
    keyboardKeys = new Vector<String>();
    keyboardNames = new Vector<String>();

    logger.send_to_log("EspLinkDevice MACAddress = " + this.settings.getMacAddress());

    // Must precede computeWorkstationId, which builds the name suffix from this address.
    this.setDeviceIp(this.settings.getClientLocalIp());

    // Log Info for Debugging
    if (this.settings.isNatDetected()) {
      logger.send_to_log("EspLinkDevice - Device is behind NAT");
      if (this.settings.isDynamicNatSupport()) {
        logger.send_to_log("EspLinkDevice - Using Public IP " + this.settings.getClientAddress().getHostAddress() + " for Group Selection");
      } else {
        logger.send_to_log("EspLinkDevice - Using Private IP " + this.getDeviceIp() + " for Group Selection");
      }
    } else {
      logger.send_to_log("EspLinkDevice - Using Device IP " + this.getDeviceIp() + " for Group Selection");
    }
    logger.send_to_log("EspLinkDevice - Using Server IP " + this.settings.getServerIp() + " for Group Selection");

    //this gets the defaults
    initializeDefaults();

    // Runs after initializeDefaults so the configured prefix and IPv4/IPv6 options decide the
    // name. An empty result is logged as automatic.
    this.setWorkstationId(this.computeWorkstationId(this.settings.getUsername()));
    if (workstationId.equals(""))
      logger.send_to_log("EspLinkDevice workstationID = [automatic]");
    else
      logger.send_to_log("EspLinkDevice workstationID = " + workstationId);

    this.setDeviceType(this.settings.getDeviceModel());
    logger.send_to_log("EspLinkDevice deviceType = " + this.getDeviceType());

    // Stores the raw rows. The logged value passes through getTerminalHeight and can be one lower
    // when the OIA is shown.
    this.setTerminalHeight(this.settings.getRowCount());
    logger.send_to_log("EspLinkDevice terminalHeight = " + this.getTerminalHeight());
    this.setTerminalWidth(this.settings.getDisplayWidth());
    logger.send_to_log("EspLinkDevice terminalWidth = " + this.getTerminalWidth());
    this.setClientVersion(this.settings.getClientVersion());
    logger.send_to_log("EspLinkDevice clientVersion = " + this.getClientVersion());
	}

	/**
	 * Adds one barcode rule as a new row across all the parallel vectors. The key is barType*1000,
	 * and a rule whose minLength equals maxLength (above 0) adds that length. So type 5 with
	 * lengths 12..12 gets key 5012, while type 5 with 4..20 gets 5000. A later call with an
	 * existing key is only logged, so the first rule for a key wins.
	 */
	protected void addBar2(int barType, boolean allowed, int minLength, int maxLength,
						   int trimBegin, int trimEnd, int useFirst,
						   String prefix, String suffix,
						   String subFrom, String subTo, String ctlTo,
						   String trimSpace, String regex) {
		try {
			// if called more than once with the same type, keep only the first occurrence
			long longKey = barType*1000;
			if (minLength > 0 && minLength == maxLength)
				longKey += minLength; // a fixed length is part of the key
			Long barKey = new Long(longKey);
			Boolean barAllowed2 = new Boolean(allowed);
			Integer barMinLength = new Integer(minLength);
			Integer barMaxLength = new Integer(maxLength);
			Integer barTrimBegin = new Integer(trimBegin);
			Integer barTrimEnd = new Integer(trimEnd);
			Integer barUseFirst1 = new Integer(useFirst);

			// Every vector is appended in the same order so one index stays valid across all of
			// them.
			if (!barTypes.contains(barKey)) {
				barTypes.add(barKey);
				barAllowed.add(barAllowed2);
				barMinLengths.add(barMinLength);
				barMaxLengths.add(barMaxLength);
				barTrimBegins.add(barTrimBegin);
				barTrimEnds.add(barTrimEnd);
				barUseFirst.add(barUseFirst1);
				barPrefixes.add(prefix);
				barSuffixes.add(suffix);
				subFroms.add(subFrom);
				subTos.add(subTo);
				ctlTos.add(ctlTo);
				trimSpaces.add(trimSpace);
				regexes.add(regex);
				logger.send_to_log("EspLinkDevice configureDevice addBar() added " + longKey + ", " + barAllowed2.booleanValue() +
							       ", " + barMinLength.intValue() + ", " + barMaxLength.intValue() +
							       ", " + barTrimBegin.intValue() + ", " + barTrimEnd.intValue() + ", " + barUseFirst1.intValue() +
							       ", '" + prefix + "', '" + suffix + "', '" + subFrom + "', '" + subTo + "', '" + ctlTo + "', '" + trimSpace + "'");
				// A null regex throws here after the row has already been stored; the catch below
				// only logs it.
				if (regex.length() > 0) {
					logger.send_to_log("EspLinkDevice configureDevice addBar() added Regex Value = '" + regex + "'");
				}
			} else {
				logger.send_to_log("EspLinkDevice configureDevice addBar() type " + longKey + " already exists, not added.");
			}
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice addBar() error: " + ex);
		}
	}

	/**
	 * Appends one call entry with no duplicate check, so repeated names create separate rows, read
	 * back by 1-based position.
	 */
	protected void addCall2(String name, String arg, String value) {
		try {
			callNames.add(name);
			callArgs.add(arg);
			callValues.add(value);
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice addCall() error: " + ex);
		}
	}

	/**
	 * No duplicate check: findAlternateKeyboard returns the first matching row, so later rows for
	 * the same pair are never used.
	 */
	protected void addKeyboard2(String passedDevice, String passedType, String passedKey, String passedName) {
	    // adds a row of properties to the Alternate Keyboard support data
		try {
			keyboardDevices.add(passedDevice);
			keyboardTypes.add(passedType);
			keyboardKeys.add(passedKey);
			keyboardNames.add(passedName);
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice addKeyboard() error: " + ex);
		}
	}

	/**
	 * Resets settings to built-in values, then hands this object to DeviceConfigLoader so
	 * configured values replace them. It then logs the effective settings and updates the session
	 * state. The values here replace the field initializers; for example, the print timeout starts
	 * at 10 and short-scan fill at true. Only the barcode and call vectors are cleared; keyboard
	 * rows are left in place.
	 */
	private void initializeDefaults() {
		barTypes.clear();
		barAllowed.clear();
		barMinLengths.clear();
		barMaxLengths.clear();
		barTrimBegins.clear();
		barTrimEnds.clear();
		barUseFirst.clear();
		barPrefixes.clear();
		barSuffixes.clear();
		subFroms.clear();
		subTos.clear();
		ctlTos.clear();
		trimSpaces.clear();
		regexes.clear();
		callNames.clear();
		callArgs.clear();
		callValues.clear();
		setGroupDescription("Base Device Defaults");
		setHostGroup("Default");
		setAllowConnection(true);
		settings.setAllowMultiSessions(true);
		setDisplayOia(true);
		setDebugOia(false);
		setAllowColor(true);
		setAutoAddEvolveDeviceAccess(false);
    setAutoAddSpeechLink(false);
		setNamePrefix("");
    setIpv4SuffixOctets(3);
    setIpv4UseDecimalSuffix(false);
		// Idle timeout and heartbeat are stored on the session, not on this class; they are logged
		// below as backlight and keyboard timeout.
		settings.setIdleTimeout(30);
		settings.setHeartbeatSeconds(120);

		setDefaultBarcodePrefix("");
		setDefaultBarcodeSuffix("");
		setBarcodeFillShortScan(true);
		setBarcodeLastFieldEnter(false);

		setAlarmHandling("long");
    setVtAlarmRow(0);
    setVtAlarmCol(0);
    setVtAlarmChar((char)0);
    setVtAlarmHideId(false);

    setMessageHandlingMethod("popup");
    setPopupMessageLocation("top");
    setMessageAudible("double");

    setMaxConnections(0);

    setPrintEnabled(false);
    setPrintDisplayScreen(false);
    setPrintStartId("");
    setPrintStartCol(0);
    setPrintStartRow(0);
    setPrintContinueId("");
    setPrintEndId("");
    setPrintCrlfId("\\M\\J");
    setPrintCompletionAction("");
    setPrintContinueAction("");
    setPrintCancelAction("");
    setPrintDevice("COM1");
    setPrintBaudRate(9600);
    setPrintDataBits(8);
    setPrintParity('N');
    setPrintStopBits(1);
    setPrintFlowControl('H');
    setPrintTimeout(10);
    setPrintThrottling(false);

    setStartupScript5250("");
    setStartupScript3270("");
    setStartupScriptVt("");

    // apply the configured overrides for these defaults
    DeviceConfigLoader.getInstance().configureDevice(this, this.settings.getDeviceModel(), this.settings.isHandled());

    // Logged after configuration so the log shows effective values. Several getters here read
    // master, so on a linked device those lines show the master's values.
    logger.send_to_log("EspLinkDevice Settings:");
    logger.send_to_log("Group Description = " + this.getGroupDescription());
    logger.send_to_log("Host Group = " + this.getHostGroup());
    logger.send_to_log("Allow Connection = " + this.isAllowConnection());
    if (this.getMaxConnections() == 0)
      logger.send_to_log("Max. Connections = *NOMAX");
    else
      logger.send_to_log("Max. Connections = " + this.getMaxConnections());
    logger.send_to_log("Allow Multi Sessions = " + this.settings.isAllowMultiSessions());
    logger.send_to_log("Display OIA = " + this.isDisplayOia());
    logger.send_to_log("Debug OIA = " + this.isDebugOia());
    logger.send_to_log("Allow Color = " + this.isAllowColor());
    logger.send_to_log("Auto Add Evolve Device Access = " + this.isAutoAddEvolveDeviceAccess());
    logger.send_to_log("Auto Add SpeechLink = " + this.isAutoAddSpeechLink());
    logger.send_to_log("Name Prefix = " + this.getNamePrefix());
		logger.send_to_log("IPv4 Suffix Octets = " + this.getIpv4SuffixOctets());
		logger.send_to_log("IPv4 Use Decimal Suffix = " + this.isIpv4UseDecimalSuffix());
		logger.send_to_log("IPv6 Use Last Hextet as Suffix = " + this.isIpv6UseLastHextetSuffix());
    logger.send_to_log("Backlight Timeout = " + this.settings.getIdleTimeout());
    logger.send_to_log("Keyboard Timeout = " + this.settings.getHeartbeatSeconds());
    logger.send_to_log("Barcode Enable Undefined = " + this.isBarcodeEnableUndefined());
    logger.send_to_log("Barcode Fill Short Scan = " + this.isBarcodeFillShortScan());
    logger.send_to_log("Barcode Last Field Enter = " + this.isBarcodeLastFieldEnter());
    // Passing -1 asks for the device-wide default prefix and suffix rather than a rule row.
    logger.send_to_log("Barcode Prefix = " + this.getBarcodePrefix2(-1));
    logger.send_to_log("Barcode Suffix = " + this.getBarcodeSuffix2(-1));
    logger.send_to_log("Alarm Handling = " + this.getAlarmHandling());
    logger.send_to_log("VT Alarm Row = " + this.getVtAlarmRow());
    logger.send_to_log("VT Alarm Col = " + this.getVtAlarmCol());
    logger.send_to_log("VT Alarm Char = '" + this.getVtAlarmChar() + "'");
    logger.send_to_log("VT Alarm Hide ID = " + this.isVtAlarmHideId());
    logger.send_to_log("Message Handling Method = " + this.getMessageHandlingMethod());
    logger.send_to_log("Pop-up Message Location = " + this.getPopupMessageLocation());
    logger.send_to_log("Message Audible = " + this.getMessageAudible());

    logger.send_to_log("Print Enabled = " + this.isPrintEnabled());
    logger.send_to_log("Print Display Screen = " + this.isPrintDisplayScreen());
    logger.send_to_log("Print Throttling = " + this.isPrintThrottling());
    logger.send_to_log("Print Start ID = " + this.getPrintStartId());
    logger.send_to_log("Print Start Col = " + this.getPrintStartCol());
    logger.send_to_log("Print Start Row = " + this.getPrintStartRow());
    logger.send_to_log("Print Continue ID = " + this.getPrintContinueId());
    logger.send_to_log("Print End ID = " + this.getPrintEndId());
    logger.send_to_log("Print CRLF ID = " + this.getPrintCrlfId());
    logger.send_to_log("Print Completion Action = " + this.getPrintCompletionAction());
    logger.send_to_log("Print Continue Action = " + this.getPrintContinueAction());
    logger.send_to_log("Print Cancel Action = " + this.getPrintCancelAction());
    logger.send_to_log("Print Device = " + this.getPrintDevice());
    logger.send_to_log("Print Baud Rate = " + this.getPrintBaudRate());
    logger.send_to_log("Print Data Bits = " + this.getPrintDataBits());
    logger.send_to_log("Print Parity = " + this.getPrintParity());
    logger.send_to_log("Print Stop Bits = " + this.getPrintStopBits());
    logger.send_to_log("Print Flow Control = " + this.getPrintFlowControl());
    logger.send_to_log("Print Timeout = " + this.getPrintTimeout());

    logger.send_to_log("Startup Script 5250 = '" + this.getStartupScript5250() + "'");
    logger.send_to_log("Startup Script 3270 = '" + this.getStartupScript3270() + "'");
    logger.send_to_log("Startup Script VT = '" + this.getStartupScriptVt() + "'");

    // Session state and device config are updated only after configuration and logging are
    // complete.
    this.settings.setSessionState(1);
    this.settings.setDeviceConfig();
	}

	/**
	 * Builds the workstation name from the trimmed name prefix. An empty prefix gives an empty
	 * name. The prefix [deviceid] gives the session device ID, trimmed and upper-cased, with no
	 * prefix added. Otherwise an address suffix is computed and the prefix is put in front, unless
	 * the prefix is NULL in any letter case, in which case the bare suffix is returned.
	 */
	private String computeWorkstationId(String accountName) {
		String result = "";
		if (!getNamePrefix().equals("")) {
      if (getNamePrefix().equals("[deviceid]")) {
        result = this.getSettings().getDeviceId().trim().toUpperCase();
      } else {
        // Handled sessions only use the IPv6 rule. With the hextet option off, the suffix stays
        // empty and only the prefix remains.
        if (this.settings.isHandled()) {
          if (isIpv6UseLastHextetSuffix()) {
            // just use last hextet of IPv6 address
            int colonPos = getDeviceIp().lastIndexOf(":");
            if (colonPos < getDeviceIp().length()) {
              // use four left-padded digits, in case of something like ::1
              result = StringUtil.right("0000" + getDeviceIp().substring(colonPos + 1), 4);
            } else {
              result = "0000";
            }
          }
        } else {
          // Only a dotted string without spaces is treated as IPv4; anything else gets no suffix.
          boolean containsSpace = (getDeviceIp().indexOf(' ') >= 0);
          boolean containsDot = (getDeviceIp().indexOf('.') >= 0);
          if (!containsSpace && containsDot) {
            int ipv4SuffixOctets = this.getIpv4SuffixOctets();
            if (ipv4SuffixOctets > 0) {
              // Decimal form: getDecimalSuffix gives three digits for the last octet when its type
              // is 1, and six digits for the last two octets otherwise. So counts 2 and 3 both
              // give six digits, and counts 4 and 5 on the client address give six and three
              // digits.
              if (isIpv4UseDecimalSuffix()) {
                //decimal IPV4 suffix
                if (ipv4SuffixOctets > 3) {
                  result = getDecimalSuffix(this.getSettings().getClientAddress().getHostAddress(), ipv4SuffixOctets - 4);
                } else {
                  result = getDecimalSuffix(getDeviceIp(), ipv4SuffixOctets);
                }
              } else {
                //hexadecimal IPV4 suffix
                if (ipv4SuffixOctets > 3) {
                  result = StringUtil.right("0000000000"+Long.toHexString(getLongAddress(this.getSettings().getClientAddress().getHostAddress())), (ipv4SuffixOctets - 4)*2).toUpperCase();
                } else {
                  result = StringUtil.right("0000000000"+Long.toHexString(getLongAddress(getDeviceIp())), ipv4SuffixOctets*2).toUpperCase();
                }
              }
            }
          }
        }
        // A case-insensitive NULL suppresses the prefix, leaving the suffix alone.
        if (!getNamePrefix().toUpperCase().equals("NULL"))
          result = getNamePrefix() + result;
      }
		}
		return result;
	}

	/**
	 * Like the other alarm, message, print and OIA getters, this reads master, not this instance.
	 */
	public String getAlarmHandling() {return master.alarmHandling;}

	/**
	 * Set only by a successful findAlternateKeyboard on this instance.
	 */
	public String getAlternateKeyboard2() {return alternateKeyboard;}

	public String getAlternateKeyboardName() {return alternateKeyboardName;}

	/**
	 * Finds the first keyboard row in master whose device type equals type1 and whose terminal
	 * type equals type2. Any type2 starting with VT is treated as VT, so VT220 matches rows typed
	 * VT. On a match, the key and name are stored on this instance and true is returned. With no
	 * match, the earlier values stay and the result is false. Any exception, such as a null type2,
	 * is logged and reported as false.
	 */
	public boolean findAlternateKeyboard(String type1, String type2) {
		String keyboard;
		String keyboardName;
		try {
      if (type2.startsWith("VT"))
        type2 = "VT";
			logger.send_to_log("EspLinkDevice Looking for Alternate Keyboard for " + type1 + " - " + type2);
			keyboard = "";
			keyboardName = "";
			for (int i = 0; i < master.keyboardDevices.size(); i++) {
				String type1b = (String)master.keyboardDevices.elementAt(i);
				String type2b = (String)master.keyboardTypes.elementAt(i);
				if (type1b.equals(type1) && type2b.equals(type2)) {
					keyboard = (String)master.keyboardKeys.elementAt(i);
					keyboardName = (String)master.keyboardNames.elementAt(i);
					logger.send_to_log("EspLinkDevice Found Alternate Keyboard: " + keyboard + " - " + keyboardName);
					this.setAlternateKeyboard(keyboard);
					this.setAlternateKeyboardName(keyboardName);
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice getAlternateKeyboard() error: " + ex);
			return false;
		}
	}

	/**
	 * pos is a row index from checkBarcodeAllowed, and -1 (no rule matched) returns the default. A
	 * row prefix that is blank after trimming also falls back to the default. An index out of
	 * range is logged and gives the default as well.
	 */
	public String getBarcodePrefix2(int pos) {
		try {
			if (pos == -1)
				return master.defaultBarcodePrefix;
			String barPrefix = (String)master.barPrefixes.elementAt(pos);
			if (barPrefix.trim().length() == 0)
				barPrefix = master.defaultBarcodePrefix;
			return barPrefix;
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice getBarcodePrefix() error: " + ex);
			return master.defaultBarcodePrefix;
		}
	}

	/**
	 * Follows the same rules as getBarcodePrefix2, applied to suffixes.
	 */
	public String getBarcodeSuffix2(int pos) {
		try {
			if (pos == -1)
				return master.defaultBarcodeSuffix;
			String barcodeSuffix = (String)master.barSuffixes.elementAt(pos);
			if (barcodeSuffix.trim().length() == 0)
				barcodeSuffix = master.defaultBarcodeSuffix;
			return barcodeSuffix;
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice getBarcodeSuffix() error: " + ex);
			return master.defaultBarcodeSuffix;
		}
	}

	/**
	 * Positions are 1-based: 1 reads element 0, while 0, negatives or values past the size give an
	 * empty string.
	 */
	public String getCallName(int pos) {
		if (pos > 0 && pos <= callNames.size())
			return (String)callNames.elementAt(pos - 1);
		return "";
	}

	public String getCallArg(int pos) {
		if (pos > 0 && pos <= callArgs.size())
			return (String)callArgs.elementAt(pos - 1);
		return "";
	}

	public String getCallValue(int pos) {
		if (pos > 0 && pos <= callValues.size())
			return (String)callValues.elementAt(pos - 1);
		return "";
	}

	public String getClientVersion() {return this.clientVersion;}

	/**
	 * Any negative row, including -1 for no matching rule, gives an empty string. An index past
	 * the end is logged and also gives empty.
	 */
	public String getCtlTo2(int pos) {
		try {
			String ctlTo="";
			if (pos >= 0)
				ctlTo = (String)master.ctlTos.elementAt(pos);
			return ctlTo;
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice getCtlTo() error: " + ex);
			return "";
		}
	}

	public String getGroupDescription() {
		return groupDescription;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public String getDeviceLabel() {
		return this.settings.getDeviceLabel();
	}

	/**
	 * Needs exactly four dot-separated parts, otherwise it returns empty. Only the last two parts
	 * are parsed, with no range check. Type 1 gives the last octet as three digits (5 becomes
	 * 005); any other type gives the third and fourth octets as six digits (10 and 5 become
	 * 010005). A non-numeric part is logged and gives empty.
	 */
	private String getDecimalSuffix(String passedHostAddress, int ipAddressType) { 
        try {
        	StringTokenizer localStringTokenizer = new StringTokenizer(passedHostAddress, ".");
        	if (localStringTokenizer.countTokens() != 4)
        		return "";
        	localStringTokenizer.nextToken(); //throw away the first one
    		localStringTokenizer.nextToken(); //throw away the second one
    		int b = Integer.parseInt(localStringTokenizer.nextToken());
    		int c = Integer.parseInt(localStringTokenizer.nextToken());
            if (ipAddressType == 1)
            	return StringUtil.right("000"+Integer.toString(c), 3);
            else
            	return StringUtil.right("000"+Integer.toString(b), 3) + StringUtil.right("000"+Integer.toString(c), 3);
        }  catch (Exception ex) {
            logger.system_out_write("EspLinkDevice getDecimalSuffix error: "+ex);
            return "";
        }
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getHostGroup() {
		return hostGroup;
	}

	protected TalteLorLogger getLogger() {return logger;}

	protected DeviceSession getSettings() {return settings;}

	/**
	 * Packs four dot-separated integers into one value by multiplying by 256 at each step. So
	 * parts 1, 2, 3, 4 give 16909060, hex 1020304. A part count other than four, or a non-numeric
	 * part, gives -1; parts are not range-checked.
	 */
	private long getLongAddress(String passedHostAddress) { 
		long result = -1;
		long a, b;
        try {
        	StringTokenizer localStringTokenizer = new StringTokenizer(passedHostAddress, ".");
        	if (localStringTokenizer.countTokens() != 4)
        		return -1;
    		a = Integer.parseInt(localStringTokenizer.nextToken());
    		b = Integer.parseInt(localStringTokenizer.nextToken());
    		long c = Integer.parseInt(localStringTokenizer.nextToken());
    		long d = Integer.parseInt(localStringTokenizer.nextToken());
            result = ((a*256+b)*256+c)*256+d;
  		return result;
        }  catch (Exception ex) {
  		logger.system_out_write("EspLinkDevice getLongAddress error: "+ex);
  		return result;
  		}
	}

	public String getMacAddress() {
		return this.settings.getMacAddress();
	}

	public int getMaxConnections() {return maxConnections;}

	public String getMessageAudible() {return master.messageAudible;}

    public String getPopupMessageLocation() {return master.popupMessageLocation;}

    public String getMessageHandlingMethod() {return master.messageHandlingMethod;}

	/**
	 * Returned trimmed, so surrounding spaces in the configured prefix affect neither the name nor
	 * the [deviceid] and NULL checks.
	 */
	protected String getNamePrefix() {
    return namePrefix.trim();
  }

  protected int getIpv4SuffixOctets() {
    return this.ipv4SuffixOctets;
  }

  /**
   * Print settings are read from master, so a linked device uses the master's printer
   * configuration.
   */
  public String getPrintContinueId() {
    return master.printContinueId;
  }

  public boolean isPrintEnabled() {
    return master.printEnabled;
  }

  public boolean isPrintDisplayScreen() {
    return master.printDisplayScreen;
  }

  public String getPrintStartId() {
    return master.printStartId;
  }

  public int getPrintStartCol() {
    return master.printStartCol;
  }

  public int getPrintStartRow() {
    return master.printStartRow;
  }

  public String getPrintEndId() {
    return master.printEndId;
  }

  public String getPrintCrlfId() {
    return master.printCrlfId;
  }

  public String getPrintCancelAction() {
    return master.printCancelAction;
  }

  public String getPrintCompletionAction() {
    return master.printCompletionAction;
  }

  public String getPrintContinueAction() {
    return master.printContinueAction;
  }

  public String getPrintDevice() {
    return master.printDevice;
  }

  public long getPrintBaudRate() {
    return master.printBaudRate;
  }

  public int getPrintDataBits() {
    return master.printDataBits;
  }

  public char getPrintParity() {
    return master.printParity;
  }

  public int getPrintStopBits() {
    return master.printStopBits;
  }

  public char getPrintFlowControl() {
    return master.printFlowControl;
  }

  public int getPrintTimeout() {
    return master.printTimeout;
  }

  /**
   * Startup scripts are read from this instance, unlike the print settings above.
   */
  public String getStartupScript5250() {return startupScript5250;}

  public String getStartupScript3270() {return startupScript3270;}

  public String getStartupScriptVt() {return startupScriptVt;}

	/**
	 * A negative row returns empty; an index past the end is logged and also returns empty.
	 */
	public String getSubFrom2(int pos) {
		try {
			String subFrom = "";
			if (pos >= 0)
				subFrom = (String)master.subFroms.elementAt(pos);
			return subFrom;
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice getSubFrom() error: " + ex);
			return "";
		}
	}

	public String getSubTo2(int pos) {
		try {
			String subTo="";
			if (pos >= 0)
				subTo = (String)master.subTos.elementAt(pos);
			return subTo;
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice getSubTo() error: " + ex);
			return "";
		}
	}

	public String getTrimSpaces2(int pos) {
		try {
			String trimSpaces2="";
			if (pos >= 0)
				trimSpaces2 = (String)master.trimSpaces.elementAt(pos);
			return trimSpaces2;
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice getTrimSpaces() error: " + ex);
			return "";
		}
	}

	/**
	 * Returns the stored pattern text only; nothing here compiles it or matches against it.
	 */
	public String getRegex2(int pos) {
		try {
			String regex="";
			if (pos >= 0)
				regex = (String)master.regexes.elementAt(pos);
			return regex;
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice getRegex() error: " + ex);
			return "";
		}
	}

  /**
   * When OIA display is on, one row is kept back for it. Two cases keep the full height instead.
   * The first is when the session uses dialogs, has a getConnection2, getAltSession or
   * getAclHandler value present, and its device settings report the OIA visible. The second is
   * when an alternate session exists. In the usual OIA case, a 16-row terminal reports 15.
   */
  public int getTerminalHeight() {
    if (this.isDisplayOia()) {
      if (this.settings.usesDialogs() && (this.settings.getConnection2() != null || this.settings.getAltSession() != null || this.settings.getAclHandler() != null) && this.settings.getDeviceSettings() != null && this.settings.getDeviceSettings().isOiaVisible()) {
    		return terminalHeight;
      } else {
        if (this.settings.getAltSession() != null) {
          return terminalHeight;
        } else {
        	// one row is kept for the OIA
        	return (terminalHeight - 1);
        }
      }
    } else {
    	return terminalHeight;
    }
  }

	public int getTerminalWidth() {
		return terminalWidth;
	}

	/**
	 * Gives 0 when pos is negative; out-of-range rows are logged and also give 0.
	 */
	public int getTrimBegin2(int pos) {
		try {
			Integer trimBegin = new Integer(0);
			if (pos >= 0)
				trimBegin = (Integer)master.barTrimBegins.elementAt(pos);
			return trimBegin.intValue();
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice getTrimBegin() error: " + ex);
			return 0;
		}
	}

	public int getTrimEnd2(int pos) {
		try {
			Integer trimEnd = new Integer(0);;
			if (pos >= 0)
				trimEnd = (Integer)master.barTrimEnds.elementAt(pos);
			return trimEnd.intValue();
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice getTrimEnd() error: " + ex);
			return 0;
		}
	}

	/**
	 * Gives 0 for a negative row; any lookup error is logged and gives 0.
	 */
	public int getUseFirst2(int pos) {
		try {
			Integer useFirst = new Integer(0);
			if (pos >= 0)
				useFirst = (Integer)master.barUseFirst.elementAt(pos);
			return useFirst.intValue();
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice getUseFirst() error: " + ex);
			return 0;
		}
	}

	public int getVtAlarmCol() {return master.vtAlarmCol;}

	public char getVtAlarmChar() {return master.vtAlarmChar;}

	public int getVtAlarmRow() {return master.vtAlarmRow;}

	/**
	 * Computed once in the constructor; an empty value means no name was derived.
	 */
	public String getWorkstationId() {
		return workstationId;
	}

	public boolean isDebugOia() {return master.debugOia;}

	public boolean isAllowColor() {return master.allowColor;}

	public boolean isAllowConnection() {return allowConnection;}

	public boolean isAutoAddEvolveDeviceAccess() {return autoAddEvolveDeviceAccess;}

  public boolean isAutoAddSpeechLink() {return autoAddSpeechLink;}

	/**
	 * Returns the matching rule row when the scan is allowed, -1 when no rule exists but undefined
	 * types are enabled, and -2 when the scan is rejected. A fixed-length key (type*1000+length)
	 * is tried before the type-only key, so type 5 of length 12 checks 5012 and then 5000. The
	 * row's allowed flag and its min and max lengths decide the result, where 0 means no bound. In
	 * the -1 case no length limits apply.
	 */
	public int checkBarcodeAllowed(int passedType, int length) {
		try {
      int rc = 0;
			boolean barcodeEnabledByType = false;
			int min = 0;
			int max = 0;
			// look for a fixed-length entry first, then for the type alone
			Long longKey = new Long((passedType * 1000) + length);
			int pos = master.barTypes.indexOf(longKey);
			if (pos >= 0) {
				barcodeEnabledByType = true;
			} else {
				longKey = new Long(passedType * 1000);
				pos = master.barTypes.indexOf(longKey);
				if (pos >= 0)
					barcodeEnabledByType = true;
			}
			if (barcodeEnabledByType) {
				// A found row can still be disabled by its allowed flag.
				barcodeEnabledByType = (Boolean)master.barAllowed.elementAt(pos);
				min = ((Integer)master.barMinLengths.elementAt(pos)).intValue();
				max = ((Integer)master.barMaxLengths.elementAt(pos)).intValue();
				rc = pos;
			} else {
				barcodeEnabledByType = this.isBarcodeEnableUndefined();
				rc = -1;
			}
			if (barcodeEnabledByType) {
				// Example: a rule with min 8 and max 10 rejects length 12, giving -2.
				if (min > 0 && length < min)
					barcodeEnabledByType = false;
				if (max > 0 && length > max)
					barcodeEnabledByType = false;
			}
			if (barcodeEnabledByType)
				return rc;
			else
				return -2;
		} catch (Exception ex) {
			logger.system_out_write("EspLinkDevice configureDevice isBarcodeAllowed() error: " + ex);
			return -2;
		}
	}

	/**
	 * Reads this instance, unlike the other barcode flags, which read master.
	 */
	public boolean isBarcodeEnabled() {
		return barcodeEnabled;
	}

	public boolean isDisplayOia() {return master.displayOia;}

	protected boolean isBarcodeEnableUndefined() {return master.barcodeEnableUndefined;}

	public boolean isBarcodeFillShortScan() {return master.barcodeFillShortScan;}

	public boolean isBarcodeLastFieldEnter() {return master.barcodeLastFieldEnter;}

	public boolean isIpv4UseDecimalSuffix() {
		return this.ipv4UseDecimalSuffix;
	}

	public boolean isIpv6UseLastHextetSuffix() {
		return this.ipv6UseLastHextetSuffix;
	}

	public boolean isPrintThrottling() {return master.printThrottling;}

	public boolean isVtAlarmHideId() {return master.vtAlarmHideId;}

	/**
	 * Setters write this instance only, so a value read through master on a linked device will not
	 * reflect them.
	 */
	protected void setDebugOia(boolean passedDebugOia) {
		this.debugOia = passedDebugOia;
	}

	protected void setAlarmHandling(String passedAlarmHandling) {
		this.alarmHandling = passedAlarmHandling;
	}

	protected void setAllowColor(boolean passedAllowColor) {
		this.allowColor = passedAllowColor;
	}

	protected void setAllowConnection(boolean passedAllowConnection) {
		this.allowConnection = passedAllowConnection;
	}

	protected void setAutoAddEvolveDeviceAccess(boolean passedAutoAddEvolveDeviceAccess) {
		this.autoAddEvolveDeviceAccess = passedAutoAddEvolveDeviceAccess;
	}

  protected void setAutoAddSpeechLink(boolean passedAutoAddSpeechLink) {
    this.autoAddSpeechLink = passedAutoAddSpeechLink;
  }

	protected void setDefaultBarcodePrefix(String passedBarcodePrefix) {
		this.defaultBarcodePrefix = passedBarcodePrefix;
	}

	private void setAlternateKeyboard(String passedAlternateKeyboard) {
    this.alternateKeyboard = passedAlternateKeyboard;
	}

	private void setAlternateKeyboardName(String passedAlternateKeyboardName) {
    this.alternateKeyboardName = passedAlternateKeyboardName;
	}

	protected void setDefaultBarcodeSuffix(String passedBarcodeSuffix) {
		this.defaultBarcodeSuffix = passedBarcodeSuffix;
	}

	/**
	 * Replaces the list reference only; callArgs and callValues are not touched, and rows are
	 * matched by position across the three lists.
	 */
	protected void setCallNames(Vector passedCallNames) {
		this.callNames = passedCallNames;
	}

	private void setClientVersion(String passedClientVersion) {
		this.clientVersion = passedClientVersion;
	}

	protected void setGroupDescription(String passedGroupDescription) {
		this.groupDescription = passedGroupDescription;
	}

	protected void setBarcodeEnabled(boolean passedBarcodeEnabled) {
		this.barcodeEnabled = passedBarcodeEnabled;
	}

	private void setDeviceIp(String passedDeviceIp) {
		this.deviceIp = passedDeviceIp;
	}

	private void setDeviceType(String passedDeviceType) {
		this.deviceType = passedDeviceType;
	}

	protected void setDisplayOia(boolean passedDisplayOia) {
		this.displayOia = passedDisplayOia;
	}

	protected void setBarcodeEnableUndefined(boolean passedBarcodeEnableUndefined) {
		this.barcodeEnableUndefined = passedBarcodeEnableUndefined;
	}

	protected void setBarcodeFillShortScan(boolean passedBarcodeFillShortScan) {
		this.barcodeFillShortScan = passedBarcodeFillShortScan;
	}

	protected void setHostGroup(String passedHostGroup) {
		this.hostGroup = passedHostGroup;
	}

	protected void setBarcodeLastFieldEnter(boolean passedBarcodeLastFieldEnter) {
		this.barcodeLastFieldEnter = passedBarcodeLastFieldEnter;
	}

	protected void setMaxConnections(int passedMaxConnections) {
		this.maxConnections = passedMaxConnections;
	}

	protected void setMessageAudible(String passedMessageAudible) {
		this.messageAudible = passedMessageAudible;
	}

  protected void setPopupMessageLocation(String passedPopupMessageLocation) {
    this.popupMessageLocation = passedPopupMessageLocation;
  }

	protected void setMessageHandlingMethod(String passedMessageHandlingMethod) {
		this.messageHandlingMethod = passedMessageHandlingMethod;
	}

	protected void setNamePrefix(String passedNamePrefix) {
		this.namePrefix = passedNamePrefix;
	}

  /**
   * Read back directly by computeWorkstationId; see the field for what each range of values does.
   */
  protected void setIpv4SuffixOctets(int passedIpv4SuffixOctets) {
    this.ipv4SuffixOctets = passedIpv4SuffixOctets;
  }

	protected void setIpv4UseDecimalSuffix(boolean passedIpv4UseDecimalSuffix) {
		this.ipv4UseDecimalSuffix = passedIpv4UseDecimalSuffix;
	}

	protected void setIpv6UseLastHextetSuffix(boolean passedIpv6UseLastHextetSuffix) {
		this.ipv6UseLastHextetSuffix = passedIpv6UseLastHextetSuffix;
	}

	protected void setPrintContinueId(String passedPrintContinueId) {
		this.printContinueId = passedPrintContinueId;
	}

	protected void setPrintEnabled(boolean passedPrintEnabled) {
		this.printEnabled = passedPrintEnabled;
	}

  protected void setPrintDisplayScreen(boolean passedPrintDisplayScreen) {
    this.printDisplayScreen = passedPrintDisplayScreen;
  }

	protected void setPrintDataBits(int passedPrintDataBits) {
    this.printDataBits = passedPrintDataBits;
	}

  protected void setPrintStartId(String passedPrintStartId) {
    this.printStartId = passedPrintStartId;
  }

  protected void setPrintStartCol(int passedPrintStartCol) {
    this.printStartCol = passedPrintStartCol;
  }

  protected void setPrintStartRow(int passedPrintStartRow) {
    this.printStartRow = passedPrintStartRow;
  }

  protected void setPrintEndId(String passedPrintEndId) {
    this.printEndId = passedPrintEndId;
  }

  protected void setPrintCrlfId(String passedPrintCrlfId) {
    this.printCrlfId = passedPrintCrlfId;
  }

  protected void setPrintCancelAction(String passedPrintCancelAction) {
    this.printCancelAction = passedPrintCancelAction;
  }

  protected void setPrintCompletionAction(String passedPrintCompletionAction) {
    this.printCompletionAction = passedPrintCompletionAction;
  }

  protected void setPrintContinueAction(String passedPrintContinueAction) {
    this.printContinueAction = passedPrintContinueAction;
  }

  protected void setPrintDevice(String passedPrintDevice) {
    this.printDevice = passedPrintDevice;
  }

  protected void setPrintBaudRate(long passedPrintBaudRate) {
    this.printBaudRate = passedPrintBaudRate;
  }

	protected void setPrintParity(char passedPrintParity) {
	    this.printParity = passedPrintParity;
	}

  protected void setPrintStopBits(int passedPrintStopBits) {
    this.printStopBits = passedPrintStopBits;
  }

  protected void setPrintFlowControl(char passedPrintFlowControl) {
    this.printFlowControl = passedPrintFlowControl;
  }

  protected void setPrintThrottling(boolean passedPrintThrottling) {
    this.printThrottling = passedPrintThrottling;
  }

  protected void setPrintTimeout(int passedPrintTimeout) {
    this.printTimeout = passedPrintTimeout;
  }

  protected void setStartupScript5250(String passedStartupScript5250) {
    this.startupScript5250 = passedStartupScript5250;
  }

  protected void setStartupScript3270(String passedStartupScript3270) {
    this.startupScript3270 = passedStartupScript3270;
  }

  protected void setStartupScriptVt(String passedStartupScriptVt) {
    this.startupScriptVt = passedStartupScriptVt;
  }

	/**
	 * Stores the raw row count; getTerminalHeight applies the OIA adjustment when it is read.
	 */
	public void setTerminalHeight(int passedTerminalHeight) {
		this.terminalHeight = passedTerminalHeight;
	}

	public void setTerminalWidth(int passedTerminalWidth) {
		this.terminalWidth = passedTerminalWidth;
	}

	protected void setVtAlarmCol(int passedVtAlarmCol) {
		this.vtAlarmCol = passedVtAlarmCol;
	}

	protected void setVtAlarmChar(char passedVtAlarmChar) {
		this.vtAlarmChar = passedVtAlarmChar;
	}

	protected void setVtAlarmHideId(boolean passedHideId) {
		this.vtAlarmHideId = passedHideId;
	}

	protected void setVtAlarmRow(int passedVtAlarmRow) {
		this.vtAlarmRow = passedVtAlarmRow;
	}

	/**
	 * Private, because the constructor sets it once from computeWorkstationId.
	 */
	private void setWorkstationId(String passedWorkstationId) {
		this.workstationId = passedWorkstationId;
	}

}
