package com.midaro;
import com.ibm.eNetwork.ECL.ECLOIA;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public final class TalteLorSession
{
  private ECLSession eclSession                         = null;
  private ECLOIA oia                                    = null;
  private ECLPS presentationSpace                       = null;


  private long deadline                                      = 0L;
  private String lastMessage                            = "";
  private String hostName                               = "";
  private ArrayList macroList                           = null;
  private int retryCount2                  = 0;
  private int pendingCount                 = 0;
  private long eventCount                      = 0L;
  private long charCount                   = 0L;
  private long lastKeyTime                                  = 0L;
  private long startTime                                    = 0L;
  private long cursorMoveCount                  = 0L;

  protected static final int DEFAULT_TIMEOUT_SECONDS    = 5;


  private String commandBuffer                          = "";

  private EspLinkDevice connection                 = null;
  private EclOiaStatusListener oiaListener              = null;
  private EspLinkKeyboard barcodeValidator     = null;
  private DeviceSession screen                            = null;
  private TalteLorHost settings                    = null;
  private ReformatListener controller                = null;
  private TalteLorLogger logger                          = null;

  private boolean alternateMode                   = false;
  private boolean closing2            = false;
  private boolean closing                         = false;
  private boolean elseBranch                  = false;

  private int[] dbcsCodePages                           = new int[] {290,930,939,933,937,935,942,949,950,948, 964,1364,1371,1381,1388,1390,1399};

  /**
   * Connects the session in the background and waits until the connection
   * is ready, is no longer started, or a stop is requested.
   */
  private class StartupThread extends Thread
  {
    private boolean started                   = false;
    private boolean stopRequested             = false;

    public StartupThread()
    {
      super("TalteLor Session Startup");
    }

    @Override
    public void run()
    {
      logger.send_to_log("TalteLorSessionStartup() running...");
      started = true;
      eclSession.connect();
      logger.send_to_log("TalteLorSessionStartup() connect() has completed, waiting for ready or not started...");
      do
      {
        try
        {
          Thread.sleep(20L);
        }
        catch (Exception e)
        {
        }
      }
      while((!stopRequested) && (!eclSession.IsCommReady()) && (eclSession.IsCommStarted()));
      logger.send_to_log("TalteLorSessionStartup() complete. Started=" + eclSession.IsCommStarted()+", Ready="+eclSession.IsCommReady());
      // Cleared only after the wait, so isStarted() stays true for the whole connect-and-wait
      // period.
      started = false;
    }

    public boolean isStarted()
    {
      return started;
    }

    public void requestStop()
    {
      stopRequested = true;
    }
  }

  /**
   * Perform processing and validation of the barcode scan value.
   * @param  scanValue  Barcode data.
   * @param  deviceNum  The device number of the barcode device.
   */
  private String getScanValue3(String scanValue, int deviceNum)
  {
    try
    {
        // -------------------------------------------------------------------------------
        // Check that the barcode is allowed for this device.
        // -------------------------------------------------------------------------------
      int barcodeDefNdx = connection.checkBarcodeAllowed(deviceNum, scanValue.length());
      // -2 is the only index treated as "not allowed". Any other value is passed to the
      // per-definition getters below.
      if (barcodeDefNdx == -2)                                                                  // barcode not allowed, exit
      {
        logger.send_to_log("getScanValue() Barcode not allowed. Length = "+scanValue.length()+", Data = '"+scanValue+"'");
        controller.soundTone();
        return "";
      }
        // -------------------------------------------------------------------------------
      if (scanValue.startsWith("["))
      {
        if (barcodeValidator.isKnownKey(scanValue))
        {
          if (scanValue.startsWith("[hex "))
          {
              scanValue = SubstitutionProcessor.processSubstitutions(scanValue,screen.getClientIp().trim(),
                                                       screen.getDeviceNumber(),screen.getDeviceName(),screen.getUserName(),
                                                       screen.getHostName(),screen.getHostPort(),logger,macroList);
          }
          return scanValue;
        }
      }
        // -------------------------------------------------------------------------------
        // Expand "[uni ]" substitutions.
        // -------------------------------------------------------------------------------
      if (scanValue.contains("[uni "))
      {
        scanValue = SubstitutionProcessor.processSubstitutions(scanValue,screen.getClientIp().trim(),
                                                 screen.getDeviceNumber(),screen.getDeviceName(),screen.getUserName(),
                                                 screen.getHostName(),screen.getHostPort(),logger,macroList);
      }


        // -------------------------------------------------------------------------------
        // Trim the leading and/or trailing spaces as required.
        // -------------------------------------------------------------------------------
      String trimSpaces2 = connection.getTrimSpaces2(barcodeDefNdx);
      if (!trimSpaces2.toLowerCase().equals("n"))
      {
        if (trimSpaces2.toLowerCase().equals("b"))
        {
          scanValue = scanValue.trim();
        }
        else if (trimSpaces2.toLowerCase().equals("l"))
        {
          scanValue = StringUtil.trimLeading(scanValue);
        }
        else if (trimSpaces2.toLowerCase().equals("r"))
        {
          scanValue = StringUtil.trimTrailing(scanValue);
        }
      }

        // -------------------------------------------------------------------------------
        // Perform Character Substitutions if required.
        // -------------------------------------------------------------------------------

      String subString2 = connection.getSubFrom2(barcodeDefNdx);
      if (subString2.length() > 0)
      {
        String subRepl2 = connection.getSubTo2(barcodeDefNdx);
        char subString = 0;
        boolean canUseString = false;
        char subRepl = 0;
        boolean canUseRepl = false;
        try
        {
          if (subString2.startsWith("0x"))
          {
            subString = (char)Integer.decode(subString2).intValue();
            canUseString = true;
          }
        }
        catch (Exception ex)
        {
        }
        try
        {
          if (subRepl2.startsWith("0x"))
          {
            subRepl = (char)Integer.decode(subRepl2).intValue();
            if (subRepl == 0)
            {
              // A replacement decoding to zero means "delete the match". The "[null]" marker makes
              // the loop below append nothing, so from "0x09" with to "0x00" strips every tab.
              subRepl2 = "[null]";
              canUseRepl = false;                     // not a problem because we need to strip out character
            }
            else
            {
              canUseRepl = true;
            }
          }
        }
        catch (Exception ex)
        {
        }
        // Hex codes are used only when both sides decode; otherwise the loop below searches and
        // replaces literally. For example, from "-" and to "/" turn "AB-CD" into "AB/CD". A "0x"
        // value that fails to decode, such as "0xZZ", is searched for as literal text.
        if ((!canUseString) || (!canUseRepl))
        {
          StringBuffer subValue = new StringBuffer();
          int fromPos = 0;
          int findPos = 0;
          while (true)
          {
            if (canUseString)
            {
              findPos = scanValue.indexOf(subString, fromPos);
            }
            else
            {
              findPos = scanValue.indexOf(subString2, fromPos);
            }
            if (findPos >= 0)
            {
              if (findPos > fromPos)
              {
                subValue.append(scanValue.substring(fromPos,findPos));
                fromPos = findPos;
              }
              if (canUseRepl)
              {
                if (subRepl != 0)
                {
                  subValue.append(subRepl);
                }
              }
              else
              {
                // A literal replacement that is exactly "[null]" also deletes the match, the same
                // as a zero hex code.
                if (!subRepl2.equals("[null]"))
                {
                  subValue.append(subRepl2);
                }
              }
              // Advance past the match: one position for a decoded char, or the full literal
              // length. This keeps the search moving forward on adjacent matches such as "--".
              if (canUseString)
              {
                fromPos++;
              }
              else
              {
                fromPos = fromPos + subString2.length();
              }
            }
            else
            {
              break;
            }
          }
          // fromPos stays 0 only when nothing matched, and then scanValue is left untouched. Any
          // match moves fromPos past zero, even one at index 0.
          if (fromPos > 0)
          {
              // -------------------------------------------------------------------------------
              // If we made any replacements, there is an excellent chance that there is still
              // a portion of the scanValue remaining unprocessed, we need to add it to subValue.
              // -------------------------------------------------------------------------------
            if (fromPos < scanValue.length())
            {
                subValue.append(scanValue.substring(fromPos,scanValue.length()));
            }
            scanValue = subValue.toString();
          }
        }
        else
        {
          scanValue = scanValue.replace(subString,subRepl);
        }
      }


        // -------------------------------------------------------------------------------
        // Replace or remove Control Characters - here we can use: Character.isISOControl()
        // -------------------------------------------------------------------------------
      String ctlTo2 = connection.getCtlTo2(barcodeDefNdx);
      if (ctlTo2.length() > 0)
      {
            char ctlVal = 0;
            StringBuffer subValue = new StringBuffer();
            try
            {
              // Integer.decode accepts decimal, "0x", "#" or leading-zero octal forms. If decoding
              // fails or gives 0, control characters are removed rather than replaced.
              ctlVal = (char)Integer.decode(ctlTo2).intValue();
            }
            catch (Exception ex)
            {
            }
            for (int pos = 0;pos < scanValue.length(); pos++)
            {
              if (Character.isISOControl(scanValue.charAt(pos)))
              {
                if (ctlVal > 0)
                {
                  subValue.append(ctlVal);                           // replace not append
                }
              }
              else
              {
                subValue.append(scanValue.charAt(pos));
              }
            }
            scanValue = subValue.toString();
      }

          // ----------------------------------------------------
          // Trim Character Positions From Beginning or End
          // ----------------------------------------------------
          // NOTE: If the Barcode Trim Begin or End value is 9999 AND
          //       the session type is 5250, read/use the actual field's length.
          // ----------------------------------------------------
        int trimBegin = connection.getTrimBegin2(barcodeDefNdx);
        int trimEnd = connection.getTrimEnd2(barcodeDefNdx);
        boolean usedField = false;
        if ((trimBegin > 0) || (trimEnd > 0))
        {
          // The value 9999 means "use the 5250 field's length" and is not a count. Values from
          // 1000 to 9998 are ignored on both paths. Outside 5250, or when the field length is 0,
          // 9999 falls through to the count-only trim below and has no effect there.
          if (((trimBegin == 9999) || (trimEnd == 9999)) && (settings.getEmulation().equals("5250")))
          {
            int isEnabled = controller.getInputLength(presentationSpace,isEntryEnabled());
            if (isEnabled > 0)
            {
              int trimTotal = 0;
              if ((trimBegin > 0) && (trimBegin < 1000))
              {
                trimTotal = trimTotal + trimBegin;
              }
              if ((trimEnd > 0) && (trimEnd < 1000))
              {
                trimTotal = trimTotal + trimEnd;
              }
              if (trimTotal >= scanValue.length())
              {
                controller.soundTone();
                return "";
              }
              // Counted trims run before the 9999 cut. For example, trimBegin=9999, trimEnd=2,
              // field=6 and "ABCDEFGHIJ" give "ABCDEFGH" and then the right 6, "CDEFGH".
              if ((trimBegin > 0) && (trimBegin < 1000))
              {
                scanValue = StringUtil.right(scanValue,(scanValue.length() - trimBegin));
              }
              if ((trimEnd > 0) && (trimEnd < 1000))
              {
                scanValue= StringUtil.left(scanValue,(scanValue.length() - trimEnd));
              }
              // A 9999 begin keeps the rightmost field-length characters. Otherwise, since trimEnd
              // is 9999, the leftmost ones are kept.
              if (trimBegin == 9999)
              {
                scanValue = StringUtil.right(scanValue,isEnabled);
              }
              else
              {
                scanValue = StringUtil.left(scanValue,isEnabled);
              }
              usedField = true;
            }
          }
          if (!usedField)
          {
            int trimTotal = 0;
            if ((trimBegin > 0) && (trimBegin < 1000))
            {
              trimTotal = trimTotal + trimBegin;
            }
            if ((trimEnd > 0) && (trimEnd < 1000))
            {
              trimTotal = trimTotal + trimEnd;
            }
            // Trimming that would leave nothing rejects the scan with a tone. For example, length
            // 10, trimBegin 2 and trimEnd 3 give a total of 5, so the result is "CDEFGHIJ" and
            // then "CDEFG". A total of 10 or more returns "".
            if (trimTotal >= scanValue.length())
            {
              controller.soundTone();
              return "";
            }
            if ((trimBegin > 0) && (trimBegin < 1000))
            {
              scanValue = StringUtil.right(scanValue,(scanValue.length() - trimBegin));
            }
            if ((trimEnd > 0) && (trimEnd < 1000))
            {
              scanValue = StringUtil.left(scanValue,(scanValue.length() - trimEnd));
            }
          }
        }

          // ----------------------------------------------------
          // Conditionally Process The "Use Only First XXX Characters Of Scan" setting.
          // ----------------------------------------------------
        int useFirst = connection.getUseFirst2(barcodeDefNdx);
        if ((useFirst > 0) && (useFirst < scanValue.length()))
        {
          scanValue = StringUtil.left(scanValue,useFirst);
        }

          // ----------------------------------------------------
          // Is there a RegEx string to be processed?
          // ----------------------------------------------------
      String optionRegex = connection.getRegex2(barcodeDefNdx);
      if (optionRegex.length() > 0)
      {
        scanValue = SubstitutionProcessor.processRegEx2(optionRegex,scanValue,logger,macroList);
      }

        // -------------------------------------------------------------------------------
        // Now add on the prefix and suffix strings.
        // -------------------------------------------------------------------------------
        String barcodeValue = connection.getBarcodePrefix2(barcodeDefNdx) + scanValue + connection.getBarcodeSuffix2(barcodeDefNdx);

        // Pass the value through the field mapper.
        // -------------------------------------------------------------------------------
      String mappedValue = controller.getFieldMapper().mapValue(barcodeValue,macroList);

        // -------------------------------------------------------------------------------
        // Expand any [hex nn] substitution strings present after mapping.
        // -------------------------------------------------------------------------------
      if (mappedValue.indexOf("[hex ") >= 0)
      {
          mappedValue = SubstitutionProcessor.processSubstitutions(mappedValue,screen.getClientIp().trim(),
                                                   screen.getDeviceNumber(),screen.getDeviceName(),screen.getUserName(),
                                                   screen.getHostName(),screen.getHostPort(),logger,macroList);
      }

        // -------------------------------------------------------------------------------
        // If it is 3270 or 5250...
        // -------------------------------------------------------------------------------
      if (!settings.getEmulation().startsWith("VT"))
      {
        int isEnabled2 = controller.getInputLength(presentationSpace,isEntryEnabled());
        if (isEnabled2 > 0)
        {
          // Rejection applies only when the setting is "1". It sets status "09" and returns "", so
          // nothing is typed.
          if ((settings.getRejectScanTooLong().equals("1")) && (mappedValue.length() > isEnabled2))
          {
            screen.setStatusCode("09");
            screen.setStatusMessage("Scan Rejected: Too long for field.");
            logger.send_to_log("getScanValue() Scan Rejected: Barcode data length "+mappedValue.length()+" is too long for field length "+isEnabled2+".");
            return "";
          }
          // A short scan gets "[fldext]" on 5250 when the fill setting is on. Otherwise it gets
          // the configured short-scan mnemonic, if any.
          if (mappedValue.length() < isEnabled2)
          {
            if ((connection.isBarcodeFillShortScan()) && (settings.getEmulation().equals("5250")))
            {
              mappedValue = mappedValue +  "[fldext]";
            }
            else if (settings.getShortScanMnemonic().length() > 0)
            {
               mappedValue = mappedValue +  settings.getShortScanMnemonic();
            }
          }
          // "[enter]" goes after any short-scan suffix, so the field is completed before the
          // enter.
          if ((connection.isBarcodeLastFieldEnter()) && (controller.isLastField(presentationSpace)))
          {
            mappedValue = mappedValue + "[enter]";
          }
        }
      }
      scanValue = mappedValue;
    }
    catch (Exception d)
    {
      logger.system_out_write("TalteLor Session TalteLor Error in getScanValue: " + d);
    }

    return scanValue;
  }

  /**
   * Produce a text dump of the current Presentation Space. Characters at or above
   * 0xF9 are displayed as 'U's.
   * @param  showStats          If TRUE, show the statistics in an easy to read format.
   */
  private String getScreenPrint(boolean showStats)
  {
    try
    {
        // -------------------------------------------------------------------------------
        // Get the screen size.
        // Read in the Presentation Space
        // -------------------------------------------------------------------------------
      String emulationType      = settings.getEmulation();
      int cols                  = controller.getCols();
      int rows                  = controller.getEmulationType();
      int ps_bytes              = cols * rows;

      // One extra element beyond rows*cols. For example, a 24x80 screen reads into a buffer of
      // 1921, and the same length is passed to GetScreen.
      char[] character_array    = new char[ps_bytes + 1];
      presentationSpace.GetScreen( character_array, ps_bytes + 1, 1 );

      char[] attribute_array    = new char[ps_bytes + 1];
      // The attribute plane is read only while locked. Otherwise getAttributeType sees the array
      // as freshly allocated.
      if (isLocked())
      {
        presentationSpace.GetScreen( attribute_array, ps_bytes + 1, 4 );
      }
        // -------------------------------------------------------------------------------
        // Writer header info.
        // -------------------------------------------------------------------------------
      String encoding           = screen.getJreEncoding();
      String crlf               = "\r\n";
      StringBuffer output       = new StringBuffer();

        // -------------------------------------------------------------------------------
      output.append(SubstitutionProcessor.processSubstitutions(settings.getScreenPrintScript(),
                    screen.getClientIp().trim(),screen.getDeviceNumber(),screen.getDeviceName(),screen.getUserName(),
                    screen.getHostName(),screen.getHostPort(),logger,macroList));
        // -------------------------------------------------------------------------------

      if (showStats)
      {
        output.append("Screen Dump" + crlf);
        output.append("--------------" + crlf);
        output.append("  SL Unique ID = " + screen.getUniqueId() + crlf);
        output.append("    Session ID = " + screen.getSessionId() + crlf);
        output.append("     Client IP = " + screen.getClientIp() + crlf);
        output.append("Emulation Type = " + emulationType + crlf);
        output.append("   Screen Rows = " + Integer.toString(rows) + crlf);
        output.append("   Screen Cols = " + Integer.toString(cols) + crlf);
        output.append("    Cursor Row = " + Integer.toString(eclSession.GetPS().GetCursorRow()) + crlf);
        output.append("    Cursor Col = " + Integer.toString(eclSession.GetPS().GetCursorCol()) + crlf);
        output.append("   JRE Encodng = " + encoding + crlf);
        output.append("Host Code Page = " + eclSession.GetCodePage() + crlf);
        output.append("--------------" + crlf);
      }

        // -------------------------------------------------------------------------------
        // Write out the Presentation Space.
        // -------------------------------------------------------------------------------
      for ( int rowPos = 0; rowPos < rows; rowPos++ )
      {
        int start = rowPos * cols;
        StringBuffer result = new StringBuffer();
        for ( int colPos = 0; colPos < cols; colPos++)
        {
          char currentChar              = character_array[start + colPos];
          char currentReadRawByte       = character_array[start + colPos];
          int attributeType             = controller.getAttributeType(attribute_array,(start + colPos));
          if (attributeType == 1)
          {
            result.append( "D");
          }
          else if (attributeType == 2)
          {
            result.append( "B");
          }
          else if ((attributeType == 3) || (attributeType == 4))
          {
            result.append( " ");
          }
          else if (currentReadRawByte >= 249)
          {
            result.append( "U");  // EG
          }
          else
          {
            result.append(currentChar);
          }
        }
        // Trailing blanks are trimmed per row, so rows in the dump can differ in length.
        output.append(StringUtil.trimTrailing(result.toString()) + crlf);
      }
      if (showStats)
      {
        output.append("--------------" + crlf);
        output.append("End of Dump" + crlf);
      }
      output.append(crlf+crlf);

      return output.toString();
    }
    catch ( Exception d )
    {
      logger.system_out_write("TalteLor Session Exception in getScreenPrint: " + d);
      return "TalteLor Session Exception in getScreenPrint: " + d;
    }
  }

  private String getSavedTitle()
  {
    return lastMessage;
  }

  private String getSavedMessage()
  {
    return hostName;
  }

  protected int getMaxFieldLength()
  {
    // A non-positive tap-number maximum means no limit, so Integer.MAX_VALUE is returned.
    int maxField = Integer.MAX_VALUE;
    if (settings.getTapNumberMaxValue() > 0)
    {
      maxField = settings.getTapNumberMaxValue();
    }
    return maxField;
  }

  private int getRetryCount()
  {
    return retryCount2;
  }

  public ECLSession getEclSession()
  {
    return eclSession;
  }

  protected int getTimeout()
  {
    // Without a connection, the value comes from the device session instead.
    if (connection == null)
    {
      return screen.getScreenHeight();
    }
    else
    {
      return connection.getTerminalHeight();
    }
  }

  public long getCharCount()
  {
    return charCount;
  }

  public long getEventCount()
  {
    return eventCount;
  }


  public long getIdleSince()
  {
    return deadline;
  }

  public long getPendingBytes()
  {
    return lastKeyTime;
  }

  public long getCounter()
  {
    return startTime;
  }

  public long getTotal()
  {
    return cursorMoveCount;
  }

  /**
   * This method asks the user to confirm an [exit_session] request.
   */
  private String handleExitRequest3()
  {
    String oldTitle = screen.getTitle();
    String answer = "";
    int dialogTimeout = controller.getFieldMapper().getDialogTimeout();
    // A mapper timeout of 0 falls back to the session inactivity timeout. The value is in seconds
    // and converted to milliseconds for receive().
    if (dialogTimeout == 0)
    {
      dialogTimeout = settings.getInactivityTimeout();
    }
    try
    {
      logger.send_to_log("handleExitRequest() starting...");
      // Compared trimmed and case-insensitively, so " [Disabled] " also turns the exit request
      // into a no-op.
      if (settings.getExitSessionTitle().trim().toLowerCase().equals("[disabled]"))
      {
        logger.send_to_log("handleExitRequest() Dialog Title is set to [disabled], [exit_session] is ignored.");
        return "";
      }
      else
      {
        // A non-negative last index means a popup was shown, so the host screen is repainted
        // before the prompt is drawn over it.
        if (controller.getLastIndex() >= 0)
        {
          logger.send_to_log("----------------------------------------------------------------------------");
          logger.send_to_log("handleExitRequest() needs to refresh the current screen after Popup Message.");
          controller.refreshCurrentScreen(presentationSpace);
        }
        screen.setTitle("EXIT SESSION?");
        do
        {
          logger.send_to_log("handleExitRequest() displaying options");

          int row = getMessageLocation(2);
          if (screen.usesDialogs())
          {
            if (screen.isSharing())
            {
              screen.showDialog("Exit Sharing", "Do you want to quit sharing this session?",
                           "Yes","[key=005900]", "No", "[key=004E00]");
            }
            else
            {
              screen.showDialog(settings.getExitSessionTitle(),settings.getExitSessionMessage(),
                           settings.getExitSessionYes(),"[key=005900]", settings.getExitSessionNo(), "[key=004E00]");
            }
          }
          else
          {
            if (screen.isSharing())
            {
              screen.displayText(0, row, " QUIT SHARING? ", 6);
            }
            else
            {
              screen.displayText(0, row, " EXIT SESSION? ", 6);
            }
            screen.displayPrompt(0, (row + 1), " (Y)es or (N)o ", 6, 0, 0, 3);
          }
          logger.send_to_log("handleExitRequest() issuing Receive()");
          screen.receive(dialogTimeout * 1000);
          // A renegotiation is not an answer. The new size is stored on both the connection and
          // the screen, and the loop shows the prompt again at the new message row.
          if ((screen.getReceiveType() == 1) && (screen.getReceivedData().equals("[renegotiate]")))
          {
              // -------------------------------------------------------------------------------
              // The display size was renegotiated; update the connection settings.
              // -------------------------------------------------------------------------------
            processCustomMnemonics4(screen.getReceivedData());
            connection.setTerminalHeight(screen.getScreenHeight());
            connection.setTerminalWidth(screen.getScreenWidth());
            screen.setScreenSize(screen.getScreenWidth(),screen.getScreenHeight());
          }
          else if (screen.getReceiveType() == 3)
          {
            answer = "x";
            int byteClicked = screen.getClickedColumn();
            // A click counts only on row+2: columns 2 to 6 answer yes and 11 to 14 answer no. Any
            // other click gives "x", and the loop asks again.
            if (screen.getClickedRow() == row + 2)
            {
              if ((byteClicked >= 2) && (byteClicked <= 6))
              {
                answer = "y";
              }
              if ((byteClicked >= 11) && (byteClicked <= 14))
              {
                answer = "n";
              }
            }
          }
          else
          {
            answer = String.valueOf(screen.getReceivedChar());
          }
          logger.send_to_log("handleExitRequest() Receive() returned '" + answer+"'");
        }
        while ((!answer.toLowerCase().equals("y")) && (!answer.toLowerCase().equals("n")));

        screen.setTitle(oldTitle);
      }
      if (answer.toLowerCase().equals("y"))
      {
        logger.send_to_log("handleExitRequest() user confirmed Exit Session");
        return "[device-exit]";
      }
      logger.send_to_log("handleExitRequest() user cancelled Exit Session");
      // Cancelling repaints both the screen and the OIA line, because the prompt overwrote them.
      controller.refreshCurrentScreen(presentationSpace);
      controller.refreshOiaLine(oiaListener);
      return "";
    }
    catch (SocketTimeoutException s)
    {
      logger.send_to_log("TalteLor Session SocketTimeoutException in handleExitRequest: " + s);

      if (dialogTimeout == 0)
      {
        dialogTimeout = controller.getFieldMapper().getDialogTimeout();
      }
      if (dialogTimeout > 0)
      {
        logger.send_to_log("Session for " + screen.getClientIp() + " has encountered an inactivity timeout of " + dialogTimeout + " seconds. This session is being terminated by TalteLor due to inactivity.");
        logger.alert_write("warning", "The session for " + screen.getClientIp() + " has been terminated by TalteLor due to inactivity.", "The session encountered an inactivity timeout of " + dialogTimeout + " seconds and the session has been terminated.");
      }

      processSessionInactivityScript4();

      return "[device-exit]";
    }
    catch ( Exception d )
    {
      logger.system_out_write("TalteLor Session Exception in handleExitRequest: " + d);
      return "[device-exit]";
    }
  }

  /**
   * This method asks the user whether to return to the first session when
   * multiple sessions are denied.
   */
  private boolean handleSecondSession3()
  {
    String oldTitle = screen.getTitle();
    String answer = "";
    try
    {
      logger.send_to_log("handleSecondSession(" + screen.getSessionId() + ") starting...");

      screen.setTitle("RUN 1ST SESSION?");

      do
      {
        logger.send_to_log("handleSecondSession(" + screen.getSessionId() + ") displaying options");
       if (screen.usesDialogs())
        {
          screen.showDialog("Multi Sessions Denied", "Return to Session #1?","Yes",
                       "[key=005900]", "No", "[key=004E00]");
        }
        else
        {
          screen.clearScreen();
          int row = 0;
          screen.displayText(0, row++, "Multi Sessions Denied", 6);
          screen.displayPrompt(0, row++, "Return to Session #1?", 6, 0, 0, 3);
          screen.displayPrompt(0, row++, " (Y)es or (N)o ", 6, 0, 0, 3);
        }
        logger.send_to_log("handleSecondSession(" + screen.getSessionId() + ") issuing Receive()");
        // Receives with a timeout of 0, and the loop repeats until y or n.
        screen.receive(0);
        if (screen.getReceiveType() == 3)
        {
          answer = "x";
          int byteClicked = screen.getClickedColumn();
          // Clicks count only on row 3, using the same column ranges as the exit prompt: 2 to 6
          // for yes and 11 to 14 for no.
          if (screen.getClickedRow() == 3)
          {
            if ((byteClicked >= 2) && (byteClicked <= 6))
            {
              answer = "y";
            }
            if ((byteClicked >= 11) && (byteClicked <= 14))
            {
              answer = "n";
            }
          }
        }
        else
        {
          answer = String.valueOf(screen.getReceivedChar());
        }
        logger.send_to_log("handleSecondSession() Receive(" + screen.getSessionId() + ") returned '" + answer+"'");
      }
      while ((!answer.toLowerCase().equals("y")) && (!answer.toLowerCase().equals("n")));

      screen.setTitle(oldTitle);
      if (answer.toLowerCase().equals("y"))
      {
        logger.send_to_log("handleSecondSession(" + screen.getSessionId() + ") user confirmed return to 1st session");
        return true;
      }
      logger.send_to_log("handleSecondSession(" + screen.getSessionId() + ") user rejected return to 1st session");
      return false;
    }
    catch ( Exception d )
    {
      logger.system_out_write("TalteLor Session Exception in handleSecondSession(" + screen.getSessionId() + "): " + d);
      return false;
    }
  }

  /**
   * This method handles the [start_timeout] request from the host or a timeout
   * that occurred during the initial communications startup.
   * @param errorCode1 error code, 0 for a connection timeout
   */
  private String handleStartTimeout3(int errorCode1)
  {
    // Preset to "quit", so any exception before an answer ends in quit.
    String rc = "quit";
    String oldTitle = screen.getTitle();
    try
    {
      logger.send_to_log("Processing handleStartTimeout()");

      String answer = "";
      String wsidError = "";
      int row = getMessageLocation(2);
      String displayTitle = "";
      String displayMsg = "";

      // Code 0 is a connection timeout, labelled SSH only for "VT-SSHv2" and Telnet for every
      // other emulation.
      if (errorCode1 == 0)
      {
        if (settings.getEmulation().equals("VT-SSHv2"))
        {
          if (screen.usesDialogs())
          {
            displayTitle = "SSH TIMEOUT";
            displayMsg = "The connection to the SSH server has timed out.";
          }
          else
          {
            screen.displayText(0, row, "** SSH  TIMEOUT **", 6);
          }
          screen.setTitle("SSH TIMEOUT");
        }
        else
        {
          if (screen.usesDialogs())
          {
            displayTitle = "TELNET TIMEOUT";
            displayMsg = "The connection to the Telnet server has timed out.";
          }
          else
          {
            screen.displayText(0, row, "* TELNET TIMEOUT *", 6);
          }
          screen.setTitle("TELNET TIMEOUT");
        }
      }
      else
      {
        String prefixSpaces = "";
        switch (errorCode1)
        {
          case 11:
            wsidError = "** WSID NOT FOUND **"; break;
          case 14:
            wsidError = "** WSID VARIED OFF **"; break;
          case 15:
            wsidError = "** WSID IS IN USE **"; break;
          case 16:
            wsidError = "** WSID NOT VALID **"; break;
          case 35:
            wsidError = "** AUTOCFG IS OFF **"; break;
          // Unlisted codes are shown as a WSID timeout.
          default:
            wsidError = "** WSID TIMED OUT **";
        }
        logger.send_to_log("handleStartTimeout() WSID Error is " + wsidError);
        // Strips the three-character decoration on each side. For example, "** WSID NOT FOUND **"
        // becomes "WSID NOT FOUND".
        screen.setTitle(wsidError.substring(3, wsidError.length() - 3));
        if (screen.usesDialogs())
        {
          displayTitle = "WSID ERROR";
          displayMsg = wsidError;
        }
        else
        {
          screen.displayText(0, row, wsidError, 6);
        }
      }
      if (screen.usesDialogs())
      {
        screen.showDialog(displayTitle, displayMsg, "Retry", "[key=005200]", "Quit", "[key=005100]");
      }
      else
      {
        screen.displayPrompt(0, row + 1, "  (R)etry (Q)uit  ", 6, 0, 0, 3);
      }
      do
      {
        screen.receive(0);
        if (screen.getReceiveType() == 3)
        {
          answer = "x";
          int byteClicked = screen.getClickedColumn();
          if (screen.getClickedRow() == row + 2)
          {
            // Clicks count only on row+2: columns 3 to 9 retry and 11 to 16 quit. Only r or q, in
            // either case, ends the loop.
            if ((byteClicked >= 3) && (byteClicked <= 9))
            {
              answer = "r";
            }
            if ((byteClicked >= 11) && (byteClicked <= 16))
            {
              answer = "q";
            }
          }
        }
        else
        {
          answer = String.valueOf(screen.getReceivedChar());
        }
      }
      while ((!answer.toLowerCase().equals("r")) && (!answer.toLowerCase().equals("q")));

      if (answer.toLowerCase().equals("q"))
      {
        rc = "quit";
      }
      else
      {
        rc = "retry";
      }
    }
    catch (IOException e)
    {
      logger.system_out_write("TalteLor Session IOException in handleStartTimeout: " + e.toString());
    }
    catch ( Exception e )
    {
      logger.system_out_write("TalteLor Session Exception in handleStartTimeout: " + e.toString());
    }
    finally
    {
      // Always restore the title and return the result, whatever was thrown.
      screen.setTitle(oldTitle);
      // The return inside finally also discards any exception or error thrown from the try or
      // catch blocks.
      logger.send_to_log("handleStartTimeout() result is " + rc);
      return rc;
    }
  }
}
