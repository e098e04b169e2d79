/*
 * Builds the settings for one host session. The constructor asks HostLoader for a host group and
 * uses the single host directly when there is only one; when there are several, it shows a device
 * menu through DeviceSession. It then fetches the chosen host's XML node and parses it in a fixed
 * order: loadHost reads address, port, emulation, size and viewport, and loadHostDetails reads
 * keyboard flags, scripts, host API, emulation properties, alternate keyboards, GUI settings,
 * barcode rules for the EspLinkDevice, session APIs, key mappings and screen recognizers.
 * Emulation properties are only collected during parsing; applyProperties later applies the known
 * ones to fields or the print handler and copies each pair into a caller's Properties. When no
 * host is chosen or loaded, the address field holds a marker such as *EXIT* or *HOST NOT FOUND*
 * instead of a real address.
 */
package com.midaro;

import com.beldara.agent.Reporter;
import com.ibm.eNetwork.ECL.screenreco.ECLSDString;
import com.taltelor.TCL.TCLSDString;
import com.taltelor.VTCL.VTCLSDString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
This class contains the object describing the processing 
parameters of the required host.
**/
public final class TalteLorHost {

	static final String COPYRIGHT = "(c) Copyright 2001-2024 Tallybrook Corporation. All rights reserved.";

	/**
	 * Replaced by the host group's name once a host node is found, or when a selected host cannot
	 * be found or loaded. It stays Default when the group lists no hosts or the menu ends without
	 * a choice.
	 */
	private String group = "Default";
	private String hostName = "";	
	/**
	 * Holds either the configured address or a marker. *NO HOSTS* remains when the group lists no
	 * host. *EXIT* or *HOST MENU TIMEOUT* is set when the menu ends without a choice. *HOST NOT
	 * FOUND* or *HOST NOT LOADED* is set when the chosen entry cannot be fetched or parsed.
	 */
	private String address = "*NO HOSTS*";
	/**
	 * Kept as the raw attribute text, so an absent port attribute leaves an empty string. getPort
	 * may return the device ID instead of this value when TELNET_PORT_FROM_DEVICEID is true.
	 */
	private String port = "";
	/**
	 * Set from the host's emulation attribute, or 5250 when that is empty. Later steps branch on
	 * exact values such as VT-SMARTTE and TESS, and on a VT prefix.
	 */
	private String emulation = "";	// General Emulation Type
	private String size = "";			// Host session display size
	private boolean capsLock = false;		
	private boolean clearField = false;	
	/**
	 * scanOnly and keyboardOnly are integers read from host attributes. loadHostDetails forces
	 * keyboardOnly back to 0 whenever both parse to the same number.
	 */
	private int scanOnly = 0;
	private int keyboardOnly = 0;
	private boolean viewportLocked = false;
	private int lockCol = 0;
	private int lockRow = 0;
	private boolean followCursor = true;
	private String startupScript = "";		// Startup Profile Script	
	private String reconnectScript = "";	// Reconnect Profile Script
	private String tapSpots = ""; 

	private boolean sendRawEscSequence = true;

	private boolean sessionUnicode = false;	// SESSION_UNICODE

	/**
	 * csToUl and convertHi keep the raw property text rather than a boolean, so any value given in
	 * the host entry reaches callers unchanged.
	 */
	private String csToUl = "false";  // CS_TO_UL
	private String convertHi = "none";	// CONVERT_HI

	private boolean autoCheckFe = false;

	/**
	 * logger, session and printHandler are handed in by the constructor. The session must be
	 * stored before selectHostFromMenu runs, and the print handler before the barcode section of
	 * loadHostDetails, since both are read through their getters there.
	 */
	private TalteLorLogger logger;

	private DeviceSession session;
	private EspLinkDevice printHandler;

	/**
	 * propertyNames and propertyValues are parallel lists: index i of each forms one emulation
	 * property. loadHostDetails fills them in document order and applyProperties consumes them in
	 * the same order. Both stay null until loadHostDetails reaches its property section.
	 */
	private ArrayList propertyNames;
	private ArrayList propertyValues;

	/**
	 * Replaced only by a hostapi separator attribute of exactly four characters, the same length
	 * as this default. Any other length, including an absent attribute, keeps the current value.
	 */
	private String hostApiSeparator = "0x7E";	// Separator of HostAPI
	/**
	 * hostApiCol and hostApiRow keep these defaults unless the hostapi element supplies values
	 * that parse as integers.
	 */
	private int hostApiCol = 2;
	private int hostApiRow = 1;
	private boolean hostApiAlwaysDisplay = false;	// Should the HOST API Response screen display always?

	/**
	 * Zero means no timeout. setInactivityTimeout stores only values from 60 to 2073600 and turns
	 * anything else into 0.
	 */
	private int inactivityTimeout = 0;	// Session Inactivity Timeout (seconds)
	private String inactivityScript = ""; // Script for Session Inactivity Timeout

	private String screenPrintScript = "";		// SCREEN_PRINT_SCRIPT
	private String screenPrintDataMod = "B";	// Print Screen Modifier

	/**
	 * Both reject settings are kept as raw property text and default to the string 0.
	 */
	private String rejectScanTooLong = "0";	// REJECT_SCAN_TOO_LONG
	private String rejectWhileInhibited = "0";// REJECT_WHILE_INHIBITED

	/**
	 * Limited by applyProperties to 0 through 4; a value outside that range is stored as 0.
	 */
	private int beepAfterInhibited = 0;	// BEEP_AFTER_INHIBITED
	private String tapCursorMovement = "default";	// TAP_CURSOR_MOVEMENT
	private String tapCursorAction = "";	// TAP_CURSOR_ACTION
	/**
	 * Limited by applyProperties to 0 through 3; a value outside that range is stored as 0.
	 */
	private int tapCursorProximity = 0;		// TAP_CURSOR_PROXIMITY
	private String tapNumbers = "default";			// TAP_NUMBERS
	private int tapNumberMaxValue = 0;		// TAP_NUMBER_MAX_VALUE

	private String autoReset = "default";			// AUTO_RESET
	private boolean avoidDuplicateWsid = true;		// AVOID_DUPLICATE_WSID
	private String truncateWsid = "ending";			// Truncate WSIDs at the beginning or ending
	/**
	 * Limited by applyProperties to 1 through 250; an out-of-range value falls back to 10, the
	 * same as this default.
	 */
	private int maxWsidAttempts = 10;				// Maximum Number of WSID Attempts
	private boolean strictNumericOnly = false;		// STRICT_NUMERIC_ONLY
	private boolean rejectNullChars = true;			// REJECT_NULL_CHARS
	private boolean allowInputNotInField = false;	// ALLOW_INPUT_NOT_IN_FIELD

	/**
	 * Holds false, true, scrub or both. TELNET_PROXY accepts the last three and TESS_PROXY accepts
	 * only true; any other value from either property stores false. Both properties write this one
	 * field, so whichever comes later in the property list wins.
	 */
	private String telnetProxy = "false";			 // TELNET_PROXY and TESS_PROXY
	/**
	 * The four color fields stay -1 until a property parses to a number from 0 to 7. A value
	 * outside that range, or text that is not a number, leaves the field unchanged.
	 */
	private int vtBoldForegroundColor = -1;			 // VT_BOLD_FOREGROUND
	private int vtBoldBackgroundColor = -1;			 // VT_BOLD_BACKGROUND
	private int sessionFixedForegroundColor = -1;	 // SESSION_FIXED_FOREGROUND
	private int sessionFixedBackgroundColor = -1;	 // SESSION_FIXED_BACKGROUND
	private boolean enhancedRleAllowed = false;		 // ENHANCED_RLE_ALLOWED
	/**
	 * Kept within 0 to 100 by applyProperties, which clamps values to the nearer limit.
	 */
	private long telnetInputThrottle = 0;			 // TELNET_INPUT_THROTTLE
	/**
	 * Changed only by a one-character HIDDEN_FIELD_CHAR in the printable range from space through
	 * tilde. A rejected value leaves this field as it was.
	 */
	private char hiddenFieldChar = ' ';				 // HIDDEN_FIELD_CHAR
	/**
	 * When true, getPort tries to use the session's device ID as the port, at every call.
	 */
	private boolean telnetPortFromDeviceId = false;	 // TELNET_PORT_FROM_DEVICEID
	private String shortScanMnemonic = "";			 // SHORT_SCAN_MNEMONIC
	private String sshSmartTiles = "";			 	 // SSH_SMARTTILES

	// Alternate Keyboard Settings
	private ArrayList alternateFromDevice;
	/**
	 * These lists, together with alternateFromDevice above, are parallel. Entry i maps the device
	 * and emulation pair in the two from-lists to the pair in the two to-lists. They are rebuilt
	 * in loadHostDetails and searched by selectAlternateKeyboard.
	 */
	private ArrayList alternateFromEmulation;
	private ArrayList alternateToDevice;
	private ArrayList alternateToEmulation;
	/**
	 * alternateDevice and alternateEmulation hold the result of the last successful
	 * selectAlternateKeyboard call. They keep that result when a later search finds nothing.
	 */
	private String alternateDevice = "";
	private String alternateEmulation = "";

	private boolean screenRecoEnabled = false;
	/**
	 * ScreenRecognizer2 entries in the order their screen elements appear. Screens with no string
	 * children are left out. The list is null until loadHostDetails reaches the recognition
	 * section.
	 */
	private ArrayList screens;

	private boolean guiTapSpots = false;
	private boolean gui5250Fields = false;
	/**
	 * Only 0 to 4 are stored from the fieldsVT GUI setting; anything else, including text that
	 * will not parse, becomes 0.
	 */
	private int vtFieldsMode = 0;
	private boolean oiaVisible = false;
	private boolean colorSchemeGui = false;
	/**
	 * Used as the starting colors until the colorforeground or colorbackground GUI settings
	 * replace them; those settings store the value text without checking it.
	 */
	public static final String DEFAULT_FOREGROUND = "5FBA46";
	public static final String DEFAULT_BACKGROUND = "5C5C5A";
	private String colorForeground = DEFAULT_FOREGROUND;
	private String colorBackground = DEFAULT_BACKGROUND;
	private String backgroundImagePath = "";
	/**
	 * backgroundStyle is kept within 0 to 2 and backgroundOpacity within 0 to 100 by the bgstyle
	 * and bgopacity settings. Out-of-range or unparsable input gives 0 for the style and 100 for
	 * the opacity.
	 */
	private int backgroundStyle = 0;
	private int backgroundOpacity = 100;
	private String networkImagePath = "";

	private boolean trackSshUserId = false;			// TRACK_SSH_USERID
	private boolean sshEnforceKeyboardInteractive = true;	// SSH_ENFORCE_KEYBOARD_INTERACTIVE

	// Session API Constants and Inner Class
	private ArrayList startSessionApis;
	/**
	 * These lists and startSessionApis above are filled by each api element's type attribute.
	 * Entries of any other type are logged and dropped.
	 */
	private ArrayList globalSessionApis;
	private ArrayList endSessionApis;
	/**
	 * These scope names are both the api type attribute values matched in loadHostDetails and the
	 * keys getSessionApis accepts.
	 */
	public static final String SCOPE_START = "start";
	public static final String SCOPE_GLOBAL = "global";
	public static final String SCOPE_END = "end";

	// Logging Levels
	public static final int LEVEL_OFF = 0;
	public static final int LEVEL_LOW = 1;
	public static final int LEVEL_HIGH = 2;	

	// Start Scope/Reconnect Options
	public static final String SCOPE_RECONNECT = "reconnect";
	/**
	 * Besides SCOPE_START, these are names a start_scope attribute may carry. getSessionApis
	 * answers SCOPE_RECONNECT with the start list.
	 */
	public static final String SCOPE_BOTH = "both";

	// Session Key Mappings
	private HashMap sessionKeyMappings;

	// Application Exit Dialog
	private String exitSessionTitle = "Exit Session";
	/**
	 * The four dialog texts are replaced only by non-blank EXIT_SESSION_* properties, and their
	 * getters cut them to a maximum length.
	 */
	private String exitSessionMessage = "Do you want to exit this session?";
	private String exitSessionYes = "Yes";
	private String exitSessionNo = "No";

	//===========================================================================================================================
	//CONSTRUCTOR
	//===========================================================================================================================

	public TalteLorHost(TalteLorLogger logger, DeviceSession session, EspLinkDevice printHandler, String hostGroupName) throws Exception {

		// An exception that escapes the steps below is written out and rethrown to the caller.
		// loadHost and loadHostDetails catch their own exceptions and report failure through their
		// return value instead.
		try {

			// Session and print handler are stored first because the menu and the barcode parsing
			// read them through the getters.
			this.logger = logger;
			setSession(session);
			setPrintHandler(printHandler);

			// Get the host group node from the host loader
			logger.send_to_log("TalteLorHost is getting the Host Group Model for '" + hostGroupName + "' from the Host Loader...");

			// The group model supplies the host names, the caption and the quit flag. A failure
			// here propagates out through the catch below.
			HostLoader.HostGroup hostGroup = HostLoader.getInstance().getHostGroupModel(this.logger, hostGroupName);

			Node hostNode = null;
			// *EXIT* is the starting choice, so a group with no hosts skips both branches below,
			// requests no host node and keeps the *NO HOSTS* address.
			String hostToGet = "*EXIT*";

			// Select model to use to get the host 
			if (hostGroup.getHosts().size() == 1) {
				logger.send_to_log("TalteLorHost found a single host in the Host Group Model");
				// With a single host no menu is shown and its trimmed name is used directly.
				hostToGet = ((String) hostGroup.getHosts().elementAt(0)).trim();
			}
			else
				if (hostGroup.getHosts().size() > 1) {
					logger.send_to_log("TalteLorHost found multiple hosts in the Host Group Model");
					// selectHostFromMenu returns a host name or one of the markers *EXIT* and
					// *HOST MENU TIMEOUT*. In the marker cases it has already set the address
					// itself.
					hostToGet = selectHostFromMenu(hostGroup);
				}		

			// If a host was not selected, skip getting the host node contents...
			if (!hostToGet.equals("*EXIT*") && !hostToGet.equals("*HOST MENU TIMEOUT*")) {
				// Get the host node contents from the host loader
				logger.send_to_log("TalteLorHost is getting the selected Host Node from the Host Loader...");
				// The result is null when the loader has no node for that name; that case is
				// reported below as *HOST NOT FOUND*.
				hostNode = HostLoader.getInstance().getHostNode(this.logger, hostGroup.getName(), hostToGet);
			}

			// Load the host node
			if (hostNode != null) {

				logger.send_to_log("TalteLorHost is loading the selected Host Entry...");

				// Load the model from the XML document supplied
				boolean nodeLoaded = false;

				// The group is set before parsing so that it is in place whether or not the entry
				// loads.
				setGroup(hostGroup.getName());	// always set the group

				// loadHostDetails runs only when loadHost succeeds, because loadHost sets the
				// emulation that setClearField and the screen recognizers read later.
				if(loadHost(hostNode)) {

					logger.send_to_log("TalteLorHost Group = '" + getGroup() + "', Name = '" + getHostName() + "'");
					logger.send_to_log("TalteLorHost Address = " + getAddress() + ", Port = " + getPort(false) + ", Emulation = " + getEmulation());
					logger.send_to_log("TalteLorHost Size = " + getSize() + ", ViewPort Locking = " + isViewportLocked() + ", Lock Col = " + getLockCol() + ", Lock Row = " + getLockRow() + ", Follow Cursor = " + isFollowCursor());

					if(loadHostDetails(hostNode)) {
						logger.send_to_log("TalteLorHost has finished loading the Host Entry");
						nodeLoaded = true;
					}	
				}

				// Valid Host Node Not Found
				if (!nodeLoaded) {
					logger.send_to_log("TalteLorHost could not load the Host Entry '" + hostToGet + "' in the Host Group '" + hostGroup.getName() + "'");
					// A marker address replaces any address loadHost had already stored, so
					// getAddress reports the failed load instead of a partly parsed entry. Group
					// and selected name are kept for messages.
					setAddress("*HOST NOT LOADED*");
					setGroup(hostGroup.getName());
					setHostName(hostToGet);
				}

			}
			else {
				// hostNode will be null when the menu was exited by the user or menu timed out
				if (hostToGet.equals("*EXIT*") || hostToGet.equals("*HOST MENU TIMEOUT*")) {
					// do nothing...
				}
				else {
					logger.send_to_log("TalteLorHost could not find the Host Entry '" + hostToGet + "' in the Host Group '" + hostGroup.getName() + "'");
					// Same marker pattern as a failed load, used for a name the loader could not
					// find.
					setAddress("*HOST NOT FOUND*");
					setGroup(hostGroup.getName());
					setHostName(hostToGet);
				}
			}


		} catch (Exception e) {
			logger.system_out_write("Exception in TalteLorHost constructor: " + e);
			throw e;
		}
	}	

	//===========================================================================================================================
	//PUBLIC METHODS
	//===========================================================================================================================

	public boolean isAllowInputNotInField() {
		return allowInputNotInField;
	}

	/**
	 * Searches the alternate keyboard entries in list order and stores the first match's target in
	 * alternateDevice and alternateEmulation, returning true only on a match. Any emulation
	 * starting with VT is compared as plain VT, so VT220 and VT100 both match a from_emulation of
	 * VT. An exception, such as the lists still being null before loadHostDetails ran, is logged
	 * and the result is false.
	 */
	public boolean selectAlternateKeyboard(String fromDevice, String fromEmulation) {
		if (fromEmulation.startsWith("VT")) fromEmulation = "VT";
		boolean found = false;
		String toDevice = "";
		String toEmulation = "";
		try {
			logger.send_to_log("TalteLorHost Looking for Alternate Keyboard for " + fromDevice+" - " + fromEmulation);
			for (int i = 0; i < alternateFromDevice.size();i++) {
				String afd = (String) alternateFromDevice.get(i);
				String afe = (String) alternateFromEmulation.get(i);
				if (afd.equals(fromDevice) && afe.equals(fromEmulation)) {
					toDevice = (String) alternateToDevice.get(i);
					toEmulation = (String) alternateToEmulation.get(i);
					logger.send_to_log("TalteLorHost Found Alternate Keyboard: " + toDevice+" - " + toEmulation);
					setAlternateDevice(toDevice);
					setAlternateEmulation(toEmulation);
					found = true;
					break;
				}
			}

		} catch (Exception e) {
			logger.system_out_write("TalteLorHost getAlternateKeyboard() error: "+e);
		}
		return found;
	}

	public String getAlternateDevice() {
		return alternateDevice;
	}

	public String getAlternateEmulation() {
		return alternateEmulation;
	}

	public boolean isAutoCheckFe() {
		return this.autoCheckFe;		
	}

	public String getAutoReset() {
		return this.autoReset;
	}

	public int getBeepAfterInhibited() {
		return beepAfterInhibited;
	}

	public String getCsToUl()
	{
		return csToUl;
	}

	public String getConvertHi() {
		return convertHi;
	}

	public EspLinkDevice getPrintHandler()
	{
		return this.printHandler;
	}

	private DeviceSession getSession() {
		return this.session;
	}

	// Application Exit Dialog Methods
	public String getExitSessionTitle() {
		// Each exit-dialog text passes through StringUtil.left with its own limit: 100 for the
		// title, 200 for the message and 50 for each button.
		return StringUtil.left(exitSessionTitle, 100);
	}

	public String getExitSessionMessage() {
		return StringUtil.left(exitSessionMessage, 200);
	}

	public String getExitSessionYes() {
		return StringUtil.left(exitSessionYes, 50);
	}

	public String getExitSessionNo() {
		return StringUtil.left(exitSessionNo, 50);
	}	

	public String getBackgroundImagePath() {
		return backgroundImagePath;
	}

	public int getBackgroundStyle() {
		return backgroundStyle;
	}	

	public int getBackgroundOpacity() {
		return backgroundOpacity;
	}

	public String getColorBackground() {
		return colorBackground;
	}

	public String getColorForeground() {
		return colorForeground;
	}

	public String getNetworkImagePath() {
		return networkImagePath;
	}

	public char getHiddenFieldChar() {
		return this.hiddenFieldChar;
	}

	public String getAddress() {
		return address;
	}

	public String getHostApiSeparator() {
		return hostApiSeparator;
	}

	public boolean isHostApiAlwaysDisplay() {
		return hostApiAlwaysDisplay;
	}	

	public int getHostApiCol() {
		return hostApiCol;
	}

	public int getHostApiRow() {
		return hostApiRow;
	}

	public boolean isCapsLock() {
		return capsLock;
	}

	public boolean isClearField() {
		return clearField;
	}

	public String getEmulation() {
		return emulation;
	}

	public String getGroup() {
		return group;
	}

	public int getKeyboardOnly() {
		return this.keyboardOnly;
	}

	public String getHostName() {
		return hostName;
	}

	// The logging flag controls whether the port override is written to the log.
	public String getPort(boolean logging) {
		// The DeviceID may be used as the Telnet Port when it is in the range of 1-65535
		if (telnetPortFromDeviceId) {
			// This local shadows the port field only inside the block; the final return uses the
			// field.
			int port = 0;
			try {
				// A device ID that is not a whole number throws here, and the configured port is
				// returned instead.
				port = Integer.parseInt(getSession().getDeviceId());
				if (port >= 1 && port <= 65535) {
					if (logging) logger.system_out_write("TalteLorHost getHostPort TELNET PORT FROM DEVICE ID is overriding to Telnet Port " + port);
					// The device ID text itself is returned, not the parsed number. An ID of 00123
					// passes the range test as 123 but comes back as 00123, while an ID of 70000
					// fails the test and the configured port is used.
					return getSession().getDeviceId();	
				}
				else {
					if (logging) logger.system_out_write("TalteLorHost getHostPort DeviceID as Telnet Port is invalid: " + port);
				}
			} catch (Exception e) {
				if (logging) logger.system_out_write("TalteLorHost getHostPort DeviceID could not be converted to a port: " + getSession().getDeviceId());
			}
		}
		return port;
	}

	public int getScanOnly() {
		return this.scanOnly;
	}	

	/**
	 * Returns the stored list itself rather than a copy; it is null until loadHostDetails reaches
	 * the recognition section.
	 */
	public ArrayList getScreens() {
		return screens;
	}	

	public String getStartupScript() {
		return startupScript;
	}

	public String getSize() {
		return size;
	}

	public boolean isSendRawEscSequence() {
		return sendRawEscSequence;
	}

	protected String getReconnectScript() {
		return reconnectScript;
	}

	public String getRejectWhileInhibited() {
		return rejectWhileInhibited;
	}

	public boolean isRejectNullChars() {
		return rejectNullChars;
	}


	public String getRejectScanTooLong() {
		return rejectScanTooLong;
	}


	public String getScreenPrintScript() {
		return screenPrintScript;
	}


	public String getScreenPrintDataMod() {
		return screenPrintDataMod;
	}

	/**
	 * Start and reconnect both map to the start list, and each start entry carries its own
	 * start_scope value. An unknown type gets a new empty list. The three named lists are returned
	 * themselves, not copies, and are null until loadHostDetails creates them.
	 */
	public ArrayList getSessionApis(String type) {
		if (type.equals(SCOPE_START) || type.equals(SCOPE_RECONNECT))
			return startSessionApis;
		else
			if (type.equals(SCOPE_GLOBAL))
				return globalSessionApis;
			else
				if (type.equals(SCOPE_END))
					return endSessionApis;
				else
					return new ArrayList();
	}

	public int getSessionFixedBackgroundColor() {
		return sessionFixedBackgroundColor;
	}

	public int getSessionFixedForegroundColor() {
		return this.sessionFixedForegroundColor;
	}


	public int getInactivityTimeout() {
		return this.inactivityTimeout;
	}	

	public String getInactivityScript() {
		return this.inactivityScript;
	}

	public boolean isSessionUnicode() {
		return sessionUnicode;

	}

	public String getSshSmartTiles() {
		return sshSmartTiles;
	}

	public boolean isStrictNumericOnly() {
		return strictNumericOnly;
	}

	public String getShortScanMnemonic() {
		return shortScanMnemonic;
	}

	public String getTapCursorAction() {
		return tapCursorAction;
	}

	public String getTapCursorMovement() {
		return tapCursorMovement;
	}

	public int getTapCursorProximity() {
		return tapCursorProximity;
	}

	public String getTapNumbers() {
		return tapNumbers;
	}

	public int getTapNumberMaxValue() {
		return tapNumberMaxValue;
	}

	public long getTelnetInputThrottle() {
		return telnetInputThrottle;
	}

	public String getTapSpots() {
		return tapSpots;
	}

	public int getLockCol() {
		return lockCol;
	}

	public boolean isFollowCursor() {
		return followCursor;
	}

	public boolean isViewportLocked() {
		return viewportLocked;
	}	

	public int getLockRow() {
		return this.lockRow;
	}

	public int getVtBoldBackgroundColor() {
		return vtBoldBackgroundColor;
	}

	public int getVtBoldForegroundColor() {
		return vtBoldForegroundColor;
	}

	public boolean isAvoidDuplicateWsid() {
		return this.avoidDuplicateWsid;
	}

	public int getMaxWsidAttempts() {
		return maxWsidAttempts;
	}

	public String getTruncateWsid() {
		return truncateWsid;
	}

	public boolean isEnhancedRleAllowed() {
		return enhancedRleAllowed;
	}	

	public boolean isGuiTapSpots() {
		return guiTapSpots;
	}

	public boolean isGui5250Fields() {
		return gui5250Fields;
	}

	public int getVtFieldsMode() {
		return vtFieldsMode;
	}

	public boolean isSshEnforceKeyboardInteractive() {
		return sshEnforceKeyboardInteractive;
	}

	public boolean isOiaVisible() {
		return oiaVisible;
	}

	public boolean isColorSchemeGui() {
		return colorSchemeGui;
	}

	public String getTelnetProxy() {
		return telnetProxy;
	}

	public boolean isScreenRecoEnabled() {
		return screenRecoEnabled;
	}

	public boolean isTrackSshUserId() {
		return trackSshUserId;
	}

	//===========================================================================================================================
	//PRIVATE METHODS
	//===========================================================================================================================	

	// accepts the list of host names in the host group and displays the menu
	private String selectHostFromMenu(HostLoader.HostGroup hostGroup) {

		// Returns the chosen host name, trimmed, or a marker string that the constructor treats as
		// no selection.
		String host = "";
		getSession().adminMessage("Selecting Host");

		logger.send_to_log("TalteLorHost Creating Host Menu");

		// Create menu, with one item fewer when the quit option is not shown
		int hostGroupMenuHandle = getSession().createMenu(
				0,0, getSession().getScreenColumns()-1, getSession().getRowCount()-1, 
				( hostGroup.isShowQuit() ? hostGroup.getHosts().size() : hostGroup.getHosts().size()-1 ), 
				true,
				hostGroup.getCaption() );

		// Display menu if it was created
		if (hostGroupMenuHandle >= 0) {

			logger.send_to_log("TalteLorHost Adding Items to Host Menu");

			// Add menu items
			int numAdded = 0;
			// Host names are sent to the menu in comma-joined batches. Before a name is added, a
			// batch already longer than 400 characters is flushed along with its item count. For
			// 100-character names the batch reaches 403 characters after four names, so the fifth
			// name starts a new batch and each call carries four names.
			String menuItems = "";
			for (int i = 0;i < hostGroup.getHosts().size(); i++) {

				if (menuItems.length() > 400) {
					getSession().addMenuItem(hostGroupMenuHandle, numAdded, menuItems);
					numAdded = 0;
					menuItems = "";
				}

				if (numAdded > 0) {					
					menuItems = menuItems + "," + ((String)hostGroup.getHosts().get(i)).trim();
				}
				else {
					menuItems = ((String)hostGroup.getHosts().get(i)).trim();
				}				

				numAdded++;
			}

			// Flushes the last partial batch; numAdded is nonzero here whenever the group held at
			// least one name.
			if (numAdded > 0) {
				getSession().addMenuItem(hostGroupMenuHandle, numAdded, menuItems);
			}

			// add quit menu option
			if (hostGroup.isShowQuit()) {
				// The quit item is appended after the hosts, so its option number is one past the
				// last host and falls into the exit branch below.
				getSession().addMenuItem(hostGroupMenuHandle, 1, "Quit Tallybrook");
			}

			logger.send_to_log("TalteLorHost Displaying Host Menu");

			// A voice prompt is sent only when the TTS engine setting is not the string 0 and the
			// current group value is not Select a Host.
			if (!session.getTtsEngine().equals("0") && !getGroup().equals("Select a Host"))
				getSession().sendVoiceSupport("TTS", "Select a host");

			// Wait for user to select an option or time out
			int menuOption = -1;
			int loopGuard = 0;
			// Without a quit option the menu is shown again while the result is 0 or negative, so
			// it ends only with a chosen host or with the -2 forced below. With a quit option a
			// single pass decides.
			do {
				// Each pass waits up to the session timeout, converted from seconds to
				// milliseconds.
				menuOption = getSession().executeMenu(hostGroupMenuHandle, 1,(getSession().getTimeoutSeconds()*1000) );
				logger.send_to_log("TalteLorHost Menu Option = " + menuOption);

				loopGuard++;
				// After 1000 passes the loop is forced out with -2, so a menu that keeps returning
				// at once cannot spin forever.
				if (loopGuard >= 1000) {
					logger.send_to_log("TalteLorHost Host Menu loop exited due to possible spin-out.");
					menuOption = -2; // try to break out of loop
				}

				// A terminated session also forces -2, which ends the loop at the next condition
				// check.
				if (getSession().isTerminated()) {
					logger.send_to_log("TalteLorHost Host Menu loop exited due to terminated session.");
					menuOption = -2;
				}
			}
			while((menuOption != -2 && !hostGroup.isShowQuit() && menuOption <= 0));

			// Valid choices are 1 through the host count. Anything else, including the quit item
			// at count plus one, ends the selection as *EXIT*.
			if (menuOption <= 0 || menuOption > hostGroup.getHosts().size() ) {
				setAddress("*EXIT*");
				host = "*EXIT*";

				// The reported end reason depends on the value. Results below -1, such as the
				// forced -2, report an inactivity timeout unless the session is terminated. -1, 0
				// and numbers above the host count report a cancel. For three hosts with quit
				// shown, choosing item 4 reports Host Menu Cancelled.
				if (menuOption != -1 &&
						menuOption != 0 &&
						menuOption <= hostGroup.getHosts().size() ) {
					if (!getSession().isTerminated()) Reporter.getInstance().sendSessionEnd(session.getSessionId(), session.getDeviceId(), session.getDeviceModel(), "Host Menu Inactivity Timeout");
				} else {
					logger.send_to_log("TalteLorHost Host selection canceled by user");
					Reporter.getInstance().sendSessionEnd(session.getSessionId(), session.getDeviceId(), session.getDeviceModel(), "Host Menu Cancelled");
				}
			}
			else {   
				// Menu options are 1-based, so option 1 picks the first name in the group list.
				host = ((String)hostGroup.getHosts().get(menuOption - 1)).trim();
			}	   		 
		}
		else {
			// When createMenu returns a negative handle nothing is displayed; the session end is
			// reported and the timeout marker returned.
			Reporter.getInstance().sendSessionEnd(session.getSessionId(), session.getDeviceId(), session.getDeviceModel(), "Host Menu Timeout");			
			// Abnormal Menu Timeout
			setAddress("*HOST MENU TIMEOUT*");
			host = "*HOST MENU TIMEOUT*";	
			logger.send_to_log("TalteLorHost Host Menu Create Timeout.");
		}

		return host;
	}

	/**
	 * Reads the host element's own text as the host name, its address, port, emulation and size
	 * attributes, and an optional viewport element. Returns false when anything throws, for
	 * example when the host element's first child has no text value. Fields set before the failure
	 * keep their new values.
	 */
	private boolean loadHost(Node node) {

		boolean success = false;

		try {
			Element viewportNode = null;

			// Determine host's name
			String tmpValue = "";		    
			// DOM getAttribute returns an empty string for a missing attribute. That is why the
			// empty checks below stand for absent settings, and why integer parses of missing
			// values throw and are ignored. The viewport lookup takes the first matching
			// descendant, or null when there is none.
			Element tmpNode = (Element)node;

			// Grab viewport node to see if this host node has viewport locking details
			viewportNode = (Element)tmpNode.getElementsByTagName("viewport").item(0);

			// Get the host node's text
			tmpValue = node.getFirstChild().getNodeValue().trim();

			// Parse value to set various internal elements
			setHostName(tmpValue);

			//Setup address
			setAddress(tmpNode.getAttribute("address"));
			// The port is stored unparsed; any text the attribute holds is kept as it is.
			setPort(tmpNode.getAttribute("port"));
			setEmulation( tmpNode.getAttribute("emulation") );
			// An empty emulation becomes 5250 and an empty size becomes 24x80. Nonempty values are
			// taken as written, without checking.
			if (getEmulation().length() == 0 ) 
				setEmulation("5250");

			// Default size if not determined
			setSize( tmpNode.getAttribute("size") );
			if (getSize().length() == 0 ) 
				setSize("24x80");
			
			// Add viewport lock information if present
			if (viewportNode != null) {

				// Check locked attribute
				tmpValue = viewportNode.getAttribute("locked");
				try {
					// Each viewport attribute is applied on its own. locked is true only for the
					// exact text true, and col and row keep their current values when missing or
					// not numeric.
					setViewportLocked(tmpValue.equals("true"));
				}
				catch (Exception e) {
				}	    			

				tmpValue = viewportNode.getAttribute("col");
				try {
					setLockCol(Integer.valueOf(tmpValue));
				}
				catch (Exception e) {
				}	    			

				tmpValue = viewportNode.getAttribute("row");
				try {
					setLockRow(Integer.valueOf(tmpValue));
				}
				catch (Exception e) {
				}	    			

				// Because a missing attribute reads as an empty string, a viewport element without
				// follow_cursor turns the default true into false. Without any viewport element
				// the default stays.
				tmpValue = viewportNode.getAttribute("follow_cursor");
				try {
					setFollowCursor(tmpValue.equals("true"));
				}
				catch (Exception e) {
				}	    								

			}

			success = true;
		}
		catch (Exception e) {
			logger.system_out_write("Exception in TalteLorHostLoader.setupHost(): " + e);
		}

		return success;
	}

	/**
	 * Parses everything below the host element in sections, each writing its own fields or feeding
	 * the print handler and new ScreenRecognizer2 objects. Small values are read in per-attribute
	 * try blocks, so a bad number leaves that field at its default and parsing goes on. Any throw
	 * outside those blocks ends the whole method through the outer catch, which returns false and
	 * leaves the later sections unparsed. An empty string or reformat element child is one such
	 * throw, since its text is read without a guard.
	 */
	private boolean loadHostDetails(Node node) {

		boolean success = false;

		try {
			String tmpValue = "";
			String tmpTransValue = "";
			Element tmpNode = (Element)node;

			// Load script and reconnect script nodes
			Element startupScriptNode = (Element)tmpNode.getElementsByTagName("script").item(0);
			// getElementsByTagName searches every descendant in document order. item(0) is
			// therefore the first element with that tag anywhere under the host, possibly nested
			// inside another section, and it is null when there is none.
			Element reconnectScriptNode = (Element)tmpNode.getElementsByTagName("reconnect_action").item(0);

			// HOSTAPI node
			Element hostApiNode = (Element)tmpNode.getElementsByTagName("hostapi").item(0);

			// Capslock Setting
			tmpValue = tmpNode.getAttribute("caps_lock");
			// Boolean attributes here are true only for the exact lower-case text true; anything
			// else, including an absent attribute, gives false.
			try {
				setCapsLock(tmpValue.equals("true"));
			}
			catch (Exception e) {}		

			// Clear Field by Default Setting
			tmpValue = tmpNode.getAttribute("clear_field");
			try {
				setClearField(tmpValue.equals("true"));
			}
			catch (Exception e) {}


			// Scan Only
			tmpValue = tmpNode.getAttribute("scan_only");
			try {
				setScanOnly(Integer.valueOf(tmpValue));
			}
			catch (Exception e) {
			}	

			// Keyboard Only
			tmpValue = tmpNode.getAttribute("keyboard_only");
			// The equality check runs only when keyboard_only parses. With scan_only and
			// keyboard_only both 1, keyboardOnly ends as 0 while scanOnly stays 1.
			try {
				setKeyboardOnly(Integer.valueOf(tmpValue));
				// Check to make sure scan and keyboard are not the same and, if they are, reset to neither.
				if (getScanOnly() == this.getKeyboardOnly()) {
					setKeyboardOnly(0);
				}
			}
			catch (Exception e) {
			}

			logger.send_to_log("TalteLorHost Caps Lock = " + isCapsLock() + ", Clear Field on Data Entry = " + isClearField() + ", Scan Only = " + getScanOnly() + ", Keyboard Only = " + getKeyboardOnly());			


			// Script texts come from the element's first child, trimmed. An element with no text
			// child throws inside the try, and the script stays empty.
			if(startupScriptNode != null){	// check for null, and leave empty string for no script
				try {
					// free up space b/n </script> and the first command script
					tmpValue = startupScriptNode.getFirstChild().getNodeValue().trim();

					setStartupScript(tmpValue);
				}
				catch (Exception e1) {	}
			}
			logger.send_to_log("TalteLorHost Startup Script = '" + getStartupScript() + "'");	


			if(reconnectScriptNode != null){	// check for null, and leave empty string for no script
				try {
					// free up space b/n </reconnect_action> and the first command script
					tmpValue = reconnectScriptNode.getFirstChild().getNodeValue().trim();

					setReconnectScript(tmpValue);
				}
				catch (Exception e1) {	}
			}
			logger.send_to_log("TalteLorHost Reconnect Script = '" + getReconnectScript() + "'");	


			// Get Tap Spots information
			Element tapSpotsNode = (Element)tmpNode.getElementsByTagName("tap_spots").item(0);

			// Tap spot data is stored as one trimmed string, in the same way as the scripts.
			if(tapSpotsNode != null){	// check for null, and leave empty string for no script
				try {
					// free up space b/n </tap_spots> and the first tap spot data
					tmpValue = tapSpotsNode.getFirstChild().getNodeValue().trim();

					setTapSpots(tmpValue);
				}
				catch (Exception e1) {	}
			}
			logger.send_to_log("TalteLorHost Tap Spots Collection = '" + getTapSpots() + "'");


			// Process Host API Data
			if (hostApiNode != null) {
				// Get HostAPI Separator
				tmpValue = hostApiNode.getAttribute("separator");
				if (tmpValue.length() == 4) setHostApiSeparator(tmpValue);

				// Get Col
				tmpValue = hostApiNode.getAttribute("col");
				try {
					setHostApiCol(Integer.valueOf(tmpValue));
				}
				catch (Exception e) {
				}	

				// Get Row
				tmpValue = hostApiNode.getAttribute("row");
				try {
					setHostApiRow(Integer.valueOf(tmpValue));
				}
				catch (Exception e) {
				}	

				// Get always show flag
				tmpValue = hostApiNode.getAttribute("always_display");
				try {
					setHostApiAlwaysDisplay(tmpValue.equals("true"));
				}
				catch (Exception e) {
				}						
			}
			logger.send_to_log("TalteLorHost HostAPI Separator = '" + getHostApiSeparator() + "', Col = " + getHostApiCol()  + ", Row = "  + getHostApiRow() + ", Show Screen = "  + isHostApiAlwaysDisplay());						

			//==================================================================================================================
			// Emulation Properties Processing
			propertyNames = new ArrayList();
			propertyValues = new ArrayList();

			NodeList propertyNodes = tmpNode.getElementsByTagName("property");

			if(propertyNodes.getLength() > 0) {
				for(int i = 0; i < propertyNodes.getLength(); i++) {
					Element propNode = (Element)propertyNodes.item(i);
					String propName = propNode.getAttribute("constant");
					String propValue = propNode.getAttribute("value");

					// Since getAttribute gives an empty string for a missing attribute, the length
					// tests are what skip an entry lacking a constant or a value. Such entries are
					// dropped without a log line.
					if (propName != null && propValue != null && propName.length() > 0 && propValue.length() > 0) {						
						// A duplicate constant is kept as a separate entry. applyProperties
						// handles the entries in order, so the later value is the one left in the
						// Properties.
						propertyNames.add(propName);
						propertyValues.add(propValue);
						logger.send_to_log("TalteLorHost Emulation Property '" + propName + "' = '" + propValue + "'");
					}
				}
			}
			// End of Emulation Properties Processing
			//==================================================================================================================


			//==================================================================================================================
			// Alternate Keyboard Processing
			this.alternateFromDevice = new ArrayList();
			// Keyboard entries are added without checking for empty attributes. All four lists
			// grow together, so their indexes stay aligned for selectAlternateKeyboard.
			this.alternateFromEmulation = new ArrayList();
			this.alternateToDevice = new ArrayList();
			this.alternateToEmulation = new ArrayList();

			String fromDevice = "";
			String fromEmulation = "";
			String toDevice = "";
			String toEmulation = "";

			NodeList alternateDevices = tmpNode.getElementsByTagName("keyboard");

			if(alternateDevices.getLength() > 0) {
				for(int i = 0; i < alternateDevices.getLength(); i++) {
					Element altdevNode = (Element)alternateDevices.item(i);
					fromDevice = altdevNode.getAttribute("from_device");
					fromEmulation = altdevNode.getAttribute("from_emulation");
					toDevice = altdevNode.getAttribute("to_device");
					toEmulation = altdevNode.getAttribute("to_emulation");

					alternateFromDevice.add(fromDevice);
					alternateFromEmulation.add(fromEmulation);
					alternateToDevice.add(toDevice);
					alternateToEmulation.add(toEmulation);

					logger.send_to_log("TalteLorHost Alternate Keyboard From '" + fromDevice +" - " +fromEmulation+ "' to '" + toDevice +" - " +toEmulation+ "'");
				}
			}
			// End of Alternate Keyboard Processing
			//==================================================================================================================			


			//==================================================================================================================
			// GUI Setup and Telnet Session Processing
			NodeList guiParamNodes = tmpNode.getElementsByTagName("gui_telnet");
			// Each gui_telnet element names one setting through constant and value. Unknown
			// constants are logged as invalid and change nothing, and a later element with the
			// same constant overrides an earlier one.
			if(guiParamNodes.getLength() > 0) {
				for(int i = 0; i < guiParamNodes.getLength(); i++) {
					Element guiParamNode = (Element)guiParamNodes.item(i);
					String constant = guiParamNode.getAttribute("constant");
					String value = guiParamNode.getAttribute("value");

					// An entry is skipped silently unless both constant and value are nonempty.
					if (constant != null && value != null && constant.length() > 0 && value.length() > 0) {
						if (constant.equals("tapspots")) {
							setGuiTapSpots(value.equals("true"));
							logger.send_to_log("TalteLorHost GUI Telnet Setting '" + constant + "' = '" + value + "'");
						}

						else if (constant.equals("fields5250")) {
							setGui5250Fields(value.equals("true"));
							logger.send_to_log("TalteLorHost GUI Telnet Setting '" + constant + "' = '" + value + "'");
						}

						// field mode
						else if (constant.equals("fieldsVT")) {
							int mode = 0;
							try {
								mode = Integer.valueOf(value);
							}
							catch (Exception e) {
							}	
							// Out-of-range numbers get the same fallback as unparsable text, so a
							// fieldsVT of 7 or abc stores 0.
							if (mode < 0 || mode > 4) mode = 0;
							setVtFieldsMode(mode);
							logger.send_to_log("TalteLorHost GUI Telnet Setting '" + constant + "' = '" + mode + "'");
						}					

						else if (constant.equals("oia")) {
							setOiaVisible(value.equals("true"));
							logger.send_to_log("TalteLorHost GUI Telnet Setting '" + constant + "' = '" + value + "'");
						}

						else if (constant.equals("colorscheme")) {
							// The color scheme flag is set only for the value gui; any other value
							// clears it.
							setColorSchemeGui(value.equals("gui"));
							logger.send_to_log("TalteLorHost GUI Telnet Setting '" + constant + "' = '" + value + "'");
						}

						else if (constant.equals("colorforeground")) {
							setColorForeground(value);
							logger.send_to_log("TalteLorHost GUI Telnet Setting '" + constant + "' = '" + value + "'");
						}
						else if (constant.equals("colorbackground")) {
							setColorBackground(value);
							logger.send_to_log("TalteLorHost GUI Telnet Setting '" + constant + "' = '" + value + "'");
						}
						else if (constant.equals("bgfilename")) {
							setBackgroundImagePath(value);
							logger.send_to_log("TalteLorHost GUI Telnet Setting '" + constant + "' = '" + value + "'");
						}
						else if (constant.equals("bgopacity")) {
							int opacity = 100;
							try {
								opacity = Integer.valueOf(value);
							}
							catch (Exception e) {
							}
							// An opacity of 150 or -1 becomes 100, the same result as unparsable
							// text.
							if (opacity < 0 || opacity > 100) opacity = 100;
							setBackgroundOpacity(opacity);
							logger.send_to_log("TalteLorHost GUI Telnet Setting '" + constant + "' = '" + opacity + "'");
						}
						else if (constant.equals("bgstyle")) {
							int style = 0;
							try {
								style = Integer.valueOf(value);
							}
							catch (Exception e) {
							}	
							// A bgstyle of 3 or -1 becomes 0, the same result as unparsable text.
							if (style < 0 || style > 2) style = 0;
							setBackgroundStyle(style);
							logger.send_to_log("TalteLorHost GUI Telnet Setting '" + constant + "' = '" + style + "'");
						}
						else if (constant.equals("networkimagepathserver")) {
							setNetworkImagePath(value);
							logger.send_to_log("TalteLorHost GUI Telnet Setting '" + constant + "' = '" + value + "'");
						}

						else {
							logger.send_to_log("TalteLorHost INVALID GUI Telnet Setting '" + constant + "' = '" + value + "'");
						}
					}
				}
			}
			// End of GUI Processing
			//==================================================================================================================	



			//==================================================================================================================
			// Host Settings Processing
			// Set the Default Barcode Prefix and Suffix as well if they have not already been set.
			NodeList prefixNodes = tmpNode.getElementsByTagName("barcode_prefix");
			String prefix = "";
			String suffix = "";
			try {
				// The prefix is taken only when exactly one barcode_prefix element exists; zero or
				// several are ignored. The text is not trimmed. It becomes the handler default
				// only when the handler's getBarcodePrefix2(-1) returns an empty string. The
				// suffix below follows the same rule with getBarcodeSuffix2(-1).
				if (prefixNodes.getLength() == 1) {
					prefix = prefixNodes.item(0).getFirstChild().getNodeValue();
					if (prefix.length() > 0 && this.getPrintHandler().getBarcodePrefix2(-1).length() == 0) {
						this.getPrintHandler().setDefaultBarcodePrefix(prefix);
						logger.send_to_log("TalteLorHost Barcode Prefix '" + prefix+ "'");
					}
				}
			}
			catch (Exception e) {
			}

			NodeList suffixNodes = tmpNode.getElementsByTagName("barcode_suffix");
			try {
				if (suffixNodes.getLength() == 1) {
					suffix = suffixNodes.item(0).getFirstChild().getNodeValue();
					if (suffix.length() > 0 && this.getPrintHandler().getBarcodeSuffix2(-1).length() == 0) {
						this.getPrintHandler().setDefaultBarcodeSuffix(suffix);
						logger.send_to_log("TalteLorHost Barcode Suffix '" + suffix + "'");
					}
				}
			}
			catch (Exception e) {
			}			

			NodeList fillShortScanNodes = tmpNode.getElementsByTagName("fill_short_scan");
			try {
				if (fillShortScanNodes.getLength() == 1) {
					// These flags can only be switched on here; text other than true leaves the
					// handler's setting untouched rather than clearing it.
					if (fillShortScanNodes.item(0).getFirstChild().getNodeValue().equals("true")) {
						this.getPrintHandler().setBarcodeFillShortScan(true);
						logger.send_to_log("TalteLorHost Barcode Field Exit on Short Scan = true");
					}
				}
			}
			catch (Exception e) {
			}			

			NodeList lastFieldEnterNodes = tmpNode.getElementsByTagName("last_field_enter");
			try {
				if (lastFieldEnterNodes.getLength() == 1) {
					if (lastFieldEnterNodes.item(0).getFirstChild().getNodeValue().equals("true")) {
						this.getPrintHandler().setBarcodeLastFieldEnter(true);
						logger.send_to_log("TalteLorHost Barcode Enter on Last Field = true");
					}
				}
			}
			catch (Exception e) {
			}			

			// Host Barcode Settings block start
			NodeList barcodesNodes = tmpNode.getElementsByTagName("barcodes");
			// Only the first barcodes element is used, but getElementsByTagName on it also
			// collects barcode elements at any depth below it.
			if (barcodesNodes.getLength() > 0) {
				Element barcodesNode = (Element)barcodesNodes.item(0);

				String barcodeEnableUndefined = barcodesNode.getAttribute("enable_undefined");
				if (barcodeEnableUndefined.equals("true")) {
					this.getPrintHandler().setBarcodeEnableUndefined(true);
					logger.send_to_log("TalteLorHost Barcode Enable Undefined Barcodes = true");
				}					

				NodeList barcodeNodes = barcodesNode.getElementsByTagName("barcode");
				if (barcodeNodes.getLength() > 0) {
					for (int i = 0; i < barcodeNodes.getLength(); i++) {
						Element barcodeNode = (Element)barcodeNodes.item(i);

						// type is parsed without its own try, so a missing or non-numeric type
						// ends loadHostDetails through the outer catch. Barcodes already handed to
						// the print handler stay there.
						int type = Integer.valueOf(barcodeNode.getAttribute("type"));

						// Store barcode type attributes in temporary holding area
						boolean decode = barcodeNode.getAttribute("decode").equals("true");
						int minlength = 0;
						int maxlength= 0;
						int trimbegin= 0;
						int trimend= 0;
						int usefirst= 0;

						// The five length and trim numbers default to 0 when missing or
						// unparsable. Each is parsed separately, so one bad value does not affect
						// the others.
						String ml = barcodeNode.getAttribute("minlength");
						try {
							minlength = Integer.valueOf(ml);
						}
						catch (Exception e) {
						}

						ml = barcodeNode.getAttribute("maxlength");
						try {
							maxlength = Integer.valueOf(ml);
						}
						catch (Exception e) {
						}

						ml = barcodeNode.getAttribute("trimbegin");
						try {
							trimbegin = Integer.valueOf(ml);
						}
						catch (Exception e) {
						}

						ml = barcodeNode.getAttribute("trimend");
						try {
							trimend = Integer.valueOf(ml);
						}
						catch (Exception e) {
						}

						ml = barcodeNode.getAttribute("usefirst");
						try {
							usefirst = Integer.valueOf(ml);
						}
						catch (Exception e) {
						}

						String pref = barcodeNode.getAttribute("prefix");
						String suff = barcodeNode.getAttribute("suffix");
						String subfrom = barcodeNode.getAttribute("subfrom");
						String subto = barcodeNode.getAttribute("subto");

						String ctlto = barcodeNode.getAttribute("ctlto");

						String trimspaces = barcodeNode.getAttribute("trimspaces");

						// The barcode element's trimmed text is passed as the data pattern; an
						// empty element gives an empty pattern instead of failing.
						String dataPattern = "";
						try {
							dataPattern = barcodeNode.getFirstChild().getNodeValue().trim();
						}
						catch (Exception e) {
						}

						// Store barcode and type attributes in the print handler

						logger.send_to_log("TalteLorHost adding Host Barcode Type '" + type + "'");
						// prefix and suffix are trimmed before being handed over, while subfrom,
						// subto, ctlto and trimspaces are passed exactly as written.
						this.getPrintHandler().addBar2(type,
								decode,
								minlength,
								maxlength,
								trimbegin,
								trimend,
								usefirst,
								pref.trim(),
								suff.trim(),
								subfrom,
								subto,
								ctlto,
								trimspaces,
								dataPattern
								);				

					}
				}
			}
			// Host Barcode Settings block end

			// SessionAPI Processing
			// Created 3 SessionApi ArrayLists: Start, Global and End. They are populated from session entry. Getters are supplied.

			// First, create the ArrayLists
			startSessionApis = new ArrayList();
			// All three lists are recreated once parsing reaches this point, even when no
			// session_apis element exists. After that, getSessionApis returns empty lists rather
			// than null.
			globalSessionApis = new ArrayList();
			endSessionApis = new ArrayList();

			NodeList sessionApiNodes = tmpNode.getElementsByTagName("session_apis");

			// Exactly one session_apis element is required; with none or several, no session API
			// is loaded.
			if (sessionApiNodes.getLength() == 1) {
				Element sessionApisNode = (Element)sessionApiNodes.item(0);
				NodeList sessionApisList = sessionApisNode.getElementsByTagName("api");

				if(sessionApisList.getLength() > 0) {
					for(int i = 0; i < sessionApisList.getLength(); i++) {
						Element aNode = (Element)sessionApisList.item(i);

						String type = aNode.getAttribute("type");
						String number_str = aNode.getAttribute("number");
						String deviceType = aNode.getAttribute("device_type");
						String apiData = "";

						try {
							apiData = aNode.getFirstChild().getNodeValue();
						}
						catch (Exception e) {
						}

						String tmpGlobalNumber = "";
						// global_number is stored on each entry whatever its type, although only
						// the global log line shows it.
						tmpGlobalNumber = aNode.getAttribute("global_number");

						if (type.equals(SCOPE_START)) {

							SessionApi tmpApi = new SessionApi(number_str,apiData, tmpGlobalNumber,deviceType);

							// Start Scope Option
							String startScope = aNode.getAttribute("start_scope");
							// A start entry with no start_scope gets start. Other values are
							// stored unchecked, so reconnect, both or anything else passes through
							// as written.
							if (startScope.length() == 0)
								startScope = TalteLorHost.SCOPE_START;
							tmpApi.setStartScope(startScope);

							startSessionApis.add(tmpApi);

							logger.send_to_log("TalteLorHost Start SessionAPI added with Number " + number_str + " and Data of '" + apiData + "'");
						}
						else
							if (type.equals(SCOPE_GLOBAL)) {

								globalSessionApis.add(new SessionApi(number_str,apiData, tmpGlobalNumber,deviceType));
								logger.send_to_log("TalteLorHost Global SessionAPI [*global" + tmpGlobalNumber+ "] added with Number " + number_str + " and Data of '" + apiData + "'");
							}
							else
								if (type.equals(SCOPE_END)) {
									endSessionApis.add(new SessionApi(number_str,apiData, tmpGlobalNumber, deviceType));
									logger.send_to_log("TalteLorHost End SessionAPI added with Number " + number_str + " and Data of '" + apiData + "'");
								}
								else {
									logger.send_to_log("TalteLorHost Unknown SessionAPI Type '" + type  + "' was ignored.");
								}
					}
				}

			}

			// End of Session API Processing
			//==================================================================================================================

			//==================================================================================================================
			// Session Key Mappings

			// First, create the HashMap
			sessionKeyMappings = new HashMap();

			NodeList sessionKeyMappingsNodes = tmpNode.getElementsByTagName("session_key_mappings");

			// As with session APIs, exactly one session_key_mappings element is needed; otherwise
			// the map stays empty.
			if (sessionKeyMappingsNodes.getLength() == 1) {
				Element sessionKeyMappingsNode = (Element)sessionKeyMappingsNodes.item(0);
				NodeList sessionKeyMappingList = sessionKeyMappingsNode.getElementsByTagName("mapping");

				if(sessionKeyMappingList.getLength() > 0) {
					for(int i = 0; i < sessionKeyMappingList.getLength(); i++) {
						String key = "";
						String value = "";

						Element mNode = (Element)sessionKeyMappingList.item(i);

						// This will hold the two mapping values as the format: key=>value
						String tmpMappingValue = "";

						try {
							tmpMappingValue = mNode.getFirstChild().getNodeValue();
						}
						catch (Exception e) {
							tmpMappingValue = "";
						}

						// Parse mapping value
						int dividerPos = tmpMappingValue.indexOf("=>");

						// Each mapping text has the form key=>value and is split at the first =>.
						// PF3=>ENTER maps PF3 to ENTER, and a=>b=>c maps a to b=>c. Text that
						// starts with => or has no => is ignored, as is a mapping with an empty
						// side. Neither side is trimmed, so spaces around => become part of the
						// key or value.
						if (dividerPos > 0) {
							key = tmpMappingValue.substring(0,dividerPos);	// from begin string to dividerPos-1
							value = tmpMappingValue.substring(dividerPos + 2, tmpMappingValue.length());	// the divider takes up two characters

							if (key.length() > 0 && value.length() > 0) {
								Object o = sessionKeyMappings.put(key,value);	// HashMap replaces duplicates with same key, so log if there is a collision.

								if (o == null) {
									logger.send_to_log("TalteLorHost Session Key Mapping added from '" + key + "' to '" + value + "'");
								}
								else {
									logger.send_to_log("TalteLorHost Session Key Mapping duplicate '" + key + "' has been remapped from '" + (String)o + "' to '" + value + "'");
								}
							}
						}
					}
				}

			}

			// End of Session Key Mapping Processing
			//==================================================================================================================

			//==================================================================================================================

			// Screen Recognizer Processing

			screens = new ArrayList();

			// Recognition also needs exactly one element. Its enabled attribute only sets
			// screenRecoEnabled; screens are parsed whether or not it is true.
			NodeList recoNodes = tmpNode.getElementsByTagName("recognition");

			if (recoNodes.getLength() == 1) {

				Element screenRecognizersNode = (Element)recoNodes.item(0);

				String enabled = screenRecognizersNode.getAttribute("enabled");
				setScreenRecoEnabled (enabled.equals("true"));
				logger.send_to_log("TalteLorHost Screen Reco Enabled = " + isScreenRecoEnabled());	      

				NodeList screenNodes = screenRecognizersNode.getElementsByTagName("screen");

				if(screenNodes.getLength() > 0) {
					for(int i = 0; i < screenNodes.getLength(); i++) {

						Element screenNode = (Element)screenNodes.item(i);

						// Each screen gets a fresh recognizer built with the current emulation.
						// The inner recognizer used below is chosen by comparing the emulation
						// exactly with VT-SMARTTE and TESS; any other emulation uses the ECL one.
						ScreenRecognizer2 newReco = new ScreenRecognizer2(this.logger, this.emulation);

						int row = 0;
						int col = 0; 
						boolean caseSens = false;
						boolean not = false;

						/*
Reco String attributes:
row: The row where the string must exist to recognize a screen.
col: The column where the string must exist to recognize a screen.
case: If checked the comparison of the String to the screen image at the designated row and column will use a case sensitive comparison.
not-match: The string must not match at the designated row and column to locate the screen.
						 */

						int eventStartPos = 0;

						String iviz = screenNode.getAttribute("show_instance");

						// An empty show_instance becomes *ALL before it is passed to setSelector.
						if (iviz.length() == 0) iviz = "*ALL";

						// VT-SMARTTE and TESS use their own recognizers
						if (this.emulation.equals("VT-SMARTTE"))
							newReco.getVtRecognizer().SetName(screenNode.getAttribute("id"));
						else
							if (this.emulation.equals("TESS"))
								newReco.getTessRecognizer().SetName(screenNode.getAttribute("id"));
							else
								newReco.getEclRecognizer().SetName(screenNode.getAttribute("id"));

						// Screen attributes go to the recognizer through the setters named on each
						// line. The debug log further down reads the same values back through the
						// paired getters under labels such as Show, Allow Dups and Enabled.
						String defaultFlag = screenNode.getAttribute("show");
						newReco.setDefaultResult(defaultFlag.equals("true"));

						newReco.setSelector(iviz);

						String dupFlag = screenNode.getAttribute("allow_dups");
						newReco.setEnabled(dupFlag.equals("true"));

						String enabledFlag = screenNode.getAttribute("enabled");
						newReco.setRepeatMode(enabledFlag);

						int row2 = 0;
						int col2 = 0; 
						int col2From = 0; 
						int col2To = 0; 

						// cursor_row must parse to a number above 0 for any cursor position below
						// to be set.
						tmpTransValue = screenNode.getAttribute("cursor_row");
						try {
							row2 = Integer.valueOf(tmpTransValue);
						}
						catch (Exception e) {
						}

						tmpTransValue = screenNode.getAttribute("cursor_col");
						try {
							// A dash marks a column range. For cursor_row 3 and cursor_col 5-12,
							// col2From is 5 and col2To is 12, and the row and both ends go to the
							// recognizer. A range whose end is not greater than its start, such as
							// 12-5, is dropped.
							int cIdx = tmpTransValue.indexOf('-');
							if (cIdx >= 0) {
								col2From = Integer.parseInt(tmpTransValue.substring(0, cIdx));
								col2To = Integer.parseInt(tmpTransValue.substring(cIdx+1, tmpTransValue.length()));
								if (row2 > 0 && col2From > 0 && col2To > col2From) {
									newReco.setStartCount(row2);
									newReco.setIndex(col2From);
									newReco.setOffset(col2To);
								}
							}
							else {					
								// A single column is handled per emulation. VT-SMARTTE and TESS
								// use the range setters with both ends equal to the column, while
								// the ECL recognizer receives a cursor position. Text that does
								// not parse throws into the empty catch and sets no cursor
								// position.
								col2 = Integer.valueOf(tmpTransValue);
								if (row2 > 0 && col2 > 0) {
									if (this.emulation.equals("VT-SMARTTE")) {
										newReco.setStartCount(row2);
										newReco.setIndex(col2);
										newReco.setOffset(col2);
									}
									else
										if (this.emulation.equals("TESS")) {
											newReco.setStartCount(row2);
											newReco.setIndex(col2);
											newReco.setOffset(col2);
										}
										else
											newReco.getEclRecognizer().AddCursorPos(row2, col2, false);									
								}
							}

						}
						catch (Exception e) {
						}

						tmpTransValue = screenNode.getAttribute("event_start_pos");
						try {
							eventStartPos = Integer.valueOf(tmpTransValue);
						}
						catch (Exception e) {
						}
						// event_start_pos is passed even when missing, as 0.
						newReco.setLength(eventStartPos);
						
						String upscaleEnabledStr = screenNode.getAttribute("upscale_enabled");
						boolean upscaleEnabled = (upscaleEnabledStr.equals("true"));
						newReco.setTapped(upscaleEnabled); 
						
						String upscaleAutoStr = screenNode.getAttribute("upscale_fullscreen");
						boolean upscaleAuto  = (upscaleAutoStr.equals("true"));
						newReco.setAutoRecognize(upscaleAuto); 
						
						int lockRow = 0;
						int lockCol = 0;

						tmpTransValue = screenNode.getAttribute("locked_row");
						try {
							lockRow = Integer.valueOf(tmpTransValue);
						}
						catch (Exception e) {
						}

						tmpTransValue = screenNode.getAttribute("locked_col");
						try {
							lockCol = Integer.valueOf(tmpTransValue);
						}
						catch (Exception e) {
						}

						// The locked position is applied only when locked_row and locked_col are
						// both above 0. The column goes to setDelay and the row to setTimeout,
						// which matches the Row,Col order the log prints through getTimeout and
						// getDelay.
						if (lockRow > 0 && lockCol > 0) {
							newReco.setDelay(lockCol);
							newReco.setTimeout(lockRow);
						}

						// Screen Inactivity Timeout
						int sit = 0;						
						tmpTransValue = screenNode.getAttribute("inactivity_timeout");
						try {
							sit = Integer.valueOf(tmpTransValue);
						}
						catch (Exception e) {
						}

						// inactivity_timeout defaults to 0 when missing or not a number, and no
						// range check is applied here.
						newReco.setScreenIndex(sit);

						// ScreenRecognizer settings output for debugging
						logger.send_to_log("TalteLorHost -------------------------------------------------------------------------------------------------");
						// The three log branches differ only in which recognizer supplies the
						// name. The value logged as Show comes from matchesScreen(null).
						if (this.emulation.equals("VT-SMARTTE"))

							logger.send_to_log("TalteLorHost adding Screen Index " + (i+1) +  ", Reco ID = '" + newReco.getVtRecognizer().GetName() +
									"', Enabled = " + newReco.isRepeatMode() +
									", Show = " + newReco.matchesScreen(null) +
									", Show Instance = " + newReco.getSelector() +
									", Allow Dups = " + newReco.isEnabled() + 
									", Cursor Row = " + row2 +
									", Cursor Col = " + col2 +
									", Cursor Col From = " + col2From +
									", Cursor Col To = " + col2To +
									", Event Start Pos = " + eventStartPos +
									", Upscale Enabled = " + newReco.isTapped()+
									", Upscale FullScreen = " + newReco.isAutoRecognize() +									
									", Viewport Locked Row,Col = " + newReco.getTimeout() + "," + newReco.getDelay() +
									", Inactivity Timeout = " + newReco.getScreenIndex());										

						else

							if (this.emulation.equals("TESS"))

								logger.send_to_log("TalteLorHost adding Screen Index " + (i+1) +  ", Reco ID = '" + newReco.getTessRecognizer().GetName() +
										"', Enabled = " + newReco.isRepeatMode() +
										", Show = " + newReco.matchesScreen(null) +
										", Show Instance = " + newReco.getSelector() +
										", Allow Dups = " + newReco.isEnabled() + 
										", Cursor Row = " + row2 +
										", Cursor Col = " + col2 +
										", Cursor Col From = " + col2From +
										", Cursor Col To = " + col2To +
										", Event Start Pos = " + eventStartPos +
										", Upscale Enabled = " + newReco.isTapped()+
										", Upscale FullScreen = " + newReco.isAutoRecognize() +									
										", Viewport Locked Row,Col = " + newReco.getTimeout() + "," + newReco.getDelay() +
										", Inactivity Timeout = " + newReco.getScreenIndex());										
							else
								logger.send_to_log("TalteLorHost adding Screen Index " + (i+1) +  ", Reco ID = '" + newReco.getEclRecognizer().GetName() +
										"', Enabled = " + newReco.isRepeatMode() +
										", Show = " + newReco.matchesScreen(null) +
										", Show Instance = " + newReco.getSelector() +
										", Allow Dups = " + newReco.isEnabled() + 
										", Cursor Row = " + row2 +
										", Cursor Col = " + col2 +
										", Cursor Col From = " + col2From +
										", Cursor Col To = " + col2To +
										", Event Start Pos = " + eventStartPos +
										", Upscale Enabled = " + newReco.isTapped()+
										", Upscale FullScreen = " + newReco.isAutoRecognize() +									
										", Viewport Locked Row,Col = " + newReco.getTimeout() + "," + newReco.getDelay() +
										", Inactivity Timeout = " + newReco.getScreenIndex());

						Element tmpDescriptor2 = null;

						// Require recognition strings for the screen; screens without them are not added
						NodeList tmpStrings = screenNode.getElementsByTagName("string");

						if (tmpStrings.getLength() == 0) { 
							if (this.emulation.equals("VT-SMARTTE")) {
								logger.send_to_log("TalteLorHost Screen ID " + newReco.getVtRecognizer().GetName() + " has no recognition strings defined.");
							}
							else
								if (this.emulation.equals("TESS")) {
									logger.send_to_log("TalteLorHost Screen ID " + newReco.getTessRecognizer().GetName() + " has no recognition strings defined.");
								}
								else {
									logger.send_to_log("TalteLorHost Screen ID " + newReco.getEclRecognizer().GetName() + " has no recognition strings defined.");
								}
						}	
						else {
							// Add Value Attribute
							for(int j = 0; j < tmpStrings.getLength(); j++) {

								tmpDescriptor2 = (Element)tmpStrings.item(j);

								// Values are reset for each string, so a missing attribute falls
								// back to 0 and fails the position check instead of reusing the
								// previous string's position. A screen whose strings are all
								// rejected here is still added, since only the count of string
								// elements was tested.
								row = 0;
								col = 0;
								caseSens = false;
								not = false;

								tmpTransValue = tmpDescriptor2.getAttribute("row");
								try {
									row = Integer.valueOf(tmpTransValue);
								}
								catch (Exception e) {
								}

								tmpTransValue = tmpDescriptor2.getAttribute("col");
								try {
									col = Integer.valueOf(tmpTransValue);
								}
								catch (Exception e) {
								}

								caseSens = tmpDescriptor2.getAttribute("case").equals("true");

								not = tmpDescriptor2.getAttribute("not_match").equals("true");	

								tmpTransValue = tmpDescriptor2.getFirstChild().getNodeValue().trim();

								// A string is kept only with nonempty text and with row and col
								// both above 0.
								if (tmpTransValue.length() > 0 && row > 0 && col > 0) { 

									// Check for blank definition compression: "blank(0)" or an unparsable count is skipped, "blank(n)" is n blanks
									boolean skipItem = false;
									if (tmpTransValue.startsWith("blank(") && tmpTransValue.endsWith(")")) {
										int bc = 0;
										try {
											bc = Integer.parseInt(tmpTransValue.substring("blank(".length(),tmpTransValue.length()-1));
										}
										catch (Exception e) { }
										if (bc == 0)
											skipItem = true;
										else 
											tmpTransValue = StringUtil.repeat(' ', bc);
									}	
									if (!skipItem) {
										if (this.emulation.equals("VT-SMARTTE")) {
											// The descriptor class follows the emulation, as
											// above. The last constructor argument is false in
											// each branch, and SetInvertMatch applies not_match.
											VTCLSDString newDescriptor2 = new VTCLSDString(tmpTransValue,row,col,caseSens,false);						

											newDescriptor2.SetInvertMatch(not);
											newReco.getVtRecognizer().AddDescriptor(newDescriptor2);		
										}
										else
											if (this.emulation.equals("TESS")) {
												TCLSDString newDescriptor2 = new TCLSDString(tmpTransValue,row,col,caseSens,false);						

												newDescriptor2.SetInvertMatch(not);
												newReco.getTessRecognizer().AddDescriptor(newDescriptor2);		
											}											
											else {	
												ECLSDString newDescriptor2 = new ECLSDString(tmpTransValue,row,col,caseSens,false);
												newDescriptor2.SetInvertMatch(not);
												newReco.getEclRecognizer().AddDescriptor(newDescriptor2);											
											}										


										logger.send_to_log("TalteLorHost adding Screen Reco String = '" + tmpTransValue + "' at Row = " + row + ", Col = " + col + ", Case Sensitive = " + caseSens + ", Not Match = " + not);
									}									
								}
							}


							// Variables, host APIs, responses, inputs and reformats are read only
							// for screens that have recognition string elements.
							Element variableDescriptor = null;

							// Extract variables from screen into a system variable on Screen Recognition
							NodeList variables = screenNode.getElementsByTagName("variable");

							if(variables.getLength() > 0) {

								// Add Value Attribute
								for(int j = 0; j < variables.getLength(); j++) {

									variableDescriptor = (Element)variables.item(j);

									String variableID = "";
									row = 0;
									col = 0;
									int variableLength = 0;


									variableID = variableDescriptor.getAttribute("id");

									tmpTransValue =variableDescriptor.getAttribute("row");
									try {
										row = Integer.valueOf(tmpTransValue);
									}
									catch (Exception e) {
									}

									tmpTransValue = variableDescriptor.getAttribute("col");
									try {
										col = Integer.valueOf(tmpTransValue);
									}
									catch (Exception e) {
									}

									tmpTransValue = variableDescriptor.getAttribute("len");
									try {
										variableLength = Integer.valueOf(tmpTransValue);
									}
									catch (Exception e) {
									}

									int cursorRow = 0;
									int cursorCol = 0;
									tmpTransValue = variableDescriptor.getAttribute("cursor_row");

									try {
										cursorRow= Integer.valueOf(tmpTransValue);
									}
									catch (Exception e) {}

									tmpTransValue = variableDescriptor.getAttribute("cursor_col");
									try {
										cursorCol = Integer.valueOf(tmpTransValue);
									}
									catch (Exception e) {}

									String value = "";
									try {
										value = variableDescriptor.getFirstChild().getNodeValue().trim();
									}
									catch (Exception e) {}

									// A variable is added when it has an id and either a full
									// screen position (row, col and len all above 0) or literal
									// text. For id ORDER with only the text 1234, the position is
									// passed as 0, 0, 0 and 1234 is set as its value.
									if (variableID.length() > 0 && ((row > 0 && col > 0 && variableLength > 0)
											|| value.length() > 0)) {
										// Cursor row and column are converted back to strings for
										// addVariable, so a missing value is passed as 0.
										ScreenRecognizer2.ScreenVariable newVar = newReco.addVariable(variableID, row, col, variableLength,Integer.toString(cursorRow), Integer.toString(cursorCol));

										logger.send_to_log("TalteLorHost adding Screen Reco Variable ID = '" + variableID + "' at Row = " + row + ", Col = " + col + ", Len = " + variableLength + " with cursorRow = " + cursorRow + " and cursorCol = " + cursorCol);
										if (value.length() > 0) {
											newVar.setValue(value);
											logger.send_to_log("TalteLorHost setting Screen Reco Variable ID = '" + variableID + "' value to '" + value + "'.");
										}
									}
								}
							}

							NodeList hostAPIs = screenNode.getElementsByTagName("hostapi");

							if(hostAPIs.getLength() > 0) {
								// Add Value Attribute
								for(int j = 0; j < hostAPIs.getLength(); j++) {
									Element actionNode = (Element)hostAPIs.item(j);
									String number = actionNode.getAttribute("number");
									String screenID = actionNode.getAttribute("screen");
									// The fullscreen flag goes into onlyFull and is passed with
									// each action. An empty transition_screenid becomes *ANY.
									boolean onlyFull =	actionNode.getAttribute("fullscreen").equals("true");

									String transScreenID = actionNode.getAttribute("transition_screenid");

									if (transScreenID.length() == 0) transScreenID = "*ANY";

									String deviceType = "";
									try {
										deviceType = actionNode.getAttribute("device_type").trim();
									}
									catch (Exception e) {
									}

									String data = "";
									try {
										data = actionNode.getFirstChild().getNodeValue().trim();
									}
									catch (Exception e) {
									}

									int act_cursorRow = 0;
									int act_cursorCol = 0;
									tmpTransValue = actionNode.getAttribute("cursor_row");

									try {
										act_cursorRow = Integer.valueOf(tmpTransValue);
									}
									catch (Exception e) {}								

									tmpTransValue = actionNode.getAttribute("cursor_col");
									try {
										act_cursorCol = Integer.valueOf(tmpTransValue);
									}
									catch (Exception e) {}									

									// Only the number attribute is required; data, screen and
									// device type may be empty.
									if (number.length() > 0) {
										newReco.addAction(number, data, screenID, onlyFull, transScreenID, Integer.toString(act_cursorRow), Integer.toString(act_cursorCol), deviceType);
										logger.send_to_log("TalteLorHost adding Screen Reco HostAPI Number = " + number + " for Screen '" + screenID + "' when OnlyFullScreen is " + onlyFull + " transitioning from screen '" + transScreenID + "' with Data = '" + data +  "' and cursorRow = " + act_cursorRow + " and cursorCol = " + act_cursorCol);
									}
								}
							}

							NodeList responses = screenNode.getElementsByTagName("response");

							// txtVal is shared by the response and input loops and overwritten on
							// each read.
							String txtVal = "";

							if(responses.getLength() > 0) {
								// Add response contents
								for(int j = 0; j < responses.getLength(); j++) {
									Element responseNode = (Element)responses.item(j);

									String screenToSend = responseNode.getAttribute("screen");

									boolean onceOnly = responseNode.getAttribute("fullscreen").equals("true");

									// Transition mode
									String transScreenID = responseNode.getAttribute("transition_screenid");	
									if (transScreenID.length() == 0) transScreenID = "*ANY";

									int resp_cursorRow = 0;
									int resp_cursorCol = 0;
									tmpTransValue = responseNode.getAttribute("cursor_row");

									try {
										resp_cursorRow = Integer.valueOf(tmpTransValue);
									}
									catch (Exception e) {}						

									tmpTransValue = responseNode.getAttribute("cursor_col");
									try {
										resp_cursorCol = Integer.valueOf(tmpTransValue);
									}
									catch (Exception e) {}																	

									// Responses with empty text are skipped. An empty response
									// element throws into this catch and is skipped too, without
									// stopping the screen.
									try {
										txtVal = responseNode.getFirstChild().getNodeValue().trim();

										if (txtVal.length() > 0) {
											newReco.addMatcher(txtVal, screenToSend, onceOnly, transScreenID, Integer.toString(resp_cursorRow), Integer.toString(resp_cursorCol));
											logger.send_to_log("TalteLorHost adding Screen Reco Auto-Response = '" + txtVal + "' for Screen '" + screenToSend + "' when OnlyFullScreen is " + onceOnly + " transitioning from screen '" + transScreenID + "' with cursorRow = " + resp_cursorRow + " and cursorCol = " + resp_cursorCol);
										}
									}
									catch (Exception e) {}
								}
							}



							NodeList inputs = screenNode.getElementsByTagName("input");

							if(inputs.getLength() > 0) {
								// Add input modifiers
								for(int j = 0; j < inputs.getLength(); j++) {
									Element inputNode = (Element)inputs.item(j);

									String type = inputNode.getAttribute("type");

									// These 0 defaults are overwritten at once, because
									// getAttribute returns an empty string rather than throwing. A
									// missing cursor attribute is therefore passed as an empty
									// string, not 0.
									String inputCursorRow = "0";
									String inputCursorCol = "0";
									try {
										inputCursorRow = inputNode.getAttribute("cursor_row");
										inputCursorCol = inputNode.getAttribute("cursor_col");									
									}
									catch (Exception e1) {}	


									try {
										txtVal = inputNode.getFirstChild().getNodeValue().trim();

										if (txtVal.length() > 0) {
											newReco.addInputModifier(type, txtVal, inputCursorRow, inputCursorCol);
											logger.send_to_log("TalteLorHost adding Screen Reco Input Modifier Type = '" + type + "' with Data '" + txtVal + "' and cursorRow = " + inputCursorRow + " and cursorCol = " + inputCursorCol);
										}
									}
									catch (Exception e) {}

								}
							}							

							// Process Reformatted screen profiles for the screen
							NodeList reformat = screenNode.getElementsByTagName("reformat");

							String settingVal = "";
							String settingVal01 = "";
							String settingVal02 = "";

							int width = 0;
							int height = 0;

							if(reformat.getLength() > 0) {
								// Process reformatting entries here

								for(int k= 0; k < reformat.getLength(); k++) {

									// One ScreenReformat is added per reformat element, sized by
									// device_rows and device_cols.
									Element reformatNode = (Element)reformat.item(k);

									// Process Overall Display Size; values that cannot be parsed keep the previous row/col
									tmpTransValue = reformatNode.getAttribute("device_rows");
									try {
										row = Integer.valueOf(tmpTransValue);
									}
									catch (Exception e) {
									}

									tmpTransValue = reformatNode.getAttribute("device_cols");
									try {
										col = Integer.valueOf(tmpTransValue);
									}
									catch (Exception e) {
									}

									logger.send_to_log("TalteLorHost adding Reformatted screen for a display size of " + row + " rows x " + col + " columns.");
									ScreenRecognizer2.ScreenReformat sRef = newReco.addReformat(row, col, getEmulation());		// pass emulation so extended codes are handled

									// Process background settings
									settingVal01 = reformatNode.getAttribute("background");
									if(settingVal01.length() > 0) {
										sRef.setBackgroundColor(settingVal01);
									}



									// Each element child becomes one display item. Its type
									// attribute chooses the branch, and an unknown type adds
									// nothing.
									NodeList reformatterList = reformatNode.getElementsByTagName("element");

									if(reformatterList.getLength() > 0) {

										// Cycle through reformatter components				
										for(int m= 0; m < reformatterList.getLength(); m++) {

											Element elementNode = (Element)reformatterList.item(m);

											settingVal = elementNode.getAttribute("type");

											if (settingVal.equals("constant")) {

												// Each branch resets row, col, width and height
												// first, so values from a previous element or from
												// the reformat size do not leak into this item.
												row = 0;
												col = 0;
												width = 0;
												height = 0;

												// The white, black and 0000 defaults are replaced
												// straight away by getAttribute. A missing
												// forecolor, backcolor or attributes attribute is
												// therefore passed as an empty string.
												String foreColor = "white";
												String backColor = "black";					
												String attr = "0000";
												String tapScript = "";

												//Get row
												tmpTransValue = elementNode.getAttribute("row");
												try {
													row = Integer.valueOf(tmpTransValue);
												}
												catch (Exception e) {
												}

												//Get col
												tmpTransValue = elementNode.getAttribute("col");
												try {
													col = Integer.valueOf(tmpTransValue);
												}
												catch (Exception e) {
												}

												//Get foreColor
												foreColor = elementNode.getAttribute("forecolor");

												//Get backColor
												backColor = elementNode.getAttribute("backcolor");

												//Get attr
												attr = elementNode.getAttribute("attributes");

												//Get tapScript
												tapScript = elementNode.getAttribute("tap_script");

												// Constant text is read from the element's first
												// child without a guard, so an empty constant
												// element ends loadHostDetails. Whitespace-only text
												// is dropped by the length check.
												settingVal02 = elementNode.getFirstChild().getNodeValue().trim();

												if(settingVal02.length() > 0) {
													sRef.addText(row, col, foreColor, backColor, attr, settingVal02, tapScript);
												}

											}
											else
												if (settingVal.equals("copy")) {

													row = 0;
													col = 0;
													width = 0;
													height = 0;
													int host_row = 0;
													int host_col = 0;

													String foreColor = "white";
													String backColor = "black";					
													String attr = "0000";
													String tapScript = "";
													boolean gui_tapspot = false;

													//Get row
													tmpTransValue = elementNode.getAttribute("row");
													try {
														row = Integer.valueOf(tmpTransValue);
													}
													catch (Exception e) {
													}

													//Get col
													tmpTransValue = elementNode.getAttribute("col");
													try {
														col = Integer.valueOf(tmpTransValue);
													}
													catch (Exception e) {
													}

													//Get height
													tmpTransValue = elementNode.getAttribute("height");
													try {
														height = Integer.valueOf(tmpTransValue);
													}
													catch (Exception e) {
													}

													//Get width
													tmpTransValue = elementNode.getAttribute("width");
													try {
														width = Integer.valueOf(tmpTransValue);
													}
													catch (Exception e) {
													}	

													// Get Host Row
													tmpTransValue = elementNode.getAttribute("host_row");
													try {
														host_row = Integer.valueOf(tmpTransValue);
													}
													catch (Exception e) {
													}

													// Get Host Col
													tmpTransValue = elementNode.getAttribute("host_col");
													try {
														host_col = Integer.valueOf(tmpTransValue);
													}
													catch (Exception e) {
													}



													// Get Foreground Color
													foreColor = elementNode.getAttribute("forecolor");

													//Get Background Color
													backColor = elementNode.getAttribute("backcolor");

													//Get Attributes
													attr = elementNode.getAttribute("attributes");

													//Get Tap Script
													tapScript = elementNode.getAttribute("tap_script");

													// Get Tap Spot As Is flag
													gui_tapspot = elementNode.getAttribute("gui_tapspots").equals("true");

													// A copy region is added without checking its size
													// or position, unlike the guiimage and guibutton
													// branches below.
													sRef.addRegion(row, col, height, width, host_row, host_col, foreColor, backColor, attr, tapScript, gui_tapspot);

												}
												else
													if (settingVal.equals("variable")) {
														row = 0;
														col = 0;
														width = 0;
														height = 0;

														String foreColor = "white";
														String backColor = "black";					
														String attr = "0000";
														String tapScript = "";

														//Get row
														tmpTransValue = elementNode.getAttribute("row");
														try {
															row = Integer.valueOf(tmpTransValue);
														}
														catch (Exception e) {
														}

														//Get col
														tmpTransValue = elementNode.getAttribute("col");
														try {
															col = Integer.valueOf(tmpTransValue);
														}
														catch (Exception e) {
														}

														//Get foreColor
														foreColor = elementNode.getAttribute("forecolor");

														//Get backColor
														backColor = elementNode.getAttribute("backcolor");

														//Get attr
														attr = elementNode.getAttribute("attributes");

														//Get tapScript
														tapScript = elementNode.getAttribute("tap_script");

														// The trimmed element text goes to addVariableRef;
														// empty text adds nothing, and an empty element ends
														// loadHostDetails.
														settingVal02 = elementNode.getFirstChild().getNodeValue().trim();

														if(settingVal02.length() > 0) {
															sRef.addVariableRef(row, col, foreColor, backColor, attr, settingVal02, tapScript);
														}														

													}
													else
														if (settingVal.equals("input")) {

															row = 0;
															col = 0;
															width = 0;
															// Input height starts at 1 rather than 0, so an
															// input without a height attribute passes height 1.
															height = 1;
															int host_row = 0;
															int host_col = 0;															

															String foreColor = "white";
															String backColor = "black";					
															String attr = "0000";
															String tapScript = "";
															// autoTextSize stays text. A plain len is passed
															// unparsed, and a missing len passes an empty
															// string. A column group x,y is accepted only with
															// two numbers where the first is not smaller: len
															// 10,5 is kept as 10,5, while 5,10 or 1,2,3 leaves
															// the 0 default. A nonnumeric pair throws into the
															// catch with the same result.
															String autoTextSize= "0";
															int tapScript2 = 0;
															boolean autoEnter2 = false;
															boolean initialCursor2 = false;
															boolean fieldGui2 = false;
															String ghostText2 = "";

															//Get row
															tmpTransValue = elementNode.getAttribute("row");
															try {
																row = Integer.valueOf(tmpTransValue);
															}
															catch (Exception e) {
															}

															//Get col
															tmpTransValue = elementNode.getAttribute("col");
															try {
																col = Integer.valueOf(tmpTransValue);
															}
															catch (Exception e) {
															}

															// Check for Column Group tracking of the field length														
															tmpTransValue = elementNode.getAttribute("len");
															try {
																if (tmpTransValue.indexOf(',') < 0) {	// just a normal integer
																	autoTextSize = tmpTransValue;
																}
																else { // a column group definition of "x,y"
																	StringTokenizer c = new StringTokenizer(tmpTransValue, ",");
																	if (c.countTokens() == 2) {
																		if (Integer.parseInt(c.nextToken()) >= Integer.parseInt(c.nextToken())) {
																			autoTextSize = tmpTransValue;	 // the first token must not be less than the second token to be a valid specification
																		}
																	}
																}
															}
															catch (Exception e) {
															}

															//Get height
															tmpTransValue = elementNode.getAttribute("height");
															try {
																height = Integer.valueOf(tmpTransValue);
															}
															catch (Exception e) {
															}

															// Get Host Row
															tmpTransValue = elementNode.getAttribute("host_row");
															try {
																host_row = Integer.valueOf(tmpTransValue);
															}
															catch (Exception e) {
															}

															// Get Host Col
															tmpTransValue = elementNode.getAttribute("host_col");
															try {
																host_col = Integer.valueOf(tmpTransValue);
															}
															catch (Exception e) {
															}

															//Get foreColor
															foreColor = elementNode.getAttribute("forecolor");

															//Get backColor
															backColor = elementNode.getAttribute("backcolor");

															//Get attr
															attr = elementNode.getAttribute("attributes");

															//Get tapScript
															tapScript = elementNode.getAttribute("tap_script");

															// tap_script is passed to addInputField as a number;
															// text that does not parse gives 0.
															try {
																tapScript2 = Integer.valueOf(tapScript);
															}
															catch (Exception e2) {
															}

															// get auto_enter boolean
															autoEnter2 = elementNode.getAttribute("auto_enter").equals("true");

															// get initial_cursor boolean
															initialCursor2 = elementNode.getAttribute("initial_cursor").equals("true");														

															// deal with gui field and ghost text														
															if (elementNode.getAttribute("gui_field").equals("true")) {
																// ghost_text is read only when gui_field is true;
																// otherwise an empty ghost text is passed.
																fieldGui2 = true;
																ghostText2 = elementNode.getAttribute("ghost_text");
															}

															sRef.addInputField(row, col, autoTextSize, height, host_row, host_col, foreColor, backColor, attr, tapScript2, autoEnter2, initialCursor2, fieldGui2, ghostText2);

														}	
														// Types for GUI Display
														else	
															if (settingVal.equals("guibackgroundimage")) {

																int bgStyle2 = 1;
																int opacity = 100;
																int persistent = 1;	// 0=false, 1=true
																String bkImage = "";

																// persistent is 1 only for the exact text true; a
																// missing attribute gives 0, overriding the 1 set
																// above.
																persistent = elementNode.getAttribute("persistent").equals("true") == true ? 1 : 0;

																tmpTransValue = elementNode.getAttribute("opacity");
																try {
																	opacity = Integer.valueOf(tmpTransValue);
																}
																catch (Exception e) {
																}

																tmpTransValue = elementNode.getAttribute("style");
																try {
																	bgStyle2 = Integer.valueOf(tmpTransValue);
																}
																catch (Exception e) {
																}		

																// set image name,  verify there is filename data to use before passing
																bkImage = elementNode.getFirstChild().getNodeValue().trim();

																// The image name is the trimmed element text, and
																// the settings are applied only when it is nonempty.
																if (bkImage.length() > 0) {	
																	sRef.setRefreshSettings(persistent == 1, opacity, bgStyle2, bkImage);
																}															

															}
															else
																if (settingVal.equals("guiimage")) {

																	row = 0;
																	col = 0;
																	width = 0;
																	height = 0;
																	int border = 0;
																	String halign = "0";
																	String valign= "0";
																	String caption = "";
																	String imageName = "";

																	//Get row
																	tmpTransValue = elementNode.getAttribute("row");

																	try {
																		row = Integer.valueOf(tmpTransValue);
																	}
																	catch (Exception e) {
																	}

																	//Get col
																	tmpTransValue = elementNode.getAttribute("col");
																	try {
																		col = Integer.valueOf(tmpTransValue);
																	}
																	catch (Exception e) {
																	}

																	//Get height
																	tmpTransValue = elementNode.getAttribute("height");
																	try {
																		height = Integer.valueOf(tmpTransValue);
																	}
																	catch (Exception e) {
																	}
																	//Get width
																	tmpTransValue = elementNode.getAttribute("width");
																	try {
																		width = Integer.valueOf(tmpTransValue);
																	}
																	catch (Exception e) {
																	}
																	// Get Border Style
																	tmpTransValue = elementNode.getAttribute("border");
																	try {
																		border = Integer.valueOf(tmpTransValue);
																	}
																	catch (Exception e) {
																	}

																	// Get imagefile
																	tmpTransValue = elementNode.getAttribute("imagefile");
																	imageName = tmpTransValue;

																	tmpTransValue = elementNode.getAttribute("halign");
																	halign = tmpTransValue;
																	tmpTransValue = elementNode.getAttribute("valign");
																	valign = tmpTransValue;
																	
																	try {
																		caption = elementNode.getFirstChild().getNodeValue().trim();		// caption and text are the same
																	}
																	catch (Exception e) {
																	}

																	// A guiimage is added only with positive row, col,
																	// height and width and a nonempty imagefile; halign
																	// and valign pass through as text.
																	if (row > 0 && col > 0 && height > 0 && width > 0 && imageName.length() > 0) {	
																		sRef.addBorder(row, col, height, width, border, imageName, caption, halign, valign);
																	}
																}																



																else		
																	if (settingVal.equals("guibutton")) {			

																		row = 0;
																		col = 0;
																		width = 0;
																		height = 0;
																		int host_row = 0;
																		int host_col = 0;															

																		String caption = "";
																		String text = "";
																		String regex = "";

																		//Get row
																		tmpTransValue = elementNode.getAttribute("row");

																		try {
																			row = Integer.valueOf(tmpTransValue);
																		}
																		catch (Exception e) {
																		}

																		//Get col
																		tmpTransValue = elementNode.getAttribute("col");
																		try {
																			col = Integer.valueOf(tmpTransValue);
																		}
																		catch (Exception e) {
																		}

																		//Get height
																		tmpTransValue = elementNode.getAttribute("height");
																		try {
																			height = Integer.valueOf(tmpTransValue);
																		}
																		catch (Exception e) {
																		}
																		//Get width
																		tmpTransValue = elementNode.getAttribute("width");
																		try {
																			width = Integer.valueOf(tmpTransValue);
																		}
																		catch (Exception e) {
																		}


																		// Get Host Row
																		tmpTransValue = elementNode.getAttribute("host_row");
																		try {
																			host_row = Integer.valueOf(tmpTransValue);
																		}
																		catch (Exception e) {
																		}																		

																		// Get Host Col
																		tmpTransValue = elementNode.getAttribute("host_col");
																		try {
																			host_col = Integer.valueOf(tmpTransValue);
																		}
																		catch (Exception e) {
																		}																		

																		// Get caption and regex
																		caption = elementNode.getAttribute("caption");
																		regex = elementNode.getAttribute("regex");

																		// text is the host data to use
																		text = elementNode.getFirstChild().getNodeValue().trim();

																		// A guibutton needs positive height and width and
																		// nonempty text. Row and col are not checked, and
																		// caption and regex may be empty.
																		if (height > 0 && width > 0 && text.length() > 0) {	
																			sRef.addLiteral(row, col, height, width, host_row, host_col, caption, text,regex);
																		}	  
																	}
																	else																
																		if (settingVal.equals("guimenu")) {	

																			row = 0;
																			col = 0;
																			width = 0;
																			height = 0;
																			int host_row = 0;
																			int host_col = 0;															

																			String textColor = "";
																			String colors = "";

																			String menuType = "1";

																			//Get row
																			tmpTransValue = elementNode.getAttribute("row");

																			try {
																				row = Integer.valueOf(tmpTransValue);
																			}
																			catch (Exception e) {
																			}

																			//Get col
																			tmpTransValue = elementNode.getAttribute("col");
																			try {
																				col = Integer.valueOf(tmpTransValue);
																			}
																			catch (Exception e) {
																			}

																			//Get height
																			tmpTransValue = elementNode.getAttribute("height");
																			try {
																				height = Integer.valueOf(tmpTransValue);
																			}
																			catch (Exception e) {
																			}
																			//Get width
																			tmpTransValue = elementNode.getAttribute("width");
																			try {
																				width = Integer.valueOf(tmpTransValue);
																			}
																			catch (Exception e) {
																			}


																			// Get Host Row
																			tmpTransValue = elementNode.getAttribute("host_row");
																			try {
																				host_row = Integer.valueOf(tmpTransValue);
																			}
																			catch (Exception e) {
																			}																		

																			// Get Host Col
																			tmpTransValue = elementNode.getAttribute("host_col");
																			try {
																				host_col = Integer.valueOf(tmpTransValue);
																			}
																			catch (Exception e) {
																			}

																			// style is passed through as text, so a missing
																			// style gives an empty string rather than the 1
																			// default. text_color is read only for style 1.
																			menuType = elementNode.getAttribute("style");

																			if (menuType.equals("1")) {

																				// text color of the menu options is only used with style 1
																				textColor = elementNode.getAttribute("text_color");
																			}

																			// color settings for option group to have separate background colors
																			colors = elementNode.getAttribute("colors");

																			// Only height and width are checked before a guimenu
																			// is added.
																			if (height > 0 && width > 0) {	
																				sRef.addSymbol(row, col, height, width, host_row, host_col, menuType, textColor, colors);
																			}	  
																		}																

																		else
																			if (settingVal.equals("guilabel")) {														

																				row = 0;
																				col = 0;
																				width = 0;
																				height = 0;
																				int halign01 = 0;
																				int forecolor = 0;
																				int backcolor = 0;
																				int fontstyle = 0;

																				String fontname= "";
																				String caption= "";
																				String text = "";

																				//Get row
																				tmpTransValue = elementNode.getAttribute("row");

																				try {
																					row = Integer.valueOf(tmpTransValue);
																				}
																				catch (Exception e) {
																				}

																				//Get col
																				tmpTransValue = elementNode.getAttribute("col");
																				try {
																					col = Integer.valueOf(tmpTransValue);
																				}
																				catch (Exception e) {
																				}

																				//Get height
																				tmpTransValue = elementNode.getAttribute("height");
																				try {
																					height = Integer.valueOf(tmpTransValue);
																				}
																				catch (Exception e) {
																				}
																				//Get width
																				tmpTransValue = elementNode.getAttribute("width");
																				try {
																					width = Integer.valueOf(tmpTransValue);
																				}
																				catch (Exception e) {
																				}

																				//Get halign
																				tmpTransValue = elementNode.getAttribute("halign");
																				try {
																					halign01 = Integer.valueOf(tmpTransValue);
																				}
																				catch (Exception e) {
																				}

																				//Get forecolor
																				tmpTransValue = elementNode.getAttribute("forecolor");
																				try {
																					forecolor = Integer.valueOf(tmpTransValue);
																				}
																				catch (Exception e) {
																				}


																				//Get backcolor
																				tmpTransValue = elementNode.getAttribute("backcolor");
																				try {
																					backcolor = Integer.valueOf(tmpTransValue);
																				}
																				catch (Exception e) {
																				}


																				//Get fontstyle
																				tmpTransValue = elementNode.getAttribute("fontstyle");
																				try {
																					fontstyle = Integer.valueOf(tmpTransValue);
																				}
																				catch (Exception e) {
																				}


																				// Get the fontname and caption;
																				fontname = elementNode.getAttribute("fontname");
																				caption = elementNode.getAttribute("caption");
																				try {
																					text = elementNode.getFirstChild().getNodeValue().trim();
																				}
																				catch (Exception e) {
																				}

																				if (height > 0 && width > 0 && caption.length() > 0) {	
																					// The argument order is column before row and width
																					// before height, unlike the other add calls. A label
																					// needs positive height and width and a nonempty
																					// caption.
																					sRef.addGuiLabel(col, row, width, height, halign01, forecolor,  backcolor, fontstyle, fontname, caption, text);
																				}	  
																			}
										}
									}							
								}						
							}						 
							// The screen is added only after all of its children are parsed, so a
							// throw in any of them leaves out this screen and every later one.
							screens.add(newReco);
						}
					}
				}

			}

			// End of Reco Processing
			//==================================================================================================================	

			success = true;
		}
		catch (Exception e) {
			logger.system_out_write("Exception in TalteLorHostLoader.setupHost2(): " + e);
		}

		return success;

	}

	private void setAllowInputNotInField(boolean allowInputNotInField) {
		this.allowInputNotInField = allowInputNotInField;
	}

	private void setAlternateDevice(String alternateDevice) {
		this.alternateDevice = alternateDevice;
	}

	private void setAlternateEmulation(String alternateEmulation) {
		this.alternateEmulation = alternateEmulation;
	}

	private void setAutoCheckFe(boolean autoCheckFe) {
		this.autoCheckFe = autoCheckFe;
	}

	private void setAutoReset(String value) {
		this.autoReset = value;
	}

	private void setBeepAfterInhibited(int beepAfterInhibited) {
		this.beepAfterInhibited = beepAfterInhibited;
	}

	private void setCsToUl(String csToUl) {
		this.csToUl = csToUl;
	}

	private void setConvertHi(String convertHi) {
		this.convertHi = convertHi;
	}

	public void setPrintHandler(EspLinkDevice value)
	{
		this.printHandler = value;
	}

	private void setSession(DeviceSession session) {
		this.session = session;
	}

	public void setEnhancedRleAllowed(boolean enhancedRleAllowed) {
		this.enhancedRleAllowed = enhancedRleAllowed;
	}

	private void setGuiTapSpots(boolean guiTapSpots) {
		this.guiTapSpots = guiTapSpots;
	}	

	private void setGui5250Fields(boolean gui5250Fields) {
		this.gui5250Fields = gui5250Fields;
	}	

	private void setVtFieldsMode(int vtFieldsMode) {
		this.vtFieldsMode = vtFieldsMode;
	}	

	private void setOiaVisible(boolean oiaVisible) {
		this.oiaVisible = oiaVisible;
	}	

	private void setColorBackground(String colorBackground) {
		this.colorBackground = colorBackground;
	}

	private void setColorForeground(String colorForeground) {
		this.colorForeground = colorForeground;
	}	

	private void setColorSchemeGui(boolean colorSchemeGui) {
		this.colorSchemeGui = colorSchemeGui;
	}

	private void setBackgroundImagePath(String backgroundImagePath) {
		this.backgroundImagePath = backgroundImagePath;
	}

	private void setBackgroundStyle(int backgroundStyle) {
		this.backgroundStyle = backgroundStyle;
	}	

	private void setBackgroundOpacity(int backgroundOpacity) {
		this.backgroundOpacity = backgroundOpacity;
	}

	private void setNetworkImagePath(String networkImagePath) {
		this.networkImagePath = networkImagePath;
	}

	private void setHiddenFieldChar(char hiddenFieldChar) {
		this.hiddenFieldChar = hiddenFieldChar;
	}

	private void setAddress(String aAddress) {
		address = aAddress;
	}

	private void setHostApiSeparator(String hostApiSeparator) {
		this.hostApiSeparator = hostApiSeparator;
	}

	private void setHostApiAlwaysDisplay(boolean hostApiAlwaysDisplay) {
		this.hostApiAlwaysDisplay = hostApiAlwaysDisplay;
	}

	private void setHostApiCol(int hostApiCol) {
		this.hostApiCol = hostApiCol;
	}

	private void setHostApiRow(int hostApiRow) {
		this.hostApiRow = hostApiRow;
	}

	private void setCapsLock(boolean capsLock) {
		this.capsLock = capsLock;
	}

	/**
	 * Depends on the emulation already being set; any emulation starting with VT stores false
	 * whatever the attribute says.
	 */
	private void setClearField(boolean clearField) {
		// VT Emulation does not use clear field
		if (this.getEmulation().startsWith("VT")) {
			this.clearField = false;
		}
		else
			this.clearField = clearField;
	}


	private void setEmulation(String emulation) {
		this.emulation = emulation;
	}

	private void setGroup(String group) {
		this.group = group;
	}	

	private void setKeyboardOnly(int keyboardOnly) {
		this.keyboardOnly = keyboardOnly;
	}

	private void setHostName(String hostName) {
		this.hostName = hostName;
	}

	private void setPort(String port) {
		this.port = port;
	}

	private void setScanOnly(int scanOnly) {
		this.scanOnly = scanOnly;
	}

	protected void setStartupScript(String script) {
		this.startupScript = script;
	}

	private void setSize(String value) {
		this.size = value;
	}

	/**
	 * Walks the property lists from loadHostDetails in order. Each recognised name is applied to a
	 * field of this host or to the print handler, and the name with its possibly adjusted value is
	 * then written into the given Properties. Unrecognised names pass through the chain and are
	 * copied unchanged. The substitution arguments are used only for SESSION_VT_ANS_BACK_MSG and
	 * SESSION_LU_NAME. An exception ends the loop, leaving later entries unapplied, and is logged
	 * only when showLogs is true.
	 */
	public void applyProperties(Properties properties, String hostAddress, String hostName, String userID, String sessionID, String deviceID, String sessionName, boolean showLogs) {
		try {
			String propertyName = "";
			String propertyValue = "";

			// Each index pairs a name with its value. The two lists have equal length because
			// loadHostDetails only adds to them together.
			for (int i = 0; i < propertyNames.size();i++) {
				propertyName = (String) propertyNames.get(i);    
				propertyValue = (String) propertyValues.get(i);

				// Processing for Session VT_ANS_BACK_MSG and LU Name
				if (propertyName.equals("SESSION_VT_ANS_BACK_MSG") ||
						propertyName.equals("SESSION_LU_NAME")) {
					// Only these two values are rewritten through EspUtility.processSubstitutions.
					// The rewritten text, not the original, goes into the Properties.
					propertyValue = EspUtility.processSubstitutions(propertyValue, hostAddress, hostName, userID, sessionID, deviceID, sessionName, logger,new ArrayList());

				}   
				// Processing SEND_RAW_ESC_SEQUENCE setting
				else if (propertyName.equals("SEND_RAW_ESC_SEQUENCE")) {
					this.setSendRawEscSequence( propertyValue.equals("true") );  
				}

				// Processing SESSION_INACTIVITY_TIMEOUT and SESSION_INACTIVITY_SCRIPT setting
				else if (propertyName.equals("SESSION_INACTIVITY_TIMEOUT")) {
					try {
						int seconds = Integer.parseInt(propertyValue);

						// Zero and negative values skip this range test and reach
						// setInactivityTimeout, which checks the range again and stores 0. A value
						// of 30 is logged as out of range and stored as 0, while 600 is kept.
						if (seconds > 0) {
							if (seconds < 60 || seconds > 2073600) { // 2073600 = 24 days
								if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Session Inactivity Timeout value " + propertyValue + " is out side of the valid range of 60 to 2073600 seconds.");
								propertyValue = "0";
								seconds = 0;
							}
						}
						setInactivityTimeout(seconds,showLogs);
					}
					catch (Exception e) {
						if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Exception parsing Session Inactivity Timeout value '" + propertyValue + "' - " + e);
						propertyValue = "0";	// do not keep the invalid value
					}
				}
				else if (propertyName.equals("SESSION_INACTIVITY_SCRIPT")) {
					this.setInactivityScript(propertyValue);  
				}


				// Processing For SESSION_UNICODE
				else if (propertyName.equals("SESSION_UNICODE")) {
					setSessionUnicode(propertyValue.equals("true"));
				}   


				// Processing CS_TO_UL Property
				else if (propertyName.equals("CS_TO_UL")) {
					this.setCsToUl(propertyValue);					
				}				

				// Processing CONVERT_HI Property
				else if (propertyName.equals("CONVERT_HI")) {
					this.setConvertHi(propertyValue);					
				}	

				// AUTO_CHECK_FE
				else if (propertyName.equals("AUTO_CHECK_FE")) {
					this.setAutoCheckFe( propertyValue.equals("true") );					
				}								

				// Processing SCREEN_PRINT_SCRIPT setting
				else if (propertyName.equals("SCREEN_PRINT_SCRIPT")) {
					this.setScreenPrintScript(propertyValue);
				}   


				// SCREEN_PRINT_DATA_MOD
				else if (propertyName.equals("SCREEN_PRINT_DATA_MOD")) {
					this.setScreenPrintDataMod(propertyValue);
				}   				

				// Processing REJECT_SCAN_TOO_LONG setting
				else if (propertyName.equals("REJECT_SCAN_TOO_LONG")) {
					this.setRejectScanTooLong(propertyValue);
				} 

				// Processing REJECT_WHILE_INHIBITED setting
				else if (propertyName.equals("REJECT_WHILE_INHIBITED")) {
					this.setRejectWhileInhibited(propertyValue);
				}     				

				// Beep After Inhibited setting
				else if (propertyName.equals("BEEP_AFTER_INHIBITED")) { 
					try {
						int beepcode = Integer.parseInt(propertyValue);							
						// Out-of-range beep codes are replaced by 0 in both the field and the
						// stored property, so a BEEP_AFTER_INHIBITED of 9 appears as 0 in the
						// Properties. An unparsable value is logged but copied unchanged, and the
						// field keeps its value.
						if (beepcode < 0 || beepcode > 4) {
							if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Beep After Inhibited value " + propertyValue + " is out side of the valid range of 0 to 4.");   								
							beepcode = 0;
							propertyValue = "0";
						}
						this.setBeepAfterInhibited(beepcode);
					}
					catch (Exception e) {
						if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Exception parsing Beep After Inhibited value '" + propertyValue + "' - " + e);
					}
				}


				else if (propertyName.equals("TAP_CURSOR_ACTION")) {
					this.setTapCursorAction(propertyValue);
				}

				else if (propertyName.equals("TAP_CURSOR_MOVEMENT")) {
					this.setTapCursorMovement(propertyValue);
				}	

				else if (propertyName.equals("TAP_CURSOR_PROXIMITY")) { 
					try {
						int Proximity = Integer.parseInt(propertyValue);							

						// Same pattern for proximity, limited to 0 through 3; an unparsable value
						// is copied unchanged.
						if (Proximity < 0 || Proximity > 3) {
							if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Tap Cursor Proximity value " + propertyValue + " is out side of the valid range of 0 to 3.");   								
							Proximity = 0;
							propertyValue = "0";
						}
						setTapCursorProximity(Proximity);
					}
					catch (Exception e) {
						if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Exception parsing Tap Cursor Proximity value '" + propertyValue + "' - " + e);
					}
				}	

				// Tap Numbers Setting
				else if (propertyName.equals("TAP_NUMBERS")) {
					this.setTapNumbers(propertyValue);
				}

				// Tap Number Max Value Setting
				else if (propertyName.equals("TAP_NUMBER_MAX_VALUE")) {
					try {
						// No range is applied to TAP_NUMBER_MAX_VALUE; any integer, negative
						// included, is stored.
						int tapNumberMaxValue = Integer.parseInt(propertyValue);										
						this.setTapNumberMaxValue(tapNumberMaxValue);
					}
					catch (Exception e) {
						if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Exception parsing Tap Number Max Value value'" + propertyValue + "' - " + e);
					}
				}


				// Print APIs
				// PRINT_COMPLETION_ACTION
				else if (propertyName.equals("PRINT_COMPLETION_ACTION")) {
					// Print actions go straight to the print handler and are also copied into the
					// Properties like every other entry.
					printHandler.setPrintCompletionAction(propertyValue);
				}

				// PRINT_CONTINUE_ACTION
				else if (propertyName.equals("PRINT_CONTINUE_ACTION")) {
					printHandler.setPrintContinueAction(propertyValue);
				}

				// PRINT_CANCEL_ACTION
				else if (propertyName.equals("PRINT_CANCEL_ACTION")) {
					printHandler.setPrintCancelAction(propertyValue);
				}

				else if (propertyName.equals("AUTO_RESET")) {
					this.setAutoReset(propertyValue);
				}

				else if (propertyName.equals("TRUNCATE_WSID")) {
					this.setTruncateWsid(propertyValue);
				}

				else if (propertyName.equals("AVOID_DUPLICATE_WSID")) {
					this.setAvoidDuplicateWsid(propertyValue.equals("true"));
				}

				else if (propertyName.equals("MAX_WSID_ATTEMPTS")) {
					try {
						int wsidMax = Integer.parseInt(propertyValue);							

						// An attempt count of 0 or 300 is replaced by 10 in both the field and the
						// Properties.
						if (wsidMax < 1 || wsidMax > 250) {
							if (showLogs) logger.send_to_log("TalteLorHost setProperties(): WSID Max Attempts value " + propertyValue + " is out side of the valid range of 1 to 250.");   								
							wsidMax = 10;
							propertyValue = "10";
						}
						setMaxWsidAttempts(wsidMax);
					}
					catch (Exception e) {
						if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Exception parsing WSID Max Attempts value '" + propertyValue + "' - " + e);
					}									
				}

				else if (propertyName.equals("STRICT_NUMERIC_ONLY")) {
					this.setStrictNumericOnly(propertyValue.equals("true"));
				}

				else if (propertyName.equals("REJECT_NULL_CHARS")) {
					this.setRejectNullChars(propertyValue.equals("true"));
				}

				else if (propertyName.equals("ALLOW_INPUT_NOT_IN_FIELD")) {
					this.setAllowInputNotInField(propertyValue.equals("true"));
				}

				else if (propertyName.equals("TELNET_PROXY")) {
					if (propertyValue.equals("true") || propertyValue.equals("scrub") || propertyValue.equals("both")) 
						setTelnetProxy(propertyValue);
					else
						setTelnetProxy("false");
				}

				// TESS Support
				else if (propertyName.equals("TESS_PROXY")) {
					if (propertyValue.equals("true")) 
						setTelnetProxy(propertyValue);
					else
						setTelnetProxy("false");
				}

				else if (propertyName.equals("VT_BOLD_BACKGROUND")) {
					// Color properties are validated by their setters. The Properties receive the
					// original text even when the setter rejects it.
					setVtBoldBackgroundColor(propertyValue);
				}

				else if (propertyName.equals("VT_BOLD_FOREGROUND")) {
					setVtBoldForegroundColor(propertyValue);
				}

				else if (propertyName.equals("SESSION_FIXED_BACKGROUND")) {
					setSessionFixedBackgroundColor(propertyValue);
				}

				else if (propertyName.equals("SESSION_FIXED_FOREGROUND")) {
					setSessionFixedForegroundColor(propertyValue);
				}

				else if (propertyName.equals("ENHANCED_RLE_ALLOWED")) {
					setEnhancedRleAllowed(propertyValue.equals("true"));
				}

				else if (propertyName.equals("TELNET_INPUT_THROTTLE")) {
					try {
						long throttle = Long.parseLong(propertyValue);

						// Unlike the other numeric settings, the throttle is clamped to the nearer
						// limit instead of being reset, so 250 becomes 100 and -5 becomes 0.
						if (throttle < 0) {
							if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Telnet Input Throttle value " + propertyValue + " is less than 0. Defaulting to 0.");									
							throttle = 0;
							propertyValue = "0";
						}
						else if (throttle > 100) {
							if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Telnet Input Throttle value " + propertyValue + " is greater than 100. Defaulting to 100.");									
							throttle = 100;
							propertyValue = "100";
						}

						setTelnetInputThrottle(throttle);
					}
					catch (Exception e) {
						if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Exception parsing Telnet Input Throttle value '" + propertyValue + "' - " + e);
					}
				}

				// HIDDEN_FIELD_CHAR is restricted to standard printable ASCII characters
				else if (propertyName.equals("HIDDEN_FIELD_CHAR")) {
					if (propertyValue.length() == 1) {
						char c = propertyValue.charAt(0);
						// A value of ~ or A is stored as the character. A control character or one
						// above ~ is rejected, and a value such as ab fails the length check. In
						// both rejected cases the Properties receive a single space while the
						// field is left as it was.
						if (c < ' ' || c > '~') {
							if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Hidden Field Character value '" + propertyValue + "' must be a single ASCII character in the range of 0x20 to 0x7E. Defaulting to space.");							
							propertyValue = " ";
						}	
						else {
							setHiddenFieldChar(c);														
						}
					}
					else {
						if (showLogs) logger.send_to_log("TalteLorHost setProperties(): Hidden Field Character value '" + propertyValue + "' must be only a single character. Defaulting to space.");							
						propertyValue = " ";
					}															
				}

				else if (propertyName.equals("TELNET_PORT_FROM_DEVICEID")) {
					// This flag only changes what getPort returns, and getPort reads it at each
					// call, so it takes effect for calls made after applyProperties.
					this.telnetPortFromDeviceId = propertyValue.equals("true");																									
				}

				else if (propertyName.equals("SHORT_SCAN_MNEMONIC")) {
					this.shortScanMnemonic = propertyValue;										
				}

				else if (propertyName.equals("SSH_SMARTTILES")) {
					this.sshSmartTiles = propertyValue;										
				}

				// TRACK_SSH_USERID setting
				else if (propertyName.equals("TRACK_SSH_USERID")) {
					this.trackSshUserId = propertyValue.equals("true");
				}

				// SSH_ENFORCE_KEYBOARD_INTERACTIVE setting
				else if (propertyName.equals("SSH_ENFORCE_KEYBOARD_INTERACTIVE")) {
					this.sshEnforceKeyboardInteractive = propertyValue.equals("true");
				}

				// Custom Application Exit Dialog Settings
				else if (propertyName.equals("EXIT_SESSION_TITLE")) {
					// Blank or whitespace-only text keeps the existing dialog text; nonblank text
					// is stored untrimmed.
					if (propertyValue != null && propertyValue.trim().length() > 0) {
						this.exitSessionTitle = propertyValue;
					}
				}

				else if (propertyName.equals("EXIT_SESSION_MESSAGE")) {
					if (propertyValue != null && propertyValue.trim().length() > 0) {
						this.exitSessionMessage = propertyValue;
					}
				}

				else if (propertyName.equals("EXIT_SESSION_YES")) {
					if (propertyValue != null && propertyValue.trim().length() > 0) {
						this.exitSessionYes = propertyValue;
					}
				}

				else if (propertyName.equals("EXIT_SESSION_NO")) {
					if (propertyValue != null && propertyValue.trim().length() > 0) {
						this.exitSessionNo = propertyValue;
					}
				}

				// Runs for every entry, recognised or not, after any adjustment above.
				if (showLogs) logger.send_to_log("TalteLorHost Setting Host Property: " + propertyName + " = " + propertyValue);
				properties.setProperty(propertyName, propertyValue);
			}

		}
		catch (Exception e) {
			if (showLogs) logger.system_out_write("TalteLorHost setProperties Exception: " + e);
		}
	}	

	private void setSendRawEscSequence(boolean sendRawEscSequence) {
		this.sendRawEscSequence = sendRawEscSequence;
	}

	private void setScreenRecoEnabled(boolean screenRecoEnabled) {
		this.screenRecoEnabled = screenRecoEnabled;	
	}	

	private void setRejectWhileInhibited(String rejectWhileInhibited) {
		this.rejectWhileInhibited = rejectWhileInhibited;
	}

	private void setRejectNullChars(boolean rejectNullChars) {
		this.rejectNullChars = rejectNullChars;
	}	

	private void setRejectScanTooLong(String rejectScanTooLong) {
		this.rejectScanTooLong = rejectScanTooLong;
	}	

	private void setScreenPrintScript(String screenPrintScript) {
		this.screenPrintScript = screenPrintScript;
	}	

	private void setScreenPrintDataMod(String screenPrintDataMod) {
		this.screenPrintDataMod = screenPrintDataMod;
	}	

	protected void setReconnectScript(String script) {
		this.reconnectScript = script;
	}	

	/**
	 * Parses the text and stores it only within 0 to 7. Out-of-range and unparsable input are
	 * written to the system log regardless of showLogs and leave the field unchanged.
	 */
	private void setSessionFixedBackgroundColor(String value) {
		try {
			int c = Integer.parseInt(value);

			if (c < 0 || c > 7) {
				logger.system_out_write("TalteLorHost setSessionFixedBackgroundColor Error: Invalid Color Value of " + c);
			}
			else {
				this.sessionFixedBackgroundColor = c;	
			}						
		}
		catch (Exception e) {
			logger.system_out_write("TalteLorHost setSessionFixedBackgroundColor Exception: " + e);	
		}			
	}		

	private void setSessionFixedForegroundColor(String value) {
		try {
			int c = Integer.parseInt(value);

			if (c < 0 || c > 7) {
				logger.system_out_write("TalteLorHost setSessionFixedForegroundColor Error: Invalid Color Value of " + c);
			}
			else {
				this.sessionFixedForegroundColor = c;	
			}						
		}
		catch (Exception e) {
			logger.system_out_write("TalteLorHost setSessionFixedForegroundColor Exception: " + e);	
		}			
	}	

	/**
	 * Repeats the 60 to 2073600 check that applyProperties makes, so a 0 passed in is also logged
	 * as invalid when displayLogs is true. The banner is printed only for a timeout that was kept.
	 */
	private void setInactivityTimeout(int seconds, boolean displayLogs) {
		if (seconds < 60 || seconds > 2073600) { // 2073600 = 24 days							
			if (displayLogs) logger.send_to_log("Invalid Telnet Session Inactivity Timeout: " + seconds);
			if (displayLogs) logger.send_to_log("Valid Telnet Session Inactivity Timeout is 60 to 2073600 seconds.");
			seconds = 0;
		}
		this.inactivityTimeout = seconds;

		if (this.inactivityTimeout > 0) {						
			if (displayLogs) logger.send_to_log("*************************************************************************");
			if (displayLogs) logger.send_to_log("THIS SESSION IS CONFIGURED TO TIMEOUT AFTER " + this.inactivityTimeout + " SECONDS OF INACTIVITY");
			if (displayLogs) logger.send_to_log("*************************************************************************");									
		}
	}	

	private void setInactivityScript(String script) {
		this.inactivityScript = script;
	}	

	private void setSessionUnicode(boolean flag) {
		sessionUnicode = flag;
	}	

	private void setStrictNumericOnly(boolean strictNumericOnly) {
		this.strictNumericOnly = strictNumericOnly;
	}	

	private void setTapCursorAction(String value) {
		this.tapCursorAction = value;
	}	

	private void setTapCursorMovement(String value) {
		this.tapCursorMovement = value;
	}		

	private void setTapCursorProximity(int proximity) {
		this.tapCursorProximity = proximity;
	}		

	private void setTapNumbers(String value) {
		this.tapNumbers = value;
	}	

	private void setTapNumberMaxValue(int value) {
		this.tapNumberMaxValue = value;
	}		

	protected void setTapSpots(String value) {
		this.tapSpots = value;
	}	

	private void setTelnetInputThrottle(long telnetInputThrottle) {
		this.telnetInputThrottle = telnetInputThrottle;
	}		

	private void setTelnetProxy(String value) {
		this.telnetProxy = value;
	}		

	private void setLockCol(int col) {
		this.lockCol = col;
	}

	private void setFollowCursor(boolean value) {
		followCursor = value;
	}

	private void setViewportLocked(boolean locked) {
		viewportLocked = locked;
	}

	private void setLockRow(int row) {
		this.lockRow = row;
	}

	/**
	 * Same rule as the session fixed colors: only 0 to 7 are stored, and rejects are logged
	 * unconditionally.
	 */
	private void setVtBoldBackgroundColor(String value) {
		try {
			int c = Integer.parseInt(value);

			if (c < 0 || c > 7) {
				logger.system_out_write("TalteLorHost setVTBoldBackgroundColor Error: Invalid Color Value of " + c);
			}
			else {
				this.vtBoldBackgroundColor = c;	
			}						
		}
		catch (Exception e) {
			logger.system_out_write("TalteLorHost setVTBoldBackgroundColor Exception: " + e);	
		}			
	}

	private void setVtBoldForegroundColor(String value) {
		try {
			int c = Integer.parseInt(value);

			if (c < 0 || c > 7) {
				logger.system_out_write("TalteLorHost setVTBoldForegroundColor Error: Invalid Color Value of " + c);
			}
			else {
				this.vtBoldForegroundColor = c;	
			}						
		}
		catch (Exception e) {
			logger.system_out_write("TalteLorHost setVTBoldForegroundColor Exception: " + e);	
		}			
	}


	private void setAvoidDuplicateWsid(boolean avoidDuplicateWsid) {
		this.avoidDuplicateWsid = avoidDuplicateWsid;
	}	

	private void setMaxWsidAttempts(int maxWsidAttempts) {
		this.maxWsidAttempts = maxWsidAttempts;
	}	

	private void setTruncateWsid(String truncateWsid) {
		this.truncateWsid = truncateWsid;
	}	

	/**
	 * Looks up a key function in the map built from session_key_mappings. An unmapped key comes
	 * back unchanged, a key mapped to the literal [null] comes back as an empty string, and any
	 * other mapping returns its target, so PF3 mapped to ENTER gives ENTER. If the map was never
	 * built, the exception is logged and the input is returned.
	 */
	protected String translateSessionKeyMapping(String keyFunction) {
		try {			
			String xlatedKey = (String)sessionKeyMappings.get(keyFunction);

			if (xlatedKey == null) {
				xlatedKey = keyFunction;
			}
			else {
				if (xlatedKey.equals("[null]")) 
					xlatedKey = "";
			}
			return xlatedKey;
		}
		catch (Exception e) {
			logger.system_out_write("TalteLorHost translateSessionKeyMapping Exception: " + e);
			return keyFunction;
		}
	}	


	/**
	 * One session API entry from the host entry. It is a non-static inner class, so instances
	 * exist only through a TalteLorHost. Start scope is set only for start-type entries and
	 * stays empty for global and end entries.
	 */
	public class SessionApi {

		/**
		 * Each field is set from a string read from the api element, so a missing attribute
		 * arrives as an empty string.
		 */
		private String number = "";
		private String data = "";
		private String globalNumber = "";
		private String deviceType = "";
		private String startScope = "";

		/**
		 * Start scope is not part of the constructor; loadHostDetails sets it afterwards, only for
		 * start-type entries.
		 */
		public SessionApi(String number, String data, String globalNumber, String deviceType) {
			this.setNumber(number);
			this.setData(data);
			this.setGlobalNumber(globalNumber);
			this.setDeviceType(deviceType);
		}

		public String getData() {
			return data;
		}

		public String getNumber() {
			return number;
		}	

		public String getDeviceType() {
			return deviceType;
		}	

		public String getGlobalNumber() {
			return globalNumber;
		}	

		public String getStartScope() {
			return startScope;
		}

		private void setData(String data) {
			this.data = data;
		}

		private void setNumber(String number) {
			this.number = number;
		}

		private void setDeviceType(String deviceType) {
			this.deviceType = deviceType;
		}

		private void setGlobalNumber(String globalNumber) {
			this.globalNumber = globalNumber;
		}	

		public void setStartScope(String startScope) {
			this.startScope = startScope;
		}	
	}

}
