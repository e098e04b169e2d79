package com.midaro;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;
import java.io.IOException;

public final class TerminalSession
{
    private CommEventHandler commListener;

    private EspLinkDevice connection;
    private DeviceSession screen;
    private ReformatListener controller;
    private ECLSession  eclSession;
    private ECLPS presentationSpace;
    private TalteLorLogger logger;
    private PadBuffer barcodeValidator;
    private HostSettings settings;

    private boolean fullScreenMode = false;
    private boolean alternateMode = false;

    private long deadline = 0L;

    private boolean runKeyboardTest()
    {
        // Shows the values of each key typed on the device until the user
        // quits or the session is lost. Returns false if the session hit
        // its inactivity timeout.

        boolean success = true;

        // If the test is already running, this call only redraws the test
        // screen once and returns.

        boolean wasRunning = fullScreenMode;

        // Get the current inactivity timeout, falling back to the host
        // setting.

        int currentTimeout = controller.getProfile().getInactivityTimeout();

        // A profile timeout of 0 means the host setting applies.
        if (currentTimeout == 0)
        {
            currentTimeout = settings.getInactivityTimeout();
        }

        try
        {
            // Take a semaphore.

            fullScreenMode = true;

            // Write a start marker to the log.

            logger.send_to_log("Keyboard Test: Starting.");

            // Output a TTS marker if TTS is enabled.

            if (!screen.getTtsMode().equals("0"))
            {
                screen.sendMarker("TTS", "Keyboard Test");
            }

            // Get the current session dimension values.

            int maxCols = screen.getColumns();
            int maxRows = screen.getRows();
            // Integer division. A 40-column session gives 20, and so does a 41-column session.
            int halfCols = (int) (maxCols / 2);
            // Appending fullLine makes every row at least maxCols characters long before
            // StringUtil.left is given maxCols as the width, so the rows of one popup string line
            // up.
            String fullLine = StringUtil.repeat(' ', maxCols);
            String halfLine = StringUtil.repeat(' ', halfCols);

            // Setup some program loop control variables.

            String exit_requested = "";
            int typed_key = 0;
            char ascii_char = ' ';

            // Clear the screen of all the current content and write the heading
            // line.

            screen.setScreenSize(maxCols, screen.getRows());
            screen.clearScreen();
            screen.writeText(0,0,"Keyboard Test", 6);

            // Loop indefinitely or until the user quits or the session is lost.

            while (true)
            {
                // Initialize display text lines;

                String dspl_ascii = "";
                String dspl_char = "";
                String dspl_keycode = "";
                String dspl_mnemonic = "";

                String mnemonic_test = "";

                // Capture the ascii code and character.

                typed_key = screen.getAsciiCode();
                ascii_char = screen.getAsciiChar();

                dspl_keycode = screen.getKeyCode();

                // The mnemonic is a symbolic form of the key code.

                mnemonic_test = barcodeValidator.translateKeyCode(screen.getKeyCode());
                // The translated key code is looked up again in the host settings before any
                // suppression test.
                mnemonic_test = settings.getMnemonic(mnemonic_test);

                // If the key_code was not able to be resolved, suppress the
                // mnemonic from being displayed if the config option is set
                // to suppress unknown mappings.

                if (mnemonic_test.length() == 1 && mnemonic_test.charAt(0) == 0 && settings.isSuppressUnknownKeys())
                {
                    mnemonic_test = "";
                }

                // Map the mnemonic through the controller's profile.

                dspl_mnemonic = controller.getProfile().mapMnemonic(mnemonic_test);

                // If the mnemonic is a control character, convert it to
                // a blank.

                if ((dspl_mnemonic.length() == 1) && (Character.isISOControl(dspl_mnemonic.charAt(0))))
                {
                    dspl_mnemonic = " ";
                }

                // Send the values to the log file if a KeyCode exists.

                if (screen.getKeyCode().length() > 0)
                {
                    logger.send_to_log("Keyboard Test: Keycode = " + screen.getKeyCode()
                        + ", Mnemonic = '" + dspl_mnemonic + "'");
                }

                // Replace a control character with a blank for display.

                if (Character.isISOControl(ascii_char))
                {
                    ascii_char = ' ';
                }

                // Load the display values in the matrix.

                dspl_char = String.valueOf(ascii_char);
                dspl_ascii = String.valueOf(typed_key);

                // Now write the screen lines. There are three layouts,
                // depending on the configured rows and columns. The scroll
                // values mark where the "(Q)uit" text can be clicked.

                // First layout. Enough room for two columns of values.

                int maxScrollOrd = 0;
                int maxScrollWid = 0;
                int maxScrollHgt = 0;

                // The first layout needs at least 36 columns and 8 rows, e.g. 40 x 8. The second
                // needs at least 18 columns and 15 rows. Anything smaller falls back to the
                // three-line layout.
                if (maxCols > 35 && maxRows > 7)
                {
                    // Generate the user instruction text.

                    StringBuffer prompt_text = new StringBuffer();

                    prompt_text.append(StringUtil.left(StringUtil.left(" Scan Code: " + screen.getScanCode() + halfLine, halfCols)
                        + " Shift Key: " + screen.getShiftKey() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(StringUtil.left("Ascii Code: " + dspl_ascii + halfLine, halfCols)
                        + "   Alt Key: " + screen.getAltKey() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(StringUtil.left("Ascii Char: " +
                        dspl_char + halfLine, halfCols) + "  Ctrl Key: " + screen.getCtrlKey() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(StringUtil.left("  Key Code: " + dspl_keycode + halfLine, halfCols)
                        + " Func1 Key: " + screen.getFunc1Key() + fullLine, maxCols));

                    screen.writePopup(0,1,prompt_text.toString(), 1, 11, 7, 1);

                    prompt_text = new StringBuffer();

                    prompt_text.append(StringUtil.left(halfLine + " Func2 Key: " + screen.getFunc2Key() + fullLine, maxCols));
                    prompt_text.append(StringUtil.left("  Mnemonic: " + dspl_mnemonic + fullLine, maxCols));
                    // These bounds match the "(Q)uit" text when rows and columns are counted from
                    // 1. The popup starts at row 5 and this is its third line, which gives row 8.
                    // "(Q)uit" starts after the 13 characters of "Type a key:  ", which gives
                    // columns 14 to 19.
                    prompt_text.append(StringUtil.left("Type a key:  (Q)uit" + fullLine, maxCols));

                    screen.writePopup(0,5,prompt_text.toString(), 1, 11, 7, 1);

                    maxScrollOrd = 8;
                    maxScrollWid = 14;
                    maxScrollHgt = 19;
                }

                // Second layout. One value per line.

                else if (maxCols > 17 && maxRows > 14)
                {
                    StringBuffer prompt_text = new StringBuffer();

                    prompt_text.append(StringUtil.left(" Scan Code: " + screen.getScanCode() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left("Ascii Code: " + dspl_ascii + fullLine, maxCols));

                    prompt_text.append(StringUtil.left("Ascii Char: " + dspl_char + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(" Shift Key: " + screen.getShiftKey() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left("   Alt Key: " + screen.getAltKey() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left("  Ctrl Key: " + screen.getCtrlKey() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(" Func1 Key: " + screen.getFunc1Key() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(" Func2 Key: " + screen.getFunc2Key() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left("  Key Code: " + dspl_keycode + fullLine, maxCols));

                    // The label takes 12 columns. If the mnemonic does not fit beside it, it moves
                    // to its own line. Both branches add exactly three lines, so the quit line
                    // always stays on row 15.
                    if (12 + dspl_mnemonic.length() > maxCols)
                    {
                        prompt_text.append(StringUtil.left("  Mnemonic: " + fullLine, maxCols));
                        prompt_text.append(StringUtil.left(dspl_mnemonic + fullLine, maxCols));
                        prompt_text.append(fullLine);
                    }
                    else
                    {
                        prompt_text.append(StringUtil.left("  Mnemonic: " + dspl_mnemonic + fullLine, maxCols));
                        prompt_text.append(fullLine);
                        prompt_text.append(fullLine);
                    }

                    prompt_text.append(StringUtil.left("Type a key:  (Q)uit" + fullLine, maxCols));

                    screen.writePopup(0,2, prompt_text.toString(), 1, 11, 14, 1);

                    // The popup starts at row 2 and has 13 lines, so the quit line is row 15
                    // counted from 1. "(Q)uit" covers columns 14 to 19.
                    maxScrollOrd = 15;
                    maxScrollWid = 14;
                    maxScrollHgt = 19;
                }

                // Third layout. Minimum configuration.

                else
                {
                    StringBuffer prompt_text = new StringBuffer();

                    prompt_text.append(StringUtil.left("Code: " + dspl_keycode + fullLine, maxCols));
                    prompt_text.append(StringUtil.left("Mnmc: " + dspl_mnemonic+ fullLine, maxCols));
                    prompt_text.append(StringUtil.left("Type:  (Q)uit" + fullLine, maxCols));

                    screen.writePopup(0,1,prompt_text.toString(), 1, 5, 3, 1);

                    // Popup row 1 plus two lines gives row 4. "(Q)uit" follows the 7 characters of
                    // "Type:  ", so it covers columns 8 to 13.
                    maxScrollOrd = 4;
                    maxScrollWid = 8;
                    maxScrollHgt = 13;
                }

                // If the test was already running, this call was only a
                // redisplay, so stop after drawing the screen once.

                if (wasRunning)
                {
                    break;
                }

                // Wait for user input, up to the inactivity timeout.

                screen.waitForInput(currentTimeout * 1000);

                // Event type 3 is a click. A click anywhere other than "(Q)uit" sets a blank, so
                // the loop goes round and redraws.
                if (screen.getEventType() == 3)
                {
                    int maxRelRow = screen.getClickColumn();
                    int maxRelOrd = screen.getClickRow();

                    if (maxRelOrd == maxScrollOrd && (maxRelRow >= maxScrollWid && maxRelRow <= maxScrollHgt))
                    {
                        exit_requested = "Q";
                    }
                    else
                    {
                        exit_requested = " ";
                    }
                }
                else if (screen.getEventType() == 1)
                {
                    if (screen.getEventData().equals("[redisplay]") ||
                        screen.getEventData().equals("[renegotiate]"))
                    {
                        logger.send_to_log("Keyboard Test: Processing command " + screen.getEventData() + ".");

                        if (screen.getEventData().equals("[renegotiate]"))
                        {
                            // A renegotiate can change the device size. Every width derived from
                            // it is rebuilt here; otherwise the next rows would be padded and cut
                            // to the old width.
                            processCustomMnemonics4(screen.getEventData());
                            connection.setRows(screen.getRows());
                            connection.setColumns(screen.getColumns());
                            maxCols = screen.getColumns();
                            maxRows = screen.getRows();
                            // Keep this in step with the half-width computed at the start.
                            halfCols = (int) (maxCols / 2);
                            fullLine = StringUtil.repeat(' ', maxCols);
                            halfLine = StringUtil.repeat(' ', halfCols);
                            screen.setScreenSize(maxCols, screen.getRows());
                        }

                        screen.clearScreen();
                        screen.writeText(0,0,"Keyboard Test", 6);
                    }
                    else if (screen.getEventData().startsWith("[tile_"))
                    {
                        processCustomMnemonics4(screen.getEventData());
                    }
                }
                else
                {
                    // Any other event is taken as a keystroke. Only an uppercase "Q" ends the
                    // test.
                    exit_requested = String.valueOf(screen.getAsciiChar());
                }

                // If the user chose to quit, write an end marker to the log,
                // clear the semaphore and break out of the routine.

                if (exit_requested.equals("Q") == true || screen.isSessionEnded())
                {
                    logger.send_to_log("Keyboard Test: Ending.");
                    fullScreenMode = false;
                    break;
                }
            }
        }
        catch (IOException e)
        {
            // Any IOException from the device is reported as an inactivity timeout. The method
            // then returns false.
            logger.send_to_log("TermBridge Session SocketTimeoutException in runKeyboardTest: " + e);

            if (currentTimeout == 0)
            {
                currentTimeout = controller.getProfile().getInactivityTimeout();
            }

            // The timeout warning and alert are written only when a positive timeout is known.
            if (currentTimeout > 0)
            {
                logger.send_to_log("Session for " + screen.getDeviceName() + " has encountered an inactivity timeout of "
                    + currentTimeout
                    + " seconds. This session is being terminated by TermBridge due to inactivity.");
                logger.alert_write("warning",
                    "The session for " + screen.getDeviceName()
                    + " has been terminated by TermBridge due to inactivity.",
                    "The session encountered an inactivity timeout of " + currentTimeout
                    + " seconds and the session has been terminated.");
            }

            success = false;
        }
        catch (Exception e)
        {
            // Any other error ends the test quietly.
        }
        finally
        {
            // Restore the session's screen size, unless this was only a
            // redisplay.

            if (!wasRunning)
            {
                // The test resized the screen to the device's own dimensions. This puts back the
                // controller's size when the test itself ends.
                screen.setScreenSize(controller.getScreenColumns(), controller.getScreenRows());
            }

            return success;
        }
    }

    private boolean runScannerTest4()
    {
        // Shows the data, length and symbology of each scan received until
        // the user quits or the session is lost. Returns false if the
        // session hit its inactivity timeout.

        boolean success = true;

        // If the test is already running, this call only redraws the test
        // screen once and returns.

        boolean wasRunning = alternateMode;

        // Get the current inactivity timeout, falling back to the host
        // setting.

        int currentTimeout = controller.getProfile().getInactivityTimeout();

        // A profile timeout of 0 means the host setting applies.
        if (currentTimeout == 0)
        {
            currentTimeout = settings.getInactivityTimeout();
        }

        try
        {
            // Take a semaphore.

            alternateMode = true;

            // Write a start marker to the log.

            logger.send_to_log("Scanner Test: Starting.");

            // Output a TTS marker if TTS is enabled.

            if (!screen.getTtsMode().equals("0"))
            {
                screen.sendMarker("TTS", "Scanner Test");
            }

            // Get the current session dimension values.

            int maxCols = screen.getColumns();
            String fullLine = StringUtil.repeat(' ', maxCols);
            String dashLine = StringUtil.repeat('_', maxCols);

            // Clear the screen of all the current content and write the heading
            // line.

            screen.setScreenSize(maxCols, screen.getRows());
            screen.clearScreen();
            screen.writeText(0,0,"Scanner Test", 6);

            // Setup some program loop control variables.

            String exit_requested = "";
            String scan_code = "";
            String scan_length = "";
            String scan_type = "";
            String scan_translate = "";
            String scan_hex = "";
            String scan_display = "";

            // Loop indefinitely or until the user quits or the session is lost.

            while (true)
            {
                // The form is rebuilt on every pass. On the first pass every field is empty.
                StringBuffer entryText = new StringBuffer();

                // Note that the scan and TRNS lines need to wrap if the data
                // exceeds the display capacity of the form.

                if (scan_code.length() <= maxCols - 6)
                {
                    entryText.append(StringUtil.left("Scan: " + scan_code + dashLine, maxCols));
                    entryText.append(StringUtil.left(dashLine, maxCols));
                }
                else
                {
                    entryText.append(StringUtil.left("Scan: " + StringUtil.left(scan_code, maxCols - 6), maxCols));
                    entryText.append(StringUtil.left(StringUtil.right(scan_code, (scan_code.length() - (maxCols - 6))) + dashLine, maxCols));
                }

                if (scan_translate.length() <= maxCols - 6)
                {
                    entryText.append(StringUtil.left("Trns: " + scan_translate + fullLine, maxCols));
                    entryText.append(StringUtil.left(fullLine, maxCols));
                }
                else
                {
                    entryText.append(StringUtil.left("Trns: " + StringUtil.left(scan_translate, maxCols - 6), maxCols));
                    entryText.append(StringUtil.left(StringUtil.right(scan_translate, (scan_translate.length() - (maxCols - 6))) + fullLine, maxCols));
                }

                entryText.append(StringUtil.left(" Len: " + scan_length + fullLine, maxCols));
                entryText.append(StringUtil.left("Type: " + scan_display + fullLine, maxCols));
                entryText.append(StringUtil.left("Code: " + scan_type + " (" + scan_hex + ")" + fullLine, maxCols));
                entryText.append(StringUtil.left("(Q)uit" + fullLine, maxCols));

                // On 5250 hosts, a blank line and the current input field length are added. A
                // negative length is shown as 0.
                if (settings.getHostType().equals("5250"))
                {
                    entryText.append(fullLine);
                    int fieldLength = controller.getInputLength(presentationSpace, isEntryEnabled());

                    if (fieldLength < 0)
                    {
                        fieldLength = 0;
                    }

                    entryText.append(StringUtil.left("Fld Len: " + fieldLength + fullLine, maxCols));
                }

                screen.writePopup(0, 1, entryText.toString(), 1, 6, 1, 1);

                // If the test was already running, this call was only a
                // redisplay, so stop after drawing the screen once.

                if (wasRunning)
                {
                    break;
                }

                // If there is data in the scan buffer, log the values in it.

                if (scan_code.length() > 0)
                {
                    logger.send_to_log("Scanner Test: Scan = " + scan_code);
                    logger.send_to_log("              Trns = " + scan_translate);
                    logger.send_to_log("               Len = " + scan_length);
                    logger.send_to_log("              Type = " + scan_display);
                    logger.send_to_log("              Code = " + scan_type + " (" + scan_hex + ")");
                    logger.send_to_log("---------------------------");
                }

                // Wait for an event that needs the form to be redrawn or the
                // test to end; other events are ignored.

                while (true)
                {
                    // Wait currentTimeout seconds for input.

                    screen.waitForInput(currentTimeout * 1000);

                    // A lost session leaves this loop; the check below it then ends the test.
                    if (screen.isSessionEnded())
                    {
                        break;
                    }
                    else if (screen.getEventType() == 1 && screen.getEventData().equals("[redisplay]"))
                    {
                        logger.send_to_log("Scanner Test: Processing [redisplay].");
                        screen.clearScreen();
                        screen.writeText(0,0,"Scanner Test", 6);
                        break;
                    }
                    else if (screen.getEventType() == 2)
                    {
                        // We read the scanner and set all the scan display fields
                        // and redisplay the form.

                        scan_code = screen.getEventData();
                        scan_length = Integer.toString(scan_code.length());
                        scan_type = Integer.toString(screen.getScanType());
                        // This keeps only the last two hex digits, zero padded. Type 8 gives
                        // "0x08" and 0x86 gives "0x86".
                        scan_hex = "0x" + StringUtil.right("00"+Integer.toHexString(screen.getScanType()),2);

                        String translationCode = scan_code;

                        // A trailing carriage return (13) is dropped only from the text that gets
                        // translated. scan_code keeps it, so "ABC" plus CR shows Len 4 and Trns
                        // "ABC".
                        if (translationCode.charAt(translationCode.length() - 1) == 13)
                        {
                            translationCode = StringUtil.left(translationCode, translationCode.length() - 1);
                        }

                        // Translate the scan data for its symbology.

                        scan_translate = getScanValue3(translationCode, screen.getScanType());

                        // Map the symbology code to its name.

                        switch (screen.getScanType())
                        {
                            case 0x08: scan_display = "MSI Plessey"; break;
                            case 0x09: scan_display = "Alpha Plessey"; break;
                            case 0x0A: scan_display = "ISBN Plessey"; break;
                            case 0x0B: scan_display = "Pure Plessey"; break;
                            case 0x0C: scan_display = "Sains. Plessey"; break;
                            case 0x0F: scan_display = "UCC/EAN 128"; break;
                            case 0x10: scan_display = "UPC A/E"; break;
                            case 0x11: scan_display = "EAN 8/13"; break;
                            case 0x12: scan_display = "UPC/EAN"; break;
                            case 0x20: scan_display = "Codabar"; break;
                            case 0x28: scan_display = "Code 3 of 9"; break;
                            case 0x29: scan_display = "Trioptic 39"; break;
                            case 0x30: scan_display = "All 2 of 5"; break;
                            case 0x31: scan_display = "Discrete 2 of 5"; break;
                            case 0x32: scan_display = "Inter. 2 of 5"; break;
                            case 0x33: scan_display = "Indus. 2 of 5"; break;
                            case 0x34: scan_display = "Matrix 2 of 5"; break;
                            case 0x35: scan_display = "IATA 2 of 5"; break;
                            case 0x38: scan_display = "Code 11"; break;
                            case 0x40: scan_display = "Code 128"; break;
                            case 0x4C: scan_display = "RSS-14"; break;
                            case 0x4D: scan_display = "RSS-14 Limited"; break;
                            case 0x4E: scan_display = "RSS-14 Expanded"; break;
                            case 0x50: scan_display = "Code 93"; break;
                            case 0x52: scan_display = "Code 49"; break;
                            case 0x58: scan_display = "AMES Code"; break;
                            case 0x80: scan_display = "PDF417"; break;
                            case 0x81: scan_display = "MicroPDF417"; break;
                            case 0x82: scan_display = "MacroPDF417"; break;
                            case 0x83: scan_display = "MacroMicroPDF417"; break;
                            case 0x84: scan_display = "MaxiCode"; break;
                            case 0x85: scan_display = "Data Matrix"; break;
                            case 0x86: scan_display = "QR Code"; break;
                            case 0x87: scan_display = "Micro QR Code"; break;
                            case 0x88: scan_display = "Aztec Code"; break;
                            case 0x89: scan_display = "Multi-Dimensional"; break;
                            case 0x8A: scan_display = "Code 32"; break;
                            case 0x8B: scan_display = "Imager"; break;
                            case 0x8C: scan_display = "Signature"; break;
                            case 0x8D: scan_display = "Web Code"; break;
                            case 0x8E: scan_display = "Cue Code"; break;
                            case 0x8F: scan_display = "Composite AB"; break;
                            case 0x90: scan_display = "Composite C"; break;
                            case 0x91: scan_display = "TLC 39"; break;
                            case 0x92: scan_display = "USPost Net"; break;
                            case 0x93: scan_display = "US Planet"; break;
                            case 0x94: scan_display = "UK Postal"; break;
                            case 0x95: scan_display = "Japan Postal"; break;
                            case 0x96: scan_display = "Aust. Postal"; break;
                            case 0x97: scan_display = "Dutch Postal"; break;
                            case 0x98: scan_display = "Canada Postal"; break;
                            case 0x99: scan_display = "Chinese 2of5"; break;
                            case 0x9A: scan_display = "Bookland"; break;
                            case 0x9B: scan_display = "Coupon"; break;
                            case 0x9C: scan_display = "Korean 3of5"; break;
                            case 0x9D: scan_display = "US4 State"; break;
                            case 0x9E: scan_display = "US4 State FICS"; break;
                            case 0x9F: scan_display = "US Post CB"; break;
                            case 0xA0: scan_display = "MESA"; break;
                            case 0xA1: scan_display = "OCR"; break;
                            case 0xA2: scan_display = "ISBT"; break;
                            case 0xA3: scan_display = "Codablock"; break;
                            case 0xA4: scan_display = "Straight 2 of 5"; break;
                            case 0xA5: scan_display = "China Postal"; break;
                            case 0xA6: scan_display = "Korean Postal"; break;
                            case 0xA7: scan_display = "Telepen"; break;
                            case 0xA8: scan_display = "Code 16k"; break;
                            case 0xA9: scan_display = "Posi-Code"; break;
                            case 0xAA: scan_display = "ID Tag"; break;
                            case 0xAB: scan_display = "Label 45"; break;
                            case 0xFC: scan_display = "Scale Data"; break;
                            case 0xFD: scan_display = "Mag. Stripe"; break;
                            case 0xFE: scan_display = "RFID"; break;

                            default: scan_display = "Unknown Symbology";
                        }

                        break;
                    }
                    else if (screen.getEventType() == 3)
                    {
                        // A click on the "(Q)uit" text ends the test.

                        int maxRelRow = screen.getClickColumn();
                        int maxRelOrd = screen.getClickRow();

                        // A click counts as quit only on row 9, columns 1 to 6.
                        if (maxRelOrd == 9 && (maxRelRow >= 1 && maxRelRow <=6))
                        {
                            exit_requested = "Q";
                            break;
                        }
                    }
                    else if (screen.getEventType() == 0)
                    {
                        // Only an uppercase "Q" ends the test. Any other key keeps waiting without
                        // a redraw.
                        exit_requested = String.valueOf(screen.getAsciiChar());

                        // If the user chose to exit, break out of the routine.

                        if (exit_requested.equals("Q") == true)
                        {
                            break;
                        }
                    }
                    else if (screen.getEventType() == 1 && screen.getEventData().equals("[renegotiate]"))
                    {
                        logger.send_to_log("Scanner Test: Processing [renegotiate].");
                        // After a renegotiate, the widths used for padding and wrapping are
                        // rebuilt from the new column count before the form is redrawn.
                        processCustomMnemonics4(screen.getEventData());
                        connection.setRows(screen.getRows());
                        connection.setColumns(screen.getColumns());
                        maxCols = screen.getColumns();
                        fullLine = StringUtil.repeat(' ', maxCols);
                        dashLine = StringUtil.repeat('_', maxCols);
                        screen.setScreenSize(maxCols, screen.getRows());
                        screen.clearScreen();
                        screen.writeText(0,0,"Scanner Test", 6);
                        break;
                    }
                }

                // If the user chose to exit, write an end marker to the log,
                // clear the semaphore and break out of the main loop.

                if (exit_requested.equals("Q") == true || screen.isSessionEnded())
                {
                    logger.send_to_log("Scanner Test: Ending.");
                    alternateMode = false;
                    break;
                }
            }
        }
        catch (IOException e)
        {
            // Any IOException from the device is reported as an inactivity timeout. The method
            // then returns false.
            logger.send_to_log("TermBridge Session SocketTimeoutException in runScannerTest(): " + e);

            if (currentTimeout == 0)
            {
                currentTimeout = controller.getProfile().getInactivityTimeout();
            }

            if (currentTimeout > 0)
            {
                logger.send_to_log("Session for " + screen.getDeviceName() + " has encountered an inactivity timeout of "
                    + currentTimeout
                    + " seconds. This session is being terminated by TermBridge due to inactivity.");
                logger.alert_write("warning",
                    "The session for " + screen.getDeviceName()
                    + " has been terminated by TermBridge due to inactivity.",
                    "The session encountered an inactivity timeout of " + currentTimeout
                    + " seconds and the session has been terminated.");
            }

            success = false;
        }
        catch (Exception e)
        {
            // Any other error ends the test quietly.
        }
        finally
        {
            // Restore the session's screen size, unless this was only a
            // redisplay.

            if (!wasRunning)
            {
                // The test resized the screen to the device's own dimensions. This puts back the
                // controller's size when the test itself ends.
                screen.setScreenSize(controller.getScreenColumns(), controller.getScreenRows());
            }

            return success;
        }
    }
}
