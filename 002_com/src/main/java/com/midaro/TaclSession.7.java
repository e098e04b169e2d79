package com.midaro;

import com.taltelor.TCL.TCLOIA;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.TCLSession;
import java.io.IOException;

/**
 * TaclSession
 *
 * TACL session handling
 */
public final class TaclSession
{
  static final String copyright = "(c) Copyright 2001-2024 Northwind Corporation. All rights reserved.";
  private DeviceSession session;						// Main Session Object
  private EspLinkDevice device;									// Device
  private TalteLorLogger logger;					// Main Logger Class for status and error logging
  private RecognitionProcessor psListener; 		// PS Listener (Screen Recognition)
  private	TCLPS				    tclPs;						// PS Object
  private CommNotifyListener commListener;  // Comm Event Notification Object
  private	TCLSession		  tclSession;				// TCL Session Object
  private	TCLOIA			  oia;							// OIA Object
  private TclOiaStatusListener   oiaListener; // OIA Status Change Listener
  private ProtocolEventHandler2 	protoListener;		// Protocol Listener
  private TaclPrinterHandler	 	printListener;		// Print Listener
  private boolean isPaused = false;				// is the scanner test running
  private boolean isWaiting = false;				// is the tap spot test running
  private long lastActivity = 0;
  private long lastCheck = 0;
  private String deviceName2;             // device name
  private TalteLorHost           settings;    // Contains this Sessions configuration settings 
  private boolean               connected           = false;// Is Session connected?
  private boolean               charMode            = false;// TACL Character Mode Flag
  private boolean               deferred            = false;// TACL Print Deferred Mode Flag
  private boolean               recognizeDefined    = false;
  private boolean               recognizeEnabled    = false;
  private String                statusText          = "";
  private	int				         pendingCount		    = 0;	  // Position of currently configured session
  private int counter = 0;
  private boolean debug = false;				// Debug logging set to true, or false

  /**
   * runScannerTest3
   * 
   * @return false if the session ended on an inactivity timeout
   */
  private boolean runScannerTest3()
  {
    // Draws the scanner test screen and shows each scan's length, symbology and formatted form. It
    // waits until the user quits, the client disconnects or a read fails. isPaused is set for the
    // whole test. A call made while isPaused is already set draws the screen once and returns,
    // without waiting and without restoring the screen size.
    boolean returnValue = true;
    // Read before isPaused is set below, so it tells whether this is a nested call. Both the early
    // break and the finally block depend on it.
    boolean toggleWasPaused = this.isPaused;
    // A value of 0 falls back to the configured inactivity timeout. The value is in seconds, and
    // readInput gets it multiplied by 1000.
    int timeout = this.psListener.getRecognizer().getScreenIndex();

    if (timeout == 0)
    {
      timeout = this.settings.getInactivityTimeout();
    }

    try
    {
      this.isPaused = true;
      this.logger.send_to_log("Scanner Test: Starting.");

      if (!this.session.getTtsMode().equals("0"))
      {
        // send TTS Message
        this.session.sendHotSpot("TTS", "Scanner Test");
      } // if

      int screenWidth = this.session.getScreenWidth();

      // Each row is padded with one of these strings and then cut to screenWidth. Every piece
      // appended below therefore fills exactly one row, and the buffer lays out row by row. Both
      // strings must be rebuilt whenever screenWidth changes.
      String blankLine = StringUtils.repeat(' ', screenWidth);
      String dashLine = StringUtils.repeat('_', screenWidth);

      this.session.setScreenSize(screenWidth, this.session.getScreenHeight());
      this.session.clearScreen();

      this.session.writeText(0, 0, "Scanner Test", 6);

      String exitChoice = "";
      String txtScan = "";
      String txtTrns = "";
      String txtLength = "";
      String txtCode = "";
      String txtCharCode = "";
      String txtTypeName = "";

      for (;;)
      {
        StringBuffer screenLine = new StringBuffer();

        // The 6 is the width of the "Scan: " label. A scan that fits goes on one row, followed by
        // a dashed row. A longer scan is split across both rows. With width 20 and an 18-character
        // scan, row one holds the label and the first 14 characters, and row two holds the last 4
        // followed by dashes. Characters past 2 * width - 6 are not shown, though the log below
        // records the whole scan.
        if (txtScan.length() <= screenWidth - 6)
        {
          screenLine.append(StringUtils.left("Scan: " + txtScan + dashLine, screenWidth));
          screenLine.append(StringUtils.left(dashLine, screenWidth));
        } // if
        else
        {
          screenLine.append(StringUtils.left("Scan: " + StringUtils.left(txtScan, screenWidth - 6), screenWidth));
          screenLine.append(StringUtils.left(StringUtils.right(txtScan, txtScan.length() - (screenWidth - 6)) + dashLine,
              screenWidth));
        } // else

        // Same two-row split for the translated text, padded with blanks instead of dashes.
        if (txtTrns.length() <= screenWidth - 6)
        {
          screenLine.append(StringUtils.left("Trns: " + txtTrns + blankLine, screenWidth));
          screenLine.append(StringUtils.left(blankLine, screenWidth));
        } // if
        else
        {
          screenLine.append(StringUtils.left("Trns: " + StringUtils.left(txtTrns, screenWidth - 6), screenWidth));
          screenLine.append(StringUtils.left(StringUtils.right(txtTrns, txtTrns.length() - (screenWidth - 6)) + blankLine,
              screenWidth));
        } // else

        screenLine.append(StringUtils.left(" Len: " + txtLength + blankLine, screenWidth));
        screenLine.append(StringUtils.left("Type: " + txtTypeName + blankLine, screenWidth));
        screenLine.append(StringUtils.left("Code: " + txtCode + " (" + txtCharCode + ")" + blankLine, screenWidth));
        screenLine.append(StringUtils.left("(Q)uit" + blankLine, screenWidth));
        screenLine.append(blankLine);

        // A negative field length is shown as 0.
        int inputLength = this.psListener.getInputLength(this.tclPs, true);
        if (inputLength < 0)
        {
          inputLength = 0;
        } // if

        screenLine.append(StringUtils.left("Fld Len: " + inputLength + blankLine, screenWidth));

        this.session.writeTextAtCursor(0, 1, screenLine.toString(), 1, 6, 1, 1);

        // A nested call stops after this single repaint.
        if (toggleWasPaused)
        {
          break;
        } // if

        // Nothing is logged until the first scan arrives.
        if (txtScan.length() > 0)
        {
          this.logger.send_to_log("Scanner Test: Scan = " + txtScan);
          this.logger.send_to_log("              Trns = " + txtTrns);
          this.logger.send_to_log("               Len = " + txtLength);
          this.logger.send_to_log("              Type = " + txtTypeName);
          this.logger.send_to_log("              Code = " + txtCode + " (" + txtCharCode + ")");
          this.logger.send_to_log("---------------------------");
        } // if

        for (;;) // the scan test loop
        {
          // A failed or timed-out read leaves through the IOException handler, which treats it as
          // inactivity.
          this.session.readInput(timeout * 1000);

          if (this.session.isDisconnected()) // is the client disconnected
          {
            break;
          } // if

          // Redisplay clears the screen and redraws only the title. Breaking out lets the outer
          // loop repaint the body with the current values.
          if (this.session.getInputType() == 1 && this.session.getInputData().equals("[redisplay]"))
          {
            this.logger.send_to_log("Scanner Test: Processing [redisplay].");

            this.session.clearScreen();
            this.session.writeText(0, 0, "Scanner Test", 6);
            break;
          } // if

          if (this.session.getInputType() == 2) // is it scanner data
          {
            txtScan = this.session.getInputData();
            txtLength = Integer.toString(txtScan.length());
            txtCode = Integer.toString(this.session.getSymbology());
            // Only the low two hex digits are kept. For example, 8 gives "008" and then 0x08, and
            // 128 gives 0x80.
            txtCharCode = "0x" + StringUtils.right("00" + Integer.toHexString(this.session.getSymbology()), 2);

            String tempTxtScan = txtScan;

            // The trailing carriage return is dropped only for formatting. txtScan keeps it, so
            // Len counts it.
            if (tempTxtScan.charAt(tempTxtScan.length() - 1) == '\r')
            {
              tempTxtScan = StringUtils.left(tempTxtScan, tempTxtScan.length() - 1);
            } // if

            txtTrns = this.formatBarcodeData(tempTxtScan, this.session.getSymbology());

            // Codes not listed show as Unknown Symbology; the numeric code still appears on the
            // Code row.
            switch (this.session.getSymbology())
            {
            case 8:
              txtTypeName = "MSI Plessey";
              break;
            case 9:
              txtTypeName = "Alpha Plessey";
              break;
            case 10:
              txtTypeName = "ISBN Plessey";
              break;
            case 11:
              txtTypeName = "Pure Plessey";
              break;
            case 12:
              txtTypeName = "Sains. Plessey";
              break;
            case 15:
              txtTypeName = "UCC/EAN 128";
              break;
            case 16:
              txtTypeName = "UPC A/E";
              break;
            case 17:
              txtTypeName = "EAN 8/13";
              break;
            case 18:
              txtTypeName = "UPC/EAN";
              break;
            case 32:
              txtTypeName = "Codabar";
              break;
            case 40:
              txtTypeName = "Code 3 of 9";
              break;
            case 41:
              txtTypeName = "Trioptic 39";
              break;
            case 48:
              txtTypeName = "All 2 of 5";
              break;
            case 49:
              txtTypeName = "Discrete 2 of 5";
              break;
            case 50:
              txtTypeName = "Inter. 2 of 5";
              break;
            case 51:
              txtTypeName = "Indus. 2 of 5";
              break;
            case 52:
              txtTypeName = "Matrix 2 of 5";
              break;
            case 53:
              txtTypeName = "IATA 2 of 5";
              break;
            case 56:
              txtTypeName = "Code 11";
              break;
            case 64:
              txtTypeName = "Code 128";
              break;
            case 76:
              txtTypeName = "RSS-14";
              break;
            case 77:
              txtTypeName = "RSS-14 Limited";
              break;
            case 78:
              txtTypeName = "RSS-14 Expanded";
              break;
            case 80:
              txtTypeName = "Code 93";
              break;
            case 82:
              txtTypeName = "Code 49";
              break;
            case 88:
              txtTypeName = "AMES Code";
              break;
            case 128:
              txtTypeName = "PDF417";
              break;
            case 129:
              txtTypeName = "MicroPDF417";
              break;
            case 130:
              txtTypeName = "MacroPDF417";
              break;
            case 131:
              txtTypeName = "MacroMicroPDF417";
              break;
            case 132:
              txtTypeName = "MaxiCode";
              break;
            case 133:
              txtTypeName = "Data Matrix";
              break;
            case 134:
              txtTypeName = "QR Code";
              break;
            case 135:
              txtTypeName = "Micro QR Code";
              break;
            case 136:
              txtTypeName = "Aztec Code";
              break;
            case 137:
              txtTypeName = "Multi-Dimensional";
              break;
            case 138:
              txtTypeName = "Code 32";
              break;
            case 139:
              txtTypeName = "Imager";
              break;
            case 140:
              txtTypeName = "Signature";
              break;
            case 141:
              txtTypeName = "Web Code";
              break;
            case 142:
              txtTypeName = "Cue Code";
              break;
            case 143:
              txtTypeName = "Composite AB";
              break;
            case 144:
              txtTypeName = "Composite C";
              break;
            case 145:
              txtTypeName = "TLC 39";
              break;
            case 146:
              txtTypeName = "USPost Net";
              break;
            case 147:
              txtTypeName = "US Planet";
              break;
            case 148:
              txtTypeName = "UK Postal";
              break;
            case 149:
              txtTypeName = "Japan Postal";
              break;
            case 150:
              txtTypeName = "Aust. Postal";
              break;
            case 151:
              txtTypeName = "Dutch Postal";
              break;
            case 152:
              txtTypeName = "Canada Postal";
              break;
            case 153:
              txtTypeName = "Chinese 2of5";
              break;
            case 154:
              txtTypeName = "Bookland";
              break;
            case 155:
              txtTypeName = "Coupon";
              break;
            case 156:
              txtTypeName = "Korean 3of5";
              break;
            case 157:
              txtTypeName = "US4 State";
              break;
            case 158:
              txtTypeName = "US4 State FICS";
              break;
            case 159:
              txtTypeName = "US Post CB";
              break;
            case 160:
              txtTypeName = "MESA";
              break;
            case 161:
              txtTypeName = "OCR";
              break;
            case 162:
              txtTypeName = "ISBT";
              break;
            case 163:
              txtTypeName = "Codablock";
              break;
            case 164:
              txtTypeName = "Straight 2 of 5";
              break;
            case 165:
              txtTypeName = "China Postal";
              break;
            case 166:
              txtTypeName = "Korean Postal";
              break;
            case 167:
              txtTypeName = "Telepen";
              break;
            case 168:
              txtTypeName = "Code 16k";
              break;
            case 169:
              txtTypeName = "Posi-Code";
              break;
            case 170:
              txtTypeName = "ID Tag";
              break;
            case 171:
              txtTypeName = "Label 45";
              break;
            case 252:
              txtTypeName = "Scale Data";
              break;
            case 253:
              txtTypeName = "Mag. Stripe";
              break;
            case 254:
              txtTypeName = "RFID";
              break;
            default:
              txtTypeName = "Unknown Symbology";
              break;
            } // switch

            // Leaving the wait loop repaints the screen with this scan and logs it.
            break; // the scanner test loop
          } // if

          if (this.session.getInputType() == 3) // are they tapping the screen
          {
            // The buffer starts one row below the title, and tap rows count from 1. (Q)uit is the
            // eighth row of the buffer, which makes it tap row 9. Columns 1 to 6 cover its text.
            // Adding or removing a row above it means changing this check.
            int tapColumn = this.session.getTapColumn();

            // only a tap on the (Q)uit line ends the test
            if (this.session.getTapRow() != 9 || tapColumn < 1 || tapColumn > 6)
            {
              // Any other tap keeps waiting without a repaint.
              continue;
            } // if

            exitChoice = "Q";

            break; // the scanner test loop
          } // if

          if (this.session.getInputType() == 0) // key press
          {
            // The comparison is case-sensitive, so only an uppercase Q quits. Any other key keeps
            // waiting.
            exitChoice = String.valueOf(this.session.getKey());

            if (!exitChoice.equals("Q"))
            {
              continue;
            } // if
            else
            {
              break; // the scanner test loop
            } // else
          } // if

          if (this.session.getInputType() == 1 && this.session.getInputData().equals("[renegotiate]"))
          {
            this.logger.send_to_log("Scanner Test: Processing [renegotiate].");

            this.processCustomMnemonics3(this.session.getInputData());

            // A renegotiation can change the terminal size. The device, the width and the padding
            // strings are updated from the new dimensions before the repaint.
            this.device.setTerminalHeight(this.session.getScreenHeight());
            this.device.setTerminalWidth(this.session.getScreenWidth());

            screenWidth = this.session.getScreenWidth();

            blankLine = StringUtils.repeat(' ', screenWidth);
            dashLine = StringUtils.repeat('_', screenWidth);

            this.session.setScreenSize(screenWidth, this.session.getScreenHeight());
            this.session.clearScreen();

            this.session.writeText(0, 0, "Scanner Test", 6);

            break; // the scanner test loop
          } // if
        } // for input wait loop

        // A disconnect ends both loops without an error and the method returns true.
        if (exitChoice.equals("Q") || this.session.isDisconnected()) // quit selected or client disconnected
        {
          this.logger.send_to_log("Scanner Test: Ending.");

          this.isPaused = false;
          break; // the main loop
        } // if
      } // for input loop
    }
    catch (IOException ioException)
    {
      this.logger.send_to_log("Northwind TACL Session SocketTimeoutException in runScannerTest(): " + ioException);

      // timeout is 0 here only when both sources gave 0 at the start. Only a positive value is
      // reported as inactivity, but the method returns false either way.
      if (timeout == 0)
      {
        timeout = this.psListener.getRecognizer().getScreenIndex();
      } // if

      if (timeout > 0) // an inactivity timeout is configured
      {
        this.logger.send_to_log("Session for " + this.session.getDeviceName() + " has encountered an inactivity timeout of "
          + timeout + " seconds. This session is being terminated by Northwind due to inactivity.");

        this.logger.alert_write("warning", "The session for " + this.session.getDeviceName()
          + " has been terminated by Northwind due to inactivity.",
          "The session encountered an inactivity timeout of " + timeout
          + " seconds and the session has been terminated.");
      } // if

      returnValue = false;
    } // catch IOException
    catch (Exception ex)
    {

    } // catch Exception
    finally
    {
      // Any exception other than IOException is dropped by the empty handler above, and the method
      // returns true. Only the call that set isPaused restores the screen size from the
      // recognition processor.
      if (!toggleWasPaused)
      {
        this.session.setScreenSize(this.psListener.getRowCount(), this.psListener.getRows());
      } // if

      // Returning from finally discards any pending throwable, so no exception or error ever
      // leaves this method.
      return returnValue;
    } // finally
  } // method runScannerTest3

  /**
   * runTapSpotTest3
   * 
   * @return false if the session ended on an inactivity timeout
   */
  private boolean runTapSpotTest3()
  {
    // Shows the screen size and the position of the last tap until the user quits, the client
    // disconnects or a read fails. isWaiting plays the same role here that isPaused plays in the
    // scanner test.
    boolean returnValue = true;
    boolean toggleWasWaiting = this.isWaiting;
    int timeout = this.psListener.getRecognizer().getScreenIndex();
    int tapColumn = 0;
    int tapRow = 0;

    if (timeout == 0)
    {
      timeout = this.settings.getInactivityTimeout();
    } // if

    try
    {
      this.isWaiting = true;
      this.logger.send_to_log("Tap Spot Test: Starting.");

      if (!this.session.getTtsMode().equals("0"))
      {
        // send TTS Message
        this.session.sendHotSpot("TTS", "Tap Spot Test");
      } // if

      int screenWidth = this.session.getScreenWidth();
      int screenHeight = this.session.getScreenHeight();

      String blankLine = StringUtils.repeat(' ', screenWidth);

      this.session.setScreenSize(screenWidth, screenHeight);
      this.session.clearScreen();

      this.session.writeText(0, 0, "Tap Spot Test", 6);

      String exitChoice = "";

      for (;;)
      {
        StringBuffer screenLine = new StringBuffer();

        screenLine.append(StringUtils.left("  Width: " + Integer.toString(screenWidth) + blankLine, screenWidth));
        screenLine.append(StringUtils.left(" Height: " + Integer.toString(screenHeight) + blankLine, screenWidth));
        screenLine.append(StringUtils.left("Tap Col: " + Integer.toString(tapColumn) + blankLine, screenWidth));
        screenLine.append(StringUtils.left("Tap Row: " + Integer.toString(tapRow) + blankLine, screenWidth));
        screenLine.append(StringUtils.left("(Q)uit" + blankLine, screenWidth));

        // Tap positions count from 1 and the cursor from 0, so the cursor lands on the tapped
        // cell. Before the first tap both values are 0, and -1 is passed.
        this.session.writeTextAtCursor(0, 2, screenLine.toString(), 1, tapColumn - 1, tapRow - 1, 1);

        // A nested call stops after this single repaint.
        if (toggleWasWaiting)
        {
          break;
        } // if

        if (tapColumn > 0 && tapRow > 0)
        {
          this.logger.send_to_log("Tap Spot Test: User Tapped Column " + Integer.toString(tapColumn) + ", Row "
            + Integer.toString(tapRow) + ".");
        } // if

        for (;;) // the tap spot test loop
        {
          this.session.readInput(timeout * 1000);

          if (this.session.isDisconnected()) // is the client disconnected
          {
            break;
          } // if

          if (this.session.getInputType() == 1 && this.session.getInputData().equals("[redisplay]"))
          {
            this.logger.send_to_log("Tap Spot Test: Processing [redisplay].");

            this.session.clearScreen();
            this.session.writeText(0, 0, "Tap Spot Test", 6);
            break;
          } // if

          if (this.session.getInputType() == 3) // are they tapping the screen
          {
            // Every tap breaks out and repaints, so the new position is always shown.
            tapColumn = this.session.getTapColumn();
            tapRow = this.session.getTapRow();

            // The buffer starts at row index 2, so (Q)uit, its fifth row, is tap row 7. Columns 1
            // to 6 cover its text.
            if (tapRow == 7) // is this the Q for quit
            {
              if (tapColumn >= 1 && tapColumn <= 6)
              {
                exitChoice = "Q";
              } // if
            } // if

            // The clamp keeps the shown position and the cursor inside the screen. The quit check
            // above uses the raw values.
            if (tapColumn > screenWidth)
            {
              tapColumn = screenWidth;
            } // if

            if (tapRow > screenHeight)
            {
              tapRow = screenHeight;
            } // if

            break; // the tap spot test loop
          } // if

          if (this.session.getInputType() == 0) // key press
          {
            exitChoice = String.valueOf(this.session.getKey());

            if (!exitChoice.equals("Q"))
            {
              continue;
            } // if
            else
            {
              break; // the tap spot test loop
            } // else
          } // if

          if (this.session.getInputType() == 1 && this.session.getInputData().equals("[renegotiate]"))
          {
            this.logger.send_to_log("Tap Spot Test: Processing [renegotiate].");

            this.processCustomMnemonics3(this.session.getInputData());

            this.device.setTerminalHeight(this.session.getScreenHeight());
            this.device.setTerminalWidth(this.session.getScreenWidth());

            screenWidth = this.session.getScreenWidth();
            // Height is re-read as well, because it is shown and used for clamping taps.
            screenHeight = this.session.getScreenHeight();

            blankLine = StringUtils.repeat(' ', screenWidth);

            this.session.setScreenSize(screenWidth, screenHeight);
            this.session.clearScreen();

            this.session.writeText(0, 0, "Tap Spot Test", 6);

            break; // the tap spot test loop
          } // if
        } // for input wait loop

        if (exitChoice.equals("Q") || this.session.isDisconnected()) // quit selected or client disconnected
        {
          this.logger.send_to_log("Tap Spot Test: Ending.");

          this.isWaiting = false;
          break; // the main loop
        } // if
      } // for tap spot loop
    }
    catch (IOException ioException)
    {
      // Same rules as the scanner test: an IOException returns false, other exceptions are dropped
      // and return true, and only the outermost call restores the screen size.
      this.logger.send_to_log("Northwind TACL Session SocketTimeoutException in runTapSpotTest(): " + ioException);

      if (timeout == 0)
      {
        timeout = this.psListener.getRecognizer().getScreenIndex();
      } // if

      if (timeout > 0) // an inactivity timeout is configured
      {
        this.logger.send_to_log("Session for " + this.session.getDeviceName() + " has encountered an inactivity timeout of "
          + timeout + " seconds. This session is being terminated by Northwind due to inactivity.");

        this.logger.alert_write("warning", "The session for " + this.session.getDeviceName()
          + " has been terminated by Northwind due to inactivity.",
          "The session encountered an inactivity timeout of " + timeout
          + " seconds and the session has been terminated.");
      } // if

      returnValue = false;
    } // catch IOException
    catch (Exception ex)
    {

    } // catch Exception
    finally
    {
      if (!toggleWasWaiting)
      {
        this.session.setScreenSize(this.psListener.getRowCount(), this.psListener.getRows());
      } // if

      return returnValue;
    } // finally
  } // method runTapSpotTest3

  /**
   * @param deviceName2 The deviceName2 to set.
   */
  private void setDeviceName(String deviceName2)
  {
    this.deviceName2 = deviceName2;
  } // method setDeviceName

  /**
   * @param reformattedScreen The reformattedScreen to set.
   */
  protected void forwardReformattedScreen(ScreenReformatter.ReformattedScreen reformattedScreen)
  {
    this.psListener.setReformattedScreen(reformattedScreen); 
  } // method forwardReformattedScreen
  
  /**
   * @param debug The debug to set.
   */
  private void setDebug(boolean debug)
  {
    this.debug = debug;
  } // method setDebug

  /**
   * Sets connected
   *
   * @param connected The connected to set
   */
  private void setConnected(boolean connected)
  {
    this.connected = connected;
  } // method setConnected

  /**
   * @param printing The Deferred to set.
   */
  private void setPrinting(boolean printing)
  {
    this.deferred = printing;
  } // method setPrinting

  /**
   * @param charMode The TACL charMode to set.
   */
  protected void setCharMode(boolean charMode)
  {
    this.charMode = charMode;
  } // method setCharMode

  /**
   * @param settings the settings this sessions configuration settings to set.
   */
  protected void setConfig(TalteLorHost settings)
  {
    this.settings = settings;
  } // method setConfig

  /**
   * @param pendingCount The pendingCount to set.
   */
  private void setPosition(int pendingCount)
  {
    this.pendingCount = pendingCount;
  } // method setPosition

  /**
   * Sets tclSession
   * 
   * @param tclSession the tclSession to set
   */
  public void setSession(TCLSession tclSession)
  {
    this.tclSession = tclSession;
  } // method setSession

  /**
   * Attach TACL Listeners
   *
   * @param myTclSession Session whose PS and OIA objects get the listeners
   */
  private void attachSession(TCLSession myTclSession)
  {
    // PS and OIA come from myTclSession, but the comm, OIA status and print listeners are
    // registered on the tclSession field. setSession must therefore be called before this.
    // session, device, logger and settings must also be set.
    this.tclPs = myTclSession.GetPS();

    this.logger.send_to_log("Creating StatusTracking Object"); // debug point

    this.oia = myTclSession.GetOIA();

    // setup communications notification listener
    this.logger.send_to_log("Creating Comm Listener"); // debug point

    this.commListener = new CommNotifyListener();

    // register communications notification listener
    this.logger.send_to_log("Registering Comm Listener"); // debug point

    this.tclSession.RegisterCommEvent(this.commListener, false);

    this.logger.send_to_log("Creating PS Listener"); // debug point

    // The processor is built and fully configured before it is registered with the PS below. It
    // must also exist before the OIA listener, which takes it as an argument.
    this.psListener
      = new RecognitionProcessor(this.session, this.device, this.tclPs, this.logger, this.settings.getRecognitionOptions(),
      this.isSecureMode());

    this.psListener.setIgnoreScreen(this.settings.getIgnoreScreen());

    this.psListener.setGotoOffset(this.settings.getGotoOffset());
    this.psListener.setLineCount(this.settings.getLineCount());
    this.psListener.setDisplayOption(this.settings.getDisplayOption());
    this.psListener.setAllowCursor(this.session.isCursorSupported() && this.device.isCursorAllowed());
    this.psListener.setRecognizeCursor(this.session.getRecognizeCursor());
    this.psListener.setEnabled(true);
    this.psListener.setSmartKeys(this.settings.getSmartKeys());
    this.psListener.setRecognized(this.settings.getRecognized());
    this.psListener.setOptionFlag(this.settings.getOptionFlag());
    this.psListener.setUpdateFields(this.settings.getUpdateFields());
    this.psListener.setUpdateButtons(this.settings.getUpdateButtons());
    this.psListener.setUpdateFields(this.settings.getFieldUpdates());
    this.psListener.setPrefix(this.settings.getPrefix());
    this.psListener.setForChar(this.settings.getForChar(), this.settings.getForCharReplacement());
    this.psListener.setEnhancedRle(this.settings.getEnhancedRle());

    // The current screen background becomes the mapping for color 0.
    int backgroundColor = this.tclPs._getScreen().getBackgroundColor();

    this.psListener.setColorMapping(0, backgroundColor);
    
    // set fill character
    String fillChar = myTclSession.getProperties().getProperty("fill_character");
    // Only a one-character fill_character is applied. A missing or longer value leaves the
    // separator untouched.
    if (fillChar != null && fillChar.length() == 1)
    {
      this.psListener.setSeparator(fillChar);
    } // if
    
    this.logger.send_to_log("Registering PS Listener"); // debug point

    // Registered only after every option above is set, so the first PS event already sees the
    // final configuration.
    this.tclPs.RegisterPSEvent(this.psListener);

    this.logger.send_to_log("Creating OIA Listener");        // debug point

    // Requires psListener, so this must stay after the processor is created.
    this.oiaListener = new TclOiaStatusListener(this.logger, this.psListener);

    this.logger.send_to_log("Registering OIA Listener"); // debug point

    this.oia.RegisterOIAEvent(oiaListener);

    // register OIA status listener
    this.tclSession.setOIAListener(this.oiaListener);

    // Setup ProtocolEventHandler
    this.logger.send_to_log("Creating Proto Listener");

    this.protoListener 
      = new ProtocolEventHandler2(this.logger, this.session);

    this.tclPs.RegisterProtocolEvent(this.protoListener);

    // Setup Printer Listener
    if (!this.session.isPrintDisabled())
    {
      // With printing disabled no print listener is created, and printListener stays null.
      this.logger.send_to_log("Registering Print Listener");
      this.printListener = new TaclPrinterHandler(this.logger, this.session, this.device);
      this.tclSession.addTCLPrintListener(this.printListener);
    } // if

  } // method attachSession

} // class TaclSession
