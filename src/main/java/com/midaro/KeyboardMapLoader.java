/*
 * Loads keyboard maps and tap-spot collections from XML files under config into a PadBuffer,
 * choosing entries by device name and host emulation. One shared instance holds each parsed
 * document and a stale flag per file, so a file is parsed on first use and reused until a setter
 * marks it stale again. loadKeyboard tries the specific map first and then, if nothing matched and
 * defaults are enabled, the defaults document. A matched default map can also pull in the keys of
 * another default map named by its include attribute. XML parse and read errors are caught and
 * written to the buffer's logger, and the call then returns without filling the buffer.
 */
package com.midaro;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class KeyboardMapLoader {
    
    static final String copyright = "(c) Copyright 2001-2024 Example Software Inc. All rights reserved.";

    /**
     * Parsed documents, kept between calls and replaced only when their file is parsed again.
     */
    private Document keyboardsDoc       = null;
    private Document tapSpotsDoc        = null;
    private Document defaultsDoc        = null;
    private boolean useDefaults         = false;
    /**
     * Starts false, unlike the other two flags, so the defaults file is parsed by the defaults
     * pass only after setDefaultsStale(true), unless preloadKeyboardsDefaults is called directly;
     * until then defaultsDoc stays null.
     */
    private boolean defaultsStale       = false;
    private static String defaultsPath = "config/keyboards_defaults.xml";
    /**
     * Both start true so the first call to loadKeyboardMap or loadTapSpots parses its file.
     */
    private boolean keyboardsStale      = true;
    private boolean tapSpotsStale       = true;
    private static String keyboardsPath = "config/keyboards.xml";
    private static String tapSpotsPath  = "config/tapspots.xml";
    private static KeyboardMapLoader instance = null;
    
    /**
     * Synchronized on the class so two threads calling it at once cannot each create an instance.
     */
    public static synchronized KeyboardMapLoader getInstance(){
        if(null == instance){
            instance = new KeyboardMapLoader();
        }
        return instance;
    }

    private boolean isKeyboardsStale() {
        return keyboardsStale;
    }

    /**
     * Setting a flag to true makes the next matching load call parse its file again; the getters
     * are read only from synchronized load methods.
     */
    protected synchronized void setKeyboardsStale(boolean keyboardsStale) {
        this.keyboardsStale = keyboardsStale;
    }

    private boolean isTapSpotsStale() {
        return tapSpotsStale;
    }

    protected synchronized void setTapSpotsStale(boolean tapSpotsStale) {
        this.tapSpotsStale = tapSpotsStale;
    }

    private boolean isDefaultsStale() {
        return defaultsStale;
    }

    protected synchronized void setDefaultsStale(boolean defaultsStale) {
        this.defaultsStale = defaultsStale;
    }

    /**
     * Controls whether loadKeyboard falls back to the defaults document when no specific map
     * matched.
     */
    protected void setUseDefaults(boolean useDefaults) {
        this.useDefaults = useDefaults;
    }

    /**
     * Loads a keyboard map, falling back to the default maps when enabled and no specific map was found.
     *
     * @param e The keyboard to fill.
     * @param deviceName The device name.
     * @param hostEmulation The host emulation.
     * */
    
    public synchronized void loadKeyboard(PadBuffer e, String deviceName, String hostEmulation){
        // loadKeyboardMap clears autoLoad and sets it only on a match, so after this call autoLoad
        // tells whether a specific map was found. A parse failure also leaves it false. For
        // example, with no specific match for device "X" and useDefaults true, the map is then
        // looked up again with isDefault true.
        loadKeyboardMap(e, deviceName, hostEmulation, false);
        if ((!e.isAutoLoad()) && useDefaults) {
            loadKeyboardMap(e, deviceName, hostEmulation, true);
        }
    }

    /**
     * Loads a keyboard map.
     *
     * @param e The keyboard to fill.
     * @param deviceName The device name
     * @param hostEmulation The host emulation
     * @param isDefault boolean flag set to load the map from the default keyboard maps
     * */
    public synchronized void loadKeyboardMap(PadBuffer e, String deviceName, String hostEmulation, boolean isDefault) {
        String value;
        String charset = null;
        String host = null;
        String include = null;

        // Cleared first so an early return or an unmatched search leaves the buffer reporting that
        // no map was loaded.
        e.setAutoLoad(false);
        // Every emulation beginning with VT is matched as one family; "VT220" and "VT100" both
        // look for host="VT".
        if (hostEmulation.startsWith("VT")) {
            hostEmulation = "VT";
        }

        // Only the specific pass parses keyboards.xml; the defaults pass reads defaultsDoc
        // instead.
        if (isKeyboardsStale() && !isDefault) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                //Xerces disallow Doctype defination to prevent DTD external entity attack against XML.

                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch(Exception ignore) {}

                DocumentBuilder builder = factory.newDocumentBuilder();
                keyboardsDoc = builder.parse(new File(keyboardsPath));
                //We can just load keyboards.xml, once -- not every time the method is called per keyboard
                setKeyboardsStale(false);
            } catch (Exception  ex) {
                // keyboardsDoc is assigned only after a successful parse, and the stale flag is
                // still true here, so the next call retries the parse.
                e.getLogger().system_out_write("TalteLorKeyboardLoader Parsing error: " + ex);
                return;
            }
        }

        // load defaults file if required
        if (isDefaultsStale() && isDefault) {
            // If the preload fails, defaultsDoc can still be null, which the check below logs
            // before returning.
            preloadKeyboardsDefaults(e.getLogger());
        }


        Document _doc = keyboardsDoc;
        if (isDefault) {
            if (defaultsDoc == null) {
                e.getLogger().system_out_write("TalteLorKeyboardLoader loadKeyboard - The keyboards_defaults.xml file has not been loaded.");
                return;
            } else {
                _doc = defaultsDoc;
            }
        }
        try {
            // Check the document element
            NodeList end_point = _doc.getElementsByTagName("keyboards");
            // Both the root element and at least one keyboard element must exist before any keys
            // are touched.
            if (end_point.getLength() == 0) {
                e.getLogger().system_out_write("TalteLorKeyboardLoader loadKeyboard - Could not find 'keyboards' node in " +
                        (isDefault ? "keyboards_defaults.xml" : "keyboards.xml") + " file");
                return;
            }

            NodeList keyboards = _doc.getElementsByTagName("keyboard");

            if (keyboards.getLength() == 0) {
                e.getLogger().system_out_write("TalteLorKeyboardLoader loadKeyboard - Could not find any 'keyboard' nodes in " +
                        (isDefault ? "keyboards_defaults.xml" : "keyboards.xml") + " file");
                return;
            }
                // Loop through each keyboard.

                e.getLogger().send_to_log("TalteLorKeyboardLoader " +
                        "Looking for deviceType = '" + deviceName + "' and " +
                        "Host Emulation '" + hostEmulation + "' in " +
                        (isDefault ? "Default" : "Specific") + " keyboard maps");
            // Scans in document order and stops at the first keyboard whose rawdevice and host
            // both equal the wanted values. A missing attribute reads as the empty string, so it
            // matches only an empty device name or emulation.
            for (int x = 0; x < keyboards.getLength(); x++) {
                Element k = (Element)keyboards.item(x);
                String m = k.getAttribute("rawdevice");
                if (m.equals(deviceName)) {
                    m = k.getAttribute("host");
                    if (m.equals(hostEmulation) ) {
                        e.setAutoLoad(true);
                        // Keys are cleared only once a map matches, so an unmatched search leaves
                        // earlier keys in the buffer.
                        e.clearKeys();
                        e.setEndTag(k.getAttribute("name"));
                        e.setCharset(k.getAttribute("rawdevice"));
                        e.setPrefix(k.getAttribute("host"));
                        // Read for every match but followed only in the defaults pass.
                        include = k.getAttribute("include");
                        e.getLogger().send_to_log("TalteLorKeyboardLoader " +
                                (isDefault ? "Default" : "Specific") +
                                " Keyboard Map Found: " +
                                "name = " + (isDefault ? "n/a" : e.getEndTag()) +
                                " device = " + e.getCharset());
                        
                        // loop through the keys
                        NodeList keys = k.getElementsByTagName("key");
                        // getElementsByTagName returns every descendant key element in document
                        // order, and its position is passed as the index.
                        for (int i = 0; i < keys.getLength(); i++) {
                            Node node = keys.item(i);
                            Element key = (Element)node;
                            charset = key.getAttribute("device");
                            host = key.getAttribute("host");
                            value = "";
                            try {
                                // get the value
                                Node tn = node.getFirstChild();
                                // An empty element such as <key/> has no first child, so this
                                // throws and the key gets the placeholder value below instead of
                                // being skipped.
                                value = tn.getNodeValue();
                            }
                            catch (Exception ex) {
                                value = "(Default Mapping)";
                            }
                            
                            e.addKey(i, charset, host, value);
                        }
                        //Add the keys of the included default keyboard map
                        if (isDefault && include.length() > 0) {
                            loadKeyboardInclude(e, _doc, include, hostEmulation);
                        }
                        // Stops after the first match, so duplicate entries later in the file are
                        // never read.
                        break;
                    }
                }
            }
            //Log when no matching keyboard map was found
            if (!e.isAutoLoad()) {
                e.getLogger().send_to_log("TalteLorKeyboardLoader No " + (isDefault ? "Default" : "Specific") +
                        " Keyboard Map found for deviceType = '" + deviceName + "' and Host Emulation '" + hostEmulation + "'");
            }
        } catch (Exception ex) {
            e.getLogger().system_out_write("TalteLorKeyboardLoader loadKeyboard XML reading error: " + ex);
        }
        return;
    }

    /**
     * Adds the keys of the first keyboard element whose rawdevice equals the include name and
     * whose host equals the emulation, without clearing keys or changing the end tag, charset or
     * prefix already set by the main map.
     */
    public synchronized void loadKeyboardInclude(PadBuffer e, Document _doc, String deviceName, String hostEmulation) {
        String value;
        String charset               = null;
        String host                  = null;
        boolean foundInclude         = false;

        try {

            NodeList keyboards = _doc.getElementsByTagName("keyboard");

                e.getLogger().send_to_log("TalteLorKeyboardLoader " +
                        "Looking for Include Keyboard for deviceType = '" + deviceName + "' and " +
                        "Host Emulation '" + hostEmulation + "' in Default keyboard maps");
            for (int x = 0; x < keyboards.getLength(); x++) {
                Element k = (Element)keyboards.item(x);
                String m = k.getAttribute("rawdevice");
                if (m.equals(deviceName)) {
                    m = k.getAttribute("host");
                    if (m.equals(hostEmulation) ) {

                        e.getLogger().send_to_log("TalteLorKeyboardLoader " +

                                "Default Keyboard Include Map found for device " + e.getCharset());
                        // loop through the keys
                        NodeList keys = k.getElementsByTagName("key");
                        for (int i = 0; i < keys.getLength(); i++) {
                            Node node = keys.item(i);
                            Element key = (Element)node;
                            charset = key.getAttribute("device");
                            host = key.getAttribute("host");
                            value = "";
                            
                            try {
                                // get the value
                                Node tn = node.getFirstChild();
                                value = tn.getNodeValue();

                            }
                            catch (Exception ex) {
                                value = "(Default Include Mapping)";

                            }
                            // Every included key passes 0 as its index, unlike the running index
                            // used for the main map's keys.
                            e.addKey(0, charset, host, value);
                        }
                        foundInclude = true;
                        break;
                    }
                }
            }

            // A missing include is only logged; the keys already loaded from the main map stay in
            // the buffer.
            if (!foundInclude) {
                e.getLogger().send_to_log("TalteLorKeyboardLoader No Default Keyboard Include Map found for deviceType = '" + deviceName + "' and Host Emulation '" + hostEmulation + "'");
            }
        } catch (Exception ex) {
            e.getLogger().system_out_write("TalteLorKeyboardLoader loadKeyboardInclude XML reading error: " + ex);

        }
        return;

    }
        
    public synchronized void loadTapSpots(PadBuffer keyboard, String tapSpot, String hostEmulation) {
        String to = null;
        String from = null;
        String caption = null;
        String fromRowText = null;
        String toRowText = null;
        boolean b = false;

        // Same parse-once caching as keyboards.xml: on failure the flag stays true and the next
        // call retries.
        if (isTapSpotsStale()) {
            try {
                //Xerces disallow Doctype defination to prevent DTD external entity attack against XML.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch(Exception ignore) {}

                DocumentBuilder builder = factory.newDocumentBuilder();
                tapSpotsDoc = builder.parse(new File(tapSpotsPath));
                //We can just load tapspots.xml, once -- not every time the method is called per keyboard
                setTapSpotsStale(false);
            } catch (Exception  ex) {
                keyboard.getLogger().system_out_write("TalteLorKeyboardLoader loadTapSpots - Parsing error: " + ex);
                return;
            }
        }

        // An empty collection name falls back to the emulation, with the VT family folded
        // together: "" with "VT100" looks for host="VT".
        if (tapSpot.length() == 0) {
            tapSpot = hostEmulation;
            if (hostEmulation.startsWith("VT")) {
                tapSpot = "VT";
            }
        }

            try {
                // Check the document element
                NodeList end_point = tapSpotsDoc.getElementsByTagName("tapspothosts");
                // The root tapspothosts element and at least one tapspots element must exist
                // before anything is applied.
                if (end_point.getLength() == 0) {
                    keyboard.getLogger().system_out_write("TalteLorKeyboardLoader loadTapSpots - Could not find 'tapspothosts' node");
                    return;
                }

                NodeList tapspots = tapSpotsDoc.getElementsByTagName("tapspots");

                if (tapspots.getLength() == 0) {
                    keyboard.getLogger().system_out_write("TalteLorKeyboardLoader loadTapSpots - Could not find any 'tapspots' nodes");
                    return;
                }

                //look for the tap spot for the host
                keyboard.getLogger().send_to_log("TalteLorKeyboardLoader loadTapSpots - Looking for Tap Spots Collection = '" + tapSpot + "'");

                // Unlike the keyboard search there is no break, so every tapspots element whose
                // host matches is applied in turn. A later one overwrites the flags and separators
                // set by an earlier one, and its spot indexes start again at 0.
                for (int x = 0; x < tapspots.getLength(); x++) {
                    Element k = (Element) tapspots.item(x);
                    String m = k.getAttribute("host");
                    if (m.equals(tapSpot)) {
                        // Turn tapnumbers toggle into boolean
                        m = k.getAttribute("tapnumbers");
                        // Only the exact value "Y" gives true; any other value, or a missing
                        // attribute, gives false.
                        keyboard.setCaseSensitive(m.equals("Y") ? true : false);
                        keyboard.setPad(k.getAttribute("fillshortnumber"));

                        m = k.getAttribute("delimiters");
                        keyboard.setSeparators(m);
                        // When any delimiters are configured, each spot's from value is
                        // upper-cased, so with delimiters "," a from of "abc" is stored as "ABC".
                        b = m.length() > 0;

                        m = k.getAttribute("cursormoveallowed");
                        keyboard.setEnabled(m.equals("Y") ? true : false);


                        NodeList tapspot = k.getElementsByTagName("spot");

                        // loop through the spots

                        for (int i = 0; i < tapspot.getLength(); i++) {
                            Element element = (Element) tapspot.item(i);
                            from = element.getAttribute("from");
                            if (b) {
                                from = from.toUpperCase();
                            }
                            to = element.getAttribute("to");
                            caption = element.getAttribute("caption");
                            if (caption == null) {
                                caption = "";
                            }
                            // A missing from_row reads as the empty string, which Integer.valueOf
                            // rejects, so the row stays 0; a non-numeric value such as "a" is
                            // handled the same way.
                            Integer fromRow = new Integer(0);
                            fromRowText = element.getAttribute("from_row");
                            if (fromRowText != null) {
                                try {
                                    fromRow = Integer.valueOf(fromRowText);
                                } catch (Exception ignore) {
                                }
                            }
                            // Same default of 0 for a missing or non-numeric to_row.
                            Integer toRow = new Integer(0);
                            toRowText = element.getAttribute("to_row");
                            if (toRowText != null) {
                                try {
                                    toRow = Integer.valueOf(toRowText);
                                } catch (Exception ignore) {
                                }
                            }

                            // Uses the spot's position within its collection as the index.
                            keyboard.addTapSpot(i, from, to, caption, fromRow, toRow);
                        }
                    }
                }

            } catch (Exception ex) {
                keyboard.getLogger().system_out_write("TalteLorKeyboardLoader loadTapSpots - XML reading error: " + ex);
            }
        return;
    }

    /**
     * Parses the defaults file only when it exists, is a regular file and is readable, and clears
     * the stale flag only after a successful parse. On any failure defaultsDoc keeps its previous
     * value and the flag is unchanged. It is not synchronized itself; when called from
     * loadKeyboardMap it runs under that method's lock on the instance.
     */
    protected void preloadKeyboardsDefaults(TalteLorLogger logger) {

        try {
            logger.system_out_write("Preloading Keyboards Defaults (keyboards_defaults.xml)");
            File keyboards_file = new File(defaultsPath);
            if (keyboards_file.exists() && keyboards_file.isFile()) {
                if( ! keyboards_file.canRead() ) {
                    logger.system_out_write("Keyboards Defaults file (config/keyboards_defaults.xml) is not readable.");
                    return;
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch(Exception ignore) {}
                DocumentBuilder builder = factory.newDocumentBuilder();
                defaultsDoc = builder.parse(keyboards_file);
                setDefaultsStale(false);
            } else {
                logger.system_out_write("Keyboards Defaults file (config/keyboards_defaults.xml) does not exist.");
            }
        } catch (Exception e) {
            logger.system_out_write("Exception in TalteLorHostLoader.preloadKeyboardsDefaults(): " + e);
        }
        
    }

}
