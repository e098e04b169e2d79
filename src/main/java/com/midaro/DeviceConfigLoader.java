/*
 * Reads an XML device configuration, picks the one device group that best fits a given device, and
 * copies that group's settings onto the device object. A single shared loader comes from
 * getInstance. It parses the file on the first call to configureDevice and keeps the DOM for later
 * calls until setParseRequired(true) asks for a reparse. configureDevice first scans every device
 * element, scoring each against the device's address (as a numeric range or as a text prefix), its
 * requested type and the server IP. It then reads the chosen element's child elements into the
 * device one setting at a time, with getLongAddress turning dotted addresses into comparable
 * numbers for range scoring.
 */
package com.midaro;

import java.io.File;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only the parsed configuration between calls; the device being configured is passed in on
 * every call rather than stored, so one loader serves many devices.
 */
public final class DeviceConfigLoader {

	static final String copyright = "(c) Copyright 2001-2024 ExampleCo. All rights reserved.";
	
	/**
	 * DOM of the configuration file; null until the first successful parse, then reused by every
	 * later configureDevice call.
	 */
	private Document configDocument = null;
	/**
	 * Starts true so the first configureDevice call parses; it is cleared only after a parse
	 * succeeds, so a failed parse is tried again on the next call.
	 */
	private boolean parseRequired = true;
	/**
	 * Relative path, so java.io.File resolves it against the process working directory; the field
	 * is static and so shared by every loader.
	 */
	private static String configPath = "config/devices.xml";
	/**
	 * Shared loader, created lazily by getInstance.
	 */
	private static DeviceConfigLoader instance = null;

	/**
	 * Creates the loader on first use; the class-level lock keeps two threads from each creating
	 * their own.
	 */
	public static synchronized DeviceConfigLoader getInstance() {
		if (null == instance) {
			instance = new DeviceConfigLoader();
		}
		return instance;
	}

	/** Get isParseRequired Flag */
	private boolean isParseRequired() {
		return this.parseRequired;
	}
	/** Set isParseRequired Flag */
	protected synchronized void setParseRequired(boolean parseRequired) {
		this.parseRequired = parseRequired;
	}
	
	/** Load the device and group dependent information */
	public synchronized void configureDevice(EspLinkDevice devThis, String strDeviceType, boolean useDeviceIP) {
		// Working values for the group scan. The Best variables describe the group chosen so far,
		// which each later group must beat; lTopRangeBest holds that group's span (top minus
		// bottom), not an address.
		long lDevAddress;
		long lBottomRange;
		long lTopRange;
		long lTopRangeBest;
		String strLowerRangeBest;
		String strLowerRange;
		String strDeviceTypeBest;
		String strGroupDeviceType;
		String strDeviceGroup;
		String strServerIp;
		String strDeviceIp;
		Element elementBest;
		NodeList listGroups;
		
		// Barcodes start off and are switched on only when some group is chosen, so a device that
		// matches no group ends with barcodes disabled and no other settings applied.
		devThis.setBarcodeEnabled(false);
		strDeviceTypeBest = "";
		elementBest = null;
		// Seed the best span with the widest possible value, 255255255255 from getLongAddress, so
		// the first ranged group that contains the address is never wider than it.
		lTopRangeBest = getLongAddress("255.255.255.255", devThis.getLogger());
		strLowerRangeBest = "";
		
		// Parse lazily: only on the first call, or after setParseRequired(true) has been called.
		if (isParseRequired()) {
			try {
				// Parse the XML Configuration File
				DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
				// With this feature set, any document that has a DOCTYPE declaration is rejected;
				// a parser that lacks the feature throws here, and parsing goes on without it.
				try {
					// do not allow XXE
					domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (Exception e) {
				}
				DocumentBuilder builder = domFactory.newDocumentBuilder();
				// The flag is cleared only after parse returns, so an unreadable or malformed file
				// leaves it set and configureDevice returns below.
				configDocument = builder.parse(new File(this.configPath));
				setParseRequired(false);
			}
			catch (Exception ex) {
				devThis.getLogger().system_out_write("EspLinkDeviceLoader configureDevice Parsing error: " + ex);
				// No usable document: the device is left with barcodes disabled and nothing else
				// changed.
				return;
			}
		}
		try {
			// getElementsByTagName searches the whole document, so a 'devices' element only has to
			// exist somewhere for the method to continue.
			NodeList listDevices = configDocument.getElementsByTagName("devices");
			if (listDevices.getLength() == 0) {
				devThis.getLogger().system_out_write("EspLinkDeviceLoader configureDevice - Could not find \'devices\' node");
				return;
			}
			
			// Every device element anywhere in the document is a candidate group, not only those
			// nested under 'devices'.
			listGroups = configDocument.getElementsByTagName("device");
			if (listGroups.getLength() == 0) {
				devThis.getLogger().system_out_write("EspLinkDeviceLoader configureDevice - Could not find \'device\' nodes");
				return;
			}
			
			devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Selecting Best Device Group");

			// Choose the address to match. In prefix mode (useDeviceIP) it stays text; otherwise
			// it becomes a number. In both modes, when dynamic NAT support is on and NAT was
			// detected, the client address from settings replaces the device IP.
			lDevAddress = 0;
			strDeviceIp = "";
			if (useDeviceIP) {
				strDeviceIp = devThis.getDeviceIp();
				if (devThis.getSettings().isDynamicNatSupport()) {
					if (devThis.getSettings().isNatDetected()) {
						strDeviceIp = devThis.getSettings().getClientAddress().getHostAddress();
					}
				}
			}
			else {
				if (devThis.getSettings().isDynamicNatSupport()) {
					if (devThis.getSettings().isNatDetected()) {
						lDevAddress = getLongAddress(devThis.getSettings().getClientAddress().getHostAddress(), devThis.getLogger());
					}
					else {
						lDevAddress = getLongAddress(devThis.getDeviceIp(), devThis.getLogger());
					}
				}
				else {
					lDevAddress = getLongAddress(devThis.getDeviceIp(), devThis.getLogger());
				}
			}
			
			// In prefix mode the two range numbers stay 0 for every group; in range mode
			// strLowerRange stays empty.
			lBottomRange = 0;
			lTopRange = 0;
			strLowerRange = "";			
			for (int icx = 0; icx < listGroups.getLength(); icx++) {
				// Nodes returned by getElementsByTagName are elements, so this cast holds.
				Element element = (Element)listGroups.item(icx);

				if (useDeviceIP) {
					// If looking for best match, don't consider groups defined using a range
					if (element.getAttribute("highrange").trim().length() > 0) {
						continue;
					}
					strLowerRange = element.getAttribute("lowrange").trim();
				}
				else {
					// Get the Bottom and Top Range of this Group
					lBottomRange = getLongAddress(element.getAttribute("lowrange"), devThis.getLogger());
					lTopRange = getLongAddress(element.getAttribute("highrange"), devThis.getLogger());
				}
				
				// Get the Device Type
				strGroupDeviceType = element.getAttribute("device_type").trim();
				// A trailing '*' is stripped, so 'CK*' and 'CK' both act as the prefix 'CK' when
				// compared with the requested device type.
				if (strGroupDeviceType.endsWith("*")) {
					strGroupDeviceType = StringUtil.left(strGroupDeviceType, (strGroupDeviceType.length() - 1));
				}
			
				// A non-blank server_ip restricts the group to loaders whose settings report
				// exactly that server IP.
				strServerIp = element.getAttribute("server_ip").trim();
			
				// Get the Group Description
				Node nodeGroupDesc = element.getElementsByTagName("description").item(0);
				// Text of the first description element, or empty when there is none or it has no
				// text child; it names the group in log lines and identifies the default group.
				strDeviceGroup = (nodeGroupDesc == null || nodeGroupDesc.getFirstChild() == null || nodeGroupDesc.getFirstChild().getNodeValue() == null) ? "" : nodeGroupDesc.getFirstChild().getNodeValue();

				if (useDeviceIP) {
					// The default group is a device element whose description is exactly 'Default
					// Device Group' and whose two range attributes are blank. It is taken only
					// while nothing is chosen yet. A later matching group can still replace it,
					// but a default group listed after a chosen group is ignored.
					if (strDeviceGroup.equals("Default Device Group") && element.getAttribute("lowrange").trim().length() == 0 && element.getAttribute("highrange").trim().length() == 0) {
						if (elementBest == null) {
							// This is the Default Device Group.  We should use for a device that isn't in any group
							devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Default Device Group Selected");
							elementBest = element;
							devThis.setBarcodeEnabled(true);
						}
					}
					else {
						// Prefix test: the device IP must start with lowrange, and that prefix
						// must be at least as long as the best one so far. An empty lowrange
						// matches every IP but cannot displace a longer prefix already chosen.
						if ((strDeviceIp.startsWith(strLowerRange)) && (strLowerRange.length() >= strLowerRangeBest.length())) {
							// Type test, the same in both modes: either neither this group nor the
							// best has a type, or the requested type starts with this group's type
							// and that type is at least as long as the best one. Example: with
							// best 'CK' and request 'CK71', group 'CK7' passes while group 'C'
							// fails on length.
							if (((strGroupDeviceType.length() == 0) && (strDeviceTypeBest.length() == 0)|| (strDeviceType.startsWith(strGroupDeviceType) && (strGroupDeviceType.length() >= strDeviceTypeBest.length())))) {
								if (strServerIp.length() == 0 || devThis.getSettings().getServerIp().equals(strServerIp)) { 
									devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Device is in the group \'" + strDeviceGroup + "\'");
									// In prefix mode both range values are 0 and lTopRangeBest
									// keeps its seed, so the first test always holds. Each group
									// passing the three checks above therefore becomes the new
									// best, and among equal-length prefixes the last one in the
									// file wins.
									if ((lTopRangeBest > (lTopRange - lBottomRange)) || ((lTopRangeBest == (lTopRange - lBottomRange)) && (strGroupDeviceType.length() > strDeviceTypeBest.length())) || devThis.getSettings().getServerIp().equals(strServerIp)) {
										devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice More Specific Device Group Selected");
										elementBest = element;
										strLowerRangeBest = strLowerRange;
										strDeviceTypeBest = strGroupDeviceType;
										devThis.setBarcodeEnabled(true);
									}
									else {
										devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Device Group is not more specific");
									}
								}
							}
						}
					}
				}
				else {
					// Range-mode default group: both bounds came back -1, as they do for blank
					// attributes.
					if (strDeviceGroup.equals("Default Device Group") && (lBottomRange == -1) && (lTopRange == -1)) {
						if (elementBest == null) {
							// This is the Default Device Group.  We should use for a device that isn't in any group
							devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Default Device Group Selected");
							elementBest = element;
							devThis.setBarcodeEnabled(true);
						}
					}
					else {
						if ((lDevAddress >= lBottomRange) && (lDevAddress <= lTopRange)) {
							if (((strGroupDeviceType.length() == 0) && (strDeviceTypeBest.length() == 0)) || (strDeviceType.startsWith(strGroupDeviceType) && (strGroupDeviceType.length() >= strDeviceTypeBest.length()))) {
								if (strServerIp.length() == 0 || devThis.getSettings().getServerIp().equals(strServerIp)) { 
									devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Device is in the group \'" + strDeviceGroup + "\'");
									if ((lTopRangeBest > (lTopRange - lBottomRange)) || ((lTopRangeBest == (lTopRange - lBottomRange)) && (strGroupDeviceType.length() > strDeviceTypeBest.length())) || devThis.getSettings().getServerIp().equals(strServerIp)) {
										devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice More Specific Device Group Selected");
										elementBest = element;
										// Store the span rather than the bounds, so later groups
										// are compared by width alone.
										lTopRangeBest = (lTopRange - lBottomRange);
										strDeviceTypeBest = strGroupDeviceType;
										devThis.setBarcodeEnabled(true);
									}
									else {
										devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Device Group is not more specific");
									}
								}
							}
						}
					}
				}
			}
			// When no group matched and no default group exists, the device keeps its prior
			// settings apart from barcodes being disabled.
			if (elementBest != null) {
				// Get the Main Device Group Configuration
				Element element = elementBest;
				// Each setting below sits in its own try block, so a missing attribute, a
				// non-numeric value or an element with no text child (getFirstChild returns null)
				// skips just that setting and leaves the device's current value. An absent
				// max_connections reads as an empty string and fails to parse.
				try {
					devThis.setMaxConnections(Integer.valueOf(element.getAttribute("max_connections")));
				}
				catch (Exception e) {				
				}
				// getElementsByTagName searches all descendants of the group, so a description
				// nested deeper also counts; the value is used only when exactly one is found and
				// it has a text child.
				NodeList listDescription = element.getElementsByTagName("description");
				if (listDescription.getLength() == 1 && listDescription.item(0).getFirstChild() != null) {
					devThis.setGroupDescription(listDescription.item(0).getFirstChild().getNodeValue());
				}
				devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Gathering configuration for Device Group \'" + devThis.getGroupDescription() + "\'");
				// Like the settings after it, allow_connect is applied only when exactly one such
				// element exists; none, or two or more, leave the device unchanged. allow_dual
				// turns resume on only for the exact text 'true'.
				NodeList listAllowConnect = element.getElementsByTagName("allow_connect");
				try {
					if (listAllowConnect.getLength() == 1) {
						Element elementAllowConnect = (Element)listAllowConnect.item(0);
						
						String strAllowDual = elementAllowConnect.getAttribute("allow_dual");
						try {
							devThis.getSettings().setAllowResume(strAllowDual.equals("true"));
						}
						catch (Exception e) {
							devThis.getSettings().setAllowResume(true);
						}
						// The element's text decides whether connections are allowed; with no text
						// child the exception reaches the catch below, which allows connections.
						devThis.setAllowConnection((elementAllowConnect.getFirstChild().getNodeValue()).equals("true"));
					}
				}
				catch (Exception e) {
					devThis.setAllowConnection(true);
				}
				NodeList listHostGroup = element.getElementsByTagName("host_group");
				try {
					if (listHostGroup.getLength() == 1) {
						// Host group is the raw text of the single host_group element, untrimmed.
						devThis.setHostGroup(listHostGroup.item(0).getFirstChild().getNodeValue());
					}
				}
				catch (Exception e) {
				}
				// 'true' shows the indicator without debug, 'advanced' shows it with debug, and
				// any other text turns both off.
				NodeList listDisplayOia = element.getElementsByTagName("display_oia");
				try {
					if (listDisplayOia.getLength() == 1) {
						String strDisplayOia = listDisplayOia.item(0).getFirstChild().getNodeValue();
						if (strDisplayOia.equals("true")) {
							devThis.setDisplayOia(true);
							devThis.setDebugOia(false);
						}
						else {
							if (strDisplayOia.equals("advanced")) {
								devThis.setDisplayOia(true);
								devThis.setDebugOia(true);
							}
							else {
								devThis.setDisplayOia(false);
								devThis.setDebugOia(false);
							}
						}
					}
				}
				catch (Exception e) {				
				}
				NodeList listAllowColor = element.getElementsByTagName("allow_color");
				try {
					if (listAllowColor.getLength() == 1) {
						devThis.setAllowColor((listAllowColor.item(0).getFirstChild().getNodeValue()).equals("true"));
					}
				}
				catch (Exception e) {				
				}
				NodeList listAddEvolve = element.getElementsByTagName("auto_add_evolvedeviceaccess");
				try {
					if (listAddEvolve.getLength() == 1) {
						devThis.setAutoAddEvolveDeviceAccess((listAddEvolve.item(0).getFirstChild().getNodeValue()).equals("true"));
					}
				}
				catch (Exception e) {				
				}
				NodeList listAddSpeechDirect = element.getElementsByTagName("auto_add_speechdirect");
				try {
					if (listAddSpeechDirect.getLength() == 1) {
						devThis.setAutoAddSpeechLink((listAddSpeechDirect.item(0).getFirstChild().getNodeValue()).equals("true"));
					}
				}
				catch (Exception e) {				
				}
				NodeList listPrefix = element.getElementsByTagName("device_name_prefix");
				try {
					if (listPrefix.getLength() == 1) {
						devThis.setNamePrefix(listPrefix.item(0).getFirstChild().getNodeValue());
					}
				}
				catch (Exception e) {				
				}
				// Default to 3 before reading, so a missing or unparsable device_name_octets still
				// ends at 3.
				devThis.setIpv4SuffixOctets(3);
				NodeList listSuffixOctets = element.getElementsByTagName("device_name_octets");
				try {
					if (listSuffixOctets.getLength() == 1) {
						devThis.setIpv4SuffixOctets(Integer.valueOf(listSuffixOctets.item(0).getFirstChild().getNodeValue()));
					}
				}
				catch (Exception e) {				
				}
				// Values outside 0 to 7 also fall back to 3.
				if ((devThis.getIpv4SuffixOctets() < 0) || (devThis.getIpv4SuffixOctets() > 7)) {
					devThis.setIpv4SuffixOctets(3);
				}
				devThis.setIpv4UseDecimalSuffix(false);
				// The decimal suffix is read only for octet counts 0, 1, 2, 5 or 6; for 3, 4 or 7
				// it stays false from the line above. Example: 4 leaves it false even when the
				// element says true.
				if ((devThis.getIpv4SuffixOctets() < 3) ||
					(devThis.getIpv4SuffixOctets() == 5) ||
					(devThis.getIpv4SuffixOctets() == 6)) {
					NodeList listUseDecimal = element.getElementsByTagName("device_name_usedecimal");
					try {
						if (listUseDecimal.getLength() == 1) {
							devThis.setIpv4UseDecimalSuffix((listUseDecimal.item(0).getFirstChild().getNodeValue()).equals("true"));
						}
					}
					catch (Exception e) {				
					}
				}
				NodeList listUseLastHextet = element.getElementsByTagName("device_name_uselasthextet");
				try {
					if (listUseLastHextet.getLength() == 1) {
						devThis.setIpv6UseLastHextetSuffix((listUseLastHextet.item(0).getFirstChild().getNodeValue()).equals("true"));
					}
				}
				catch (Exception e) {				
				}
				NodeList listBacklightTimer = element.getElementsByTagName("backlight_timer");
				try {
					if (listBacklightTimer.getLength() == 1) {
						// backlight_timer feeds the idle timeout and key_timeout below feeds the
						// heartbeat seconds; both must parse as integers or the old values stay.
						devThis.getSettings().setIdleTimeout(Integer.valueOf(listBacklightTimer.item(0).getFirstChild().getNodeValue()));
					}
				}
				catch (Exception e) {				
				}
				NodeList listKeyTimeout = element.getElementsByTagName("key_timeout");
				try {
					if (listKeyTimeout.getLength() == 1) {
						devThis.getSettings().setHeartbeatSeconds(Integer.valueOf(listKeyTimeout.item(0).getFirstChild().getNodeValue()));
					}
				}
				catch (Exception e) {				
				}
				NodeList listBarcodePrefix = element.getElementsByTagName("barcode_prefix");
				try {
					if (listBarcodePrefix.getLength() == 1) {
						devThis.setDefaultBarcodePrefix(listBarcodePrefix.item(0).getFirstChild().getNodeValue());
					}
				}
				catch (Exception e) {				
				}
				NodeList listBarcodeSuffix = element.getElementsByTagName("barcode_suffix");
				try {
					if (listBarcodeSuffix.getLength() == 1) {
						devThis.setDefaultBarcodeSuffix(listBarcodeSuffix.item(0).getFirstChild().getNodeValue());
					}
				}
				catch (Exception e) {				
				}
				NodeList listFillShortScan = element.getElementsByTagName("fill_short_scan");
				try {
					if (listFillShortScan.getLength() == 1) {
						devThis.setBarcodeFillShortScan((listFillShortScan.item(0).getFirstChild().getNodeValue()).equals("true"));
					}
				}
				catch (Exception e) {				
				}
				NodeList listLastFieldEnter = element.getElementsByTagName("last_field_enter");
				try {
					if (listLastFieldEnter.getLength() == 1) {
						devThis.setBarcodeLastFieldEnter((listLastFieldEnter.item(0).getFirstChild().getNodeValue()).equals("true"));
					}
				}
				catch (Exception e) {				
				}
				NodeList listAlarmEvents = element.getElementsByTagName("alarm");
				try {
					if (listAlarmEvents.getLength() == 1) {
						String strAlarm = listAlarmEvents.item(0).getFirstChild().getNodeValue();
						// Alarm names other than none, short, long, double and vibrate fall back
						// to 'long'.
						if (!(strAlarm.equals("none") || strAlarm.equals("short") || strAlarm.equals("long") || strAlarm.equals("double") || strAlarm.equals("vibrate"))) {
							strAlarm = "long";
						}
						devThis.setAlarmHandling(strAlarm);
					}
				}
				catch (Exception e) {				
				}
				NodeList listVtAlarm = element.getElementsByTagName("vtalarm");
				try {
					if (listVtAlarm.getLength() == 1) {
						// col, row, hideid and the first character of the element text are each
						// set independently; an empty text leaves the alarm character unchanged
						// because charAt(0) throws.
						Element elementVtAlarm = (Element)listVtAlarm.item(0);
						String strAlarmCol = elementVtAlarm.getAttribute("col");
						try {
							devThis.setVtAlarmCol(Integer.valueOf(strAlarmCol).intValue());
						}
						catch (Exception e) {
						}
						String strAlarmRow = elementVtAlarm.getAttribute("row");
						try {
							devThis.setVtAlarmRow(Integer.valueOf(strAlarmRow).intValue());
						}
						catch (Exception e) {
						}
						String strHideId = elementVtAlarm.getAttribute("hideid");
						try {
							devThis.setVtAlarmHideId(strHideId.equals("true"));
						}
						catch (Exception ex) {
						}
						try {
							devThis.setVtAlarmChar(elementVtAlarm.getFirstChild().getNodeValue().charAt(0));
						}
						catch (Exception e) {
						}
					}
				}
				catch (Exception e) {				
				}
				NodeList listMessageHandling = element.getElementsByTagName("messages");
				try {
					if (listMessageHandling.getLength() == 1) {
						Element elementMessageHandling = (Element)listMessageHandling.item(0);
						String strMessageMethod = elementMessageHandling.getAttribute("method");
						// Each messages attribute is checked against its allowed words and
						// replaced with a default when it does not match: method 'wls', location
						// 'top', audible 'short'. Absent attributes read as empty strings and so
						// take the default. All three are set only after all three are checked.
						if (!(strMessageMethod.equals("none") || strMessageMethod.equals("popup") || strMessageMethod.equals("wls"))) {
							strMessageMethod = "wls";
						}
						String strMessageLocation = elementMessageHandling.getAttribute("location");
						if (!(strMessageLocation.equals("top") || strMessageLocation.equals("center") || strMessageLocation.equals("bottom"))) {
							strMessageLocation = "top";
						}
						String strMessageAudible = elementMessageHandling.getAttribute("audible");
						if (!(strMessageAudible.equals("none") || strMessageAudible.equals("short") || strMessageAudible.equals("long") || strMessageAudible.equals("double") || strMessageAudible.equals("vibrate"))) {
							strMessageAudible = "short";
						}
						devThis.setMessageHandlingMethod(strMessageMethod);
						devThis.setPopupMessageLocation(strMessageLocation);
						devThis.setMessageAudible(strMessageAudible);
					}
				}
				catch (Exception e) {				
				}

				// Get the Barcode Commands
				devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Gathering barcodes for Device Group \'" + devThis.getGroupDescription() + "\'");
				NodeList listBarcodes = element.getElementsByTagName("barcodes");
				if (listBarcodes.getLength() == 0) {
					devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'barcodes\' node");
				}
				else {
					// Only the first barcodes element is read; enable_undefined is true only for
					// the exact text 'true'.
					Element elementBarcodes = (Element)listBarcodes.item(0);
					devThis.setBarcodeEnableUndefined((elementBarcodes.getAttribute("enable_undefined")).equals("true"));
					devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Enable undefined barcodes = " + devThis.isBarcodeEnableUndefined());
					NodeList barcodes = elementBarcodes.getElementsByTagName("barcode");
					if (barcodes.getLength() == 0) {
						devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'barcode\' nodes");
					}
					else {
						for (int i = 0; i < barcodes.getLength (); ++ i) {
							Element barcode = (Element)barcodes.item(i);
							// type has no try block of its own, so a missing or non-numeric type
							// raises NumberFormatException into the outer catch. That ends the
							// whole method: this barcode, later barcodes, calls, printing, scripts
							// and keyboards are not loaded, while settings already applied stay.
							int itype = Integer.valueOf(barcode.getAttribute("type"));
							boolean decode = (barcode.getAttribute("decode")).equals("true");
							// Numeric limits default to 0 when an attribute is absent or not a
							// number.
							int iMinLen = 0;
							int iMaxLen = 0;
							int iTrimBeg = 0;
							int iTrimEnd = 0;
							int iUseFirst = 0;
							String strMinLen = barcode.getAttribute("minlength");
							try {
								iMinLen = Integer.valueOf(strMinLen);
							}
							catch (Exception e) {
							}
							String strMaxLen = barcode.getAttribute("maxlength");
							try {
								iMaxLen = Integer.valueOf(strMaxLen);
							}
							catch (Exception e) {
							}
							String strTrimBeg = barcode.getAttribute("trimbegin");
							try {
								iTrimBeg = Integer.valueOf(strTrimBeg);
							}
							catch (Exception e) {
							}
							String strTrimEnd = barcode.getAttribute("trimend");
							try {
								iTrimEnd = Integer.valueOf(strTrimEnd);
							}
							catch (Exception e) {
							}
							String strUseFirst = barcode.getAttribute("usefirst");
							try {
								iUseFirst = Integer.valueOf(strUseFirst);
							}
							catch (Exception e) {
							}
							String strPrefix = barcode.getAttribute("prefix");
							String strSuffix = barcode.getAttribute("suffix");
							String strSubFrom = barcode.getAttribute("subfrom");
							String strSubTo = barcode.getAttribute("subto");
							String strCtlTo = barcode.getAttribute("ctlto");
							String strTrimSpaces = barcode.getAttribute("trimspaces");
							// An absent trimspaces attribute becomes 'n'.
							if (strTrimSpaces.length() == 0) {
								strTrimSpaces = "n";
							}
							String strValue = "";
							try {
								// Barcode text is trimmed; no text child gives an empty value.
								strValue = (barcode.getFirstChild().getNodeValue()).trim();
							}
							catch (Exception e) {
							}
							// prefix and suffix are trimmed; subfrom, subto and ctlto are passed
							// as written, so any spaces in them are kept.
							devThis.addBar2(itype, decode, iMinLen, iMaxLen, iTrimBeg, iTrimEnd, iUseFirst, strPrefix.trim(), strSuffix.trim(), strSubFrom, strSubTo, strCtlTo, strTrimSpaces, strValue);
						}
					}
				} 
				
				// Get the Program Calls Definition
				devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Gathering Program Calls for Device Group \'" + devThis.getGroupDescription() + "\'");
				NodeList listCalls = element.getElementsByTagName("calls");
				if (listCalls.getLength() == 0) {
					devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'calls\' node");
				}
				else {
					Element elementCalls = (Element)listCalls.item(0);
					NodeList calls = elementCalls.getElementsByTagName("call");
					if (calls.getLength() == 0) {
						devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'call\' nodes");
					}
					else {
						// Every call element is added even when all three parts are missing, in
						// which case it is added with empty strings; the log numbers calls from 1.
						for (int ix = 0; ix < calls.getLength (); ++ ix) {
							String strCallDesc = "";
							String strCallField = "";
							String strCallProgram = "";
							Element elementCall = (Element)calls.item(ix);
							NodeList listCallDesc = elementCall.getElementsByTagName("usermessage");
							try {
								if (listCallDesc.getLength() == 1) {
									strCallDesc = listCallDesc.item(0).getFirstChild().getNodeValue();
								}
							}
							catch (Exception e) {
							}
							NodeList listCallField = elementCall.getElementsByTagName("screenfile");
							try {
								if (listCallField.getLength() == 1) {
									strCallField = listCallField.item(0).getFirstChild().getNodeValue();
								}
							}
							catch (Exception e) {
							}
							NodeList listCallProgram = elementCall.getElementsByTagName("program");
							try {
								if (listCallProgram.getLength() == 1) {
									strCallProgram = listCallProgram.item(0).getFirstChild().getNodeValue();
								}
							}
							catch (Exception e) {
							}
							devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Adding call" + (ix + 1) + ", Desc=\'" + strCallDesc + "\', File=\'" + strCallField + "\', Program=\'" + strCallProgram + "\'");
							devThis.addCall2(strCallDesc, strCallField, strCallProgram);
						}
					}
				} 
				
				// Get the Print Configuration
				devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Gathering Printing Configuration for Device Group \'" + devThis.getGroupDescription() + "\'");
				NodeList listPrinting = element.getElementsByTagName("printing");
				if (listPrinting.getLength() == 0) {
					devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'printing\' node");
				}
				else {
					Element elementPrinting = (Element)listPrinting.item(0);
					// Each of the three printing flags is true only for the exact text 'true'; an
					// absent attribute reads as empty and gives false.
					devThis.setPrintEnabled((elementPrinting.getAttribute("enabled")).equals("true"));
					devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Enable Printing = " + devThis.isPrintEnabled());
					devThis.setPrintDisplayScreen((elementPrinting.getAttribute("display_screen")).equals("true"));
					devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Printing Display Screen = " + devThis.isPrintDisplayScreen());
					devThis.setPrintThrottling((elementPrinting.getAttribute("throttle")).equals("true"));
					devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Printing Throttle = " + devThis.isPrintThrottling());
					NodeList listStart = elementPrinting.getElementsByTagName("start");
					if (listStart.getLength() == 0) {
						devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'start\' node");
					}
					else {
						// Start column, start row and the start id (the element's text) are each
						// set independently, so one bad value does not block the others.
						Element elementStart = (Element)listStart.item(0);
						String strStartCol = elementStart.getAttribute("col");
						try {
							devThis.setPrintStartCol(Integer.valueOf(strStartCol));
						}
						catch (Exception e) {
						}
						String strStartRow = elementStart.getAttribute("row");
						try {
							devThis.setPrintStartRow(Integer.valueOf(strStartRow).intValue());
						}
						catch (Exception e) {
						}
						try {
							devThis.setPrintStartId(listStart.item(0).getFirstChild().getNodeValue());
						}
						catch (Exception e) {
						}
					}
					NodeList listContinue = elementPrinting.getElementsByTagName("continue");
					if (listContinue.getLength() == 0) {
						devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'continue\' node");
					}
					else {
						try {
							devThis.setPrintContinueId(listContinue.item(0).getFirstChild().getNodeValue());
						}
						catch (Exception e) {
						}
					}
					NodeList listEnd = elementPrinting.getElementsByTagName("end");
					if (listEnd.getLength() == 0) {
						devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'end\' node");
					}
					else {
						try {
							devThis.setPrintEndId(listEnd.item(0).getFirstChild().getNodeValue());
						}
						catch (Exception e) {
						}
					}
					NodeList listCrlf = elementPrinting.getElementsByTagName("crlf_id");
					if (listCrlf.getLength() == 0) {
						devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'crlf_id\' node");
					}
					else {
						try {
							devThis.setPrintCrlfId(listCrlf.item(0).getFirstChild().getNodeValue());
						}
						catch (Exception e) {
						}
					}
					NodeList listCompletionAction = elementPrinting.getElementsByTagName("completion_action");
					if (listCompletionAction.getLength() == 0) {
						devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'completion_action\' node");
					}
					else {
						try {
							devThis.setPrintCompletionAction(listCompletionAction.item(0).getFirstChild().getNodeValue());
						}
						catch (Exception e) {
						}
					}
					NodeList listContinueAction = elementPrinting.getElementsByTagName("continue_action");
					if (listContinueAction.getLength() == 0) {
						devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'continue_action\' node");
					}
					else {
						try {
							devThis.setPrintContinueAction(listContinueAction.item(0).getFirstChild().getNodeValue());
						}
						catch (Exception e) {
						}
					}
					NodeList listCancelAction = elementPrinting.getElementsByTagName("cancel_action");
					if (listCancelAction.getLength() == 0) {
						devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'cancel_action\' node");
					}
					else {
						try {
							devThis.setPrintCancelAction(listCancelAction.item(0).getFirstChild().getNodeValue());
						}
						catch (Exception e) {
						}
					}

					NodeList listPrintDevice = elementPrinting.getElementsByTagName("print_device");
					if (listPrintDevice.getLength() == 0) {
						devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'print_device\' node");
					}
					else {
						Element elementPrintDevice = (Element)listPrintDevice.item(0);
						devThis.setPrintDevice(elementPrintDevice.getAttribute("type"));
						// Serial settings are read only when the device type starts with 'COM'.
						if (devThis.getPrintDevice().startsWith("COM")) {
							String strBaudRate = elementPrintDevice.getAttribute("baud_rate");
							try {
								// Parsed as an int and widened to long for the setter.
								long lBaudRate = Integer.valueOf(strBaudRate);
								devThis.setPrintBaudRate(lBaudRate);
							}
							catch (Exception e) {
							}
							String strDataBits = elementPrintDevice.getAttribute("data_bits");
							try {
								int iDataBits = Integer.valueOf(strDataBits);
								devThis.setPrintDataBits(iDataBits);
							}
							catch (Exception e) {
							}
							devThis.setPrintParity(elementPrintDevice.getAttribute("parity").charAt(0));
							String strStopBits = elementPrintDevice.getAttribute("stop_bits");
							try {
								devThis.setPrintStopBits(Integer.valueOf(strStopBits));
							}
							catch (Exception e) {
							}
							devThis.setPrintFlowControl(elementPrintDevice.getAttribute("flow_control").charAt(0));
							String strTimeout = elementPrintDevice.getAttribute("timeout");
							try {
								devThis.setPrintTimeout(Integer.valueOf(strTimeout));
							}
							catch (Exception e) {
							}
						}
						// This check runs only when a print_device element exists. Printing is
						// switched off when it is enabled but the start or end id is empty, the
						// start column is outside 1 to 132, or the start row is outside 1 to 27.
						// Example: column 0 or row 28 disables printing.
						if (devThis.isPrintEnabled() &&
											((devThis.getPrintStartId().length() == 0) ||
											(devThis.getPrintEndId().length() == 0) ||
											(devThis.getPrintStartCol() < 1) ||
											(devThis.getPrintStartCol() > 132) ||
											(devThis.getPrintStartRow() < 1) ||
											(devThis.getPrintStartRow() > 27) ||
											(devThis.getPrintEndId().length() == 0))) {
							devThis.setPrintEnabled(false);
							devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Printing Disabled due to invalid parameters.");
						}
					}
				}

				// Get the Startup Script Definition
				devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Gathering Startup Scripts for Device Group \'" + devThis.getGroupDescription() + "\'");
				NodeList listScripts = element.getElementsByTagName("scripts");
				if (listScripts.getLength() == 0) {
					devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'scripts\' node");
				}
				else {
					Element elementScripts = (Element)listScripts.item(0);
					NodeList scripts = elementScripts.getElementsByTagName("script");
					if (scripts.getLength() == 0) {
						devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'script\' nodes");
					}
					else {
						String strScript;
						// A script whose host is 5250, 3270 or VT sets that startup script; any
						// other host is ignored, and a later script with the same host replaces an
						// earlier one.
						for (int is = 0; is < scripts.getLength (); ++ is) {
							strScript = "";
							Element script = (Element)scripts.item(is);
							String strType = script.getAttribute("host");
							if (strType.equals("5250")) {
								try {
								devThis.setStartupScript5250(scripts.item(is).getFirstChild().getNodeValue());
								}
								catch (Exception e) {
								}
							}
							if (strType.equals("3270")) {
								try {
								devThis.setStartupScript3270(scripts.item(is).getFirstChild().getNodeValue());
								}
								catch (Exception e) {
								}
							}
							if (strType.equals("VT")) {
								try {
								devThis.setStartupScriptVt(scripts.item(is).getFirstChild().getNodeValue());
								}
								catch (Exception e) {
								}
							}
						}
					}
				} 
				
				// Get the Alternate Keyboard Definition
				devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice Gathering Alternate Keyboards for Device Group \'" + devThis.getGroupDescription() + "\'");
				NodeList listKeyboards = element.getElementsByTagName("keyboards");
				if (listKeyboards.getLength() == 0) {
					devThis.getLogger().send_to_log("EspLinkDeviceLoader configureDevice - Could not find \'keyboards\' node");
				}
				else {
					String strFromDevice = "";
					String strFromEmulation = "";
					String strToDevice = "";
					String strToEmulation = "";
					Element elementKeyboards = (Element)listKeyboards.item(0);
					NodeList keyboards = elementKeyboards.getElementsByTagName("keyboard");
					// Every keyboard element is added; a missing attribute is passed as an empty
					// string, since getAttribute returns empty for absent attributes.
					for (int ik = 0; ik < keyboards.getLength (); ++ ik) {
						Element keyboard = (Element)keyboards.item(ik);
						strFromDevice = keyboard.getAttribute("from_device");
						strFromEmulation = keyboard.getAttribute("from_emulation");
						strToDevice = keyboard.getAttribute("to_device");
						strToEmulation = keyboard.getAttribute("to_emulation");
						devThis.addKeyboard2(strFromDevice, strFromEmulation, strToDevice, strToEmulation);
					}
				}
			}
		}
		catch (DOMException dxe) {
			// Errors are logged and not rethrown; the device keeps whatever settings were applied
			// before the failure.
			devThis.getLogger().system_out_write("EspLinkDeviceLoader configureDevice DOM error: " + dxe + " ###");
		}
		catch (Exception ex) {
			devThis.getLogger().system_out_write("EspLinkDeviceLoader configureDevice ExampleCo error: " + ex + " ###");
		}
		return;
	}
	
	/**
	 * Turns a dotted IPv4 string into a number whose order follows address order, or -1 when it
	 * cannot; range scoring and the default-group test both rely on this.
	 */
	private long getLongAddress(String strAddress, TalteLorLogger logger) {
		try {
			StringTokenizer strparse = new StringTokenizer(strAddress, ".");
			// Anything but four dot-separated parts, including an empty string, gives -1 without
			// logging.
			if (strparse.countTokens() != 4) {
				return -1;
			}
			return (Integer.parseInt(strparse.nextToken()) * 1000000000L) + 
						(Integer.parseInt(strparse.nextToken()) * 1000000L) +
						(Integer.parseInt(strparse.nextToken()) * 1000L) +
						Integer.parseInt(strparse.nextToken());
		}
		catch (Exception e) {
			// A non-numeric part is logged and also gives -1.
			logger.system_out_write("EspLinkDeviceLoader getLongAddress error: " + e);
			return -1;
		}
	}
}
