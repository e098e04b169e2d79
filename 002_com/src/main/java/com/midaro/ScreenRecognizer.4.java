package com.midaro;

import com.beldara.agent.IqCommon;
import com.beldara.agent.Reporter;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.event.VTCLPSListener;
import java.util.ArrayList;

/*
 * ScreenRecognizer is a listener to a ESP PS object.
 */

public final class ScreenRecognizer
implements VTCLPSListener
{
  //
  // Private storage
  //

  private TalteLorLogger logger;
  private EspLinkDevice config;
  private DeviceSession session;
  private OiaNotifyHandler oia;
  private int screenSize;
  private boolean screenChanged = false;
  private int autoResponseCount = 0;
  private ArrayList fields;
  private ScreenRecognizer2 recognizer = new ScreenRecognizer2(logger, this);
  private ScreenRecognizer2.ReformattedScreen activeField = null;
  /**
   * Empty means no screen is currently recognized. "*UNRECOGNIZED" host API filters rely on this.
   */
  private String lastRecognizedScreen = "";
  private int autoResponseRuns = 0;
  private java.util.ArrayList fieldList2;
  private boolean reformatCursorOverride = false;
  private int counterAe = 0;
  private ScreenRecognizer2.ReformattedScreen.ReformatWindow activeField2;
  /**
   * Set by host API 028 and reset to false at the start of each screen's host API run.
   */
  private boolean cleared = false;
  private int bufferSize = 0;

  /**
   * Returns true when a screen definition matched the presentation space. No-match and exceptions
   * return false.
   */
  private boolean recognizeScreen(VTCLPS ps, char[] screenCharacters, boolean isPartialScreen, int row)
  {
    boolean areValuesUpdated = false;
    try {
      ScreenRecognizer2 thisField = matchScreen(ps, row);

      if (thisField == null) {
        logger.send_to_log("recognitionProcess: no recognized screen found");
        autoResponseRuns = 0;
        if (lastRecognizedScreen.length() > 0) {
          // Must run before recognizer is replaced and lastRecognizedScreen is cleared. Exit
          // entries are read from recognizer, and their previous-screen filter reads
          // lastRecognizedScreen.
          runExitHostApis(isPartialScreen, ps);
          recognizer = new ScreenRecognizer2(logger, this);
          lastRecognizedScreen = "";
          if (activeField != null) {
            // Uses activeField before it is cleared at line 59, so the viewport is corrected while
            // the reformatted view is still known.
            if (correctWindowPosition3(ps, ps.GetCursorRow(), ps.GetCursorCol()) == true) {
              logger.send_to_log("recognitionProcess: correctWindowPosition() updated viewport location after reformatted screen");
            }
          }
          refreshOIALine(oia);
          activeField = null;
        }
      } else {
        String recognized2 = thisField.getDefinition().GetName();
        logger.send_to_log("recognitionProcess: ***** Recognized screen number " + counterAe + " of " + fields.size() + ", '" + recognized2 + "' *****");
        logger.send_to_log("\r\n" + StringUtil.formatScreen(ps.GetTextLayer()));
        // Proceeds when the definition allows duplicates or the screen name changed. A repeat of a
        // no-duplicates screen only repaints the reformatted view.
        if (thisField.allowsDuplicates() == true || (!recognized2.equals(lastRecognizedScreen))) {
          // If changing screens, run the exit host APIs on previous screen before switching screens
          if (!recognized2.equals(lastRecognizedScreen)) {
            // Runs while recognizer still holds the previous screen and lastRecognizedScreen still
            // holds its name. Moving this after line 70 or line 105 would run the new screen's
            // exit entries instead.
            runExitHostApis(isPartialScreen, ps);
          }
          recognizer = thisField;
          recognizer.setOwner(this);
          // The instance counter advances on host events, or on non-host events while not locked.
          if (isWrapping() || (isLocked() == false)) {
            thisField.nextInstance();
          }
          if (isWrapping()) {
            logger.send_to_log("recognitionProcess: Screen recognition instance #" + thisField.getInstanceNumber() + ", Host Event, Show this screen = " + thisField.isShowScreen(logger));
          } else {
            logger.send_to_log("recognitionProcess: Screen recognition instance #" + thisField.getInstanceNumber() + ", Non-Host Event, Show this screen = " + thisField.isShowScreen(logger));
          }
          session.applyScreenOptions(logger, thisField.getScreenOptions());
          thisField.loadValues2(ps, logger, fieldList2);
          // Host APIs and auto-response run before lastRecognizedScreen is updated below, so their
          // previous-screen filters compare against the screen being left, not the one just
          // recognized.
          runScreenHostApis(thisField, isPartialScreen, ps);
          processAutoResponse(ps, thisField, isPartialScreen);
          if (thisField.getScanFieldIndex() >= 0) {
            if (session.getContext().isPostScanDelayActive() == true) {
              logger.send_to_log("recognitionProcess: Interrupting Post Scan Delay.");
              try {
                // Any failure to interrupt is ignored so recognition continues.
                session.interrupt();
              } catch (Exception e) {
              }
            }
          }
          // Only reachable here for duplicate-allowed repeats. lastRecognizedScreen is left
          // unchanged, and the existing reformatted view is rebuilt.
          if (recognized2.equals(lastRecognizedScreen)) {
            // Repeat reformatted screen even if the screen recognized same as previous time
            if (activeField != null) {
              activeField.buildReformattedScreen2(ps, screenSize, this);
              // Partial updates are not delivered here; only a full screen refreshes the
              // reformatted view.
              if (isPartialScreen == false) {
                logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Allow Duplicates)");
                refreshReformattedScreen(ps, false);
              } else {
                logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Allow Duplicates)");
              }
            }
          } else {
            // Updated only after host APIs and auto-response so they see the previous name; see
            // line 82.
            lastRecognizedScreen = recognized2;
            processScreenReformatting(ps, thisField);
            if (activeField == null) {
              refreshOIALine(oia);
            }
          }
        } else {
          logger.send_to_log("recognitionProcess: Not responding to duplicate screen");
          if (activeField != null) {
            if (reformatCursorOverride == false) {
              logger.send_to_log("recognitionProcess: Painting reformatted screen.");
              recognizer.loadValues2(ps, logger, fieldList2);
              activeField.buildReformattedScreen2(ps, screenSize, this);
              if (isPartialScreen == false) {
                logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Not Allow Duplicates)");
                refreshReformattedScreen(ps, false);
              } else {
                logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Not Allow Duplicates)");
              }
            } else {
              logger.send_to_log("recognitionProcess: Skipping reformatted screen update due to 'reformatCursorPositionOverride'.");
            }
          }
        }
        // True for any recognized screen, including an ignored duplicate.
        areValuesUpdated = true;
      }
    } 
    catch (Exception ea) {
      logger.system_out_write("TalteLor Exception in recognitionProcess: " + ea);
    }
    finally
    {
      // Because the return sits in finally, the method always returns normally, even if the catch
      // block throws. The flag stays false if an exception came before line 129.
      return areValuesUpdated;
    }
  } // recognitionProcess
  


  /*
   This method checks a field for a specially-formatted request which
   triggers a particular action in the server and/or client.
   */
  protected void runHostApi(String apiNumber, String apiText, ScreenRecognizer2 thisField, boolean isPartialScreen, String fieldName, String deviceType) {
    // Runs one host API by its three-digit number after the device type filter passes. Unknown
    // numbers do nothing. Any exception is logged and stops only this API.
    try {
      boolean process = true;
      // An empty filter defers to isEditAllowed(). "*ALL" always runs. "!X" skips device types
      // starting with X, so "!" alone skips every device. Any other value runs only on device
      // types starting with it.
      if (deviceType.length() == 0) {
        if (isEditAllowed() == false) {
          process = false;
        }
      } else if (deviceType.equals("*ALL")) {
        process = true;
      } else if (deviceType.startsWith("!")) {
         String filter = deviceType.substring(1);
         String test = session.getDeviceType();
         if (test.startsWith(filter)) {
           process = false;
        }
      } else if (session.getDeviceType().startsWith(deviceType) == false) {
        process = false;
      }
      if (process == false) {
        if (deviceType.length() == 0) {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): API Number " + apiNumber + " is not processed because of partner configuration.");
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): API Number " + apiNumber + " is not processed because of Device Type Filter value of '" + deviceType + "'.");
        }
        return;
      }
      if (apiNumber.equals("004")) {
        String message = thisField.substituteVariables2(apiText);
        message = substituteVariables(message);
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Send Message '" + message + "'");
        session.sendMessage(message);
      } else if (apiNumber.equals("005")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Client Restart");
        session.sendClientCommand("02");
      } else if (apiNumber.equals("006")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Device Reboot");
        session.sendClientCommand("03");
      } else if (apiNumber.equals("007")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Device Disconnect");
        session.sendClientCommand("07");
      } else if (apiNumber.equals("008")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Terminate Session");
        session.terminate(true);
      } else if (apiNumber.equals("009")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Radio Stats");
        session.sendClientCommand("06");
      } else if (apiNumber.equals("010")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Echo Test");
        session.sendClientCommand("05");
      } else if (apiNumber.equals("011")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Reload Device Configuration");
        session.sendClientCommand("01");
      } else if (apiNumber.equals("012")) {
        process = true;
        String filter = "";
        // "[intent]" and "[broadcast]" prefixes are not device filters. They stay in the text, and
        // the broadcast flag is passed to substitution below.
        if (apiText.startsWith("[intent]")) {
          // No filter
        } else if (apiText.startsWith("[broadcast]")) {
          // No filter
        } else if (apiText.startsWith("[")) {
          // "[X]" or "[X*]" limits the command to device types that start with X; a trailing '*'
          // changes nothing, so "[MC*]" acts like "[MC]". On a match, the bracket prefix is
          // removed. "[]" or text with no ']' is passed on unchanged.
          int endBracket = apiText.indexOf(']', 1);
          if (endBracket > 1) {
            filter = apiText.substring(1, endBracket);
            if (filter.endsWith("*") == true) {
              filter = filter.substring(0, filter.length()-1);
            }
            // This filter checks the configured device type name, while the deviceType filter
            // above checks the session's device type.
            if (config.getDeviceTypeName().startsWith(filter) == false) {
              process = false;
              logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Remote Command for Device Type '" + filter + "' does not apply to this device.");
            } else {
              apiText = apiText.substring(endBracket + 1);
            }
          }
        }
        if (process == true) {
          // Substitution order is screen variables, field values, device variables, then IQ
          // variables.
          String runnable = thisField.substituteVariables2(apiText, apiText.startsWith("[broadcast]"));
          runnable = substituteFieldValues(runnable, runnable.startsWith("[broadcast]"));
          runnable = FieldTextFormatter.substituteDeviceVariables(runnable, session.getDeviceName().trim(), session.getDeviceAddress(), session.getTerminalName(), session.getUserName(), session.getDeviceModel(), session.getDeviceType(), logger, session.getContext().getCustomVariables(), true);
          runnable = IqCommon.substituteIqVariables(runnable, session.getSessionId(), session.getContext().getConnection().getConnectionName(), session.getServerName(), logger);
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Remote Command = '" + runnable + "'");
          session.runRemoteCommand(false, false, runnable, false, isPartialScreen);
        }
      } else if (apiNumber.equals("013")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Scanner Control = '" + apiText + "'");
        // An empty apiText throws here and is logged by the outer catch. Characters other than 0
        // to 2 send nothing.
        if (apiText.charAt(0) == '0') {
          session.sendClientCommand("09");
        } else if (apiText.charAt(0) == '1') {
          session.sendClientCommand("10");
        } else if (apiText.charAt(0) == '2') {
          session.sendClientCommand("24");
        }
      } else if (apiNumber.equals("014")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Beeper = '" + apiText + "'");
        // A non-numeric apiText throws here and is logged by the outer catch. No beep is sent.
        session.beep(Integer.parseInt(apiText));
      } else if (apiNumber.equals("016")) {
        String value = thisField.substituteVariables2(apiText);
        value = substituteVariables(value);
        value = FieldTextFormatter.substituteDeviceVariables(value, session.getDeviceName().trim(), session.getDeviceAddress(), session.getTerminalName(), session.getUserName(), session.getDeviceModel(), session.getDeviceType(), logger, session.getContext().getCustomVariables());
        // Truncated to 20 characters before the blank check. Text that is only spaces is not
        // treated as blank.
        if (value.length() > 20) {
          value = StringUtil.left(value, 20);
        }
        if (value.length() > 0) {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Update User Name = '" + value + "'");
          session.recordUserName(value, "Recorded via Screen Recognition");
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Update User Name cannot record a blank User ID");
        }
      } else if (apiNumber.equals("017")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Scanner Soft-Trigger");
        session.sendClientCommand("11");
      } else if (apiNumber.equals("018")) {
        String ttsText = thisField.substituteVariables2(apiText);
        ttsText = substituteVariables(ttsText);
        ttsText = FieldTextFormatter.substituteDeviceVariables(ttsText, session.getDeviceName().trim(), session.getDeviceAddress(), session.getTerminalName(), session.getUserName(), session.getDeviceModel(), session.getDeviceType(), logger, session.getContext().getCustomVariables());
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing TTS = '" + ttsText + "'");
        session.sendSpeechCommand("TTS", ttsText);
      } else if (apiNumber.equals("019")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing ASR = '" + apiText + "'");
        session.sendSpeechCommand("ASR", apiText);
      } else if (apiNumber.equals("020")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Reconnect Script = '" + apiText + "'");
        session.getContext().getConnection().setReconnectScript(apiText);
      } else if (apiNumber.equals("021")) {
        String value = thisField.substituteVariables2(apiText);
        value = substituteVariables(value);
        value = FieldTextFormatter.substituteDeviceVariables(value, session.getDeviceName().trim(), session.getDeviceAddress(), session.getTerminalName(), session.getUserName(), session.getDeviceModel(), session.getDeviceType(), logger, session.getContext().getCustomVariables());
        // Truncated to 10 characters. Unlike the user-name API, an empty value is still applied.
        if (value.length() > 10) {
          value = StringUtil.left(value, 10);
        }
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Update Device Name = '" + value + "'");
        session.setDeviceName(value);
        if (session.isUsageTrackingEnabled() == true) {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Recording Usage Tracking Device Name...");
          UsageTracker.getInstance().recordDeviceName(session);
        }
      } else if (apiNumber.equals("022")) {
        int varNumber = -1;
        String value = "";
        try {
          // Text is "N~value" or "NN~value". For example, "3~ABC" gives index 2 and value "ABC",
          // and "10~X" gives index 9 and value "X". Text too short to hold the tilde throws here,
          // leaves varNumber at -1, and is reported as an invalid index.
          if (apiText.charAt(1) == '~') {
            varNumber = Integer.parseInt(StringUtil.left(apiText, 1));
            value = StringUtil.right(apiText, apiText.length()-2);
          } else if (apiText.charAt(2) == '~') {
            varNumber = Integer.parseInt(StringUtil.left(apiText, 2));
            value = StringUtil.right(apiText, apiText.length()-3);
          }
        } catch (Exception e) {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Update User Variable Parsing Exception in '" + apiText + "'");
        }
        // Only indexes 1 to 10 are accepted. The decrement makes them 0-based.
        if ((varNumber < 1) || (varNumber > 10)) {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Update User Variable found invalid index of " + varNumber);
        } else {
          varNumber--;
          value = thisField.substituteVariables2(value);
          value = substituteVariables(value);
          value = FieldTextFormatter.substituteDeviceVariables(value, session.getDeviceName().trim(), session.getDeviceAddress(), session.getTerminalName(), session.getUserName(), session.getDeviceModel(), session.getDeviceType(), logger, session.getContext().getCustomVariables());
          // The stored value is limited to 50 characters after substitution.
          if (value.length() > 50) {
            value = StringUtil.left(value, 50);
          }
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Update User Variable Index = " + varNumber + ", Value = '" + value + "'");
          session.setUserVariable(varNumber, value);
        }
      } else if (apiNumber.equals("023")) {
        String value = thisField.substituteVariables2(apiText);
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Set TTS Language = '" + value + "'");
        session.sendSpeechCommand("LANG", value);
      } else if (apiNumber.equals("024")) {
        if (session.isUsageActivityEnabled() == true) {
          String activity = thisField.substituteVariables2(apiText);
          activity = substituteVariables(activity);
          activity = FieldTextFormatter.substituteDeviceVariables(activity, session.getDeviceName().trim(), session.getDeviceAddress(), session.getTerminalName(), session.getUserName(), session.getDeviceModel(), session.getDeviceType(), logger, session.getContext().getCustomVariables());
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Usage Activity '" + activity + "'");
          UsageTracker.getInstance().recordActivity(logger, session.getSessionId(), session.getServerName(), session.getUserName(), activity);
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Usage Activity is not enabled.");
        }
      } else if (apiNumber.equals("025")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing SIP Control = '" + apiText + "'");
        // Characters 0 to 5 each map to one client command; anything else is only logged.
        if (apiText.charAt(0) == '0') {
          session.sendClientCommand("23");
        } else if (apiText.charAt(0) == '1') {
          session.sendClientCommand("22");
        } else if (apiText.charAt(0) == '2') {
          session.sendClientCommand("25");
        } else if (apiText.charAt(0) == '3') {
          session.sendClientCommand("26");
        } else if (apiText.charAt(0) == '4') {
          session.sendClientCommand("27");
        } else if (apiText.charAt(0) == '5') {
          session.sendClientCommand("28");
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): SIP Control = '" + apiText + "' is an invalid value.");
        }
      } else if (apiNumber.equals("026")) {
        String userID = session.getUserName().trim();
        if ((userID.length() > 0) && (userID.equals("[unidentified]") == false)) {
          String reason = thisField.substituteVariables2(apiText);
          reason = substituteVariables(reason);
          reason = FieldTextFormatter.substituteDeviceVariables(reason, session.getDeviceName().trim(), session.getDeviceAddress(), session.getTerminalName(), session.getUserName(), session.getDeviceModel(), session.getDeviceType(), logger, session.getContext().getCustomVariables());
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Clear User Name = '" + userID + "', Reason = '" + reason + "'");
          // Records the current user once more with the reason, then clears it by recording an
          // empty name. The order matters: reversing it would record the reason against an empty
          // user.
          session.recordUserName(userID, reason);
          session.recordUserName("", "");
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Clear User Name API cannot be processed when no user is currently recorded.");
        }
      } else if (apiNumber.equals("027")) {
        String url = thisField.substituteVariables2(apiText);
        url = substituteVariables(url);
        url = FieldTextFormatter.substituteDeviceVariables(url, session.getDeviceName().trim(), session.getDeviceAddress(), session.getTerminalName(), session.getUserName(), session.getDeviceModel(), session.getDeviceType(), logger, session.getContext().getCustomVariables());
        String label = "";
        // Splits after substitution at the first '~'. For example, "pic.png~Part" gives url
        // "pic.png" and label "Part". A '~' produced by substitution also splits.
        int tilde = url.indexOf('~');
        if (tilde >= 0) {
          label = url.substring(tilde + 1);
          url = url.substring(0, tilde);
        }
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Image Dialog for '" + url + "'");
        session.showImageDialog(0, 0, 0, 0, 0, url, label, "0", "0");
      } else if (apiNumber.equals("028")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Show SmartMenu (Pending Screen Update)");
        // Sets only a flag here. runScreenHostApis resets it to false before each screen's host
        // APIs run.
        cleared = true;
      } else if (apiNumber.equals("029")) {
        // Runs only when the extra-seat count is exactly 1.
        if (LicenseManager.getInstance().getExtraSeats() != 1) {
          logger.send_to_log("recognitionProcessHostAPI() rejected an unlicensed Evolve Server Access Host API");
        } else {
          // Text is "uri|json", split at the first '|'. For example, "a/b|{}" gives uri "a/b" and
          // json "{}". A trailing '|' gives empty json, and text with no '|' is logged as
          // malformed.
          int delimiter = apiText.indexOf("|");
          if (delimiter >= 0) {
            String uri = apiText.substring(0, delimiter);
            String json = "";
            if (delimiter < apiText.length()) {
              json = apiText.substring(delimiter + 1);
              json = thisField.substituteVariables2(json);
              json = substituteVariables(json);
              json = FieldTextFormatter.substituteDeviceVariables(json, session.getDeviceName().trim(), session.getDeviceAddress(), session.getTerminalName(), session.getUserName(), session.getDeviceModel(), session.getDeviceType(), logger, session.getContext().getCustomVariables());
              json = IqCommon.substituteIqVariables(json, session.getSessionId(), session.getContext().getConnection().getConnectionName(), session.getServerName(), logger);
            }
            logger.send_to_log("recognitionProcessHostAPI: Processing Evolve Event with URI '" + uri + "' and JSON '" + json + "'");
            Reporter.getInstance().sendMessage(uri, json);
          } else {
            logger.send_to_log("recognitionProcessHostAPI: Send Evolve Event API found malformed data: " + apiText);
          }
        }
      } else if (apiNumber.equals("030")) {
        String value = thisField.substituteVariables2(apiText);
        value = substituteVariables(value);
        value = FieldTextFormatter.substituteDeviceVariables(value, session.getDeviceName().trim(), session.getDeviceAddress(), session.getTerminalName(), session.getUserName(), session.getDeviceModel(), session.getDeviceType(), logger, session.getContext().getCustomVariables());
        // The length passed is the character count of the substituted text.
        session.startPrintJob(config.getPrinterType(), config.getPrinterAddress(), config.getPrinterPort(), config.getPrinterProtocol(), config.getPrinterLanguage(), config.getPrinterOptions(), config.getPrinterEncoding(), '0', config.getPrinterTimeout(), isPartialScreen, value.length());
        session.sendPrintData(value.toCharArray(), config.getPrinterEncoding(), isPartialScreen);
        session.endPrintJob("", "");
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Printing and Automation '" + value + "'");
      } else if (apiNumber.equals("031")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing SmartTiles Command '" + apiText + "'");
        if (apiText.equals("[tile_show]")) {
          session.sendClientCommand("30");
        } else if (apiText.equals("[tile_hide]")) {
          session.sendClientCommand("31");
        } else if (apiText.equals("[tile_toggle]")) {
          session.sendClientCommand("32");
        } else if ((apiText.startsWith("[tile_show ")) && (apiText.endsWith("]"))) {
          session.getContext().showTile(apiText, false);
        } else if ((apiText.startsWith("[tile_refresh ")) && (apiText.endsWith("]"))) {
          session.getContext().showTile(apiText, true);
        } else if (apiText.equals("[tile_next]")) {
          session.getContext().navigateTiles(2);
        } else if (apiText.equals("[tile_prev]")) {
          session.getContext().navigateTiles(3);
        } else if (apiText.equals("[tile_cycle]")) {
          session.getContext().navigateTiles(4);
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Ignoring Unknown SmartTiles Command '" + apiText + "'");
        }
      } else if (apiNumber.equals("032")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Menu Control = " + apiText);
        // '0' sends one command; any other first character sends the other.
        if (apiText.charAt(0) == '0') {
          session.sendClientCommand("39");
        } else {
          session.sendClientCommand("40");
        }
      } else if (apiNumber.equals("033")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Play Custom Sound File = " + apiText);
        String fileName = thisField.substituteVariables2(apiText);
        fileName = substituteVariables(fileName);
        fileName = FieldTextFormatter.substituteDeviceVariables(fileName, session.getDeviceName().trim(), session.getDeviceAddress(), session.getTerminalName(), session.getUserName(), session.getDeviceModel(), session.getDeviceType(), logger, session.getContext().getCustomVariables());
        session.playSoundFile(fileName);
      } else if (apiNumber.equals("034")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Send Host Input = " + apiText);
        // The text is sent as given, with no variable substitution.
        session.sendHostInput(apiText, true);
      }
    } catch (Exception e) {
      logger.system_out_write("TalteLor Exception in recognitionProcessHostAPI(" + fieldName + "): " + e);
    }
  } // recognitionProcessHostAPI

  /**
   * Runs the recognized screen's host API entries, skipping exit entries. It must be called before
   * lastRecognizedScreen is updated.
   */
  private void runScreenHostApis(ScreenRecognizer2 thisField, boolean isPartialScreen, VTCLPS ps) {
    try
    {
      // While host APIs are suspended, nothing runs, including exit entries.
      if (session.isHostApiSuspended() == true) {
        return;
      }
      // Not reset when host APIs are suspended, so a flag set earlier stays until the next
      // unsuspended run.
      cleared = false;
      if (thisField.getHostApiCount() > 0) {
        for (int i = 0; i < thisField.getHostApiCount(); i++) {
          String apiNumber = thisField.getHostApiNumber(i);
          String apiText = thisField.getHostApiText(i);
          String fieldName = thisField.getHostApiFieldName(i);
          // "*api" and "*exit" entries are not run when the screen is recognized
          if (!((fieldName.toLowerCase().startsWith("*api")) || (fieldName.toLowerCase().equals("*exit")))) {
            boolean verifyScreen = thisField.getHostApiVerifyScreen(i);
            String previousScreen = thisField.getHostApiPreviousScreen(i);
            // A row or column that is not a number throws here. The outer catch then stops all
            // remaining entries for this screen.
            int rowPosition = Integer.parseInt(thisField.getHostApiRow(i));
            int colPosition = Integer.parseInt(thisField.getHostApiColumn(i));
            String deviceType = thisField.getHostApiDeviceType(i);
            // Entries marked verify-screen run only on partial screen updates. Unmarked entries
            // run on every update.
            if ((verifyScreen == false) || ((verifyScreen == true) && (isPartialScreen == true))) {
              // A previous-screen value of "*ANY" always matches. "*UNRECOGNIZED" matches only
              // when no screen was recognized before this one. Any other value must equal the last
              // recognized screen name exactly.
              if ((previousScreen.equals("*ANY")) || ((previousScreen.equals("*UNRECOGNIZED")) && (lastRecognizedScreen.length() == 0)) || (previousScreen.equals(lastRecognizedScreen))) {
                // Unlike exit entries, screen entries also need performAction to approve the named
                // field.
                if (thisField.performAction(fieldName, "Host API", logger) == true) {
                  // A row or column of 0 means any cursor position. Otherwise the host cursor must
                  // be exactly at that row and column.
                  if ((rowPosition == 0) || (colPosition == 0) || ((rowPosition == ps.GetCursorRow()) && (colPosition == ps.GetCursorCol()))) {
                    // Always passes true as isPartialScreen to runHostApi, whatever kind of update
                    // this was.
                    runHostApi(apiNumber, apiText, thisField, true, fieldName, deviceType);
                  }
                }
              }
            }
          }
        }
      }
    } 
    catch (Exception ea) {
      logger.system_out_write("TalteLor Exception in recognitionProcessHostAPIs: " + ea);
    }
  } // recognitionProcessHostAPIs

  /**
   * Runs the exit entries of the screen held in recognizer, the one being left. Unlike screen
   * entries, no performAction check applies.
   */
  private void runExitHostApis(boolean isPartialScreen, VTCLPS ps) {
    try
    {
      if (session.isHostApiSuspended() == true) {
        return;
      }
      if (recognizer.getHostApiCount() > 0) {
        for (int i = 0; i < recognizer.getHostApiCount(); i++) {
          String fieldName = recognizer.getHostApiFieldName(i);
          if (fieldName.toLowerCase().equals("*exit")) {
            String apiNumber = recognizer.getHostApiNumber(i);
            String apiText = recognizer.getHostApiText(i);
            boolean verifyScreen = recognizer.getHostApiVerifyScreen(i);
            String previousScreen = recognizer.getHostApiPreviousScreen(i);
            int rowPosition = Integer.parseInt(recognizer.getHostApiRow(i));
            int colPosition = Integer.parseInt(recognizer.getHostApiColumn(i));
            String deviceType = recognizer.getHostApiDeviceType(i);
            if ((verifyScreen == false) || ((verifyScreen == true) && (isPartialScreen == true))) {
              if ((previousScreen.equals("*ANY")) || ((previousScreen.equals("*UNRECOGNIZED")) && (lastRecognizedScreen.length() == 0)) || (previousScreen.equals(lastRecognizedScreen))) {
                if ((rowPosition == 0) || (colPosition == 0) || ((rowPosition == ps.GetCursorRow()) && (colPosition == ps.GetCursorCol()))) {
                  // As with screen entries, true is always passed as isPartialScreen.
                  runHostApi(apiNumber, apiText, recognizer, true, fieldName, deviceType);
                }
              }
            }
          }
        }
      }
    } 
    catch (Exception ea) {
      logger.system_out_write("TalteLor Exception in recognitionProcessHostAPIsOnExit: " + ea);
    }
  } // recognitionProcessHostAPIsOnExit
}
