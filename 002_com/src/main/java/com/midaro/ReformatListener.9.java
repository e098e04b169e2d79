package com.midaro;
import com.midaro.ScreenController.FieldCursor;
import com.midaro.ScreenRecognizer2.FieldEntry;
import com.midaro.ScreenRecognizer2.ReformattedScreen;
import com.midaro.ScreenRecognizer2.ReformattedScreen.CursorPosition;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Presentation-space listener that chooses a reformatted screen fitting the terminal, pages
 * between screens of the same size, prepares field text for the host and resolves hot spots at the
 * cursor.
 */
public final class ReformatListener implements ECLPSListener {
    private boolean inEvent = false;
    private boolean suspended = false;
    private TalteLorLogger logger;
    private AlarmConfig config;
    private ScreenController session;
    private int emulationType;
    private int decimalPlaces = 0;
    private int cols;
    private String terminalType = "";
    private Method recognitionMethod = null;
    private static final char attrMaskAlt = 'ù';
    protected int attrValue = 32;
    /**
     * logger has no initializer, so it is still null when this line runs and this first recognizer
     * receives null; resetRecognition builds one with the logger set at that time.
     */
    private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(this.logger, this);
    private char defaultChar = 255;
    private boolean forcedRecognition = false;
    private boolean cursorVisible = false;
    private boolean enhancedRle = false;
    private int blankRunTotal = 0;
    private static final char attrInverseMask = 'ý';
    private boolean busy = false;
    private ReformattedScreen currentField = null;
    private String lastScreenName = "";
    private boolean autoRecognize = false;
    private boolean acceptUpdates = true;
    private ArrayList hostTextPlane;
    private ArrayList fieldList;
    private ECLPS eclPs;
    private boolean enabled = false;
    private boolean screenDirty = false;
    private boolean debugEnabled = true;
    private boolean cursorRowOut = false;
    private String hostName = "";
    ArrayList pendingFields;

    private void selectReformattedScreen(ECLPS eclps, ScreenRecognizer2 recognizer) {
        try {
            if (recognizer.getReformatCount() > 0) {
                int rows = this.config.getTerminalHeight();
                int columns = this.config.getTerminalWidth();
                ReformattedScreen selected = null;
                // Best-fit search runs only when isTapped() holds and either getEmulationType()
                // differs from the terminal height, getCols() differs from the terminal width, or
                // auto-recognize is on. Every other case needs a screen of exactly the terminal
                // size. Only page 1 of a screen (reformat index 1) is ever chosen here.
                if (recognizer.isTapped() && (!recognizer.isTapped() || this.getEmulationType() != rows || this.getCols() != columns || recognizer.isAutoRecognize())) {
                    this.logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen that will fit in " + rows + " rows and " + columns + " columns.");

                    // Keep the widest or tallest first page that still fits the terminal.
                    for(int i = 0; i < recognizer.getReformatCount(); ++i) {
                        ReformattedScreen candidate = recognizer.getReformat(i);
                        if (candidate != null && candidate.getWidth() <= columns && candidate.getHeight() <= rows && candidate.getReformatIndex() == 1) {
                            // A later candidate replaces the kept one if it is larger in either
                            // dimension, so a wider but shorter screen can displace a taller one;
                            // on a tie the earlier one stays.
                            if (selected == null) {
                                selected = candidate;
                            } else if (candidate.getWidth() > selected.getWidth() || candidate.getHeight() > selected.getHeight()) {
                                selected = candidate;
                            }
                        }
                    }
                } else {
                    this.logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen with exactly " + rows + " rows and " + columns + " columns.");

                    for(int i = 0; i < recognizer.getReformatCount(); ++i) {
                        ReformattedScreen candidate = recognizer.getReformat(i);
                        if (candidate != null && candidate.getWidth() == columns && candidate.getHeight() == rows && candidate.getReformatIndex() == 1) {
                            selected = candidate;
                            break;
                        }
                    }
                }

                // The GUI check runs after the choice, so a screen with field definitions is
                // dropped for a non-GUI client and no other candidate is tried; currentField is
                // then cleared as if nothing matched.
                if (selected != null && selected.hasFieldDefs() && !this.session.isGuiCapable()) {
                    this.logger.send_to_log("recognitionProcessScreenReformatting: Selected screen contains GUI Elements but the client is not GUI-capable. The selected reformatted screen is ignored.");
                    selected = null;
                }

                if (selected != null) {
                    // Both searches keep only screens no larger than the terminal, so passing this
                    // test means equal in both dimensions; anything smaller is reported as
                    // upscaled.
                    if (selected.getWidth() >= columns && selected.getHeight() >= rows) {
                        this.logger.send_to_log("recognitionProcessScreenReformatting: Selected screen is an exact match at " + rows + " rows and " + columns + " columns.");
                    } else {
                        this.logger.send_to_log("recognitionProcessScreenReformatting: Selected screen will be upscaled from " + selected.getHeight() + " x " + selected.getWidth() + " to " + rows + " x " + columns + ".");
                    }

                    boolean rebuild = false;
                    if (this.currentField == null) {
                        this.logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a new reformatted screen.");
                        rebuild = true;
                    } else if (!this.currentField.equals(selected)) {
                        this.logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a different reformatted screen.");
                        rebuild = true;
                    } else {
                        this.logger.send_to_log("recognitionProcessScreenReformatting: Refreshing the same reformatted screen.");
                    }

                    if (rebuild) {
                        this.setScrollLimit(0);
                        this.setScrollOffset(0);
                        this.currentField = selected;
                        this.acceptUpdates = true;
                        this.screenDirty = false;
                        this.currentField.setFormatted(true);
                    }

                    selected.build(eclps, this.cols, this);
                    // Cursor placement happens only on a rebuild, so refreshing the same screen
                    // keeps the current cursor and scroll offset.
                    if (rebuild) {
                        if (this.isEnabled()) {
                            selected.setCursorPosFirstScreen3(eclps);
                            selected.setCurrentIndex(eclps.GetCursorPos());
                        } else {
                            this.setRefreshEnabled(true);
                        }
                    }

                    this.deliverFullScreenUpdate(eclps, rebuild);
                } else {
                    this.logger.send_to_log("recognitionProcessScreenReformatting: Did not find a reformatted screen.");
                    // Cleared so callers such as getCurrentFieldInputType see no reformatted
                    // screen.
                    this.currentField = null;
                }
            } else {
                this.currentField = null;
            }
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in recognitionProcessScreenReformatting: " + e);
        }

    }

    public boolean showReformattedPage(int pageNumber) {
        boolean shown = false;

        try {
            // currentField must be set; if it is null the call fails inside the try, is logged and
            // returns false. Asking for the page already shown also returns false.
            if (pageNumber != this.currentField.getReformatIndex()) {
                int width = this.currentField.getWidth();
                int height = this.currentField.getHeight();
                this.logger.send_to_log("recognitionProcessShowReformattedPage: Looking for a screen with " + width + " columns, " + height + " rows and page number " + pageNumber);
                ReformattedScreen screen = null;
                boolean found = false;

                for(int i = 0; i < this.screenRecognizer.getReformatCount(); ++i) {
                    screen = this.screenRecognizer.getReformat(i);
                    // Only pages of the current width and height qualify. The found flag is needed
                    // because screen still holds the last entry examined when no match exists.
                    if (screen.getHeight() == height && screen.getWidth() == width && screen.getReformatIndex() == pageNumber) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    this.logger.send_to_log("recognitionProcessShowReformattedPage: Building Reformatted Screen for Page Number " + screen.getReformatIndex());
                    this.currentField = screen;
                    screen.build(this.eclPs, this.cols, this);
                    shown = true;
                } else {
                    this.logger.send_to_log("recognitionProcessShowReformattedPage: Did not find screen page number " + pageNumber + ".");
                }
            } else {
                this.logger.send_to_log("recognitionProcessShowReformattedPage: Already displaying screen page number " + pageNumber + ".");
            }
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in recognitionProcessShowReformattedPage: " + e);
        }

        return shown;
    }

    private void showNextReformattedPage(boolean backwards) {
        try {
            int width = this.currentField.getWidth();
            int height = this.currentField.getHeight();
            int page = this.currentField.getReformatIndex();
            // Page numbers run from 1 to 99 and wrap around in both directions.
            if (backwards) {
                if (page == 1) {
                    page = 99;
                } else {
                    --page;
                }
            } else if (page == 99) {
                page = 1;
            } else {
                ++page;
            }

            this.logger.send_to_log("recognitionProcessNextReformattedPage: Looking for a screen with " + width + " columns, " + height + " rows and page number " + page);
            ReformattedScreen screen = null;
            boolean found = false;
            if (backwards) {
                // Backward search does not wrap: from page 3 it checks 2, then 1, and stops. Only
                // a start on page 1 reaches the high pages, because the step above turned it into
                // 99.
                while(page >= 1) {
                    for(int i = 0; i < this.screenRecognizer.getReformatCount(); ++i) {
                        screen = this.screenRecognizer.getReformat(i);
                        if (screen.getHeight() == height && screen.getWidth() == width && screen.getReformatIndex() == page) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }

                    --page;
                }
            } else {
                boolean wrapped = false;

                // Forward search covers page+1 to 99, then wraps once to 1 and continues. It can
                // land on the current page again when that is the only page of this size. With
                // pages 1, 2 and 3, moving forward from 3 checks 4 to 99 and then finds 1.
                while(page < 100) {
                    for(int i = 0; i < this.screenRecognizer.getReformatCount(); ++i) {
                        screen = this.screenRecognizer.getReformat(i);
                        if (screen.getHeight() == height && screen.getWidth() == width && screen.getReformatIndex() == page) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }

                    // The wrapped flag allows a single pass back through the low pages; without it
                    // page never reaches 100 and the loop never ends.
                    if (page == 99 && !wrapped) {
                        wrapped = true;
                        // Set to 0 so the increment below resumes at page 1.
                        page = 0;
                    }

                    ++page;
                }
            }

            if (found) {
                this.logger.send_to_log("recognitionProcessNextReformattedPage: Building Reformatted Screen for Page Number " + screen.getReformatIndex());
                this.currentField = screen;
                screen.build(this.eclPs, this.cols, this);
            } else {
                this.logger.send_to_log("recognitionProcessNextReformattedPage: Did not find another screen page.");
            }
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in recognitionProcessNextReformattedPage: " + e);
        }

    }

    protected void resetRecognition() {
        try {
            this.screenRecognizer = new ScreenRecognizer2(this.logger, this);
            this.lastScreenName = "";
            this.currentField = null;
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in recognitionReset: " + e);
        }

    }

    private void setupRecognition() {
        try {
            this.logger.send_to_log("Setting up Screen Recognition");
            this.fieldList = new ArrayList();
            this.hostTextPlane = new ArrayList();
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in recognitionSetup: " + e);
        }

    }

    public String expandTemplate(String template) {
        return this.expandTemplate(template, false);
    }

    public String expandTemplate(String template, boolean encode) {
        String result = template.replace("%networkimagepath%", this.hostName);
        // hostTextPlane is dereferenced outside any try, so setupRecognition must have run first.
        // Only entries whose name ends in "$" are substituted, as %name%. A failure on one entry
        // skips it and the loop goes on.
        if (this.hostTextPlane.size() > 0) {
            for(int i = 0; i < this.hostTextPlane.size(); ++i) {
                FieldEntry entry = (FieldEntry)this.hostTextPlane.get(i);
                if (entry.getName().endsWith("$")) {
                    try {
                        String token = "%" + entry.getName() + "%";
                        boolean done = false;

                        while(true) {
                            int index = result.indexOf(token);
                            if (index < 0) {
                                done = true;
                            }

                            if (index >= 0) {
                                String value = entry.getValue();
                                if (encode) {
                                    value = value.replace(",", "[hex 2C]");
                                    value = value.replace(";", "[hex 3B]");
                                    value = value.replace("=", "[hex 3D]");
                                    value = MacroProcessor.encode(this.logger, value);
                                }

                                // Splices the value over the first occurrence of the token, then
                                // loops for the next one. For "a%X$%b" the index is 1 and the
                                // token length 4, giving left(1) "a" + value + right(6 - 1 - 4 =
                                // 1) "b".
                                result = TextUtils.left(result, index) + value + TextUtils.right(result, result.length() - index - token.length());
                            }

                            if (done) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        return result;
    }

    protected int getCurrentFieldInputType() {
        try {
            // 0 means no reformatted screen, no input fields, or no field under the cursor;
            // otherwise the field's sort order is returned.
            if (this.currentField == null) {
                return 0;
            } else if (this.currentField.getInputFields().size() == 0) {
                return 0;
            } else {
                return this.currentField.getCursorInputField() == null ? 0 : this.currentField.getCursorInputField().getSortOrder();
            }
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in reformatGetCurrentFieldInputType: " + e);
            return 0;
        }
    }

    private String extractMnemonic(String text, int start) {
        try {
            StringBuffer buffer = new StringBuffer();

            for(int i = start; i < text.length(); ++i) {
                buffer.append(text.charAt(i));
                if (text.charAt(i) == ']') {
                    break;
                }
            }

            // Without a closing ']' the result is "". A start at or past the end leaves the buffer
            // empty, so charAt(-1) throws and the catch also returns "". From index 2 of
            // "ab[enter]cd" the result is "[enter]".
            return buffer.charAt(buffer.length() - 1) == ']' ? buffer.toString() : "";
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in reformatGetMnemonic: " + e);
            return "";
        }
    }

    private String getReformatFieldText(String key) {
        // Start and end positions are inclusive, hence the +1; the text is trimmed before the
        // numeric check.
        String text = (new String(this.currentField.getChars(), this.currentField.getCursorInputField().getStartPos(), this.currentField.getCursorInputField().getEndPos() - this.currentField.getCursorInputField().getStartPos() + 1)).trim();
        this.logger.send_to_log("reformatGetReformatFieldText() collected the text '" + text + "' from position " + this.currentField.getCursorInputField().getStartPos() + " to position " + (this.currentField.getCursorInputField().getEndPos() - this.currentField.getCursorInputField().getStartPos() + 1));
        boolean numeric = false;
        double value = 0.0D;

        try {
            value = Double.parseDouble(text);
            numeric = true;
        } catch (Exception e) {
        }

        if (numeric) {
            int length = this.currentField.getCursorInputField().getLength();
            int decimals = this.currentField.getCursorInputField().getDecimalDigits();
            if (decimals > 0) {
                String pattern = TextUtils.repeat('#', length - decimals - 1) + "." + TextUtils.repeat('0', decimals);
                DecimalFormat format = new DecimalFormat(pattern);
                value = Double.parseDouble(format.format(value));
            }

            long whole = (long)value;
            long limit;
            if (decimals == 0) {
                // Length counts the decimal point when there are decimals. Length 7 with 2
                // decimals gives pattern "####.00" and limit 10^4, so 12345.678 becomes 9999.
                // Length 5 with no decimals gives limit 100000, so 123456 becomes 99999. Negative
                // values are never clamped.
                limit = (long)Math.pow(10.0D, (double)length);
            } else {
                limit = (long)Math.pow(10.0D, (double)(length - decimals - 1));
            }

            // Clamp to the largest value the field can hold.
            if (whole >= limit) {
                text = Long.toString(limit - 1L);
            } else {
                // Below the limit the text is Double.toString of the value, so it always carries a
                // decimal part: "42" in a field with no decimals comes back as "42.0".
                text = Double.toString(value);
            }
        }

        // With the cursor before the end of the field, [eraseeof] clears the rest of the host
        // field after the typed text. This is skipped when the key itself already ends or exits
        // the field.
        if (this.currentField.getCursorPos() < this.currentField.getCursorInputField().getEndPos() && !key.equals("[eraseeof]") && !key.equals("[fldext]") && !key.equals("[field+]") && !key.equals("[field-]")) {
            text = text + "[eraseeof]";
        }

        // Field-exit-required and right-adjust fields get [fldext] appended, except when the key
        // is already an exit key, so the exit is never sent twice.
        if (!key.equals("[fldext]") && !key.equals("[field+]") && !key.equals("[field-]") && (this.currentField.getCursorInputField().getAttribute().isFieldExitRequiredField() || this.currentField.getCursorInputField().getAttribute().isRightAdjustBlankFillField() || this.currentField.getCursorInputField().getAttribute().isRightAdjustZeroFillField())) {
            text = text + "[fldext]";
        }

        return text;
    }

    private void resetGuiFieldCursor() {
        if (this.currentField.getCursorInputField() != null && this.currentField.getCursorInputField().isZeroFill()) {
            FieldCursor cursor = this.findFieldByStart(this.currentField.getCursorInputField().getAlignment());
            // An update is sent only while the GUI field still shows a cursor, that is, an offset
            // above 0.
            if (cursor != null && cursor.getCursorOffset() > 0) {
                cursor.setCursorOffset(0);
                this.logger.send_to_log("reformatGUIFieldResetCursor: Processing GUI Field Update to Remove Cursor.");
                this.session.sendGuiFieldUpdate(cursor);
            }
        }

    }

    protected String lookupHotSpotText(ECLPS eclps, PadBuffer hotSpots, boolean moveCursor) {
        try {
            int row = this.session.getCursorRow();
            int column = this.session.getCursorColumn();
            if (row < 1) {
                return "";
            } else if (column < 1) {
                return "";
            } else if (row > this.config.getTerminalHeight()) {
                return "";
            } else if (column > this.config.getTerminalWidth()) {
                return "";
            } else {
                String result = "";
                String delimiters = hotSpots.getDelimiters();
                char[] chars = this.currentField.getChars();
                int start = 0;
                int end = 0;

                try {
                    // Cursor row and column are 1-based; row 2, column 5 on an 80-column terminal
                    // gives index 85.
                    start = (row - 1) * this.config.getTerminalWidth() + column - 1;
                    end = start;
                } catch (Exception e) {
                    this.logger.system_out_write("TalteLor Handler Exception in reformatLookupHotSpot: " + e.toString());
                    return "";
                }

                String text = this.currentField.getTextAt(start, this);
                // Text defined at the cursor position takes priority over delimiter words; only
                // this path also expands profile variables.
                if (text.length() > 0) {
                    result = MacroProcessor.process(text, this.session.getDeviceId().trim(), this.session.getDeviceAddress(), this.session.getUserId(), this.session.getSessionName(), this.session.getHostAddress(), this.session.getHostPort(), this.logger, this.session.getProfile().getCodePage());
                    result = this.session.translateKeys(result);
                    return this.session.getProfile().expandVariables(result, true);
                } else {
                    if ((this.terminalType.equals("5250") || this.terminalType.equals("3270")) && moveCursor) {
                        CursorPosition field = this.findInputField(eclps, this.currentField.getInputFields(), start);
                        if (field != null) {
                            this.resetGuiFieldCursor();
                            this.currentField.setCursorInputField(field);
                            this.currentField.setCursorPosition(eclps, start);
                            if (field.isZeroFill()) {
                                FieldCursor cursor = this.findFieldByStart(field.getAlignment());
                                if (cursor != null) {
                                    // The GUI offset is 1-based: cursor at 85 in a field starting
                                    // at 80 gives 6. Nothing is returned as key text in that case.
                                    cursor.setCursorOffset(start - cursor.getStartPosition() + 1);
                                    this.session.sendGuiFieldUpdate(cursor);
                                    return "";
                                }
                            }
                        }
                    }

                    // No delimiters, a delimiter under the cursor, or a position inside an input
                    // field all yield no hot spot.
                    if (delimiters.trim().length() == 0) {
                        return "";
                    } else if (delimiters.indexOf(chars[start]) >= 0) {
                        return "";
                    } else if (this.findInputField(eclps, this.currentField.getInputFields(), start) != null) {
                        return "";
                    } else {
                        // Widen the cursor position to the word between delimiters.
                        int i;
                        for(i = start - 1; i >= 0; --i) {
                            if (delimiters.indexOf(chars[i]) >= 0) {
                                start = i + 1;
                                break;
                            }

                            if (i == 0) {
                                start = 0;
                                break;
                            }
                        }

                        // end is exclusive. The i == chars.length test comes first so chars is
                        // never read past its end. With chars "ab 123 cd", a space delimiter and
                        // the cursor on '2' (index 4), start becomes 3, end 6 and the word is
                        // "123".
                        for(i = end + 1; i <= chars.length; ++i) {
                            if (i == chars.length || delimiters.indexOf(chars[i]) >= 0) {
                                end = i;
                                break;
                            }
                        }

                        StringBuffer buffer = new StringBuffer();
                        buffer.append(chars, start, end - start);
                        text = hotSpots.lookup(buffer.toString());
                        if (text.length() == 0 && this.session.getProfile().isNumericHotSpots()) {
                            try {
                                // Parsing as an integer drops leading zeros, so "007" becomes "7".
                                // The suffix is added only while the number is shorter than the
                                // cursor input field. If there is no such field the exception is
                                // swallowed and the number is kept without suffix.
                                text = Integer.toString(Integer.parseInt(buffer.toString()));
                                if (hotSpots.getSuffix().length() > 0 && text.length() < this.currentField.getCursorInputField().getLength()) {
                                    text = text + hotSpots.getSuffix();
                                }
                            } catch (Exception e) {
                            }
                        }

                        text = MacroProcessor.process(text, this.session.getDeviceId().trim(), this.session.getDeviceAddress(), this.session.getUserId(), this.session.getSessionName(), this.session.getHostAddress(), this.session.getHostPort(), this.logger, this.session.getProfile().getCodePage());
                        text = this.session.translateKeys(text);
                        return text;
                    }
                }
            }
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in reformatLookupHotSpot: " + e);
            return "";
        }
    }
}
