package com.midaro;

import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.event.VTCLPSListener;
import java.util.ArrayList;

public final class ScreenRecognizer implements VTCLPSListener
{
    private int scrollOffset;
    private int columnSpan;
    private TalteLorLogger logger;
    private EspLinkSession session;
    private boolean forceRefresh = false;
    private int gotoCount = 0;
    private int cursorRow = 0;
    private boolean inRecognition = false;
    private boolean emptyScreen = false;
    private boolean bufferEnabled = false;
    private boolean blinking = false;
    private boolean alternateScreen = false;
    private boolean forcedRecognition;
    /**
     * attributeChar and colorAttr hold the last emitted values. Markers are written only when a
     * cell's value differs.
     */
    private char attributeChar = (char) 0x80;
    private char defaultAttr = (char) 8;
    private char colorAttr = (char) 0x80;
    private int lastCursorPos = 0;
    private int lastFieldIndex = -1;
    private EspLinkDevice config;
    private boolean echoMode = false;
    private boolean formatting = false;
    private static final char MARKER_ESCAPE = (char) 0xF9; // precedes a color attribute in the output stream
    private boolean colorEnabled = false;
    /**
     * Each mask is paired with the value its masked bits must equal. With the defaults, each test
     * means "bit set".
     */
    protected int boldMask = 0x01;
    protected int boldFlag = 0x01;
    protected int flagNumeric = 0x02;
    protected int rowSpacing = 2;
    protected int flagAlpha = 0x04;
    protected int colSpacing = 4;
    protected int blinkMask = 0x08;
    protected int blinkFlag = 0x08;
    protected int hiddenMask = 0x80;
    protected int hiddenFlag = 0x80;
    /**
     * 0xFF means no override. Any other value replaces the per-cell color.
     */
    private char nullChar = (char) 0xFF;
    private boolean dirtyFlag = false;
    private boolean screenChanged = false;
    private boolean attrPending = false;
    private boolean colorPending = false;
    private boolean flagO2 = false;
    private int blankRun = 0;
    private int autoResponseCount = 0;
    private boolean flagIf = false;
    private boolean cursorOn = false;
    private ScreenRecognizer2 recognizer = new ScreenRecognizer2(this.logger, this);
    private ScreenRecognizer2.ScreenReformat activeField = null;
    private boolean recognitionEnabled = true;
    private boolean autoRefresh = true;
    private boolean busy = false;
    private boolean oiaSkipped = false;
    private boolean flagD = false;
    private boolean autoscroll = true;
    private int buttonCount = 0;
    ArrayList buttons;
    ArrayList fieldList;
    private ScreenRecognizer2.ScreenReformat.ScreenRefresh activeField2;
    private boolean cleared = false;
    private int bufferScale = 99999;
    private int bufferSize = 0;


    /**
     * Builds the output sequence for one screen cell, adding attribute, color and double-byte markers as needed.
     */
    private char[] formatCharacter(char[] symbol,
                                   char[] screenAttrs,
                                   char[] hostSanitized,
                                   char[] screenAttrs2,
                                   int i,
                                   boolean flagFieldAtt,
                                   boolean flagNull,
                                   boolean flagNonBlankField)
    {
        // The single blank is what is returned if an exception is thrown before result is rebuilt,
        // because the return sits in finally.
        char[] s = new char[1];
        s[0] = ' ';
        char[] result = new char[1];
        result[0] = ' ';
        int isstart = 0;
        // 0xFF in mask and attr means "no change to emit". Every later step tests for it.
        char mask = (char) 0xFF;
        char attr = (char) 0xFF;
        try
        {
            boolean n1 = session.isDoubleByteEnabled();
            boolean n2 = session.isWideCharEnabled();
            char theChar = ' ';
            int firstByte = 0;
            // In insert mode the low nibble collects alpha +1, reverse +2, bold +4 and blink +8.
            // For example, alpha and bold give 0xF5. Outside insert mode it stays 0xF0.
            char currentColor = (char) 0xf0;

            if (flagNonBlankField)
            {
                theChar = symbol[i];
                char colorA = hostSanitized[i];

                // A nullChar other than 0xFF overrides the per-cell color from hostSanitized. In
                // both branches mask changes only when the value differs from attributeChar, so an
                // unchanged attribute produces no marker.
                if (nullChar != (char) 0xFF)
                {
                    if (attributeChar != nullChar)
                    {
                        mask = nullChar;
                    }
                }
                else if (colorA != attributeChar)
                {
                    mask = colorA;
                }

                // With the defaults (flagNumeric 0x02, rowSpacing 2), isstart is 1 exactly when
                // bit 0x02 is set. The protected fields can change that test.
                isstart = (((byte) screenAttrs[i] & flagNumeric) == rowSpacing) ? 1 : 0;

                // Type 1 is treated as the first half of a double-byte character, 2 as the second
                // half, 3 and 4 as blanks, 0 as a normal character.
                firstByte = getCharFieldType(screenAttrs2, i);

                if ((firstByte == 3) ||
                        (firstByte == 4))
                {
                    theChar = ' ';
                }

                // A blank cell with the blink bit is drawn as '_' so an empty field is visible.
                // The hidden check comes after it, so a hidden cell stays blank even then.
                if (!isInsertMode() && theChar == ' ' && ((byte) screenAttrs[i] & blinkMask) == blinkMask)
                {
                    theChar = '_'; //show blank field
                }

                if (((byte) screenAttrs[i] & hiddenMask) == hiddenMask)
                {
                    theChar = ' ';
                }

                if (isInsertMode())
                {
                    boolean alpha = ((byte) screenAttrs[i] & flagAlpha) == colSpacing;
                    boolean reverse = false;
                    boolean blink = ((byte) screenAttrs[i] & blinkMask) == blinkFlag;
                    boolean bold = ((byte) screenAttrs[i] & boldMask) == boldFlag;
                    if (alpha)
                    {
                        currentColor++;
                    }
                    if (reverse)
                    {
                        currentColor += 2;
                    }
                    if (bold)
                    {
                        currentColor += 4;
                    }
                    if (blink)
                    {
                        currentColor += 8;
                    }
                }
            }
            else if (attributeChar != defaultAttr)
            {
                mask = defaultAttr;
            }

            result[0] = theChar;

            // Without double-byte support, each half becomes a one-char placeholder ('D' or 'B'),
            // so every cell still yields exactly one output character.
            if (!n1)
            {
                if (firstByte == 1)
                {
                    theChar = 'D';
                }
                else if (firstByte == 2)
                {
                    theChar = 'B';
                }
                result[0] = theChar;
            }
            else if (firstByte == 1)
            {
                theChar = extractByteOfWord(theChar, 1);
                if (!attrPending)
                {
                    if (flagNull)
                    {
                        result[0] = ' ';
                    }
                    else
                    {
                        attrPending = true;
                        if (colorPending)
                        {
                            colorPending = false;
                            result = new char[]{(char) 0xfc, (char) 0xfd, theChar};
                        }
                        else
                        {
                            result = new char[]{(char) 0xfd, theChar};
                        }
                    }
                }
                else if (flagNull)
                {
                    result = new char[]{(char) 0xfc, ' ', (char) 0xfd};
                }
                else
                {
                    result[0] = theChar;
                }
            }
            else if (firstByte == 2)
            {
                if (!attrPending)
                {
                    result[0] = ' ';
                }
                else if (flagFieldAtt)
                {
                    result = new char[]{(char) 0xfc, ' ', (char) 0xfd};
                }
                else
                {
                    result[0] = extractByteOfWord(theChar, 2);
                }
            }
            else if (((firstByte == 0) ||
                    (firstByte == 4) ||
                    (firstByte == 3)) && attrPending)
            {
                attrPending = false;
                result = new char[]{(char) 0xfc, theChar};
            }

            // Characters at or above 0xF9 overlap the marker range. Without wide-char support,
            // values of 0x100 and up become 'U'. With it, the character is sent as two halves
            // inside a 0xFA run, opened once. A value below 0x100 gets a zero high half.
            if (firstByte == 0)
            {
                if (theChar >= (char) 0xF9)
                {
                    if (!n2)
                    {
                        if (theChar >= (char) 0x100)
                        {
                            result[0] = 'U'; //placeholder for a character that cannot be shown
                        }
                    }
                    else
                    {
                        char first = extractByteOfWord(theChar, 1);
                        char last = extractByteOfWord(theChar, 2);
                        if (theChar < (char) 0x100)
                        {
                            first = (char) 0x00;
                        }
                        if (!colorPending)
                        {
                            colorPending = true;
                            result = new char[]{(char) 0xfa, first, last};
                        }
                        else
                        {
                            result = new char[]{first, last};
                        }
                    }
                }
                else if (colorPending)
                {
                    colorPending = false;
                    result = new char[]{(char) 0xfc, theChar};
                }
            }

            // c1 is the cell before any attribute or color prefix. Each encoder below starts from
            // this base, so prefixes are chosen, never stacked on one another.
            char[] c1 = (char[]) result.clone();

            // attr is set only when the color differs from the last emitted colorAttr. colorAttr
            // is updated only in insert mode, so a repeated color adds no marker.
            if (currentColor != colorAttr)
            {
                attr = currentColor;
            }

            boolean specColor = false;
            boolean spec = false;

            if (isInsertMode() && attr != (char) 0xFF)
            {
                colorAttr = attr;
                specColor = true;
            }

            // attributeChar keeps the unswapped value after encoding. The swap applies only to the
            // emitted marker, so the next cell compares against the real attribute.
            if (isOverwriteMode() && mask != (char) 0xFF)
            {
                attributeChar = mask;
                char attrSwap = attributeChar;
                if (forcedRecognition)
                {
                    attributeChar = swapNibbles(attributeChar);
                }
                result = encodeCellHighlight(c1, specColor);
                attributeChar = attrSwap;
                spec = true;
            }

            // forcedRecognition carries the isstart state from one cell to the next, so cells must
            // be formatted in screen order. Entering a run emits the nibble-swapped attribute, or
            // ESC[7m (reverse video). Leaving it emits the plain attribute, or ESC[0m (reset).
            if (isstart != 0 && !forcedRecognition)
            {
                if (isOverwriteMode())
                {
                    char attrSwap = attributeChar;
                    attributeChar = swapNibbles(attributeChar);
                    result = encodeCellHighlight(c1, specColor);
                    attributeChar = attrSwap;
                }
                else
                {
                    result = encodeCellColored('7', c1, specColor);
                }
                forcedRecognition = true;
                spec = true;
            }
            else if (isstart == 0 && forcedRecognition)
            {
                if (isOverwriteMode())
                {
                    result = encodeCellHighlight(c1, specColor);
                }
                else
                {
                    result = encodeCellColored('0', c1, specColor);
                }
                forcedRecognition = false;
                spec = true;
            }
            // Only the color changed, so just the color marker is added.
            if (specColor && !spec) //if the color changed, but did not change the formatting
            {
                result = encodeCell(c1);
            }
        }
        catch (Exception e)
        {
            logger.system_out_write("TalteLorVTACLPSEvents Exception in getScreenCharacter: " + e);
        }
        finally
        {
            // The blank-run count runs in finally, so it sees every cell, even one whose
            // formatting threw. A single blank extends the run. A multi-char result ending in a
            // blank restarts it at 1. Anything else resets it to 0. From the third consecutive
            // blank on, each cell adds one to autoResponseCount: four blanks in a row add 2.
            if (isFormatting())
            {
                if ((result.length == 1) &&
                        (result[0] == ' '))
                {
                    blankRun++;
                }
                else if ((result.length > 1) &&
                        (result[result.length - 1] == ' '))
                {
                    blankRun = 1;
                }
                else
                {
                    blankRun = 0;
                }
                if (blankRun > 2)
                {
                    autoResponseCount++;
                }
            }
            return result;
        }
    }

    /**
     * Puts MARKER_ESCAPE and colorAttr in front of the cell text. A leading 0xFD or 0xFA opener
     * stays after the color, so the color applies before the run starts. Any other leading
     * character (such as a 0xFC closer) stays in front of the color.
     */
    private char[] encodeCell(char[] s)
    {
        /*
         * Inserts the color marker and the current color attribute in front of the displayed character,
         * after a leading shift marker if there is one.
         */

        switch (s.length)
        {
            case 1:
                char[] s1 = new char[3];
                s1[0] = MARKER_ESCAPE;
                s1[1] = colorAttr;
                s1[2] = s[0];
                s = s1;
                break;
            case 2:
                if ((s[0] == (char) 0xFD) || (s[0] == (char) 0xFA))
                {
                    char[] s2 = new char[4];
                    s2[0] = MARKER_ESCAPE;
                    s2[1] = colorAttr;
                    s2[2] = s[0];
                    s2[3] = s[1];

                    s = s2;
                }
                else
                {
                    // A two-char cell that does not begin with an opener is a double-byte pair
                    // while a run is open. The run is closed with 0xFC, the color is emitted, and
                    // the same opener is written again, so the pair is still read as one
                    // character.
                    String esc = "";
                    if (colorPending)
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xf9;
                        esc += "" + colorAttr;
                        esc += "" + (char) 0xfa;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else if (attrPending)
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xf9;
                        esc += "" + colorAttr;
                        esc += "" + (char) 0xfd;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0xf9;
                        esc += "" + colorAttr;
                        esc += "" + s[1];
                    }

                    char[] s2 = new char[esc.length()];
                    for (int z = 0; z < esc.length(); z++)
                    {
                        s2[z] = (char) esc.charAt(z);
                    }
                    s = s2;
                }
                break; //end case 2
            // A three-char cell is either a 0xFA run with both halves, or a closer followed by
            // more text. Only the 0xFA case takes the color in front.
            default:
                if (s[0] == (char) 0xFA)
                {
                    char[] s2 = new char[5];
                    s2[0] = MARKER_ESCAPE;
                    s2[1] = colorAttr;
                    s2[2] = s[0];
                    s2[3] = s[1];
                    s2[4] = s[2];
                    s = s2;
                }
                else
                {
                    String esc = "" + s[0];
                    esc += MARKER_ESCAPE;
                    esc += "" + colorAttr;
                    esc += "" + s[1];
                    esc += "" + s[2];
                    char[] s2 = new char[esc.length()];
                    for (int z = 0; z < esc.length(); z++)
                    {
                        s2[z] = (char) esc.charAt(z);
                    }
                    s = s2;
                }
        } //end switch
        return s;
    }

    /**
     * Prefixes the cell with the highlight marker (0xFB) and the attribute character,
     * optionally followed by the color marker and the current color attribute.
     *
     * @param s
     * @return
     */
    private char[] encodeCellHighlight(char[] s, boolean flagNewColor)
    {
        String esc;
        switch (s.length)
        {
            case 1:
                if (flagNewColor)
                {
                    esc = "" + (char) 0xfb;
                    esc += "" + attributeChar;
                    esc += "" + MARKER_ESCAPE;
                    esc += "" + colorAttr;
                    esc += "" + s[0];
                }
                else
                {
                    esc = "" + (char) 0xfb;
                    esc += "" + attributeChar;
                    esc += "" + s[0];
                }
                break;
            case 2:
                if ((s[0] == (char) 0xFD) || (s[0] == (char) 0xFA))
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                }
                else if (colorPending)
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + (char) 0xfa;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + (char) 0xfa;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                }
                else if (attrPending)
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + (char) 0xfd;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + (char) 0xfd;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                }
                else
                {
                    if (flagNewColor)
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + s[1];
                    }
                }
                break;
            default:
                if (s[0] == (char) 0xFA)
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[0];
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                    else
                    {
                        esc = "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + s[0];
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                }
                else
                {
                    if (flagNewColor)
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                    else
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                }
        }
        char[] s2 = new char[esc.length()];
        for (int z = 0; z < esc.length(); z++)
        {
            s2[z] = (char) esc.charAt(z);
        }
        s = s2;
        return s;
    }

    /**
     * Prefixes the cell with the ANSI sequence ESC [ c m, optionally followed by the color marker
     * and the current color attribute.
     *
     * @param s
     * @return
     */
    private char[] encodeCellColored(char c, char[] s, boolean flagNewColor)
    {
        String esc;
        switch (s.length)
        {
            case 1:
                if (flagNewColor)
                {
                    esc = "" + (char) 0x1B; //escape
                    esc += "" + (char) 0x5B; //[
                    esc += "" + c; //color formatting
                    esc += "" + (char) 0x6D; //m
                    esc += "" + MARKER_ESCAPE;
                    esc += "" + colorAttr;
                    esc += "" + s[0];
                }
                else
                {
                    esc = "" + (char) 0x1B; //escape
                    esc += "" + (char) 0x5B; //[
                    esc += "" + c; //color formatting
                    esc += "" + (char) 0x6D; //m
                    esc += "" + s[0];
                }
                break;
            case 2:
                if ((s[0] == (char) 0xFD) || (s[0] == (char) 0xFA))
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color
                        esc += "" + (char) 0x6D; //m
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color
                        esc += "" + (char) 0x6D; //m
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                }
                else
                {
                    if (flagNewColor)
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + s[1];
                    }
                }
                break;
            default:
                if ((s[0] == (char) 0xFD) || (s[0] == (char) 0xFA))
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[0];
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                    else
                    {
                        esc = "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + s[0];
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                }
                else
                {
                    if (flagNewColor)
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                    else
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                }
        }
        char[] s2 = new char[esc.length()];
        for (int z = 0; z < esc.length(); z++)
        {
            s2[z] = (char) esc.charAt(z);
        }
        s = s2;
        return s;
    }

    protected EspLinkDevice getScreenModel()
    {
        return config;
    }

    private int getGotoCount()
    {
        return gotoCount;
    }

    private int getCursorRow()
    {
        return cursorRow;
    }

    public int getLength()
    {
        return columnSpan;
    }

    public boolean isInsertMode()
    {
        return formatting;
    }

    public boolean isOverwriteMode()
    {
        return echoMode;
    }

    public boolean isScrollEnabled()
    {
        return alternateScreen;
    }

    public boolean isBlinking()
    {
        return blinking;
    }

    private boolean isEchoOn()
    {
        return screenChanged;
    }

    /**
     * The ESPWIN32 and SLADMIN client types always get false, whatever recognitionEnabled holds.
     */
    private boolean isNonTerminalMode()
    {
        boolean result = recognitionEnabled;
        if (session.hasClientType())
        {
            if ((session.getClientType().equals("ESPWIN32")) || (session.getClientType().equals("SLADMIN")))
            {
                result = false;
            }
        }
        return result;
    }

    private boolean isFormatting()
    {
        return flagO2;
    }

    protected boolean isLocked()
    {
        return flagIf;
    }

    public boolean isRepeatEnabled()
    {
        return inRecognition;
    }

    /**
     * A configured session decides. Otherwise a session with a client type is refused, and one
     * with neither is allowed.
     */
    private boolean isEditAllowed()
    {
        boolean flag = true;
        if (session.isConfigured())
        {
            flag = session.allowsEdit();
        }
        else if (session.hasClientType())
        {
            flag = false;
        }
        return flag;
    }

    private boolean isWrapping()
    {
        return emptyScreen;
    }

    /**
     * Same rule as isEditAllowed, using the print permission.
     */
    protected boolean isPrintAllowed()
    {
        boolean flag = true;
        if (session.isConfigured())
        {
            flag = session.allowsPrint();
        }
        else if (session.hasClientType())
        {
            flag = false;
        }
        return flag;
    }

    public boolean isDirty()
    {
        return dirtyFlag;
    }

    private boolean isReadOnly()
    {
        return cursorOn;
    }

    protected boolean isStarted()
    {
        return oiaSkipped;
    }

    private boolean isSuspended()
    {
        return bufferEnabled;
    }

    protected boolean hasActiveField()
    {
        boolean flag = false;
        if (null != activeField)
        {
            flag = true;
        }
        return flag;
    }

    /**
     * Returns the first field whose inclusive start..end range contains physicalState. Returns
     * null for an empty list or no match. An exception is logged and also yields null, because the
     * return sits in finally.
     */
    protected ScreenRecognizer2.ScreenReformat.ScreenInputField findFieldAtPosition(VTCLPS stream,
                                                                                    ArrayList inputFieldsList,
                                                                                    int physicalState)
    {

        ScreenRecognizer2.ScreenReformat.ScreenInputField result = null;
        try
        {
            if (inputFieldsList.size() > 0)
            {
                for (int x = 0; x < inputFieldsList.size(); x++)
                {
                    int lowerLeftCol = ((ScreenRecognizer2.ScreenReformat.ScreenInputField) inputFieldsList.get(x)).getStartPosition();
                    int upperLeftCol = ((ScreenRecognizer2.ScreenReformat.ScreenInputField) inputFieldsList.get(x)).getEndPosition();

                    if ((physicalState >= lowerLeftCol) && (physicalState <= upperLeftCol))
                    {
                        result = (ScreenRecognizer2.ScreenReformat.ScreenInputField) inputFieldsList.get(x);
                        return result;
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.system_out_write("Acmeterm Exception in isReformattedFieldAtPosition: " + e);
        }
        finally
        {
            return result;
        }
    }

    public boolean isCursorVisible()
    {
        return autoRefresh;
    }

    /**
     * Pending if a refresh was forced or the recognizer still has a positive timeout.
     */
    private boolean hasPendingUpdates()
    {
        if ((true == forceRefresh) ||
                (recognizer.getTimeout() > 0))
        {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while a reformatted field is active. The visible count is capped first, so the
     * upper limit is never negative.
     */
    public void scrollRight(int amount)
    {
        if (hasActiveField())
        {
            return;
        }

        int visible = config.getVisibleRowCount();
        if (visible > getRowCount())
        {
            visible = getRowCount();
        }

        int colOffset = getColOffset() + amount;

        if (colOffset > (getRowCount() - visible))
        {
            colOffset = getRowCount() - visible;
        }

        setColumnOffset(colOffset);
    } //end scrollRight

    /**
     * With a reformatted field active, scrolling pages through that view instead of moving the
     * offset. The offset never goes below 0.
     */
    public void scrollUp(int amount)
    {
        if (hasActiveField())
        {
            nextReformattedPage(true);
            return;
        }

        int rowOffset = getRowOffset() - amount;
        if (rowOffset < 0)
        {
            rowOffset = 0;
        }
        setRowOffset(rowOffset);
    }

    public void scrollDown(int amount)
    {
        if (hasActiveField())
        {
            nextReformattedPage(false);
            return;
        }

        // visible is capped at getLength(), so the upper limit getLength() - visible is never
        // negative.
        int visible = config.getVisibleColumnCount();
        if (visible > getLength())
        {
            visible = getLength();
        }

        int rowOffset = getRowOffset() + amount;
        if (rowOffset > (getLength() - visible))
        {
            rowOffset = getLength() - visible;
        }
        setRowOffset(rowOffset);
    }

    /**
     * Ignored while a reformatted field is active. The offset is clamped at 0.
     */
    public void scrollLeft(int amount)
    {
        if (hasActiveField())
        {
            return;
        }

        int colOffset = getColOffset() - amount;
        if (colOffset < 0)
        {
            colOffset = 0;
        }

        setColumnOffset(colOffset);
    }

    /*
     * Finds input-like fields in the visible window (runs of '_' or '*' in the text for modes 1 and 3,
     * runs of matching attribute bits for modes 2 and 4) and reports them to the session.
     */
    private void applyFieldHighlights(int startRow,
                                      int endRowOrDefaultValue,
                                      char[] screenCharArray,
                                      char[] screenAttrArray,
                                      int topRow,
                                      int leftCol,
                                      int height,
                                      int width,
                                      int screenHeight,
                                      int screenWidth,
                                      int cursorPos)
    {
        try
        {
            // Only an update covering rows 1 through getRowCount() clears fieldList. A partial
            // update appends to the existing list.
            boolean fullUpdate = (startRow == 1) && (endRowOrDefaultValue == getRowCount());

            // oldCount is taken before clearing, so a full update can tell whether fields were
            // shown before.
            int oldCount = fieldList.size();

            if (fullUpdate)
            {
                fieldList.clear();
                fieldList.trimToSize();
            }

            ArrayList obsoleteList = new ArrayList<>();
            if (width > screenWidth)
            {
                width = screenWidth;
            }
            if (height > screenHeight)
            {
                height = screenHeight;
            }

            // start and end are offsets into the flat screen arrays. For topRow 2, leftCol 5,
            // screenWidth 80 and height 10: start 165, end 965.
            int start = (topRow * screenWidth) + leftCol;
            int end = start + (height * screenWidth);

            if ((1 == buttonCount) || (3 == buttonCount))
            {
                int delim = 95; //(_)
                if (3 == buttonCount)
                {
                    delim = 42; //(*)
                }

                String[] myStrings = new String[height];
                int index = 0;
                for (int i = start; i < end; i = i + screenWidth)
                {
                    myStrings[index++] = new String(screenCharArray, i, width);
                }
                for (int j = 0; j < height; j++)
                {
                    // Row numbers are one-based, so j + 1 + topRow is the screen row compared
                    // against the inclusive startRow..endRowOrDefaultValue range.
                    if (((j + 1 + topRow) >= startRow) &&
                            ((j + 1 + topRow) <= endRowOrDefaultValue))
                    {
                        int y = myStrings[j].indexOf(delim);
                        while (y >= 0)
                        {
                            // startIdx is the one-based column of the first delimiter, so
                            // text_start is one past its zero-based offset. The zero-based offset
                            // is passed as text_start - 1.
                            int startIdx = y + 1;
                            int row = j + 1;
                            int text_start = ((topRow + row - 1) * screenWidth) + leftCol + startIdx;
                            int last = 1;
                            // last counts the run of identical delimiters. In "ab___c", y is 2,
                            // startIdx 3, last 3, and the next search starts at column 6.
                            while ((++y < width) &&
                                    (myStrings[j].charAt(y) == delim))
                            {
                                last++;
                            }

                            // cursor stays 0 unless cursorPos falls within the field's range.
                            // Otherwise it is cursorPos minus text_start plus one.
                            int cursor = 0;
                            if ((cursorPos >= text_start) && (cursorPos <= text_start + last))
                            {
                                cursor = cursorPos - text_start + 1;
                            }

                            EspLinkSession.ScreenField field = session.createScreenField(
                                    startIdx - leftCol,
                                    row - topRow,
                                    last,
                                    1,
                                    text_start,
                                    text_start - 1,
                                    cursor,
                                    false,
                                    StringUtil.repeat((char) delim, last),
                                    "",
                                    "");
                            fieldList.add(field);
                            obsoleteList.add(field);
                            //now we know the length of the field so we can skip to the next match
                            y = -1;
                            int x = startIdx + last;

                            if (x < width)
                            {
                                y = myStrings[j].indexOf(delim, x);
                            }
                        } //end while
                    }
                } //for each row
            }

            // Modes 2 and 4 find runs of cells whose attribute bits match: the blink bits in mode
            // 2, the isstart bits in mode 4.
            if ((2 == buttonCount) || (4 == buttonCount))
            {
                int mask1 = blinkMask;
                int attr1 = blinkFlag;

                if (4 == buttonCount)
                {
                    mask1 = flagNumeric;
                    attr1 = rowSpacing;
                }

                char[][] myfields = new char[height][width];
                int index = 0;
                for (int i = start; i < end; i = i + screenWidth)
                {
                    // Copies the visible window one row at a time, width cells each.
                    System.arraycopy(screenAttrArray, i, myfields[index++], 0, width);
                }

                for (int j = 0; j < height; j++)
                {
                    if (((j + topRow + 1) >= startRow) &&
                            ((j + topRow + 1) <= endRowOrDefaultValue))
                    {
                        int y = indexOfMasked(myfields[j], 0, mask1, attr1);
                        while (y >= 0)
                        {
                            int startIdx = y;
                            // Here text_start is the zero-based offset of the first matching cell.
                            // It is used both as the position and to copy the field text.
                            int text_start = ((topRow + j) * screenWidth) + leftCol + startIdx;
                            int last = 1;
                            while ((++y < width) &&
                                    (((byte) myfields[j][y] & mask1) == attr1))
                            {
                                last++;
                            }
                            String fieldString = new String(screenCharArray, text_start, last);

                            int cursor = 0;
                            if ((cursorPos >= text_start) && (cursorPos <= text_start + last))
                            {
                                // In this mode the cursor offset is zero-based from the field
                                // start.
                                cursor = cursorPos - text_start;
                            }

                            EspLinkSession.ScreenField field = session.createScreenField(
                                    startIdx - leftCol + 1,
                                    j - topRow + 1,
                                    last,
                                    1,
                                    text_start,
                                    text_start,
                                    cursor,
                                    false,
                                    fieldString,
                                    "",
                                    "");
                            fieldList.add(field);
                            obsoleteList.add(field);

                            //now we know the length of the field so we can skip to the next match
                            y = -1;
                            int x = startIdx + last;

                            if (x < width)
                            {
                                y = indexOfMasked(myfields[j], x, mask1, attr1);
                            }
                        } //end while
                    }
                } //for each row
            }

            // fieldList can be empty here only after a full update, since a partial update keeps
            // the old entries. When fields existed before and none remain, one entry with the flag
            // set is sent so the session drops them.
            if (fieldList.size() == 0) //no fields found
            {
                if (oldCount > 0)
                {
                    obsoleteList.add(session.createScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
                }
            }

            if (obsoleteList.size() > 0)
            {
                // The second argument is true for a partial update.
                session.updateScreenFields(obsoleteList, (false == fullUpdate));
            }
        }
        catch (Exception e)
        {
            logger.system_out_write("EspLinkPSEvents: processGUIFieldsVT() Exception: " + e);
        }
    }

    /**
     * Returns the first position at or after index whose low eight bits, masked, equal value.
     * Returns -1 when index is past the end or nothing matches.
     */
    private int indexOfMasked(char[] symbol, int index, int mask, int value)
    {
        if (index >= symbol.length)
        {
            return -1;
        }
        for (int y = index; y < symbol.length; y++)
        {
            // The byte cast keeps only the low eight bits of the char.
            int tracker = ((byte) symbol[y] & mask);
            if (tracker == value)
            {
                return y;
            }
        }
        return -1;
    }

}
