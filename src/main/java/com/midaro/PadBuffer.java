/*
 * Holds one device session's keyboard setup. There is a map from device keys to host keys, a table
 * of tap spots (area name, replacement, caption and row range), and a menu of host key codes with
 * display labels. The constructor creates empty parallel lists. It then hands this instance to the
 * KeyboardMapLoader singleton, which loads the keys and, if autoLoad is true by then, the tap
 * spots; addKey and addTapSpot insert at the same index in every list of a group. One of the four
 * loadKeyMenu methods fills keyCodes and keyLabels, and showKeyMenu2 shows those labels on the
 * device, returns the chosen code and moves it to the top. translateKey and translateTapSpot turn
 * device input into host strings, and each returns "" when nothing matches or an error is caught.
 */
package com.midaro;

import com.beldara.agent.Reporter;
import java.util.ArrayList;

/**
 * Keyboard map, key menu and tapspot translation for a device session.
 */

public final class PadBuffer {

   static final String COPYRIGHT = 
      "(c) Copyright 2001-2024 Sample Vendor. All rights reserved.";

   /**
    * Read only by translateKey's fallback, which asks it for the selected character; showKeyMenu2
    * works on the session passed to it instead.
    */
   private DeviceSession screen;
   /**
    * Assigned before either load in the constructor because addKey and addTapSpot write a log line
    * through it for every entry.
    */
   private TalteLorLogger logger;
   /**
    * Checked against the "VT" prefix in translateKey to decide whether control characters pass
    * through; a null value throws there, is caught and gives "".
    */
   private String termType;

   /**
    * Starts false and is changed only by setEnabled.
    */
   private boolean enabled = false;
   private String pad = "";

   /**
    * deviceKeys, hostKeys and keyDescriptions are parallel: index n in each describes the same
    * key, so they are grown only by addKey and emptied only by clearKeys, always together.
    */
   private ArrayList deviceKeys;
   private ArrayList hostKeys;
   private ArrayList keyDescriptions;

   /**
    * The default is non-empty, which makes indexOfTapFrom upper-case its argument; setting an
    * empty string switches that lookup to exact case.
    */
   private String separators = " .=-:";
   /**
    * Exposed through accessors only; neither translateKey nor translateTapSpot consults it.
    */
   private boolean caseSensitive = true;
   private String charset;
   private String prefix;
   private String endTag;

   /**
    * tapFrom through tapMaxRows are parallel by index and filled by addTapSpot; tapFrom holds the
    * area names that lookups search and tapTo the strings they return.
    */
   private ArrayList tapFrom;
   private ArrayList tapTo;
   private ArrayList tapCaptions;
   /**
    * Row bounds are stored boxed, so getTapMinRow and getTapMaxRow unbox them and throw
    * NullPointerException on a null element.
    */
   private ArrayList tapMinRows;
   private ArrayList tapMaxRows;
   /**
    * Starts false and is read once in the constructor, only after loadKeys has returned.
    */
   private boolean autoLoad;

   /** 
    * Constructor creates a PadBuffer
    */
   protected PadBuffer(boolean keyboardLoggedErrors, TalteLorLogger logger, 
                       String keysResourceName, String termType, 
                       DeviceSession screen, String tapSpotsResourceName) {

      setScreen(screen);
      setTermType(termType);

      // Keep the logger
      this.logger = logger;

      // Create objects for use by keyboards  
      deviceKeys = new ArrayList(200);
      hostKeys = new ArrayList(200);
      keyDescriptions = new ArrayList(200);

      // Every list must exist before the loads below, since addKey and addTapSpot insert into
      // them; the capacity of 200 is only a starting size that trimToSize shrinks after loading.
      tapFrom = new ArrayList(200);
      tapTo = new ArrayList(200);
      tapCaptions = new ArrayList(200);
      tapMinRows = new ArrayList(200);
      tapMaxRows = new ArrayList(200);

      // Load the key map
      loadKeys(keysResourceName, termType);
      // If autoLoad: load the TapSpots
      if (isAutoLoad()) {
         // isAutoLoad is read after loadKeys, so a setAutoLoad(true) made while the key map loads
         // takes effect here; if it is still false, the tap lists stay empty until loadTapSpots is
         // called.
         loadTapSpots(tapSpotsResourceName, termType);
      }
   }

   /**
    *  Add Key metadata 
    */
   protected void addKey(int i, String DK, String HK, String KD) {
      // A device key that is already present is ignored, so the first mapping loaded for a key
      // wins and translateKey can find at most one entry for it.
      if (deviceKeys.indexOf(DK) >= 0) return;
      // add(i, ...) inserts and shifts later entries right in all three lists; i must lie between
      // 0 and the current size, or IndexOutOfBoundsException reaches the caller.
      deviceKeys.add(i, DK);
      hostKeys.add(i, HK);
      keyDescriptions.add(i, KD);
      // Reads the entry back from index i, so the log shows what was actually stored.
      logger.send_to_log("EspLinkKeyboard KEY: device = " + (String) deviceKeys.get(i)
         + " host = " + (String) hostKeys.get(i) + " description = " + (String) keyDescriptions.get(i));
   }

   /**
    *  Add TapSpot metadata 
    */
   protected void addTapSpot(int i, String TF, String TT, String TC, Integer MIN, Integer MAX) {
      // Unlike addKey there is no duplicate check: a repeated from-area gets a second entry, and
      // indexOf lookups return the lower index. i must lie between 0 and the current list size.
      tapFrom.add(i, TF);
      tapTo.add(i, TT);
      tapCaptions.add(i, TC);
      tapMinRows.add(i, MIN);
      tapMaxRows.add(i, MAX);
      logger.send_to_log("EspLinkKeyboard loadTapSpots - TapSpot: from = " + (String) tapFrom.get(i)
         + ", to = " + (String) tapTo.get(i)
         + ", caption = " + (String) tapCaptions.get(i)
         + ", row range = " + (Integer) tapMinRows.get(i) + "-" + (Integer) tapMaxRows.get(i));
   }

   /**
    *  Clear the keyboard arrays 
    */
   protected void clearKeys() {
      // Only the key lists are emptied. Because addKey skips duplicates, calling this before
      // loadKeys is what lets a reload replace existing mappings rather than keep the old ones.
      deviceKeys.clear();
      hostKeys.clear();
      keyDescriptions.clear();
   }

   /**
    *  returns the deviceSession 
    */
   private DeviceSession getScreen() {
      return screen;
   }

   /**
    * getLogger 
    */
   protected TalteLorLogger getLogger() {
      return logger;
   }

   /**
    * getTermType 
    */
   private String getTermType() {
      return termType;
   }

   /**
    * getPad 
    */
   protected String getPad() {
      return pad;
   }

   /**
    * getSeparators 
    */
   protected String getSeparators() {
      return separators;
   }

   /**
    * isCaseSensitive 
    */
   protected boolean isCaseSensitive() {
      return caseSensitive;
   }

   /**
    * getCharset 
    */
   protected String getCharset() {
      return charset;
   }

   /**
    * getPrefix 
    */
   protected String getPrefix() {
      return prefix;
   }

   /**
    * getEndTag 
    */
   protected String getEndTag() {
      return endTag;
   }

   /**
    * getTapFrom gets the from string for the current tapspot
    */
   protected String getTapFrom(int i) {
      // Throws IndexOutOfBoundsException for i outside 0 to getTapCount() - 1.
      return (String) tapFrom.get(i);
   }

   /**
    * getTapSpots count 
    */
   protected int getTapCount() {
      // Counted from tapFrom, which addTapSpot grows in step with the other tap lists.
      return tapFrom.size();
   }

   /**
    * indexOfTapFrom 
    */
   protected int indexOfTapFrom(String tapArea) {
      // With a non-empty separators string the area is upper-cased first, so "menu" finds an entry
      // stored as "MENU"; an empty separators string makes the lookup exact. A null tapArea throws
      // NullPointerException.
      if (separators.length() > 0) {
         return tapFrom.indexOf(tapArea.toUpperCase());
      } else {
         return tapFrom.indexOf(tapArea);
      }
   }

   /**
    * getTapTo gets the to string for the current tapspot
    */
   protected String getTapTo(int i) {
      return (String) tapTo.get(i);
   }

   /**
    * Get the caption for the current tapspot 
    */
   protected String getTapCaption(int i) {
      return (String) tapCaptions.get(i);
   }

   /**
    * getMin the row for the current tapspot 
    */
   protected int getTapMinRow(int i) {
      // Unboxes the Integer stored by addTapSpot for the same index.
      return (Integer) tapMinRows.get(i);
   }

   /**
    * getMax the row for the current tapspot 
    */
   protected int getTapMaxRow(int i) {
      return (Integer) tapMaxRows.get(i);
   }

   /**
    * isAutoload returns if the autoLoad value
    */
   protected boolean isAutoLoad() {
      return autoLoad;
   }

   /**
    * isEnabled returns if the keyboard is enabled 
    */
   protected boolean isEnabled() {
      return enabled;
   }

   /**
    * isKnownKey test if the key code is a known key code 
    */
   protected boolean isKnownKey(String key) {

      // The loadKeyMenu methods never fill index 0, so the scan starts at 1; keyCodes must already
      // be loaded or this throws NullPointerException. Reordering by showKeyMenu2 only moves codes
      // within 1 and up, so the set searched stays the same.
      for (int i = 1; i < keyCodes.length; i++) {
         if (this.keyCodes[i].equals(key)) {
            return true;
         }
      }

      // Any other single bracketed token is also accepted: "[foo]" passes, but "[a][b]" fails
      // because a second '[' is found at index 3. A null key gets past the loop, since equals
      // returns false for it, and throws NullPointerException here.
      if (key.startsWith("[") && key.endsWith("]") && key.indexOf('[', 1) < 0) {
         return true;
      }

      return false;
   }

   /**
    * Load tapspots 
    */
   protected void loadTapSpots(String resource, String termType) {

      // Emptying tapFrom means translateTapSpot and indexOfTapFrom see only the areas added by the
      // load below.
      tapFrom.clear();
      tapTo.clear();
      tapCaptions.clear();

      // Passes this instance, the resource name and the terminal type to the loader singleton.
      KeyboardMapLoader.getInstance().loadTapSpots(this, resource, termType);

      // Frees the spare capacity once loading ends; a later insert still works and grows the list
      // again.
      tapFrom.trimToSize();
      tapTo.trimToSize();
      tapCaptions.trimToSize();
   }

   /**
    *  Load keys 
    */
   protected void loadKeys(String resource, String termType) {

      // The key lists are not cleared first, so with addKey skipping duplicates, mappings from an
      // earlier load stay in place and take precedence over new ones for the same device key.
      KeyboardMapLoader.getInstance().loadKeyboard(this, resource, termType);

      deviceKeys.trimToSize();
      hostKeys.trimToSize();
      keyDescriptions.trimToSize();
   }

   /**
    *  Load the default host keyboard key menu
    */
   protected void loadKeyMenu2() {
      // The arrays are one slot longer than the entry count: 77 entries fill indices 1 to 77 and
      // index 0 stays null. Adding an entry without enlarging the arrays throws
      // ArrayIndexOutOfBoundsException, which the catch below logs, and that entry and all later
      // ones are left out.
      keyCodes = new String[78];
      keyLabels = new String[78];
      try {
         int i = 1;
         // Each pair writes the code at i, then the label at i with a post-increment, so both
         // arrays share an index and the next pair moves one slot on.
         keyCodes[i] = "[backspace]";
         keyLabels[i++] = "Backspace";
         keyCodes[i] = "[tab]";
         keyLabels[i++] = "Tab";
         keyCodes[i] = "[backtab]";
         keyLabels[i++] = "Backtab";
         keyCodes[i] = "[enter]";
         keyLabels[i++] = "Enter";
         keyCodes[i] = "[fldext]";
         keyLabels[i++] = "Field Exit";
         keyCodes[i] = "[left]";
         keyLabels[i++] = "Left";
         keyCodes[i] = "[right]";
         keyLabels[i++] = "Right";
         keyCodes[i] = "[down]";
         keyLabels[i++] = "Down";
         keyCodes[i] = "[up]";
         keyLabels[i++] = "Up";
         keyCodes[i] = "[pageup]";
         keyLabels[i++] = "Page Up";
         keyCodes[i] = "[pagedn]";
         keyLabels[i++] = "Page Down";
         keyCodes[i] = "[device-exit]";
         keyLabels[i++] = "Quit Session"; 
         keyCodes[i] = "[taltelor menu]";
         keyLabels[i++] = "Sample Vendor Menu";
         keyCodes[i] = "[echo_test]";
         keyLabels[i++] = "Echo Test";
         keyCodes[i] = "[radio_stats]";
         keyLabels[i++] = "Radio Stats";
         keyCodes[i] = "[save_logs]";
         keyLabels[i++] = "Save Log Snapshot";
         keyCodes[i] = "[reset]";
         keyLabels[i++] = "Reset";
         keyCodes[i] = "[insert]";
         keyLabels[i++] = "Insert";
         keyCodes[i] = "[delete]";
         keyLabels[i++] = "Delete";
         keyCodes[i] = "[bof]";
         keyLabels[i++] = "Begin of Field";
         keyCodes[i] = "[char backspace]";
         keyLabels[i++] = "Char Backspace";
         keyCodes[i] = "[clear]";
         keyLabels[i++] = "Clear";
         keyCodes[i] = "[eof]";
         keyLabels[i++] = "End of Field";
         keyCodes[i] = "[eraseeof]";
         keyLabels[i++] = "Erase EOF";
         keyCodes[i] = "[erasefld]";
         keyLabels[i++] = "Erase Fld";
         keyCodes[i] = "[field+]";
         keyLabels[i++] = "Field+";
         keyCodes[i] = "[field-]";
         keyLabels[i++] = "Field-";
         keyCodes[i] = "[home]";
         keyLabels[i++] = "Home";
         keyCodes[i] = "[attn]";
         keyLabels[i++] = "Attention";
         keyCodes[i] = "[printhost]";
         keyLabels[i++] = "Print Host";
         keyCodes[i] = "[screen_print]";
         keyLabels[i++] = "Screen Print";
         keyCodes[i] = "[call1]";
         keyLabels[i++] = "Call Program 1";
         keyCodes[i] = "[call2]";
         keyLabels[i++] = "Call Program 2";
         keyCodes[i] = "[call3]";
         keyLabels[i++] = "Call Program 3";
         keyCodes[i] = "[pf1]";
         keyLabels[i++] = "F1";
         keyCodes[i] = "[pf2]";
         keyLabels[i++] = "F2";
         keyCodes[i] = "[pf3]";
         keyLabels[i++] = "F3";
         keyCodes[i] = "[pf4]";
         keyLabels[i++] = "F4";
         keyCodes[i] = "[pf5]";
         keyLabels[i++] = "F5";
         keyCodes[i] = "[pf6]";
         keyLabels[i++] = "F6";
         keyCodes[i] = "[pf7]";
         keyLabels[i++] = "F7";
         keyCodes[i] = "[pf8]";
         keyLabels[i++] = "F8";
         keyCodes[i] = "[pf9]";
         keyLabels[i++] = "F9";
         keyCodes[i] = "[pf10]";
         keyLabels[i++] = "F10";
         keyCodes[i] = "[pf11]";
         keyLabels[i++] = "F11";
         keyCodes[i] = "[pf12]";
         keyLabels[i++] = "F12";
         keyCodes[i] = "[pf13]";
         keyLabels[i++] = "F13";
         keyCodes[i] = "[pf14]";
         keyLabels[i++] = "F14";
         keyCodes[i] = "[pf15]";
         keyLabels[i++] = "F15";
         keyCodes[i] = "[pf16]";
         keyLabels[i++] = "F16";
         keyCodes[i] = "[pf17]";
         keyLabels[i++] = "F17";
         keyCodes[i] = "[pf18]";
         keyLabels[i++] = "F18";
         keyCodes[i] = "[pf19]";
         keyLabels[i++] = "F19";
         keyCodes[i] = "[pf20]";
         keyLabels[i++] = "F20";
         keyCodes[i] = "[pf21]";
         keyLabels[i++] = "F21";
         keyCodes[i] = "[pf22]";
         keyLabels[i++] = "F22";
         keyCodes[i] = "[pf23]";
         keyLabels[i++] = "F23";
         keyCodes[i] = "[pf24]";
         keyLabels[i++] = "F24";
         keyCodes[i] = "[help]";
         keyLabels[i++] = "Help";
         keyCodes[i] = "[newline]";
         keyLabels[i++] = "New Line";
         keyCodes[i] = "[sysreq]";
         keyLabels[i++] = "System Req";
         keyCodes[i] = "[erinp]";
         keyLabels[i++] = "Erase Input";
         keyCodes[i] = "[fieldmark]";
         keyLabels[i++] = "Field Mark";
         keyCodes[i] = "[dup]";
         keyLabels[i++] = "Dup Field";
         keyCodes[i] = "[device-up]";
         keyLabels[i++] = "Window Up";
         keyCodes[i] = "[device-left]";
         keyLabels[i++] = "Window Left";
         keyCodes[i] = "[device-down]";
         keyLabels[i++] = "Window Down";
         keyCodes[i] = "[device-right]";
         keyLabels[i++] = "Window Right";
         keyCodes[i] = "[device-pageup]";
         keyLabels[i++] = "Window PageUp";
         keyCodes[i] = "[device-pageleft]";
         keyLabels[i++] = "Window PageLeft";
         keyCodes[i] = "[device-pagedown]";
         keyLabels[i++] = "Window PageDown";
         keyCodes[i] = "[device-pageright]";
         keyLabels[i++] = "Window PageRight";
         keyCodes[i] = "[device-fullup]";
         keyLabels[i++] = "Window Top";
         keyCodes[i] = "[device-fullleft]";
         keyLabels[i++] = "Window Full Left";
         keyCodes[i] = "[device-fulldown]";
         keyLabels[i++] = "Window Bottom";
         keyCodes[i] = "[device-fullright]";
         keyLabels[i++] = "Window Full Right";
         keyCodes[i] = "[device-followcursor]";
         keyLabels[i++] = "Toggle Followcursor";
      } catch (Exception e) {
         // After a failure the arrays keep what was written before the error, and the remaining
         // slots stay null.
         logger.system_out_write("EspLinkKeyboard loadKeyMenu() error: " + e);
      }
   }

   /**
    *  Load the host keyboard key menu that is specific to a 3270 session
    */
   protected void loadKeyMenu32702() {     
      // 76 entries fill indices 1 to 76. This menu adds PA1 to PA3 and leaves out the field exit,
      // field plus and minus, and help codes of the default menu.
      keyCodes = new String[77];
      keyLabels = new String[77];
      try {
         int i = 1;
         keyCodes[i] = "[backspace]";
         keyLabels[i++] = "Backspace";
         keyCodes[i] = "[tab]";
         keyLabels[i++] = "Tab";
         keyCodes[i] = "[backtab]";
         keyLabels[i++] = "Backtab";
         keyCodes[i] = "[enter]";
         keyLabels[i++] = "Enter";
         keyCodes[i] = "[left]";
         keyLabels[i++] = "Left";
         keyCodes[i] = "[right]";
         keyLabels[i++] = "Right";
         keyCodes[i] = "[down]";
         keyLabels[i++] = "Down";
         keyCodes[i] = "[up]";
         keyLabels[i++] = "Up";
         keyCodes[i] = "[pageup]";
         keyLabels[i++] = "Page Up";
         keyCodes[i] = "[pagedn]";
         keyLabels[i++] = "Page Down";
         keyCodes[i] = "[device-exit]";
         keyLabels[i++] = "Quit Session";
         keyCodes[i] = "[taltelor menu]";
         keyLabels[i++] = "Sample Vendor Menu";
         keyCodes[i] = "[echo_test]";
         keyLabels[i++] = "Echo Test";
         keyCodes[i] = "[radio_stats]";
         keyLabels[i++] = "Radio Stats";
         keyCodes[i] = "[save_logs]";
         keyLabels[i++] = "Save Log Snapshot";
         keyCodes[i] = "[reset]";
         keyLabels[i++] = "Reset";
         keyCodes[i] = "[insert]";
         keyLabels[i++] = "Insert";
         keyCodes[i] = "[delete]";
         keyLabels[i++] = "Delete";
         keyCodes[i] = "[bof]";
         keyLabels[i++] = "Begin of Field";
         keyCodes[i] = "[char backspace]";
         keyLabels[i++] = "Char Backspace";
         keyCodes[i] = "[clear]";
         keyLabels[i++] = "Clear";
         keyCodes[i] = "[eof]";
         keyLabels[i++] = "End of Field";
         keyCodes[i] = "[eraseeof]";
         keyLabels[i++] = "Erase EOF";
         keyCodes[i] = "[erasefld]";
         keyLabels[i++] = "Erase Fld";
         keyCodes[i] = "[home]";
         keyLabels[i++] = "Home";
         keyCodes[i] = "[attn]";
         keyLabels[i++] = "Attention";
         keyCodes[i] = "[printhost]";
         keyLabels[i++] = "Print Host";
         keyCodes[i] = "[screen_print]";
         keyLabels[i++] = "Screen Print";
         keyCodes[i] = "[call1]";
         keyLabels[i++] = "Call Program 1";
         keyCodes[i] = "[call2]";
         keyLabels[i++] = "Call Program 2";
         keyCodes[i] = "[call3]";
         keyLabels[i++] = "Call Program 3";
         keyCodes[i] = "[pa1]";
         keyLabels[i++] = "PA1";
         keyCodes[i] = "[pa2]";
         keyLabels[i++] = "PA2";
         keyCodes[i] = "[pa3]";
         keyLabels[i++] = "PA3";
         keyCodes[i] = "[pf1]";
         keyLabels[i++] = "F1";
         keyCodes[i] = "[pf2]";
         keyLabels[i++] = "F2";
         keyCodes[i] = "[pf3]";
         keyLabels[i++] = "F3";
         keyCodes[i] = "[pf4]";
         keyLabels[i++] = "F4";
         keyCodes[i] = "[pf5]";
         keyLabels[i++] = "F5";
         keyCodes[i] = "[pf6]";
         keyLabels[i++] = "F6";
         keyCodes[i] = "[pf7]";
         keyLabels[i++] = "F7";
         keyCodes[i] = "[pf8]";
         keyLabels[i++] = "F8";
         keyCodes[i] = "[pf9]";
         keyLabels[i++] = "F9";
         keyCodes[i] = "[pf10]";
         keyLabels[i++] = "F10";
         keyCodes[i] = "[pf11]";
         keyLabels[i++] = "F11";
         keyCodes[i] = "[pf12]";
         keyLabels[i++] = "F12";
         keyCodes[i] = "[pf13]";
         keyLabels[i++] = "F13";
         keyCodes[i] = "[pf14]";
         keyLabels[i++] = "F14";
         keyCodes[i] = "[pf15]";
         keyLabels[i++] = "F15";
         keyCodes[i] = "[pf16]";
         keyLabels[i++] = "F16";
         keyCodes[i] = "[pf17]";
         keyLabels[i++] = "F17";
         keyCodes[i] = "[pf18]";
         keyLabels[i++] = "F18";
         keyCodes[i] = "[pf19]";
         keyLabels[i++] = "F19";
         keyCodes[i] = "[pf20]";
         keyLabels[i++] = "F20";
         keyCodes[i] = "[pf21]";
         keyLabels[i++] = "F21";
         keyCodes[i] = "[pf22]";
         keyLabels[i++] = "F22";
         keyCodes[i] = "[pf23]";
         keyLabels[i++] = "F23";
         keyCodes[i] = "[pf24]";
         keyLabels[i++] = "F24";
         keyCodes[i] = "[newline]";
         keyLabels[i++] = "New Line";
         keyCodes[i] = "[sysreq]";
         keyLabels[i++] = "System Req";
         keyCodes[i] = "[erinp]";
         keyLabels[i++] = "Erase Input";
         keyCodes[i] = "[fieldmark]";
         keyLabels[i++] = "Field Mark";
         keyCodes[i] = "[dup]";
         keyLabels[i++] = "Dup Field";
         keyCodes[i] = "[device-up]";
         keyLabels[i++] = "Window Up";
         keyCodes[i] = "[device-left]";
         keyLabels[i++] = "Window Left";
         keyCodes[i] = "[device-down]";
         keyLabels[i++] = "Window Down";
         keyCodes[i] = "[device-right]";
         keyLabels[i++] = "Window Right";
         keyCodes[i] = "[device-pageup]";
         keyLabels[i++] = "Window PageUp";
         keyCodes[i] = "[device-pageleft]";
         keyLabels[i++] = "Window PageLeft";
         keyCodes[i] = "[device-pagedown]";
         keyLabels[i++] = "Window PageDown";
         keyCodes[i] = "[device-pageright]";
         keyLabels[i++] = "Window PageRight";
         keyCodes[i] = "[device-fullup]";
         keyLabels[i++] = "Window Top";
         keyCodes[i] = "[device-fullleft]";
         keyLabels[i++] = "Window Full Left";
         keyCodes[i] = "[device-fulldown]";
         keyLabels[i++] = "Window Bottom";
         keyCodes[i] = "[device-fullright]";
         keyLabels[i++] = "Window Full Right";
         keyCodes[i] = "[device-followcursor]";
         keyLabels[i++] = "Toggle Followcursor";
      } catch (Exception e) {
         logger.system_out_write("EspLinkKeyboard loadKeyMenu3270() error: " + e);
      }
   }

   /**
    *  Load the host keyboard key menu that is specific to a Tess session  
    */
   protected void loadKeyMenuTESS2() {     
      // 68 entries fill indices 1 to 68. This menu has F1 to F30 and the editmode codes, and no
      // page up or page down.
      keyCodes = new String[69];
      keyLabels = new String[69];
      try {
         int i = 1;
         keyCodes[i] = "[backspace]";
         keyLabels[i++] = "Backspace";
         keyCodes[i] = "[tab]";
         keyLabels[i++] = "Tab";
         keyCodes[i] = "[enter]";
         keyLabels[i++] = "Enter";
         keyCodes[i] = "[delete]";
         keyLabels[i++] = "Delete";
         keyCodes[i] = "[left]";
         keyLabels[i++] = "Left";
         keyCodes[i] = "[right]";
         keyLabels[i++] = "Right";
         keyCodes[i] = "[down]";
         keyLabels[i++] = "Down";
         keyCodes[i] = "[up]";
         keyLabels[i++] = "Up";
         keyCodes[i] = "[editmode field]";
         keyLabels[i++] = "Editmode Field";
         keyCodes[i] = "[editmode fcursor]";
         keyLabels[i++] = "Editmode FCursor";
         keyCodes[i] = "[editmode insert]";
         keyLabels[i++] = "Editmode Insert";
         keyCodes[i] = "[editmode replace]";
         keyLabels[i++] = "Editmode Replace";
         keyCodes[i] = "[host]";
         keyLabels[i++] = "Host Dialog";
         keyCodes[i] = "[toggle status]";
         keyLabels[i++] = "Toggle Status";
         keyCodes[i] = "[sess]";
         keyLabels[i++] = "Session Access";
         keyCodes[i] = "[abort]";
         keyLabels[i++] = "User Reset";
         keyCodes[i] = "[pf1]";
         keyLabels[i++] = "F1";
         keyCodes[i] = "[pf2]";
         keyLabels[i++] = "F2";
         keyCodes[i] = "[pf3]";
         keyLabels[i++] = "F3";
         keyCodes[i] = "[pf4]";
         keyLabels[i++] = "F4";
         keyCodes[i] = "[pf5]";
         keyLabels[i++] = "F5";
         keyCodes[i] = "[pf6]";
         keyLabels[i++] = "F6";
         keyCodes[i] = "[pf7]";
         keyLabels[i++] = "F7";
         keyCodes[i] = "[pf8]";
         keyLabels[i++] = "F8";
         keyCodes[i] = "[pf9]";
         keyLabels[i++] = "F9";
         keyCodes[i] = "[pf10]";
         keyLabels[i++] = "F10";
         keyCodes[i] = "[pf11]";
         keyLabels[i++] = "F11";
         keyCodes[i] = "[pf12]";
         keyLabels[i++] = "F12";
         keyCodes[i] = "[pf13]";
         keyLabels[i++] = "F13";
         keyCodes[i] = "[pf14]";
         keyLabels[i++] = "F14";
         keyCodes[i] = "[pf15]";
         keyLabels[i++] = "F15";
         keyCodes[i] = "[pf16]";
         keyLabels[i++] = "F16";
         keyCodes[i] = "[pf17]";
         keyLabels[i++] = "F17";
         keyCodes[i] = "[pf18]";
         keyLabels[i++] = "F18";
         keyCodes[i] = "[pf19]";
         keyLabels[i++] = "F19";
         keyCodes[i] = "[pf20]";
         keyLabels[i++] = "F20";
         keyCodes[i] = "[pf21]";
         keyLabels[i++] = "F21";
         keyCodes[i] = "[pf22]";
         keyLabels[i++] = "F22";
         keyCodes[i] = "[pf23]";
         keyLabels[i++] = "F23";
         keyCodes[i] = "[pf24]";
         keyLabels[i++] = "F24";
         keyCodes[i] = "[pf25]";
         keyLabels[i++] = "F25";
         keyCodes[i] = "[pf26]";
         keyLabels[i++] = "F26";
         keyCodes[i] = "[pf27]";
         keyLabels[i++] = "F27";
         keyCodes[i] = "[pf28]";
         keyLabels[i++] = "F28";
         keyCodes[i] = "[pf29]";
         keyLabels[i++] = "F29";
         keyCodes[i] = "[pf30]";
         keyLabels[i++] = "F30";
         keyCodes[i] = "[device-exit]";
         keyLabels[i++] = "Quit Session";
         keyCodes[i] = "[taltelor menu]";
         keyLabels[i++] = "Sample Vendor Menu";
         keyCodes[i] = "[echo_test]";
         keyLabels[i++] = "Echo Test";
         keyCodes[i] = "[radio_stats]";
         keyLabels[i++] = "Radio Stats";
         keyCodes[i] = "[save_logs]";
         keyLabels[i++] = "Save Log Snapshot";
         keyCodes[i] = "[screen_print]";
         keyLabels[i++] = "Screen Print";
         keyCodes[i] = "[call1]";
         keyLabels[i++] = "Call Program 1";
         keyCodes[i] = "[call2]";
         keyLabels[i++] = "Call Program 2";
         keyCodes[i] = "[call3]";
         keyLabels[i++] = "Call Program 3";
         keyCodes[i] = "[device-up]";
         keyLabels[i++] = "Window Up";
         keyCodes[i] = "[device-left]";
         keyLabels[i++] = "Window Left";
         keyCodes[i] = "[device-down]";
         keyLabels[i++] = "Window Down";
         keyCodes[i] = "[device-right]";
         keyLabels[i++] = "Window Right";
         keyCodes[i] = "[device-pageup]";
         keyLabels[i++] = "Window PageUp";
         keyCodes[i] = "[device-pageleft]";
         keyLabels[i++] = "Window PageLeft";
         keyCodes[i] = "[device-pagedown]";
         keyLabels[i++] = "Window PageDown";
         keyCodes[i] = "[device-pageright]";
         keyLabels[i++] = "Window PageRight";
         keyCodes[i] = "[device-fullup]";
         keyLabels[i++] = "Window Top";
         keyCodes[i] = "[device-fullleft]";
         keyLabels[i++] = "Window Full Left";
         keyCodes[i] = "[device-fulldown]";
         keyLabels[i++] = "Window Bottom";
         keyCodes[i] = "[device-fullright]";
         keyLabels[i++] = "Window Full Right";
         keyCodes[i] = "[device-followcursor]";
         keyLabels[i++] = "Toggle Followcursor";
      } catch (Exception e) {
         logger.system_out_write("EspLinkKeyboard loadKeyMenuTESS() error: " + e);
      }
   }

   /**
    *  Load the keyboard key menu specific to a VT session 
    */
   protected void loadKeyMenuVT2() { 
      // 62 entries fill indices 1 to 62: F1 to F20, four codes that carry literal text after a
      // bracketed part, and the shared session and window codes.
      keyCodes = new String[63];
      keyLabels = new String[63];
      try {
         int i = 1;
         keyCodes[i] = "[backspace]";
         keyLabels[i++] = "Backspace";
         keyCodes[i] = "[tab]";
         keyLabels[i++] = "Tab";
         keyCodes[i] = "[enter]";
         keyLabels[i++] = "Enter";
         keyCodes[i] = "[left]";
         keyLabels[i++] = "Left";
         keyCodes[i] = "[right]";
         keyLabels[i++] = "Right";
         keyCodes[i] = "[down]";
         keyLabels[i++] = "Down";
         keyCodes[i] = "[up]";
         keyLabels[i++] = "Up";
         keyCodes[i] = "[pageup]";
         keyLabels[i++] = "Page Up";
         keyCodes[i] = "[pagedn]";
         keyLabels[i++] = "Page Down";
         keyCodes[i] = "[device-exit]";
         keyLabels[i++] = "Quit Session";
         keyCodes[i] = "[taltelor menu]";
         keyLabels[i++] = "Sample Vendor Menu";
         keyCodes[i] = "[echo_test]";
         keyLabels[i++] = "Echo Test";
         keyCodes[i] = "[radio_stats]";
         keyLabels[i++] = "Radio Stats";
         keyCodes[i] = "[save_logs]";
         keyLabels[i++] = "Save Log Snapshot";
         keyCodes[i] = "[reset]";
         keyLabels[i++] = "Reset";
         keyCodes[i] = "[insert]";
         keyLabels[i++] = "Insert";
         keyCodes[i] = "[delete]";
         keyLabels[i++] = "Delete";
         keyCodes[i] = "[clear]";
         keyLabels[i++] = "Clear";
         keyCodes[i] = "[eof]";
         keyLabels[i++] = "End of Field";
         keyCodes[i] = "[home]";
         keyLabels[i++] = "Home";
         keyCodes[i] = "[printhost]";
         keyLabels[i++] = "Print Host";
         keyCodes[i] = "[screen_print]";
         keyLabels[i++] = "Screen Print";
         keyCodes[i] = "[call1]";
         keyLabels[i++] = "Call Program 1";
         keyCodes[i] = "[call2]";
         keyLabels[i++] = "Call Program 2";
         keyCodes[i] = "[call3]";
         keyLabels[i++] = "Call Program 3";
         keyCodes[i] = "[pf1]";
         keyLabels[i++] = "F1";
         keyCodes[i] = "[pf2]";
         keyLabels[i++] = "F2";
         keyCodes[i] = "[pf3]";
         keyLabels[i++] = "F3";
         keyCodes[i] = "[pf4]";
         keyLabels[i++] = "F4";
         keyCodes[i] = "[pf5]";
         keyLabels[i++] = "F5";
         keyCodes[i] = "[pf6]";
         keyLabels[i++] = "F6";
         keyCodes[i] = "[pf7]";
         keyLabels[i++] = "F7";
         keyCodes[i] = "[pf8]";
         keyLabels[i++] = "F8";
         keyCodes[i] = "[pf9]";
         keyLabels[i++] = "F9";
         keyCodes[i] = "[pf10]";
         keyLabels[i++] = "F10";
         keyCodes[i] = "[pf11]";
         keyLabels[i++] = "F11";
         keyCodes[i] = "[pf12]";
         keyLabels[i++] = "F12";
         keyCodes[i] = "[pf13]";
         keyLabels[i++] = "F13";
         keyCodes[i] = "[pf14]";
         keyLabels[i++] = "F14";
         keyCodes[i] = "[pf15]";
         keyLabels[i++] = "F15";
         keyCodes[i] = "[pf16]";
         keyLabels[i++] = "F16";
         keyCodes[i] = "[pf17]";
         keyLabels[i++] = "F17";
         keyCodes[i] = "[pf18]";
         keyLabels[i++] = "F18";
         keyCodes[i] = "[pf19]";
         keyLabels[i++] = "F19";
         keyCodes[i] = "[pf20]";
         keyLabels[i++] = "F20";
         // These four codes are not a single bracketed token, so isKnownKey accepts them only
         // through its scan of keyCodes.
         keyCodes[i] = "[hex 1B]OP";
         keyLabels[i++] = "F1-VT100";
         keyCodes[i] = "[hex 1B]OQ";
         keyLabels[i++] = "F2-VT100";
         keyCodes[i] = "[hex 1B]OR";
         keyLabels[i++] = "F3-VT100";
         keyCodes[i] = "[hex 1B]OS";
         keyLabels[i++] = "F4-VT100";
         keyCodes[i] = "[device-up]";
         keyLabels[i++] = "Window Up";
         keyCodes[i] = "[device-left]";
         keyLabels[i++] = "Window Left";
         keyCodes[i] = "[device-down]";
         keyLabels[i++] = "Window Down";
         keyCodes[i] = "[device-right]";
         keyLabels[i++] = "Window Right";
         keyCodes[i] = "[device-pageup]";
         keyLabels[i++] = "Window PageUp";
         keyCodes[i] = "[device-pageleft]";
         keyLabels[i++] = "Window PageLeft";
         keyCodes[i] = "[device-pagedown]";
         keyLabels[i++] = "Window PageDown";
         keyCodes[i] = "[device-pageright]";
         keyLabels[i++] = "Window PageRight";
         keyCodes[i] = "[device-fullup]";
         keyLabels[i++] = "Window Top";
         keyCodes[i] = "[device-fullleft]";
         keyLabels[i++] = "Window Full Left";
         keyCodes[i] = "[device-fulldown]";
         keyLabels[i++] = "Window Bottom";
         keyCodes[i] = "[device-fullright]";
         keyLabels[i++] = "Window Full Right";
         keyCodes[i] = "[device-followcursor]";
         keyLabels[i++] = "Toggle Followcursor";
      } catch (Exception e) {
         logger.system_out_write("EspLinkKeyboard loadKeyMenuVT() error: " + e);
      }
   }

   /**
    * setScreen 
    */
   private void setScreen(DeviceSession screen) {
      this.screen = screen;
   }

   /**
    * setTermType 
    */
   private void setTermType(String termType) {
      this.termType = termType;
   }

   /**
    * setEnabled 
    */
   protected void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * setPad 
    */
   protected void setPad(String pad) {
      this.pad = pad;
   }

   /**
    * setSeparators 
    */
   protected void setSeparators(String separators) {
      // Setting this empty switches indexOfTapFrom to exact-case matching.
      this.separators = separators;
   }

   /**
    * setCaseSensitive 
    */
   protected void setCaseSensitive(boolean caseSensitive) {
      this.caseSensitive = caseSensitive;
   }

   /**
    * setCharset 
    */
   protected void setCharset(String charset) {
      this.charset = charset;
   }

   /**
    * setPrefix 
    */
   protected void setPrefix(String prefix) {
      this.prefix = prefix;
   }

   /**
    * setEndTag 
    */
   protected void setEndTag(String endTag) {
      this.endTag = endTag;
   }

   /**
    * setAutoload 
    */
   protected void setAutoLoad(boolean autoLoad) {
      // Read by the constructor right after loadKeys.
      this.autoLoad = autoLoad;
   }

   //keyCodes are the key codes shown in the key menu, starting at index 1
   private String[] keyCodes;
   //keyLabels are correlated with keyCodes 1 for 1 (same index)
   private String[] keyLabels;

   /**
    * Show the key menu. 
    */
   protected final String showKeyMenu2(DeviceSession screen) {
      // Starts empty, so every early return (failed menu creation or item add) means no key was
      // chosen.
      String targetKey = "";
      try {
         // The device shows "Loading..." on a cleared screen while the menu items are sent.
         screen.clearScreen();
         screen.sendXYPrint(0, 0, "Loading...", 1);

         logger.send_to_log("EspLinkKeyboard Creating Keyboard Menu");
         // The menu covers the whole screen. The item count passed is keyLabels.length, which
         // includes the unused slot 0, so it is one more than the labels actually added.
         int handle = screen.createMenu(0, 0, screen.getRowCount() - 1, 
                               screen.getScreenColumns() - 1, keyLabels.length, 
                               true, "Key List");
         // A negative handle means the menu could not be created.
         if (handle < 0) {
            return targetKey;
         }

         logger.send_to_log("EspLinkKeyboard Adding Items to Keyboard Menu");
         int QTY = 0;
         String fullMenu = "";
         // Labels are joined with commas into chunks, and a chunk is sent once its length already
         // exceeds 400 before the next label is added, so a sent chunk can run past 400 by its
         // last label. Labels go out in index order, so menu position n matches keyLabels[n].
         for (int i = 1; i < keyLabels.length; i++) {
            // Send the menu items in chunks of a little over 400 characters
            if (fullMenu.length() > 400) {
               if (!screen.addMenuItem(handle, QTY, fullMenu)) {
                  return targetKey;
               }
               // Starts a new chunk: the next label becomes its first item with no leading comma.
               QTY = 0;
               fullMenu = "";
            }
            // build menu items
            if (QTY > 0) {
               fullMenu += "," + keyLabels[i];
            } else {
               fullMenu = keyLabels[i];
            }
            QTY++;
         }

         // Add items
         if (QTY > 0) {
            // Sends the last partial chunk; QTY is 0 here only if keyLabels holds nothing beyond
            // slot 0.
            if (!screen.addMenuItem(handle, QTY, fullMenu)) {
               return targetKey;
            }
         }

         // Display the Menu (command 1, timeout in milliseconds)
         logger.send_to_log("EspLinkKeyboard Displaying Keyboard Menu");
         // The session's inactivity timeout is multiplied by 1000 for the millisecond argument, so
         // a value of 60 becomes 60000.
         int choice = screen.executeMenu(handle, 1, screen.getInactivityTimeout() * 1000);
         logger.send_to_log("EspLinkKeyboard Menu Option = " + choice);

         // timeouts are reported as -2
         if (choice == -2) {
            // The isEnded guard means the telnet end and session end reports go out only once; the
            // session is then marked ended so a later timeout skips them.
            if (!screen.isEnded()) {
               // End session on window timeout
               Reporter.getInstance().sendTelnetEnd(screen.getSessionId(), 
                   screen.getDeviceId(), 
                   "Keyboard Menu Timeout");
               Reporter.getInstance().sendSessionEnd(screen.getSessionId(), 
                   screen.getDeviceId(), 
                   screen.getDeviceModel(), 
                   "Keyboard Menu Timeout");
               screen.setEnded(true);
            }
            // "{RESET}" is returned on every timeout, whether or not this call ended the session.
            targetKey = "{RESET}";
            // return no key pressed on cancel
         } else if (choice < 1) {
            // A value below 1 other than -2, such as -1, is treated as a cancel.
            targetKey = "";
         } else {
            // choice indexes keyCodes directly because labels were added from index 1. A choice
            // past the end of the array throws, the catch below logs it, and the method returns
            // "".
            targetKey = keyCodes[choice];
         }

         logger.send_to_log("EspLinkKeyboard returning " + targetKey);

         // move the last selection to the top of the list.
         if (choice > 1) {
            // Move-to-front: with choice 4, the pairs at 1 to 3 shift to 2 to 4 and the chosen
            // pair goes to 1. Choice 1 is already on top, and cancel or timeout skips this step.
            // The new order stays in the fields until a loadKeyMenu method rebuilds them, so later
            // choices index the reordered arrays.
            String lastKeyLabel = keyLabels[choice];
            for (int i = choice; i > 1; i--) {
               keyCodes[i] = keyCodes[i - 1];
               keyLabels[i] = keyLabels[i - 1];
            }
            // targetKey holds the old keyCodes[choice] here, so the code that moves to the top
            // still matches its label.
            keyCodes[1] = targetKey;
            keyLabels[1] = lastKeyLabel;
         }
      } catch (Exception e) {
         // Any exception, including one from a screen call, is logged, and the method returns
         // whatever targetKey held at that point.
         logger.system_out_write("EspLinkKeyboard showKeyMenu() error: " + e);
      }
      return targetKey;
   }

   /**
    * translateKey 
    */
   protected String translateKey(String targetKey) {
      try {
         // If key is in our list, then convert
         int keyloc = deviceKeys.indexOf(targetKey);
         if (keyloc >= 0) {
            targetKey = (String) hostKeys.get(keyloc);
            // [null] translates into "" to clear the field.
            if (targetKey.equals("[null]")) {
               targetKey = "";
            }
            return targetKey;
         } else {
            // An unmapped key falls through to the character fallback below.
            targetKey = "";
         }
      } catch (Exception e) {
         logger.system_out_write("EspLinkKeyboard translateKey: Error looking up targetKey: " + e);
         targetKey = "";
      }
      // Key was not matched in keyboard, try keycode
      try {
         // The fallback uses the session stored at construction, not one supplied by the caller.
         char i = getScreen().getSelectedChar();
         // Control characters are dropped unless the terminal type starts with "VT", where, for
         // example, an ESC character passes through as a one-character string; a printable 'a'
         // gives "a" in either case.
         if (Character.isISOControl(i) && !getTermType().startsWith("VT")) {
            targetKey = "";
         } else {
            targetKey = new Character(i).toString();
         }
      } catch (Exception e) {
         logger.system_out_write("EspLinkKeyboard translateKey: "
                                 + "Error converting keyCode to Alpha String: " + e);
         targetKey = "";
      }
      return targetKey;
   }

   /**
    * translateTapSpot 
    */
   protected String translateTapSpot(String targetSpot) {
      String newSpot = "";
      try {
         // If tapspot is in our list, then convert
         int spotloc = tapFrom.indexOf(targetSpot.toUpperCase());
         if (spotloc >= 0) {
            newSpot = (String) tapTo.get(spotloc);
         } else {
            // An unmatched area gives "", the same result as an error.
            newSpot = "";
         }
      } catch (Exception e) {
         logger.system_out_write("EspLinkKeyboard translateTapSpot: Error looking up targetSpot: " + e);
         newSpot = "";
      }
      return newSpot;
   }
}
