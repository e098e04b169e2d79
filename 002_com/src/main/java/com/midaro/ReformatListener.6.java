package com.midaro;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLField;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLInputFieldAttribute;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import com.ibm.eNetwork.ECL.vt.DSVT;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReformatListener implements ECLPSListener
{
    // Class member data
    private TalteLorLogger logger;
    private EspLinkDevice alarmConfig;
    private DeviceSession session;
    private ECLPS eclPs;
    private int retryCount = 0;
    private String messageText = "";
    private boolean busy2 = false;
    private int delimiterPos = -1;
    private int screenSize;
    private String terminalType = "";
 
    protected int columns = 64;

    private char defaultChar = (char)255;
    private char[] previousScreen = new char[0];

    private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(this.logger, this);
    private boolean screenDirty = false;
   
    private DSVT dataStream = null;
    ArrayList buttonList;
    ArrayList changedFields;
    ArrayList pendingFields;
    
    /**
     * 99999 is the idle value. processScreenBufferUpdate3 compares apiCallCount against it and
     * sends nothing while the call count is smaller.
     */
    private int bufferState = 99999;
    private int apiCallCount = 0;
    
    /**
     * Builds tap spots for the viewport rows that fall inside the 1-based row range
     * fromPos..toPos. Modifiers match by text or regex when no delimiters are configured;
     * otherwise they match whole tokens. When the range runs from row 1 to getEmulationType(), the
     * list is rebuilt and sent with a false second argument.
     */
    protected void processGUITapSpots2(int fromPos, int toPos, char[] screen, ECLFieldList eclFields, int startPos, int startColumn, int displayRows, int displayCols, int totalRows, int totalCols)
    {
        try
        {
            String delimters = session.getTerminal().getTapSpotModifiers().getDelimiters();
            boolean redrawTapSpots = (fromPos == 1 && toPos == this.getEmulationType());
            ArrayList xTapSpotAdds = new ArrayList();
            
            // Size taken before any clearing so the check near the end can tell that tap spots
            // existed before this pass.
            int listSize = this.buttonList.size();
            
            if (redrawTapSpots)
            {
                this.buttonList.clear();
                this.buttonList.trimToSize();
            }
               
            // Clamped so the viewport never reads past a screen row or past the last row.
            if (displayCols > totalCols)
                displayCols = totalCols;
              
            if (displayRows > totalRows)
                displayRows = totalRows;
            
            // startPos is a 0-based row index. For example, startPos 2, 80 columns and startColumn
            // 5 give 165; with 3 display rows, lastPos is 165 + 240 = 405.
            int newStartPos = (startPos * totalCols) + startColumn;
            int lastPos = newStartPos + (displayRows * totalCols);
            
            String[] rows = new String[displayRows];
            int i = 0;
            for (int op = newStartPos; op < lastPos; op += totalCols)
            {
                // If the screen array is shorter than the viewport, this throws. The outer catch
                // then ends the whole pass without sending anything.
                rows[i] = new String(screen ,op ,displayCols);
                i++;
            }
           
            for (int op = 0; op < rows.length; op++)
            {
                // fromPos and toPos are 1-based absolute rows, so the viewport row index is
                // shifted by startPos + 1.
                if (op + startPos + 1 < fromPos || op + startPos + 1 > toPos)
                    continue;
                if (rows[op].trim().length() > 0)
                {
                    String rowData = rows[op];    
                    if (delimters.length() == 0) // Tap text highlighting
                    { 
                        String actionTemp = "";
                        int row = op + startPos + 1; // Use absolute row value while checking the row_begin/row_end fields of the modifiers.
                        for (int index = 0; index < session.getTerminal().getTapSpotModifiers().getCount(); index++)
                        {
                            int rowBegin = session.getTerminal().getTapSpotModifiers().getRowBegin(index);
                            int rowEnd = session.getTerminal().getTapSpotModifiers().getRowEnd(index);
                            // A modifier with both row bounds at 0 applies to every row.
                            if ((rowBegin == 0 && rowEnd == 0) || (row >= rowBegin && row <= rowEnd))
                            {
                                String key = session.getTerminal().getTapSpotModifiers().getKey(index);
                                String value = session.getTerminal().getTapSpotModifiers().getAction(index);
                                
                                if (key.startsWith("[regex]"))
                                {
                                    try
                                    {
                                        actionTemp = session.getTerminal().getTapSpotModifiers().getDescription(index);
                                        String rgb = "";
                                        // A leading "[rgb ...]" tag is removed from the
                                        // description and later prefixed to the caption.
                                        if (actionTemp.startsWith("[rgb "))
                                        {
                                            int idx2 = actionTemp.indexOf(']', 5);
                                            if (idx2 < actionTemp.length())
                                            {
                                                rgb = actionTemp.substring(0, idx2 + 1);
                                                actionTemp = actionTemp.substring(idx2 + 1);
                                            }
                                        }
                                        
                                        String entireMatch = "";
                                        int caption_offset = 0;
                                        int caption_length = 0;

                                        // 11 is the length of the shortest tag, "[caption N]".
                                        if (actionTemp.length() >= 11) 
                                        {
                                            if (actionTemp.startsWith("[caption ")) 
                                            {
                                                try 
                                                {
                                                    int idx2 = actionTemp.indexOf(']');
                                                    if (idx2 >= 0) 
                                                    { 
                                                        // The tag is either "[caption offset,length]" or
                                                        // "[caption length]"; for example "[caption -3,10]"
                                                        // gives offset -3 and length 10. If parsing fails,
                                                        // caption_length becomes 0 and the tag text stays in
                                                        // the description.
                                                        String[] s = actionTemp.substring(9, idx2).split(",");
                                                        if (s.length == 2) 
                                                        {
                                                            caption_offset = Integer.parseInt(s[0].trim());
                                                            caption_length = Integer.parseInt(s[1].trim());
                                                        } 
                                                        else 
                                                        {
                                                            caption_length = Integer.parseInt(actionTemp.substring(9, idx2));
                                                        }
                                                        actionTemp = actionTemp.substring(idx2 + 1); 
                                                    }
                                                } 
                                                catch (Exception ee) 
                                                {
                                                    caption_length = 0;
                                                }
                                            }
                                        }

                                        String regex = key.substring(7);
                                        rowData = rows[op];
                                        // An invalid pattern throws here. The catch below logs it
                                        // and moves on to the next modifier.
                                        Pattern pattern = Pattern.compile(regex);
                                        Matcher matchy = pattern.matcher(rowData); 
                                        
                                        
                                        while (matchy.find())
                                        {
                                            int regexLength = matchy.end() - matchy.start();
                                            int length;
                                            // Reset on every match because the previous match
                                            // overwrote key.
                                            key = actionTemp;
                                            value = session.getTerminal().getTapSpotModifiers().getAction(index);
                                            entireMatch = rows[op].substring(matchy.start(),matchy.end());
                                            // Group references in the action are resolved against
                                            // the matched text alone.
                                            value = pattern.matcher(entireMatch).replaceAll(value);
                                            // With a caption length but no description, the
                                            // caption is screen text starting at the match end
                                            // plus the offset. For example, end 10 and offset -4
                                            // start it at 6; a negative start is clamped to 0.
                                            if (caption_length > 0 && key.length() == 0) 
                                            {
                                                int start_pos = matchy.end() + caption_offset;
                                                length = caption_length;
                                                int lastPos2 = rowData.length();
                                                if (start_pos < 0) 
                                                {
                                                    logger.send_to_log("EspLinkPSEvents processGUITapSpots() Caption offset of " + caption_offset + " added to the match end position of " + matchy.end() + " is a negative value. Defaulting caption start to zero.");
                                                    start_pos = 0;
                                                }
                                                if ((start_pos + length - 1) <= lastPos2)
                                                {
                                                    key = rowData.substring(start_pos, start_pos + length - 1);
                                                    key = key.trim();
                                                }
                                               
                                                else 
                                                {
                                                    logger.send_to_log("EspLinkPSEvents processGUITapSpots() Caption end postion of " + (start_pos + length - 1) + " extends beyond the viewport width. Defaulting to viewport width.");
                                                    key = rowData.substring(start_pos, lastPos2).trim();
                                                    // When the caption runs past the row, the tap spot
                                                    // length is also cut so it ends at the row end.
                                                    if ((matchy.start() + length) > lastPos2) 
                                                    {
                                                        length = lastPos2 - matchy.start();
                                                    }
                                                }
                                            } 
                                            else 
                                            {
                                                // A description gets group references replaced. Its
                                                // length is the match length unless a caption length
                                                // overrides it.
                                                if (key.length() > 0)
                                                { 
                                                    key = pattern.matcher(entireMatch).replaceAll(key);
                                                    length = regexLength;
                                                    if (caption_length > 0) 
                                                        length = caption_length;
                                                } 
                                                else 
                                                {
                                                    key = rows[op].substring(matchy.start(),matchy.end());
                                                    length = regexLength;
                                                }
                                            }
                                            // Order of substitution: variables first, then
                                            // template expansion, then the session substitutions.
                                            // Character mapping comes last, for the value at the
                                            // call below.
                                            key = EspUtility.processSubstitutions(this.expandTemplate(screenRecognizer.substituteVariables(key)), session.getDeviceName().trim(), session.getDeviceAddress(), session.getSessionName(), session.getHostName(), session.getUserId(), session.getTerminalId(), logger, session.getTerminal().getSubstitutionOptions(),true);
                                            key = session.mapCharacters(key);
                                            value = EspUtility.processSubstitutions(this.expandTemplate(screenRecognizer.substituteVariables(value)), session.getDeviceName().trim(), session.getDeviceAddress(), session.getSessionName(), session.getHostName(), session.getUserId(), session.getTerminalId(), logger, session.getTerminal().getSubstitutionOptions(),true);
                                            processGUITapSpotAddNoDelimiters2(length,
                                                                             session.mapCharacters(value),
                                                                             rgb + key,
                                                                             newStartPos,
                                                                             op,
                                                                             matchy.start(),
                                                                             totalCols,
                                                                             screen,
                                                                             eclFields,
                                                                             xTapSpotAdds);
                                        }
                                    }
                                    catch(Exception ee)
                                    {
                                        logger.system_out_write("EspLinkPSEvents processGUITapSpots() Regex Exception: " + ee);
                                    }
                                }
                                else
                                {
                                   // The search resumes one column later, so overlapping
                                   // occurrences each get a tap spot.
                                   int posTemp = rows[op].indexOf(key);
                                    
                                   while (posTemp >= 0)
                                   {
                                       actionTemp = session.getTerminal().getTapSpotModifiers().getDescription(index);
                                       if (actionTemp.length() == 0)
                                           actionTemp = key;
                                       
                                       processGUITapSpotAddNoDelimiters2(key.length(),
                                                                         session.getTerminal().getTapSpotModifiers().getAction(index),
                                                                         actionTemp,
                                                                         newStartPos,
                                                                         op,
                                                                         posTemp,
                                                                         totalCols,
                                                                         screen,
                                                                         eclFields,
                                                                         xTapSpotAdds);
                                       posTemp = rows[op].indexOf(key, posTemp + 1);
                                   }
                                }
                            }
                        }
                    }    
                    else // Tap tokens
                    {
                        // StringTokenizer returns no empty tokens, so runs of delimiters produce
                        // nothing.
                        StringTokenizer st = new StringTokenizer(rows[op],delimters);
                        
                        while (st.hasMoreTokens())
                        {
                            String keyX = st.nextToken();
                            int index = session.getTerminal().getTapSpotModifiers().indexOfKey(keyX);
                            if (index >= 0)
                            {
                                int row = op + startPos + 1; // Use absolute row value while checking the row_begin/row_end fields of the modifiers.
                                int rowBegin = session.getTerminal().getTapSpotModifiers().getRowBegin(index);
                                int rowEnd = session.getTerminal().getTapSpotModifiers().getRowEnd(index);
                                if ((rowBegin == 0 && rowEnd == 0) || (row >= rowBegin && row <= rowEnd))
                                {    
                                    String actionTemp = session.getTerminal().getTapSpotModifiers().getDescription(index);
                                    if (actionTemp.length() == 0)
                                        actionTemp = keyX;
                                    processGUITapSpotAdd2(rowData,
                                                         keyX,
                                                         session.getTerminal().getTapSpotModifiers().getAction(index),
                                                         actionTemp,
                                                         newStartPos,
                                                         lastPos,
                                                         op,
                                                         totalCols,
                                                         screen,
                                                         eclFields,
                                                         delimters,
                                                         xTapSpotAdds,
                                                         false);
                                }
                            }
                            else
                            {
                                // Numeric tokens without a modifier become tap-number spots.
                                // parseInt also accepts a leading sign, and values outside the int
                                // range are skipped.
                                if (session.getTerminal().isTapNumbersEnabled())
                                {
                                    try
                                    {
                                        Integer.parseInt(keyX);
                                        processGUITapSpotAdd2(rowData,
                                                             keyX,
                                                            "[tap_number]",
                                                             keyX,
                                                             newStartPos,
                                                             lastPos,
                                                             op,
                                                             totalCols,
                                                             screen,
                                                             eclFields,
                                                             delimters,
                                                             xTapSpotAdds,
                                                             true);
                                    }
                                    catch (Exception ex) {} // Fail silently if the token isn't a number.
                                }
                            }
                        }
                    }
                }
            }
            // Only reachable on a full redraw, since otherwise the list was not cleared and still
            // holds at least listSize entries. The all-zero tap spot tells the device to drop its
            // tap spots.
            if (this.buttonList.size() == 0 && listSize > 0)     // Clears tap spots if none are found.
                xTapSpotAdds.add(session.createTapSpot(0,0,0,0,"","",0));
                        
            if (xTapSpotAdds.size() > 0)
                session.sendTapSpots(xTapSpotAdds,!redrawTapSpots);
            
        }
        catch(Exception e){logger.system_out_write("EspLinkPSEvents processGUITapSpots() Exception: " + e);}
    }
    
    /**
     * Adds a tap spot for each occurrence of keyX in the row. Each side must be bounded by a
     * delimiter, unless startX or endX exempts that side, so text inside a longer token is not
     * tapped.
     */
    private void processGUITapSpotAdd2(String rowData, String keyX, String act, String keyDescription, int startPos, int lastPos, int row, int totalCols, char[] screen, ECLFieldList eclFields, String delimter, ArrayList xTapSpotAdds, boolean isNumberKeypad)
    {
        int col = 0;
        int pos2 = -1;
        int xR = 0;
        int eR = 0;
        int sL = 0;
        boolean n2 = true;
        char actualStartDelimiter = 27;
        char actualEndDelimiter = 27;
        try
        {   
            do
            {
                pos2 = rowData.indexOf(keyX,col);
                if (pos2 >= 0)
                {
                   // col is both the next search start and the 1-based column given to
                   // createTapSpot.
                   col = pos2 + 1;
                   int length = keyX.length();
                   int offset = startPos + (totalCols * row) + pos2;
                   boolean startX = (offset == (totalCols * row));
                   boolean endX = (offset + length - 1 == (totalCols * row) + (totalCols - 1));

                    // Each character is read only when its side is not exempt, so the initial 27
                    // is never compared for an exempt side.
                    if(!startX)
                        actualStartDelimiter = screen[offset - 1];
                    if(!endX)
                        actualEndDelimiter = screen[offset + length];

                   if ((startX || delimter.indexOf(actualStartDelimiter) >= 0) && (endX || delimter.indexOf(actualEndDelimiter) >= 0)) // Check if tap spot exists in protected or a unprotected field.
                   {
                       n2 = true;   
                       // For other terminal types, a spot is rejected when its offset lies within
                       // a changed field, end position included. For 5250 and 3270, the ECL field
                       // attributes decide, and with no input field at the offset the spot is
                       // kept.
                       if (!this.terminalType.equals("5250") && !this.terminalType.equals("3270"))
                       {
                           if (this.changedFields.size() > 0)
                           {
                               for (int op2 = 0; op2 < this.changedFields.size(); op2++)
                               {
                                   DeviceSession.ScreenField sF = (DeviceSession.ScreenField) this.changedFields.get(op2);
                                   int begin_byte = sF.getStart();
                                   int end_byte = begin_byte + sF.getLength();
                                   if (offset >= begin_byte && offset <= end_byte)
                                   {
                                       n2 = false;
                                       break;
                                   }
                               }
                           }
                       }
                       else
                       {
                           ECLInputFieldAttribute eclInputField = session.getTerminal().getInputField(offset);

                           if (eclInputField != null) // Check for input field at start of tap spot
                           {
                               ECLField eclField = eclFields.FindField(offset);
                               if (eclField != null)
                                   n2 = eclField.isProtected(); // An attribute byte will have no corresponding ECLField. Instead the inputfield (which derives from the attribute byte) will indicate if it's protected.
                               else
                                   n2 = eclInputField.isENPTUIField();
                           }

                        }

                        if (n2 && isNumberKeypad)
                        {
                                        // Tap numbers above the configured maximum are rejected.
                                        // Only occurrences at 1-based column 2 are accepted.
                                        n2 = (Integer.parseInt(keyX) <= this.session.getTerminal().getMaxTapNumber());
                                        if (n2)
                                        {
                                                                n2=(col >= 2 && col <= 2);
                                                        }
                                }

                                if (n2)
                                {
                                        String act2 = act;
                                        if (isNumberKeypad)
                            act2 = "[mouse " + (row + 1) + "," + col + "]";
                        // "[hide]" blanks the text on the device instead of adding a tap spot; col
                        // - 1 returns to a 0-based column.
                        if (act2.equals("[hide]"))
                        {
                            this.session.writeText(col - 1, row,StringUtils.repeat(' ', length),1);
                        }    
                        else
                        {
                            // "[button_row]" in an action becomes the 1-based row.
                            act2 = act2.replace("[button_row]", Integer.toString(row + 1));
                            DeviceSession.TapSpot tapSpot = this.session.createTapSpot(col,row + 1,length,1,keyDescription,act2,0);
                            this.buttonList.add(tapSpot);
                            xTapSpotAdds.add(tapSpot);
                        }
                       }
                   }
                }
                
            }
            while (pos2 >= 0);
        }
        catch(Exception e){this.logger.system_out_write("EspLinkPSEvents processGUITapSpotAdd() Exception: " + e);}
    }
    
    /**
     * Adds one tap spot at a known 0-based column with no delimiter check. Field rules are the
     * same as in processGUITapSpotAdd2.
     */
    private void processGUITapSpotAddNoDelimiters2(int length, String action, String keyDescription, int startPos, int row, int posInRow, int totalCols, char[] screen, ECLFieldList eclFields, ArrayList xTapSpotAdds)
    {
        boolean startX = false;
        boolean endX = false;
        boolean n2 = true;
        
        try
        {
            int offset = startPos + (totalCols * row) + posInRow;
            if ((!this.terminalType.equals("5250") && !this.terminalType.equals("3270")))
            {
                int pos3 = this.changedFields.size();
                if (pos3 > 0)
                {
                    for (int op3 = 0; op3 < this.changedFields.size(); op3++)
                    {
                        DeviceSession.ScreenField sF = (DeviceSession.ScreenField) this.changedFields.get(op3);
                        int begin_byte = sF.getStart();
                        int end_byte = begin_byte + sF.getLength();
                        if (offset >= begin_byte && offset <= end_byte)
                        {
                            n2 = false;
                            break;
                        }
                    }
                }
            }
            else
            {
                ECLInputFieldAttribute eclInputField = this.session.getTerminal().getInputField(offset);

                if (eclInputField != null)
                {
                    ECLField eclField = eclFields.FindField(offset);
                    if (eclField != null)
                        n2 = eclField.isProtected(); // An attribute byte will have no corresponding ECLField. Instead the inputfield (which derives from the attribute byte) will indicate if it's protected.
                    else
                        n2 = eclInputField.isENPTUIField();
                }
            }

            if (n2)
            {    
               if (action.equals("[hide]"))
				   this.session.writeText(posInRow,row,StringUtils.repeat(' ', length),1);
               else
               {
                    String repStr = action.replace("[button_row]", Integer.toString(row + 1));
                    DeviceSession.TapSpot tapSpot = this.session.createTapSpot(posInRow + 1,row + 1,length,1,keyDescription,repStr,0);
                    this.buttonList.add(tapSpot);
                    xTapSpotAdds.add(tapSpot);
               }
            }
            else
                this.logger.send_to_log("EspLinkPSEvents processGUITapSpotAddNoDelimiters() found the spot exists in an input field.");
        }
        catch(Exception e){this.logger.system_out_write("EspLinkPSEvents processGUITapSpotAddNoDelimiters() Exception: " + e);}
    }

    /**
     * Detects a print screen by the start or continuation ID at the configured row and column.
     * Text runs from the capture offset up to the end ID, or up to the continuation ID, in which
     * case it is only accumulated. Returns true when the screen was handled as a print screen.
     */
    private boolean processPrinting2(ECLPS eclPS, char[] screen, int fromPos, int toPos)
    {
        int startPos = 0;
        int offset = 0;
        boolean detected = false;
        boolean startFound = false;
        int curPos = 0;
        boolean parsePrintStream = false;
        
        if (!this.isInteractive())
            return false;
        
        try 
        {
           // ConvertRowColToPos returns a 1-based position. Subtracting one gives the index into
           // the screen array.
           startPos = eclPS.ConvertRowColToPos(this.alarmConfig.getPrintStartRow(),this.alarmConfig.getPrintStartCol()) - 1;
        }
        catch ( Exception e )
        {
            this.logger.system_out_write("EspLinkPSEvents: processPrinting() could not ConvertRowColToPos(" + this.alarmConfig.getPrintStartRow() + ", " + this.alarmConfig.getPrintStartCol() + ")");
            return false;
        }

        String start = alarmConfig.getPrintStartId();
        String cont = alarmConfig.getPrintContinueId();
        String end = alarmConfig.getPrintEndId();

        String eRE = getModeCode(); // Used to pass the Justification mode of the print template temporarily.
        
        // "[NEXTROW]" is 9 characters. Because the start row is 1-based, startRow * cols is the
        // 0-based index of the first cell of the following row. For example, row 3 with 80 columns
        // gives 240, the start of row 4.
        if (start.endsWith("[NEXTROW]")) {
            start = start.substring(0, start.length() - 9);
            offset = alarmConfig.getPrintStartRow() * getCols();
        }
        else
        {
            // Otherwise capture begins right after the start ID. For example, startPos 159 and a
            // 3-character ID give 162.
            offset = startPos + start.length();
        }
        
        // A start ID at the very first cell is rejected, and the ID must fit before the end of the
        // screen.
        if (startPos > 0 && startPos < screen.length - start.length()) {
            String screenData = new String(screen);
            if (start.length() > 0)
                startFound = screenData.regionMatches(startPos,start,0,start.length()); 
            
            // A new start screen drops any data accumulated from earlier continuation screens.
            if (startFound)
            {
                // This is the start screen
                previousScreen = new char[0];
            }
            else if (cont.length() > 0)
            {
                // The continuation ID is checked at the same position. From here on, start holds
                // the continuation ID, so the range check and the log message use its length.
                start = cont;
                startFound = screenData.regionMatches(startPos,start,0,start.length());
            }
            
            if (startFound)
            {
                // The end ID is searched from the capture offset onward. If it is missing, a
                // continuation ID marks a screen that is only accumulated. If both are missing,
                // curPos stays negative and the missing end ID is logged.
                curPos = screenData.indexOf(end,offset);
                if (curPos < 0) 
                {
                    curPos = screenData.indexOf(cont,offset);
                    if (curPos >= 0)
                        parsePrintStream = true; // Only collect screen data because it may need to be sent as part of a print stream.
                }
                   
                if (curPos > startPos)
                {
                    this.logger.send_to_log("EspLinkPSEvents: processPrinting() Event Detected: From:" + fromPos + " To:" + toPos);
                    // The PS event must cover the whole start ID. Otherwise the screen counts as
                    // handled, but nothing is printed and accumulated data is dropped.
                    if (fromPos > startPos + 1 || toPos < startPos + start.length()) 
                    {
                        this.logger.send_to_log("EspLinkPSEvents: processPrinting() has detected a print screen but the PS Event does not include the Start ID. Printing is skipped.");
                        previousScreen = new char[0];
                        
                        detected = true;
                    }
                    else 
                    {
                        String screenDataTemp = screenData.substring(offset,curPos);
                      
                        // Any code other than N, L or R trims both ends.
                        if (!eRE.equals("N")) // Apply the Justification mode of the print template if the text is to be formatted before getting sent to the receiving printer. 
                        {
                            if (eRE.equals("L"))
                                screenDataTemp = StringUtils.trimLeading(screenDataTemp);
                            else if (eRE.equals("R"))
                                screenDataTemp = StringUtils.trimTrailing(screenDataTemp);
                            else
                                screenDataTemp = screenDataTemp.trim();
                        }

                        char[] currentScreen = convertLineBreaks(screenDataTemp);

                        // When conversion leaves nothing, nothing is appended or sent and detected
                        // stays false.
                        if (currentScreen.length > 0) 
                        {

                            char[] tempChars = new char[0];
                            if (previousScreen.length > 0) 
                            {
                                tempChars = new char[previousScreen.length];
                                System.arraycopy(previousScreen,0,tempChars,0,previousScreen.length);
                            }
                            // Appends the current screen after all earlier continuation screens,
                            // so the printer receives them in host order.
                            previousScreen = new char[tempChars.length + currentScreen.length];
                            System.arraycopy(tempChars,0,previousScreen,0,tempChars.length);
                            System.arraycopy(currentScreen,0,previousScreen,tempChars.length,currentScreen.length);

                            if (!parsePrintStream) 
                            {
                                // Control '1' is used when a completion or cancel action is
                                // configured, and '0' when neither is.
                                int printControl = '1';
                                if (alarmConfig.getPrintCompletionAction().length() == 0 && alarmConfig.getPrintCancelAction().length() == 0)
                                    printControl = '0';
                                
                                synchronized (previousScreen) {

                                    int openCount = 0;
                                    // Waits at most 50 polls of 100 ms, about 5 seconds, for the
                                    // printer to become free. After that it goes ahead anyway.
                                    while (session.isPrinterBusy())
                                    {
                                        if (openCount == 0)
                                            this.logger.send_to_log("EspLinkPSEvents: processPrinting() is waiting for printer to be available.");
                                        try
                                        {
                                            Thread.sleep(100);
                                        }
                                        catch(Exception ee) {} // Ignore possible exception.
                                        openCount++;
                                        if (openCount >= 50) 
                                            break;
                                    }
                                    
                                    // The printer is marked busy before it is opened so other
                                    // callers polling isPrinterBusy hold off.
                                    session.setPrinterBusy(true);
                                    session.openPrinter(alarmConfig.getPrintDevice(),alarmConfig.getPrintBaudRate(),alarmConfig.getPrintDataBits(),alarmConfig.getPrintParity(),alarmConfig.getPrintStopBits(),alarmConfig.getPrintFlowControl(),alarmConfig.getPrintTimeout(),(char) printControl,alarmConfig.isPrintThrottling(),true,previousScreen.length);
                                    session.sendPrintData(previousScreen,alarmConfig.getPrintTimeout(),true);
                                    session.setPrintActions(alarmConfig.getPrintCompletionAction(), alarmConfig.getPrintCancelAction());
                                    this.logger.send_to_log("EspLinkPSEvents: processPrinting() has sent printer data to device: " + new String(previousScreen));
                                    // Cleared after sending so the next print job starts empty.
                                    previousScreen = new char[0];
                                    detected = true;

                                }
                            } 
                            else 
                            {
                                this.logger.send_to_log("EspLinkPSEvents: processPrinting() has detected printing continuation screen. Collecting Data: " + new String(currentScreen));
                                // On a continuation screen the configured continue action is sent
                                // to the host after substitutions. A send failure is only logged
                                // and detected stays true.
                                String mnemonic_command = this.alarmConfig.getPrintContinueAction();
                                mnemonic_command = EspUtility.processSubstitutions(mnemonic_command,session.getDeviceName().trim(),session.getDeviceAddress(),session.getSessionName(),session.getHostName(),session.getUserId(),session.getTerminalId(),logger,session.getTerminal().getSubstitutionOptions());
                                detected = true;
                                if (mnemonic_command.length() > 0) {
                                    this.logger.send_to_log("EspLinkPSEvents: processPrinting() sending mnemonic_command(" + mnemonic_command + ") to host.");
                                    try {
                                        eclPS.SendKeys(mnemonic_command);
                                    } catch (Exception sendE) {
                                        this.logger.system_out_write("EspLinkPSEvents: processPrinting() Exception: " + sendE);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                    this.logger.send_to_log("EspLinkPSEvents: processPrinting() found startID of '" + start + "' but could not find endID of '" + end + "'");
            }

        }
        else
            this.logger.send_to_log("EspLinkPSEvents: processPrinting() cannot use invalid startPos of " + startPos);
        return detected;
    }

    /**
     * Sends the screen from bufferState to apiCallCount to the device in chunks, each carrying its
     * start row and column and the cursor position.
     */
    protected void processScreenBufferUpdate3()
    {
        try
        {
            int startPos = this.bufferState;

            int body = 1;
            int footer = 0;

            int numberOfChars = this.apiCallCount;
            // Both counters are reset to their idle values before the screen is read, so an
            // exception below does not resend the same range next time. With no updates since the
            // last call, 0 < 99999 and nothing is sent.
            this.bufferState = 99999;
            this.apiCallCount = 0;
            char[] exportBuffer;
            
            if (numberOfChars < startPos)
                this.logger.send_to_log("EspLinkPSEvents: processScreenBufferUpdate() has no new PSEvents to send to the device since the last call.");
            else
            {
                // The range from startPos to the last position is inclusive, plus one extra slot.
                // For example, start 81 and end 160 give 80 characters and an 81-slot buffer. The
                // loop below stops before the last slot, so only the range itself is sent.
                numberOfChars = numberOfChars - startPos + 1;
                numberOfChars = numberOfChars + body + footer;
                exportBuffer = new char[numberOfChars];

                this.eclPs.GetScreen(exportBuffer,numberOfChars,startPos,numberOfChars,body);

                int rows = this.eclPs.GetCursorRow();
                int cols = this.eclPs.GetCursorCol();
 
                int regionStart = 0;
            
                StringBuffer sb = new StringBuffer();

                regionStart = this.eclPs.ConvertPosToRow(startPos);
                int regionStartCol = this.eclPs.ConvertPosToCol(startPos);
                
                int blankCount = 0;
                int consecutiveBlanks = 0;
                for (int pos = 0; pos < exportBuffer.length - 1; pos++)
                {
                    // Blanks after the second in a run are subtracted from the count, so long
                    // blank stretches do not use up the 450-character budget (500 - 50). For
                    // example, 460 buffered characters that include 20 such blanks count as 441,
                    // and the chunk keeps growing.
                    if (sb.length() - consecutiveBlanks + 1 < (500 - 50)) // We can fit a few more characters
                    {
                        startPos++;
                        sb.append(exportBuffer[pos]);
                        
                        if (exportBuffer[pos] == ' ')
                            blankCount++;
                        else
                            blankCount = 0;
                        
                        if (blankCount > 2)
                            consecutiveBlanks++;
                    }
                    else // Send what we've collected so far.
                    {
                        // A 1 in the fifth argument marks an intermediate chunk and a 0 marks the
                        // final one. Rows and columns from the ECL conversions are 1-based and are
                        // sent 0-based.
                        this.session.sendScreenUpdate(regionStart - 1,regionStartCol - 1,rows - 1,cols - 1,1,sb.toString());
                        sb.setLength(0);
                        blankCount = 0;
                        consecutiveBlanks = 0;
                        // The character that did not fit is processed again into the new chunk.
                        // startPos was not advanced for it, so the region start on the next two
                        // lines points at that character.
                        pos--;
                        regionStart = this.eclPs.ConvertPosToRow(startPos);
                        regionStartCol = this.eclPs.ConvertPosToCol(startPos);
                    }
                }

                // The final chunk is always sent, even when it is empty.
                this.session.sendScreenUpdate(regionStart - 1,regionStartCol - 1,rows - 1,cols - 1,0,sb.toString());
            }
        }
        catch(ECLErr e)
        {
            this.logger.system_out_write("TalteLor PSEvents ECL Error in processScreenBufferUpdate: " + e.GetMsgText());
        }
        catch(Exception e)
        {
            this.logger.system_out_write("TalteLor PSEvents Exception in processScreenBufferUpdate: " + e);
        }
    }
    
    /**
     * Escape sequences go through the data stream when one exists, otherwise through SendKeys.
     * Client type 2 input starting with "]" but not "]]" is scanner data and uses the data stream
     * when one exists.
     */
    private void processVTSendKeys2(ECLPS eclPS,String keys)
    {
        try
        {
            boolean useDataStream = false;
            if (keys.length() > 0 && keys.charAt(0) == 27) // 27 is the ASCII escape value.
            {
                if (this.dataStream == null)
                    eclPS.SendKeys(keys);
                else
                {
                    this.logger.send_to_log("processVTSendKeys() is using DataStream.send('" + keys + "') to host.");
                    this.dataStream.send(keys);
                }
            }
            else
            {
                // Process DView's scanner data.
                if (this.session.getClientType() == 2 && this.dataStream != null && keys.length() >= 2 && keys.charAt(0) == ']' && keys.charAt(1) != ']')
                {
                    // This is DView's scan data.
                    this.logger.send_to_log("processVTSendKeys() is processing DView scan data.");
                    useDataStream = true;
                }
                
                if (useDataStream)
                {
                    this.logger.send_to_log("processVTSendKeys() is sending scan data using DataStream.send('" + keys + "')");
                    this.dataStream.send(keys);
                }
                else
                    eclPS.SendKeys(keys);
            }
        }
        catch(ECLErr e)
        {
            this.logger.system_out_write("TalteLor ECL Error in processVTSendKeys(" + keys + "): " + e.toString());

            //Recovery Method
            try
            {
                // Only ECL errors trigger the reset. A failed reset is only logged.
                eclPS.SendKeys("[reset]");
                this.logger.send_to_log("processVTSendKeys() is sending [reset] after ECL Error.");
            }
            catch(ECLErr e2)
            {
                this.logger.system_out_write("TalteLor ECL Error in processVTSendKeys() ECL Error Recovery: " + e2.toString());
            }

        }
        catch(Exception e)
        {
            this.logger.system_out_write("TalteLor Exception in processVTSendKeys: " + e);
        }
    }
    
    /**
     * Turns the configured line-break marker into CR LF and drops spaces that directly follow a
     * break. For example, with marker "~~", "A~~  B" becomes "A\r\nB". In "[ITE]" mode "=0D"
     * becomes CR and "=0A" becomes LF, each consuming three characters.
     */
    private char[] convertLineBreaks(String bufferData)
    {
        int i = 0;
        int op2 = 0;
        boolean n2 = false;
        String s = alarmConfig.getPrintCrlfId();
        int length = bufferData.length();
        char[] newData = new char[length];
        
        while (i < length)
        {
            char actualStartDelimiter = bufferData.charAt(i);
            if (actualStartDelimiter != ' ' || !n2) // Skip spaces that follow a line break.
            {    
                if (s.equals("[ITE]"))
                {
                    if (bufferData.regionMatches(i,"=0D",0,3))
                    {
                        newData[op2++] = '\r';
                        i += 2;
                        n2 = true;
                    }
                    else if (bufferData.regionMatches(i,"=0A",0,3))
                    {
                        newData[op2++] = '\n';
                        i += 2;
                        n2 = true;
                    }
                    else
                    {
                        newData[op2++] = actualStartDelimiter;
                        n2 = false;
                    }
                }
                else
                {
                    if (bufferData.regionMatches(i,s,0,s.length()))
                    {
                       newData[op2++] = '\r';
                       newData[op2++] = '\n';
                       // Moves past the marker minus one, because the i++ below finishes skipping
                       // it.
                       i += s.length() - 1;
                       n2 = true;
                    }
                    else
                    {
                       newData[op2++] = actualStartDelimiter;
                       n2 = false;
                    }
                }
            }
            i++;
        }

        // Trims the result to the characters actually written.
        char[] finalData = new char[op2];
        System.arraycopy(newData,0,finalData,0,op2);
        return finalData;
    }
 
    /**
     * Errors are only logged; no state is changed.
     */
    public void PSNotifyError(ECLPS ecl, ECLErr error)
    {
        this.logger.system_out_write("PSNotifyError: " + error.GetMsgText());
    }
	

}
