package com.midaro;
import com.ibm.eNetwork.ECL.ECLInputFieldAttribute;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Applies host presentation space updates to the reformatted device screen: tap spots, caption
 * variables, graphic fields, captured fields, copy blocks and cursor regions.
 */
public final class ReformatListener    implements ECLPSListener
{
    private TalteLorLogger logger;
    private DeviceSession session;
    private boolean fieldsDirty;
    private char attrCode = '\u0080';           //attribute. El 128 es el caracter por default.
    private char defaultChar2 = '\u0080';
    /**
     * Compared with the event's cursor position to tell whether the cursor actually moved.
     */
    private int lastCursorPos = 0;
    private String terminalType = "";           //Tipo de terminal; los tipos VT se procesan aparte.
    protected int attrValue = 32;
    private char defaultChar = '\u00ff';
    private boolean dirtyFlag = false;
    private boolean graphicsChanged = false;
    /**
     * Distance in host positions between the starts of consecutive lines of a multi-line region.
     */
    private int charStride;
    private HostApiList screenRecognizer = new HostApiList(logger, this);
    /**
     * Must be set before any host event arrives, since it is used without a null check. A null
     * would only be logged by the catch, and the event would be dropped.
     */
    private HostApiList.ReformattedScreen currentField = null;
    private boolean cursorOverride = false;                                     //Indica que la posicion del cursor se debe reenviar despues de una actualizacion de varios campos.
    /**
     * When false, tap spots recreated at the same place are kept off the removal list.
     */
    private boolean acceptUpdates = true;
    /**
     * TapSpot entries, at most one per X and Y pair.
     */
    ArrayList buttonList;
    /**
     * CaptionVariable entries, at most one per type and number.
     */
    ArrayList colorList;                 //ArrayList que contiene las variables.
    /**
     * GraphicField entries, at most one per X and Y pair.
     */
    ArrayList fieldItems;
    ArrayList pendingFields;
    /**
     * Buffers are sized one larger than this because screen positions start at 1.
     */
    private int screenSize;
    private EclOiaStatusListener apiRegistry;
    private boolean smartMenuPending = false;     //Representa un Host API pendiente que muestra el SmartMenu, pero debe de esperar hasta que haya graphical buttons en el screen.    
    
    
    /**
     * Applies a host screen update between two positions to the reformatted screen.
     * @param eclps
     * @param startPos
     * @param endPos
     * @param screenChars 
     * @param cursorPos
     */
       
    private void reformatScreenFromHostEvent(ECLPS eclps, int startPos, int endPos, char[] screenChars, int cursorPos)
    {
        // Positions here are 1-based and inclusive at both ends. All buffers read from the host
        // are sized screenSize + 1 for that reason. oldscreen is read at most once per event, and
        // only when a tap spot rule falls in the updated range.
        char[] oldscreen = null;
        boolean needTextUpdate = false;
        boolean needCursorUpdate = false;
        
        try
        {
            logger.send_to_log("reformatUpdateScreenFromHostEvent: Processing host event from position " + startPos + " to " + endPos + "...");
            
            /*
             * Graphical Button update portion
             */
            if (endPos > startPos)
            {
                if (currentField.getTapSpotRuleCount() > 0)
                {
                    ArrayList buttonsToAdd = new ArrayList();
                    ArrayList removedButtons = new ArrayList();
                    ArrayList removedCaptions = new ArrayList();
                   
                                        
                    //Remueve todos los buttons que estan en esta region que sera actualizada para que 
                    //no se queden buttons molestos.
                    if (buttonList.size() > 0)
                    {
                        // Walks backward so that removing by index does not skip the next element.
                        for (int i = buttonList.size() - 1; i >= 0; i--)
                        {
                            DeviceSession.TapSpot tap = (DeviceSession.TapSpot) buttonList.get(i);
                            
                            if (tap.getHostPosition() >= startPos && tap.getHostPosition() <= endPos)
                            {
                                buttonList.remove(i);
                                removedButtons.add(tap);
                            }
                        }                  
                    }

                    for (int i = 0; i < currentField.getTapSpotRuleCount(); i++)
                    {
                        HostApiList.ReformattedScreen.ReformatRule br = currentField.getTapSpotRule(i);

                        if (br != null)
                        {
                            if (br.getPattern().length() > 0)
                            {
                                // Rules anchored at row or column 0 are not tied to a screen
                                // position and are skipped.
                                if (br.getColumn() > 0 && br.getRow() > 0)
                                {
                                    int eventPos = eclps.ConvertRowColToPos(br.getRow(), br.getColumn());

                                    if (eventPos >= startPos && eventPos <= endPos)
                                    {                                        
                                        String updatedHostCode = br.getHostCode();
                                        String updatedCommand = br.getCommand();
                                        
                                        if (oldscreen == null)
                                        {
                                            oldscreen = new char[screenSize + 1];                                            
                                            eclps.GetScreen(oldscreen, screenSize + 1, 1);
                                        }
                                        
                                        // This is a character count, not a position. With 80
                                        // columns and a rule at column 10, 70 characters are
                                        // searched starting at column 10. A rule column wider than
                                        // the screen gives a negative count, which throws.
                                        int searchEndPos = getScreenColumns() - br.getColumn();
                                        // Screen positions are 1-based, so position p is at index
                                        // p - 1 in the buffer.
                                        String searchString = new String(oldscreen, eventPos - 1, searchEndPos);
                                        Pattern pattern = Pattern.compile(br.getPattern());
                                        Matcher matcher = pattern.matcher(searchString);

                                        // Only the first match in the rest of the row is used.
                                        if (matcher.find() == true)
                                        {
                                            String oldHostcode = "";
                                            
                                            if (updatedHostCode.startsWith("[rgb ") == true)
                                            {
                                                // With no closing bracket, indexOf gives -1, so
                                                // prefixEnd becomes 0, nothing is split off and the
                                                // code is used as is. indexOf never returns an index
                                                // at or past the length, so this test always passes.
                                                int prefixEnd = updatedHostCode.indexOf(']', 5);

                                                if (prefixEnd < updatedHostCode.length())
                                                {
                                                    /*                                                    
                                                    Split off the rgb prefix.
                                                    */
                                                    prefixEnd++;
                                                    oldHostcode = updatedHostCode.substring(0, prefixEnd);
                                                    updatedHostCode = updatedHostCode.substring(prefixEnd);
                                                }
                                            }

                                            int startOffsetB = 0;
                                            int lengthA = 0;

                                            // Accepts "[caption n]" or "[caption offset,length]".
                                            // The length floor of 11 is the 9-character prefix
                                            // plus at least one digit and the closing bracket. For
                                            // example, "[caption 2,5]" gives offset 2 and length
                                            // 5, while "[caption 5]" gives offset 0 and length 5.
                                            // Any text after the bracket becomes the caption code.
                                            if (updatedHostCode.length() >= 11 && updatedHostCode.startsWith("[caption ") == true)
                                            {
                                                try
                                                {
                                                    int bracketPos = updatedHostCode.indexOf(']');

                                                    if (bracketPos >= 0)
                                                    {
                                                        String stringA = updatedHostCode.substring(9, bracketPos);
                                                        String[] offsetAndLength = stringA.split(",");

                                                        if (offsetAndLength.length == 2)
                                                        {
                                                            startOffsetB = Integer.parseInt(offsetAndLength[0].trim());
                                                            lengthA = Integer.parseInt(offsetAndLength[1].trim());
                                                        }
                                                        else
                                                        {
                                                            lengthA = Integer.parseInt(updatedHostCode.substring(9, bracketPos));
                                                        }

                                                        updatedHostCode = updatedHostCode.substring(bracketPos + 1);
                                                    }
                                                }
                                                catch (Exception exception)
                                                {
                                                    // On a parse failure only lengthA is reset.
                                                    // startOffsetB may already hold a parsed value, and
                                                    // updatedHostCode keeps its bracketed prefix because
                                                    // the strip at 156 is not reached.
                                                    lengthA = 0;
                                                }
                                            }

                                            // Re-matching against the matched text alone lets
                                            // group references such as $1 in the command expand
                                            // from this match. A literal $ or backslash in the
                                            // command is read as a reference or escape. A bad
                                            // reference throws, and the outer catch ends
                                            // processing of this event.
                                            Matcher overwrite = pattern.matcher(searchString.substring(matcher.start(), matcher.end()));

                                            if (overwrite.find() == true)
                                            {
                                                updatedCommand = overwrite.replaceAll(updatedCommand);
                                            }
                                          
                                            if (lengthA > 0 && updatedHostCode.length() == 0)
                                            {
                                                /*
                                                A tap spot caption code has been set, but we still need a caption!
                                                */
                                                int captionOffset = matcher.end() + startOffsetB;
                                                // Example: a match ending at 12 with offset 2 and
                                                // length 5 takes searchString characters 14 to 18
                                                // (end index 19), trimmed. Only the start is
                                                // clamped. An end past the search string, or one
                                                // before the start, throws and ends this event's
                                                // processing.
                                                int endOffsetB = matcher.end() + startOffsetB + lengthA;

                                                if (captionOffset < 0)
                                                {
                                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Graphical Button Caption offset of " + startOffsetB + " added to the match end position of " + matcher.end() + " is a negative value. Defaulting caption start to zero.");
                                                    captionOffset = 0;
                                                }                                                
                                                updatedHostCode = searchString.substring(captionOffset, endOffsetB).trim();
                                            }
                                            else if (updatedHostCode.length() > 0)
                                            {
                                                Matcher captionMatcher = pattern.matcher(searchString.substring(matcher.start(), matcher.end()));

                                                if (captionMatcher.find() == true)
                                                {
                                                    updatedHostCode = captionMatcher.replaceAll(updatedHostCode);
                                                }
                                            }
                                            else
                                            {
                                                // Without a caption code, the matched screen text
                                                // itself becomes the caption.
                                                updatedHostCode = searchString.substring(matcher.start(), matcher.end());
                                             
                                            }
                                            // Any rgb prefix split off above is put back in front
                                            // of the final caption.
                                            String hostCode = oldHostcode + updatedHostCode;
                                            DeviceSession.TapSpot spot = session.createTapSpot(br.getX(), br.getY(), br.getWidth(), br.getHeight(), hostCode, updatedCommand, eventPos);
     
                                            // Tap spots are keyed by X and Y alone. An existing
                                            // spot is updated in place and kept in buttonList,
                                            // while the new object is what gets sent. A spot with
                                            // unchanged code and command is not resent.
                                            boolean makeChanges = false;
                                            boolean buttonExists = false;
                                                                                        
                                            /*
                                             For multiple values with identical tap spot X and Y coordinates, 
                                             there must only be one tap spot entry.
                                             */
                                          
                                            for (Iterator it = buttonList.iterator(); it.hasNext();)                             
                                            {
                                                DeviceSession.TapSpot button = (DeviceSession.TapSpot)it.next();
                                                                                                                                                    
                                                if (button.getX() == spot.getX())
                                                {
                                                    if (button.getY() == spot.getY())
                                                    {
                                                        buttonExists = true;
                                                        
                                                        if (button.getHostCode().equals(spot.getHostCode()) == false || button.getCommand().equals(spot.getCommand()) == false)
                                                        {
                                                            button.setHostCode(spot.getHostCode());
                                                            button.setCommand(spot.getCommand());
                                                            makeChanges = true;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                                                                        
                                            if (buttonExists == false || makeChanges == true)
                                            {                                                
                                                if (buttonExists == false)
                                                {
                                                    buttonList.add(spot);
                                                }
                                                buttonsToAdd.add(spot);

                                                // When updates are not accepted, a button recreated
                                                // at the same X and Y is taken back off the removal
                                                // list, so the device never sees it removed.
                                                if (acceptUpdates == false)
                                                {
                                                    for (Iterator it = removedButtons.iterator(); it.hasNext();)
                                                    {
                                                        DeviceSession.TapSpot match = (DeviceSession.TapSpot)it.next();
                                                        
                                                        if (match.getX() == spot.getX())
                                                        {
                                                            if (match.getY() == spot.getY())
                                                            {
                                                                // Removing from the list while iterating works only
                                                                // because the loop breaks right away; carrying on
                                                                // would throw ConcurrentModificationException.
                                                                removedButtons.remove(match);
                                                                break;
                                                            }
                                                        }

                                                    }                                                                                                       
                                                }
                                            }
                                        }

                                    }
                                }                                
                            }                            
                        }
                    }
                    
                    if (removedButtons.size() > 0 || removedCaptions.size() > 0)
                    {
                        // Removals go out before the additions at 274. A spot that was removed and
                        // then recreated at the same place therefore ends up present on the
                        // device. Nothing is ever added to removedCaptions in this method, so only
                        // removed buttons trigger this call.
                        session.removeTapSpots(removedCaptions, removedButtons, null, null, null);                        
                    }
                    
                    if (buttonsToAdd.size() > 0)
                    {
                        session.sendTapSpots(buttonsToAdd, true);
                    }
                }      
                
                /*
                * Send Host Variable Values to Device
                */
                if (currentField.getTextRuleCount() > 0)
                {
                    for (int i = 0; i < currentField.getTextRuleCount(); i++)
                    {
                        HostApiList.ReformattedScreen.TextRule ctr = currentField.getTextRule(i);

                        if (ctr != null)
                        {
                            String hostCaptionA = ctr.getHostCode();                            

                            // A text rule is re-evaluated only when its host code refers to
                            // positions in the updated range.
                            if (screenRecognizer.isHostCodeAffected(eclps, startPos, endPos, hostCaptionA) == true)
                            {
                                // Substitution order matters: rule variables first, then the
                                // template, then device and host values. The command additionally
                                // gets dynamic text formatting.
                                String hostCaptionB = screenRecognizer.substituteVariables(hostCaptionA);
                                hostCaptionB = expandTemplate(hostCaptionB);
                                
                                String command2 = FieldTextFormatter.processSubstitutions(hostCaptionB, session.getDeviceName().trim(), session.getDeviceAddress(), session.getDisplayRows(), session.getDisplayColumns(), session.getSessionNumber(), session.getDisplayScale(), logger, session.getHostConnection().getHostVariables());
                                String commandA = screenRecognizer.substituteVariables(ctr.getCommand());
                                commandA = expandTemplate(commandA);
                                commandA = FieldTextFormatter.processSubstitutions(commandA, session.getDeviceName().trim(), session.getDeviceAddress(), session.getDisplayRows(), session.getDisplayColumns(), session.getSessionNumber(), session.getDisplayScale(), logger, session.getHostConnection().getHostVariables());
                                commandA = session.formatDynamicText(commandA);
                                boolean colorListItemFound = false;
                                boolean valueChanged = false;
                                
                                for (Iterator it = colorList.iterator(); it.hasNext();)
                                {
                                    DeviceSession.CaptionVariable variable = (DeviceSession.CaptionVariable)it.next();
                                    
                                    // Caption variables are keyed by type and number. A value is
                                    // sent only when it is new or its caption or command changed.
                                    if (variable.getType() == ctr.getType())
                                    {
                                        if (variable.getNumber() == ctr.getNumber())
                                        {
                                            colorListItemFound = true;                                            
                                            if (variable.getCaption().equals(command2) == false || variable.getCommand().equals(commandA) == false)
                                            {
                                                variable.setCaption(command2);
                                                variable.setCommand(commandA);
                                                valueChanged = true;
                                            }
                                            break;
                                        }                                        
                                    }
                                }
                                
                                if (colorListItemFound == false || valueChanged == true)
                                {
                                    if (colorListItemFound == false)
                                    {
                                        colorList.add(session.createCaptionVariable(ctr.getNumber(), ctr.getType(), command2, commandA));
                                    }

                                    session.sendCaptionVariable(ctr.getType(), ctr.getNumber(), ctr.getX(), ctr.getY(), ctr.getWidth(), command2, commandA, ctr.getHeight(), ctr.getStyle());                                    
                                }
                            }
                        }
                    }
                }          

                if (currentField.getButtonRuleCount() > 0)
                {              
                    ArrayList graphicFields = new ArrayList();
                    
                    for (int i = 0; i < currentField.getButtonRuleCount(); i++)
                    {
                        HostApiList.ReformattedScreen.ButtonRule fieldRule = currentField.getButtonRule(i);

                        if (fieldRule != null)
                        {
                            String initialHostcode = fieldRule.getHostCode();
                            
                            if (screenRecognizer.isHostCodeAffected(eclps, startPos, endPos, initialHostcode) == true)
                            {
                                // Same substitution order as text rules, except the host code gets
                                // no device or host value substitution.
                                String useThisHostCode = expandTemplate(screenRecognizer.substituteVariables(initialHostcode));                                
                                String adjustedCommandCode = expandTemplate(screenRecognizer.substituteVariables(fieldRule.getCommand()));

                                adjustedCommandCode = FieldTextFormatter.processSubstitutions(adjustedCommandCode, session.getDeviceName().trim(), session.getDeviceAddress(), session.getDisplayRows(), session.getDisplayColumns(), session.getSessionNumber(), session.getDisplayScale(), logger, session.getHostConnection().getHostVariables());                                                                                                         
                                adjustedCommandCode = session.formatDynamicText(adjustedCommandCode);
                                
                                DeviceSession.GraphicField gfield = session.createGraphicField(fieldRule.getX(), fieldRule.getY(), fieldRule.getWidth(), fieldRule.getHeight(), fieldRule.getType(), fieldRule.getStyle(), fieldRule.getForeground(), fieldRule.getBackground(), fieldRule.getScaledFontSize(session.getDisplayScale()), useThisHostCode, adjustedCommandCode);
                                boolean buttonExists = false;
                                boolean valueChanged = false;
                                
                                // Graphic fields are keyed by X and Y. An unchanged field is not
                                // resent.
                                for (Iterator it = fieldItems.iterator(); it.hasNext();)
                                {
                                    DeviceSession.GraphicField tffile = (DeviceSession.GraphicField)it.next();
                                    
                                    if (tffile.getX() == gfield.getX())
                                    {
                                        if (tffile.getY() == gfield.getY())
                                        {
                                            buttonExists = true;                                            
                                            if (tffile.getHostCode().equals(gfield.getHostCode()) == false || tffile.getCommand().equals(adjustedCommandCode) == false)
                                            {
                                                tffile.setHostCode(gfield.getHostCode());
                                                tffile.setCommand(adjustedCommandCode);
                                                valueChanged = true;
                                            }
                                            break;
                                        }
                                    }                                    
                                }
                                
                                if (buttonExists == false || valueChanged == true)
                                {
                                    if (buttonExists == false)
                                    {
                                        fieldItems.add(gfield);                                        
                                    }
                                    graphicFields.add(gfield);
                                }
                            }
                        }
                    }
                    
                    if (graphicFields.size() > 0)
                    {
                        session.sendGraphicFields(graphicFields, true);
                    }
                }
                
                if (pendingFields.size() > 0)
                {
                    for (Iterator it = pendingFields.iterator(); it.hasNext();)
                    {
                        DeviceSession.FieldCapture field = (DeviceSession.FieldCapture)it.next();
                        boolean fieldRegionChanged = false;
                        int fecPos = eclps.ConvertRowColToPos(field.getRow(), field.getColumn());
                        int strideLengthA = field.getLength();
                        
                        for (int i = 0; i < field.getLineCount(); i++)
                        {                            
                            // A line counts as touched when either end of the update falls within
                            // it, including the position one past its length, or when the update
                            // spans it. Example: a field at 161, length 10, stride 80 and 3 lines
                            // checks 161-171, 241-251 and 321-331. An update from 100 to 200
                            // matches the first line by spanning it.
                            if ((startPos >= fecPos && startPos <= (fecPos + strideLengthA)) || (endPos >= fecPos && endPos <= (fecPos + strideLengthA)))
                            {
                                fieldRegionChanged = true;                                
                            }
                            else if (startPos < fecPos && endPos > (fecPos + strideLengthA))
                            {
                                fieldRegionChanged = true;
                            }
                            
                            if (fieldRegionChanged == true)
                            {
                                break;
                            }
                            else
                            {
                                // Each further line of the field starts charStride positions
                                // later.
                                fecPos += charStride;
                            }
                        }
                        
                        if (fieldRegionChanged == true)
                        {
                            char[] attributesA = new char[screenSize + 1];
                            char[] fbColors = new char[screenSize + 1];                            
                       
                            // VT terminals read the attribute data from a different plane than
                            // other terminal types.
                            if (terminalType.startsWith("VT") == true)
                            {
                                eclps.GetScreen(attributesA, screenSize + 1, 512);
                            }
                            else
                            {
                                eclps.GetScreen(attributesA, screenSize + 1, 2);
                            }
                            
                            eclps.GetScreen(fbColors, screenSize + 1, 32);                                
                            // Lines are cut from the characters passed in with the event, not from
                            // a fresh read.
                            ArrayList defaultLines = field.extractLines(screenChars, charStride);
                     
                            // Lines and background are each sent only when they actually changed.
                            if (field.linesChanged(defaultLines) == true)
                            {
                                field.setLines(defaultLines);
                                session.sendCapturedLines(field.getId(), field.getName(), field.getLines());  
                            }
                            
                            int oldBg = field.getBackground();
                            field.updateColors(fbColors, attributesA, eclps.GetCursorRow(), charStride);                          

                            if (oldBg != field.getBackground())
                            {
                                session.sendCaptureBackground(field.getId(), field.getName(), field.getBackground());                                
                            }
                        }
                    }
                }              
                
                /*
                 * Copy Tap Region
                 */                
                for (Iterator it = currentField.getCopyBlocks().iterator(); it.hasNext();)
                {
                    boolean fieldRegionChanged = false;
                    HostApiList.ReformattedScreen.CopyBlock cop = (HostApiList.ReformattedScreen.CopyBlock)it.next();
                    int fecPos = eclps.ConvertRowColToPos(cop.getRow(), cop.getColumn());
                    int strideLengthA = cop.getLength();

                    for (int i = 0; i < cop.getLineCount(); i++)
                    {                            
                        if ((startPos >= fecPos && startPos <= (fecPos + strideLengthA)) || (endPos >= fecPos && endPos <= (fecPos + strideLengthA)))
                        {
                            fieldRegionChanged = true;                                
                        }
                        else if (startPos < fecPos && endPos > (fecPos + strideLengthA))
                        {
                            fieldRegionChanged = true;
                        }

                        if (fieldRegionChanged == true)
                        {                            
                            break;
                        }
                        else
                        {
                            fecPos += charStride;
                        }
                    }
                        
                    if (fieldRegionChanged == true)
                    {
                        needTextUpdate = true;
                     
                        // Only copy blocks that carry tap spots need them rebuilt. The text itself
                        // goes out with the single send at the end.
                        if (cop.hasTapSpots() == true)
                        {
                            reformatCopyBlockTapSpots(eclps, currentField.getTextBuffer(), cop, true);
                        }
                    }
                }
                
                // Variable rules only need checking when no copy block has already forced a text
                // update.
                if (needTextUpdate == false)
                {
                    if (currentField.getVariableRuleCount() > 0)
                    {
                        for (int i = 0; i < currentField.getVariableRuleCount(); i++)
                        {
                            HostApiList.ReformattedScreen.VariableRule br = currentField.getVariableRule(i);

                            if (br != null)
                            {
                                if (screenRecognizer.isHostCodeAffected(eclps, startPos, endPos, br.getHostCode()) == true)
                                {
                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Telnet text update required due to affected reformat variable.");
                                    needTextUpdate = true;                                        
                                    break;
                                }
                            }
                        }                     
                    }                    
                }
                                     
                               
                // Checked after this event's tap spots are processed, so buttons created just now
                // count. With no buttons, the request stays pending for a later event.
                if (this.smartMenuPending == true)
                {                                        
                    if (buttonList.size() > 0)
                    {
                        logger.send_to_log("sendScreenLinesToDevice: Processing pending Show SmartMenu Host API");                                                               
                        session.runHostApi("29");                                            
                        smartMenuPending = false;
                    }
                    else
                    {
                        logger.send_to_log("sendScreenLinesToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");                                                                
                    }
                }
            }
            
            if (terminalType.startsWith("VT") == true)
            {
                // For VT terminals the cursor regions are checked on every event, including
                // single-position ones.
                ArrayList cursors = currentField.getCursorPositions();

                for (int i = 0; i < cursors.size(); i++)
                {
                    HostApiList.ReformattedScreen.CursorPosition dCrs = (HostApiList.ReformattedScreen.CursorPosition)cursors.get(i);
                    // A region with row or column 0 falls back to the screen's default cursor
                    // position.
                    int initialPos = currentField.getDefaultCursorPosition();

                    if (dCrs.getColumn() > 0 && dCrs.getRow() > 0)
                    {
                        initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn());
                    }

                    int finalPos = initialPos + dCrs.getLength() - 1;

                    // Example: a region at 100 with length 5 covers 100 to 104. An update from 90
                    // to 100 touches it. A cursor at 102 touches it only if the cursor moved since
                    // the last recorded position.
                    if ((endPos >= initialPos && startPos <= finalPos) || (cursorPos != this.lastCursorPos && (cursorPos >= initialPos && cursorPos <= finalPos)))
                    {
                        /*
                        The update or the cursor move touches this cursor region.
                        */                        
                        if (dCrs.isGuiField() == true)
                        {
                            // When the GUI field update reports false, the cursor is set from the
                            // host instead.
                            if (updateFieldsFromHost(initialPos, screenChars, cursorPos) == false)
                            {
                                updateCursorFromHost(eclps, cursorPos);
                            }                           
                        }
                        else
                        {    
                            int targetStart = dCrs.getTargetStart();
                            int targetEnd = targetStart + dCrs.getLength();
                            int sourcePos = dCrs.getSourcePosition();
                            
                            for (int j = targetStart; j <= targetEnd; j++)
                            {
                                // screenChars is 1-based like the host positions, hence sourcePos
                                // - 1.
                                currentField.setCharAt(screenChars[sourcePos - 1], j);
                                sourcePos++;
                            }
                            needTextUpdate = true;
                            updateCursorFromHost(eclps, cursorPos);
                            needCursorUpdate = false;
                        }
                    }
                }            
            }
            else
            {
                boolean cursorFound = false;           //changed through logic
                ArrayList cursors = currentField.getCursorPositions();

                /*
                update of a single character.
                */
                if (startPos == endPos)
                {
                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Processing single character update.");
                    // Set before the scan, so a single-position event never falls into the
                    // multiple-field search below, even when no region contains it.
                    cursorFound = true;

                    for (int i = 0; i < cursors.size(); i++)
                    {                        
                        HostApiList.ReformattedScreen.CursorPosition dCrs = (HostApiList.ReformattedScreen.CursorPosition)cursors.get(i);
                        int initialPos = 0;
                        int finalPos = 0;

                        // An empty format marks a plain region whose characters map one to one
                        // into the text buffer.
                        if (dCrs.getFormat().length() == 0)
                        {
                            try
                            {
                                // If the conversion throws, initialPos stays 0 and the > 0 test
                                // below skips the region.
                                initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn());
                                finalPos = initialPos + dCrs.getLength() - 1;
                            }
                            catch (Exception exception)
                            {
                            }

                            if (initialPos > 0 && finalPos > 0)
                            {
                                if (startPos >= initialPos && startPos <= finalPos)
                                {                    
                                    // Example: a region at host 200 with target start 50 maps an
                                    // update at 203 to offset 3. That is buffer index 53 and
                                    // target column plus 3.
                                    int offset = startPos - initialPos;
                                    int selectedPos = dCrs.getTargetStart() + offset;
                                    currentField.setCharAt(screenChars[startPos - 1], selectedPos);
                                    int dRow = dCrs.getTargetRow();
                                    int dCol = dCrs.getTargetColumn() + offset;
                                    
                                    // A cursor override left by an earlier multiple-field event is
                                    // consumed here, and the cursor is resent from the host.
                                    if (cursorOverride == true)
                                    {
                                        logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single character update.");
                                        cursorOverride = false;
                                        updateCursorFromHost(eclps, cursorPos);
                                    }
                                    else if (dCrs.isGuiField() == true)
                                    {
                                        if (updateFieldsFromHost(initialPos, screenChars, cursorPos) == false)
                                        {
                                        }                                    
                                        // Cursor row and column are 1-based in currentField and
                                        // zero-based on the device. Column comes first.
                                        session.setCursorPosition((currentField.getCursorColumn() - 1), (currentField.getCursorRow() - 1), session.getCursorMode());
                                    }
                                    else
                                    {
                                        /*
                                        We're not forcing a section update. We're using the more direct approach.
                                        */
                                        int xi = (currentField.getCursorRow() - 1);
                                        int yi = (currentField.getCursorColumn() - 1);
                                        fieldsDirty = false;
                                        attrCode = '\u0080';
                                        defaultChar2 = '\u0080';
                                        dirtyFlag = false;
                                        graphicsChanged = false;
                                        char[] charDisplay = getReformattedScreenCharacter(eclps, currentField.getCursorPositions(), currentField.getTextBuffer(), currentField.getColorBuffer(), currentField.getAttributeBuffer(), selectedPos);
                                        String charStr = new String(charDisplay);
                                        // Column comes before row, both zero-based. Despite the
                                        // names, yi holds the cursor column and xi the cursor row.
                                        session.sendText((dCol - 1), (dRow - 1), charStr, 1, yi, xi, session.getCursorMode());
                                    }
    
                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Single character update completed.");
                                    break;
                                }                       
                            }
                        }
                        else
                        {            
                            try
                            {
                                // The input field is looked up one position before the converted
                                // position. If the conversion throws, initialPos stays 0 and the
                                // lookup still runs at 0.
                                initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn()) - 1;
                            }
                            catch (Exception exception)
                            {
                            }

                            if (initialPos >= 0)
                            {
                                ECLInputFieldAttribute t5250field = session.getHostConnection().getInputField(initialPos);

                                if (t5250field != null)
                                {
                                    finalPos = t5250field.getEndPos();

                                    if (startPos >= initialPos && startPos <= finalPos)
                                    {                        
                                        // A touched reformatted field forces a rebuild and a full
                                        // screen send. Returning here skips the text send at the
                                        // end.
                                        currentField.rebuild(eclps, screenSize, this);
                                        deliverFullScreenUpdate(eclps, false);
                                        return;
                                    }
                                }
                            }
                        }                                                
                    }
                }
                else
                {
                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Looking for single field update...");

                    for (int i = 0; i < cursors.size(); i++)
                    {
                        HostApiList.ReformattedScreen.CursorPosition dCrs = (HostApiList.ReformattedScreen.CursorPosition)cursors.get(i);
                        int initialPos = 0;
                        int finalPos = 0;                        

                        if (dCrs.getFormat().length() == 0)  //not a reformatted field
                        {
                            try
                            {
                                initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn());
                                finalPos = initialPos + dCrs.getLength() - 1;
                            }
                            catch (Exception exception)
                            {
                            }

                            if (initialPos > 0 && finalPos > 0)
                            {
                                // The update must lie wholly inside one region. Partial overlaps
                                // fall through to the multiple-field search.
                                if (startPos >= initialPos && endPos <= finalPos)
                                {                          
                                    cursorFound = true;        
                                    
                                    // Example: a region at 300 with target start 40 maps an update
                                    // from 302 to 305 onto buffer indexes 42 to 45.
                                    int selectedStartPos = dCrs.getTargetStart() + (startPos - initialPos);
                                    int selectedEndPos = selectedStartPos + (endPos - startPos);
                          
                                    for (int j = selectedStartPos; j <= selectedEndPos; j++)
                                    {
                                        // startPos doubles as the source index here and is
                                        // advanced on each pass, so after this loop it no longer
                                        // holds the event's start. Nothing later in this method
                                        // reads it.
                                        currentField.setCharAt(screenChars[startPos - 1], j);                                      
                                        startPos++;
                                    }

                                    if (dCrs.isGuiField() == true)
                                    {                                                                
                            
                                        logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single field update. (GUI)");
                               
                                        cursorOverride = false;
                                        // The override is cleared whether or not the GUI field
                                        // takes the update. The cursor is set only when it does
                                        // not.
                                        if (updateFieldsFromHost(initialPos, screenChars, cursorPos) == false)
                                        {
                                            session.setCursorPosition((currentField.getCursorColumn() - 1), (currentField.getCursorRow() - 1), session.getCursorMode());
                                        }
                                       
                                    }
                                    else
                                    {
                                        /*
                                        The update relates to a single field on the screen; send only that line.
                                        */
                                        char[] controlChars = currentField.getTextBuffer();
                                        char[] cc = currentField.getAttributeBuffer();
                                        char[] cl = currentField.getColorBuffer();

                                        if (cursorOverride == true)
                                        {
                                            logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single field update. (Non-GUI)");
                                            cursorOverride = false;
                                            updateCursorFromHost(eclps, cursorPos);
                                        }
                                        
                                        int xi = currentField.getCursorRow();
                                        int yi = currentField.getCursorColumn();
                                        // Only the target row of this region is resent, not the
                                        // whole screen.
                                        sendLineToDevice(eclps, dCrs.getTargetRow(), currentField.getCursorPositions(), controlChars, cl, cc, xi, yi);
                                    }
                                                                        
                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Single field update completed.");
                                    break;
                                }
                            }
                        }
                        else
                        {                            
                            try
                            {
                                initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn()) - 1;
                            }
                            catch (Exception exception)
                            {
                            }

                            if (initialPos >= 0)
                            {
                                ECLInputFieldAttribute t5250field = session.getHostConnection().getInputField(initialPos);

                                if (t5250field != null)
                                {
                                    finalPos = t5250field.getEndPos();

                                    if (startPos >= initialPos && endPos <= finalPos)
                                    {                         
                                        currentField.rebuild(eclps, screenSize, this);
                                        deliverFullScreenUpdate(eclps, false);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                                
            
                if (cursorFound == false)
                {
                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Looking for multiple field update...");
                    // The flag is raised before the scan. It is cleared when a GUI field takes the
                    // update, or at the end once the cursor has been resent. If no region matches,
                    // it stays raised until the next single-character or single-field update,
                    // which resends the cursor and clears it.
                    cursorOverride = true;
                    
                    for (int i = 0; i < cursors.size(); i++)
                    {
                        HostApiList.ReformattedScreen.CursorPosition dCrs = (HostApiList.ReformattedScreen.CursorPosition)cursors.get(i);
                        int initialPos = 0;
                        int finalPos = 0;

                        try
                        {
                            initialPos = eclps.ConvertRowColToPos(dCrs.getRow(), dCrs.getColumn());
                            finalPos = initialPos + dCrs.getLength() - 1;
                        }
                        catch (Exception exception)
                        {
                           
                        }

                        if (initialPos > 0 && finalPos > 0)
                        {
                            // A region counts as touched when its first or last position falls
                            // inside the updated range.
                            if (initialPos >= startPos && initialPos <= endPos || finalPos >= startPos && finalPos <= endPos)
                            {
                                if (dCrs.getFormat().length() == 0)  //not a reformatted field
                                {                                    
                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating non-reformatted field starting at Host Position " + initialPos + ".");

                                    if (dCrs.isGuiField() == true)
                                    {                        
                                        cursorFound = true;
                                        // A true result means the GUI field update handled the
                                        // cursor, so no override is needed.
                                        if (updateFieldsFromHost(initialPos, screenChars, cursorPos) == false)
                                        {
                                            session.setCursorPosition((currentField.getCursorColumn() - 1), (currentField.getCursorRow() - 1), session.getCursorMode());
                                        }
                                        else
                                        {
                                            cursorOverride = false;
                                        }
                                    }
                                    else
                                    {   
                                        cursorFound = true;
                                        needTextUpdate = true;                                        
                                        
                                        // Copies from successive host positions starting at the
                                        // region's first position, one per target index.
                                        for (int j = dCrs.getTargetStart(); j <= dCrs.getTargetEnd(); j++)
                                        {
                                            currentField.setCharAt(screenChars[initialPos - 1], j);
                                            initialPos++;
                                        }                                     
                                    }
                                }
                                else
                                {
                                    /*
                                    This is a reformatted field: rebuild and resend the whole screen.
                                    */
                                    logger.send_to_log("reformatUpdateScreenFromHostEvent: Forcing fullscreen update due to reformatted numeric field in a multi-field screen event.");
                                    // Any touched reformatted region abandons the per-field work.
                                    // Buffer edits already made for earlier regions are covered by
                                    // the rebuild.
                                    currentField.rebuild(eclps, screenSize, this);
                                    deliverFullScreenUpdate(eclps, false);
                                    return;
                                }
                            }
                        }
                    }       
                    
                    // The cursor is resent at most once, however many regions matched.
                    if (cursorFound == true)
                    {
                        if (cursorOverride == true)
                        {
                            logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from multiple field update.");
                            cursorOverride = false;
                            updateCursorFromHost(eclps, cursorPos);
                        }                        
                        logger.send_to_log("reformatUpdateScreenFromHostEvent: Multiple field update completed.");
                    }                    
                }                
            }
    
            // All buffer edits made during this event go out in this single send.
            if (needTextUpdate == true)
            {
                logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating telnet text now...");
                sendReformattedText(eclps, currentField.getCursorPositions(), currentField.getTextBuffer(), currentField.getColorBuffer(), currentField.getAttributeBuffer(), currentField.getCursorRow(), currentField.getCursorColumn(), needCursorUpdate);
            }            
        }
        catch (Exception e)
        {
            // Any exception ends processing of this event with only a log entry. Anything already
            // sent to the device stays.
            logger.system_out_write("TalteLor Exception in reformatUpdateScreenFromHostEvent: " + e);
        }       
    }
}
