package com.midaro;
import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLPSListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens for presentation space events and keeps a reformatted copy of the host screen in step
 * with the device. Incremental host updates are pushed as tap spots, background labels, GUI labels
 * and field text instead of a full redraw where possible.
 */
public final class RecognitionProcessor implements TCLPSListener {
   private int leftColumn;
   private int screenRows;
   private int columnCount;
   /**
    * Starts as null. updateScreenFromHostEvent dereferences it without a check, so a reformat must
    * be in place before host events are routed there.
    */
   private ScreenRecognizer2.ScreenReformat reformattedScreen = null;
   private ScreenRecognizer2 recognizer = new ScreenRecognizer2(this.logger, this);
   private boolean reformatActive = false;

   private boolean autoRefresh = true;
   private boolean deferRecognition = false;
   private long lastUpdateTime = 0;

   private DeviceSession session;
   private EspLinkDevice screenState;
   private boolean reformatCursorPositionOverride = false;     /// true if cursor must be explicitly set

   private TalteLorLogger logger = null;

   private char lastAttribute = '\u0080';
   private char lastChar = '\u0080';
   private boolean cursorHidden2;
   private int screenLength;                 /// length of fullscreen character array
   private String lastScreenKey = "";
   protected int attrValueB = 2;
   protected int attrMaskC = 4;
   private boolean enterNeeded = true;
   private boolean styleSet = false;
   private boolean attrSet = false;
   private boolean allowDuplicates = false;
   private String separator = ".";

   /**
    * Graphical buttons hold DeviceSession.TapSpot entries, identified by type plus index when the
    * host event code merges updates.
    */
   ArrayList graphicalButtons;		// Reformat buttons
   ArrayList fieldEntries;          /// GUI fields
   ArrayList backgroundList;		// Reformat background labels
   /**
    * Despite the name, this list holds DeviceSession.GraphicField entries for GUI labels,
    * identified by row and column.
    */
   ArrayList cursorHistory;		// Reformat GUI labels
   private boolean pendingSmartMenu = false;


   /* ----------------------------------------------------
      @brief reformatUpdateScreenFromHostEvent
      @params startPos - the starting host position for the update
              endPos - the ending host position for the update
              rfHostChar - the host character buffer
              cursorHPos - the host position of the host cursor
    ----------------------------------------------------*/
   private void updateScreenFromHostEvent(TCLPS TCL_PS, int startPos, int endPos, char[] rfHostChar, int cursorHPos) {
      // Built lazily from the host and read at most once per event, and only when a screen literal
      // falls inside the updated range.
      char[] fullscreen = null;
      boolean updateTelnet = false;
      try {
         logger.send_to_log("reformatUpdateScreenFromHostEvent: Processing host event from position " + startPos + " to " + endPos + "...");
         int postLocation = 0;
         // Buttons, labels, regions, variables and the pending smart menu are only checked when
         // the update covers more than one position. A single-character update skips straight to
         // the field handling below.
         if (endPos > startPos) {
            // detect graphical button updates
            if (reformattedScreen.getLiteralCount() > 0) {
               ArrayList tapSpotsChanged = new ArrayList();
               String quickButton_Color_Reference = "";
               String quickButton_Action = "";
               String quickButton_Caption = "";
               String quickButton_Value = "";
               int quickButton_HostPosition = 0;
               int quickButton_WindowRow = 0;
               int quickButton_WindowColumn = 0;
               ArrayList tapSpotsRemoved = new ArrayList();
               ArrayList tapSpotsDuplicated = new ArrayList();

               // purge existing graphical buttons since they're about to be updated in the following steps
               if (graphicalButtons.size() > 0) {
                  // Walks backwards so that remove(i) never shifts an element that has not been
                  // visited yet. The range check is inclusive at both ends.
                  for (int i = graphicalButtons.size() - 1; i >= 0; i--) {
                     DeviceSession.TapSpot existingTapSpot = (DeviceSession.TapSpot) graphicalButtons.get(i);
                     if (existingTapSpot.getPosition() >= startPos && existingTapSpot.getPosition() <= endPos) {
                        graphicalButtons.remove(i);
                        tapSpotsRemoved.add(existingTapSpot);
                     }
                  }
               }

               // look for special screen literals that set tapSpot attributes
               for (int i = 0; i < reformattedScreen.getLiteralCount(); i++) {
                  ScreenRecognizer2.ScreenReformat.ScreenLiteral sliteral = reformattedScreen.getLiteral(i);
                  // A literal only defines a button when it has a non-empty match pattern (held in
                  // color) and positive style and font size values.
                  if (sliteral != null && sliteral.getColor().length() > 0 && sliteral.getStyle() > 0 && sliteral.getFontSize() > 0) {
                     // The literal's font size and style are passed in the row and column argument
                     // positions to get a 1-based host position.
                     int hostPos = TCL_PS.ConvertRowColToPos(sliteral.getFontSize(), sliteral.getStyle());
                     if (hostPos >= startPos && hostPos <= endPos) {
                        String dynamicCaption = sliteral.getText();
                        String dynamicValue = sliteral.getFontName();
                        if (fullscreen == null) {
                           fullscreen = new char[screenLength + 1];
                           TCL_PS.GetScreen(fullscreen, screenLength + 1, 1);
                        }
                        // Length of host text searched for the pattern. For example, getRowCount()
                        // of 80 and style 10 gives 70 characters starting at the literal's
                        // position.
                        int sliteralLength = getRowCount() - sliteral.getStyle();
                        // Host positions are 1-based and the buffer is 0-based, hence hostPos - 1.
                        // If the slice runs past the buffer, new String throws and the outer catch
                        // ends processing of the whole event.
                        String tempBuffer = new String(fullscreen, hostPos - 1, sliteralLength);

                        // Look for the expected pattern in the corresponding host buffer area
                        Pattern pattern = Pattern.compile(sliteral.getColor());
                        Matcher m = pattern.matcher(tempBuffer);
                        if (m.find()) {
                           // Apply subsitutions
                           String userRGB = "";
                           // A leading "[rgb ...]" tag is split off and re-attached to the final
                           // caption at line 159. If there is no closing bracket, indexOf returns
                           // -1 and the caption stays unchanged with no prefix.
                           if (dynamicCaption.startsWith("[rgb ")) {
                              int rgbPos = dynamicCaption.indexOf(']', 5);
                              if (rgbPos < dynamicCaption.length()) {
                                 userRGB = dynamicCaption.substring(0, rgbPos + 1);
                                 dynamicCaption = dynamicCaption.substring(rgbPos + 1);
                              }
                           }
                           int captionOffset = 0;
                           int captionLength = 0;
                           // Accepts "[caption len]" or "[caption offset,len]". Eleven characters
                           // is the shortest such tag, for example "[caption 5]". "[caption 2,5]"
                           // takes 5 characters starting 2 past the match end.
                           if (dynamicCaption.length() >= 11 && dynamicCaption.startsWith("[caption ")) {
                              try {
                                 int captionPos = dynamicCaption.indexOf(']');
                                 if (captionPos >= 0) {
                                    String[] captionArgs = dynamicCaption.substring("[caption ".length(), captionPos).split(",");
                                    if (captionArgs.length == 2) {
                                       captionOffset = Integer.parseInt(captionArgs[0].trim());
                                       captionLength = Integer.parseInt(captionArgs[1].trim());
                                    } else {
                                       captionLength = Integer.parseInt(dynamicCaption.substring("[caption ".length(), captionPos));
                                    }
                                    dynamicCaption = dynamicCaption.substring(captionPos + 1);
                                 }
                              } catch (Exception ignoredException) {
                                 captionLength = 0;
                              }
                           }
                           // The pattern is run again on the matched text only, so replaceAll
                           // expands group references such as $1 in the configured value against
                           // this match alone.
                           Matcher valueMatcher = pattern.matcher(tempBuffer.substring(m.start(), m.end()));
                           if (valueMatcher.find()) {
                              dynamicValue = valueMatcher.replaceAll(dynamicValue);
                           }
                           // A length with no remaining literal text takes the caption from host
                           // text relative to the match end. For example, m.end() 4, offset 2 and
                           // length 5 give characters 6 to 10 of tempBuffer. Only the start is
                           // clamped to zero.
                           if (captionLength > 0 && dynamicCaption.length() == 0) {
                              int captionStart = m.end() + captionOffset;
                              int captionEnd = m.end() + captionOffset + captionLength;
                              if (captionStart < 0) {
                                 logger.send_to_log("reformatUpdateScreenFromHostEvent: Graphical Button Caption offset of " + captionOffset + " added to the match end position of " + m.end() + " is a negative value. Defaulting caption start to zero.");
                                 captionStart = 0;
                              }
                              dynamicCaption = tempBuffer.substring(captionStart, captionEnd).trim();
                           } else {
                              if (dynamicCaption.length() > 0) {
                                 Matcher captionMatcher = pattern.matcher(tempBuffer.substring(m.start(), m.end()));
                                 if (captionMatcher.find()) {
                                    // substitution requested when literal text contains a pattern capture group
                                    dynamicCaption = captionMatcher.replaceAll(dynamicCaption);
                                 }
                              } else {
                                 // With no caption configured, the matched host text itself
                                 // becomes the caption.
                                 dynamicCaption = tempBuffer.substring(m.start(), m.end());
                              }
                           }

                           String caption = userRGB + dynamicCaption;
                           DeviceSession.TapSpot tapspot = session.createTapSpot(sliteral.getColumn(), sliteral.getRow(), sliteral.getWidth(), sliteral.getHeight(), caption, dynamicValue, hostPos);

                           boolean tapSpotAdded = true;
                           boolean tapSpotChanged = false;
                           // An existing button with the same type and index is updated in place
                           // rather than duplicated. It counts as changed only when its text or
                           // label differs.
                           for (Object graphicalButton : graphicalButtons) {
                              DeviceSession.TapSpot graphicalTapSpot = (DeviceSession.TapSpot) graphicalButton;
                              if (graphicalTapSpot.getType() == tapspot.getType() && graphicalTapSpot.getIndex() == tapspot.getIndex()) {
                                 // Tap Spot found. It already exists.
                                 tapSpotAdded = false;
                                 if (!graphicalTapSpot.getText().equals(tapspot.getText()) || !graphicalTapSpot.getLabel().equals(tapspot.getLabel())) {
                                    graphicalTapSpot.setText(tapspot.getText());
                                    graphicalTapSpot.setLabel(tapspot.getLabel());
                                    tapSpotChanged = true;
                                 }
                                 break;
                              }
                           }
                           if (tapSpotAdded || tapSpotChanged) {
                              if (tapSpotAdded) {
                                 // Add new spot
                                 graphicalButtons.add(tapspot);
                              }
                              tapSpotsChanged.add(tapspot);
                              // With autoRefresh on, a button purged above is still reported as
                              // removed even when it was just re-created.
                              if (!autoRefresh) {
                                 // a re-created tap spot is no longer reported as removed
                                 Iterator iterator = tapSpotsRemoved.iterator();
                                 while (iterator.hasNext()) {
                                    DeviceSession.TapSpot tapSpotRemoved = (DeviceSession.TapSpot) iterator.next();
                                    if (tapSpotRemoved.getType() == tapspot.getType() && tapSpotRemoved.getIndex() == tapspot.getIndex()) {
                                       tapSpotsRemoved.remove(tapSpotRemoved);
                                       break;
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }

               if (tapSpotsRemoved.size() > 0 || tapSpotsDuplicated.size() > 0) {
                  session.updateTapSpots(tapSpotsDuplicated, tapSpotsRemoved, null, null, null);
               }

               // Only new or changed buttons are published. Unchanged ones are sent nowhere.
               if (tapSpotsChanged.size() > 0) {
                  session.publishTapSpots(tapSpotsChanged, true);
               }
            }

            // detect background label updates
            if (reformattedScreen.getBorderCount() > 0) {
               String backgroundLabel_Caption = "";
               String backgroundLabel_Value = "";
               for (int i = 0; i < reformattedScreen.getBorderCount(); i++) {
                  ScreenRecognizer2.ScreenReformat.ScreenBorder captionVariable = reformattedScreen.getBorder(i);
                  if (captionVariable != null) {
                     String captionText = captionVariable.getCaption();
                     // A background label is only re-evaluated when the update overlaps a variable
                     // its caption refers to.
                     if (recognizer.overlapsVariable(TCL_PS, startPos, endPos, captionText)) {
                        captionText = EspUtility.processSubstitutions(expandTokens(recognizer.substituteVariables(captionText)), session.getHostTitle().trim(), session.getSessionType(), session.getCodePage(), session.getLocale(), session.getDecimalSeparator(), session.getDefaultFont(), logger, session.getLayoutConfig().getHostApis());
                        String valueText = EspUtility.processSubstitutions(expandTokens(recognizer.substituteVariables(captionVariable.getText())), session.getHostTitle().trim(), session.getSessionType(), session.getCodePage(), session.getLocale(), session.getDecimalSeparator(), session.getDefaultFont(), logger, session.getLayoutConfig().getHostApis());
                        valueText = session.escapeValue(valueText);
                        boolean captionVariableAdded = true;
                        boolean captionVariableChanged = false;
                        for (Object background : backgroundList) {
                           DeviceSession.CaptionVariable backgroundLabel = (DeviceSession.CaptionVariable) background;
                           if (backgroundLabel.getType() == captionVariable.getRow() && backgroundLabel.getColumn() == captionVariable.getColumn()) {
                              // Background Label found.  It already exists.
                              captionVariableAdded = false;
                              if (!backgroundLabel.getText().equals(captionText) || !backgroundLabel.getValue().equals(valueText)) {
                                 backgroundLabel.setText(captionText);
                                 backgroundLabel.setValue(valueText);
                                 captionVariableChanged = true;
                              }
                              break;
                           }
                        }
                        // The device is only told about a label when it is new or its caption or
                        // value text changed.
                        if (captionVariableAdded || captionVariableChanged) {
                           if (captionVariableAdded) {
                              // Add a new Background Label
                              backgroundList.add(session.createCaptionVariable(captionVariable.getColumn(), captionVariable.getRow(), captionText, valueText));
                           }
                           // Update the Background Label
                           session.updateCaptionVariable(captionVariable.getRow(), captionVariable.getColumn(), captionVariable.getWidth(), captionVariable.getHeight(), captionVariable.getOffset(), captionText, valueText, captionVariable.getStyle(), captionVariable.getFillStyle());
                        }
                     }
                  }
               }
            }

            // detect update for gui labels or buttons
            if (reformattedScreen.getGuiLabelCount() > 0) {
               ArrayList guiLabelChanged = new ArrayList();
               String guiLabel_Caption = "";
               String guiLabel_Value = "";
               for (int i = 0; i < reformattedScreen.getGuiLabelCount(); i++) {
                  ScreenRecognizer2.ScreenReformat.GuiLabel guiLabel = reformattedScreen.getGuiLabel(i);
                  if (guiLabel != null) {
                     String guiLabelCaption = guiLabel.getText();
                     // As with background labels, a GUI label is rebuilt only when the update
                     // overlaps a variable in its text. It is re-sent only when its text or value
                     // differ from the stored copy.
                     if (recognizer.overlapsVariable(TCL_PS, startPos, endPos, guiLabelCaption)) {
                        boolean guiLabelAdded = true;
                        boolean guiLabelChanged_ = false;
                        guiLabelCaption = expandTokens(recognizer.substituteVariables(guiLabelCaption));
                        String guiLabelValue = expandTokens(recognizer.substituteVariables(guiLabel.getFontName()));
                        guiLabelValue = EspUtility.processSubstitutions(guiLabelValue, session.getHostTitle().trim(), session.getSessionType(), session.getCodePage(), session.getLocale(), session.getDecimalSeparator(), session.getDefaultFont(), logger, session.getLayoutConfig().getHostApis());
                        guiLabelValue = session.escapeValue(guiLabelValue);
                        DeviceSession.GraphicField graphicField = session.createGraphicField(guiLabel.getRow(), guiLabel.getColumn(), guiLabel.getWidth(), guiLabel.getHeight(), guiLabel.getPaddingLeft(), guiLabel.getPaddingTop(), guiLabel.getFontSize(), guiLabel.getStyle(), guiLabel.getFontFor(session.getDefaultFont()), guiLabelCaption, guiLabelValue);
                        for (Object cursorHistory1 : cursorHistory) {
                           DeviceSession.GraphicField guiLabel_Existing = (DeviceSession.GraphicField) cursorHistory1;
                           if (guiLabel_Existing.getRow() == graphicField.getRow() && guiLabel_Existing.getColumn() == graphicField.getColumn()) {
                              // GUI Label  found.  It already exists.
                              guiLabelAdded = false;
                              if (!guiLabel_Existing.getText().equals(graphicField.getText()) || !guiLabel_Existing.getValue().equals(guiLabelValue)) {
                                 guiLabel_Existing.setText(graphicField.getText());
                                 guiLabel_Existing.setValue(guiLabelValue);
                                 guiLabelChanged_ = true;
                              }
                              break;
                           }
                        }
                        if (guiLabelAdded || guiLabelChanged_) {
                           if (guiLabelAdded) {
                              // Add a new GUI Label
                              cursorHistory.add(graphicField);
                           }
                           guiLabelChanged.add(graphicField);
                        }
                     }
                  }
               }
               if (guiLabelChanged.size() > 0) {
                  session.updateGraphicFields(guiLabelChanged, true);
               }
            }

            // process any row/col map regions touched by the update
            for (ScreenRecognizer2.ScreenReformat.ScreenRegion sregion : (ArrayList<ScreenRecognizer2.ScreenReformat.ScreenRegion>) reformattedScreen.getRegions()) {
               boolean overlap = false;
               int regionStart = TCL_PS.ConvertRowColToPos(sregion.getRow(), sregion.getColumn());
               int regionLength = sregion.getLength();
               // check for any update that overlaps the row column map area
               for (int i = 0; i < sregion.getRowCount(); i++) {
                  // The end bound is inclusive of regionStart + regionLength. The third test
                  // catches an update that starts before a row and ends after it.
                  if (startPos >= regionStart && startPos <= regionStart + regionLength ||
                      endPos >= regionStart && endPos <= regionStart + regionLength ||
                      startPos < regionStart && endPos > regionStart + regionLength) {
                     overlap = true;
                     break;
                  }
                  regionStart += columnCount;
               }
               if (overlap) {
                  postLocation = 1;
                  if (sregion.isHostBacked()) {
                     processCopyBlockTapSpots(TCL_PS, reformattedScreen.getChars(), sregion, true);
                  }
               }
            }

            // Once a region has already forced a telnet text resend, the variable scan is skipped.
            if (postLocation == 0 && reformattedScreen.getVariableCount() > 0) {
               // check to see if the host position affects any of our variable rules/mappings
               for (int i = 0; i < reformattedScreen.getVariableCount(); i++) {
                  ScreenRecognizer2.ScreenReformat.ScreenVariableRef screenVariable = reformattedScreen.getVariableRef(i);
                  if (screenVariable != null && recognizer.overlapsVariable(TCL_PS, startPos, endPos, screenVariable.getVariableToken())) {
                     logger.send_to_log("reformatUpdateScreenFromHostEvent: Telnet text update required due to affected reformat variable.");
                     postLocation = 1;
                     break;
                  }
               }
            }

            // check if we have a pending smart menu update to process
            if (pendingSmartMenu) {
               if (graphicalButtons.size() > 0) {
                  logger.send_to_log("sendScreenLinesToDevice: Processing pending Show SmartMenu Host API");
                  session.runHostApi("29");
                  pendingSmartMenu = false;
               } else {
                  logger.send_to_log("sendScreenLinesToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
               }
            }
         }

         // Check for single or multiple field updates
         boolean handled = false;
         ArrayList reformatFieldList = reformattedScreen.getInputFields();
         // A single position update always marks the event as handled, even when it falls in no
         // input field. In that case the multiple-field pass never runs for it.
         if (startPos == endPos) {
            /*** SINGLE CHARACTER UPDATE ***/
            logger.send_to_log("reformatUpdateScreenFromHostEvent: Processing single character update.");
            handled = true;
            for (int i = 0; i < reformatFieldList.size(); i++) {
               ScreenRecognizer2.ScreenReformat.ScreenInputField inputField = (ScreenRecognizer2.ScreenReformat.ScreenInputField) reformatFieldList.get(i);
               int hostStartPos = 0;
               int hostEndPos = 0;
               // calculate real position values for following if-block
               try {
                  // A failed conversion leaves both positions at 0, and the positive checks below
                  // then skip this field.
                  hostStartPos = TCL_PS.ConvertRowColToPos(inputField.getColumnOffset(), inputField.getMaxValue());
                  hostEndPos = hostStartPos + inputField.getLength() - 1;
               } catch (Exception ignored) {
               }
               if (hostStartPos > 0 && hostEndPos > 0 && startPos >= hostStartPos && startPos <= hostEndPos) {
                  // Match Found!
                  int hostFieldOffset = startPos - hostStartPos;
                  int screenPos = inputField.getStartPos() + hostFieldOffset;
                  reformattedScreen.setScreenChar(rfHostChar[startPos - 1], screenPos);
                  int rfRow = inputField.getRow();
                  int rfCol = inputField.getColumn() + hostFieldOffset;

                  // A pending cursor override takes priority: it is cleared and the cursor is
                  // resynced from the host instead of redrawing the character.
                  if (reformatCursorPositionOverride) {
                     logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single character update.");
                     reformatCursorPositionOverride = false;
                     updateCursorFromHost(TCL_PS, cursorHPos);
                  } else if (inputField.isZeroFill()) {
                     if (!updateGuiField(hostStartPos, rfHostChar, cursorHPos)) {
                     }
                     // The session takes a 0-based column and row, while the reformatted cursor is
                     // 1-based.
                     session.moveCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getDefaultAttribute());
                  } else {
                     int reformatCursorRow = reformattedScreen.getCursorRow() - 1;
                     int reformatCursorColumn = reformattedScreen.getCursorColumn() - 1;
                     // These rendering state fields are reset before the single character is
                     // rendered, so values left by an earlier render are not carried into this
                     // write.
                     cursorHidden2 = false;
                     lastAttribute = '\u0080';
                     lastChar = '\u0080';
                     styleSet = false;
                     attrSet = false;
                     session.writeText(rfCol - 1, rfRow - 1, new String(getReformattedScreenCharacter(TCL_PS, reformattedScreen.getInputFields(), reformattedScreen.getChars(), reformattedScreen.getAttributes(), reformattedScreen.getColorAttributes(), screenPos)), 1, reformatCursorColumn, reformatCursorRow, session.getDefaultAttribute());
                  }
                  logger.send_to_log("reformatUpdateScreenFromHostEvent: Single character update completed.");
                  break;
               }
            }
         } else {
            /*** SINGLE FIELD UPDATE ***/
            logger.send_to_log("reformatUpdateScreenFromHostEvent: Looking for single field update...");
            for (int i = 0; i < reformatFieldList.size(); i++) {
               ScreenRecognizer2.ScreenReformat.ScreenInputField inputField = (ScreenRecognizer2.ScreenReformat.ScreenInputField) reformatFieldList.get(i);
               int hostStartPos = 0;
               int hostEndPos = 0;
               // calculate real position values for following if-block
               try {
                  hostStartPos = TCL_PS.ConvertRowColToPos(inputField.getColumnOffset(), inputField.getMaxValue());
                  hostEndPos = hostStartPos + inputField.getLength() - 1;
               } catch (Exception ignored) {
               }
               // Check for whole field update
               if (hostStartPos > 0 && hostEndPos > 0 && startPos >= hostStartPos && endPos <= hostEndPos) {
                  handled = true;
                  // Process single field update
                  int screenStartPos = inputField.getStartPos() + (startPos - hostStartPos);
                  int screenEndPos = screenStartPos + (endPos - startPos);
                  int j = screenStartPos;
                  // Copies host characters into the field's span on the reformatted screen.
                  // startPos is advanced as it goes and is not used afterwards.
                  while (j <= screenEndPos) {
                     reformattedScreen.setScreenChar(rfHostChar[startPos - 1], j);
                     j++;
                     startPos++;
                  }
                  if (!inputField.isZeroFill()) {
                     char[] reformat2dScreen = reformattedScreen.getChars();
                     char[] reformat2dColors = reformattedScreen.getColorAttributes();
                     char[] reformat2dAttributes = reformattedScreen.getAttributes();
                     if (reformatCursorPositionOverride) {
                        logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single field update. (Non-GUI)");
                        reformatCursorPositionOverride = false;
                        updateCursorFromHost(TCL_PS, cursorHPos);
                     }
                     // The cursor is passed 1-based here, unlike the single character path, which
                     // subtracts 1.
                     int reformatCursorRow = reformattedScreen.getCursorRow();
                     int reformatCursorColumn = reformattedScreen.getCursorColumn();
                     sendReformattedLineToDevice(TCL_PS, inputField.getRow(), reformattedScreen.getInputFields(), reformat2dScreen, reformat2dAttributes, reformat2dColors, reformatCursorRow, reformatCursorColumn);
                  } else {
                     // For GUI fields the override is cleared without resyncing the cursor from
                     // the host. updateGuiField positions the cursor instead.
                     logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from single field update. (GUI)");
                     reformatCursorPositionOverride = false;
                     if (!updateGuiField(hostStartPos, rfHostChar, cursorHPos)) {
                     }
                  }
                  logger.send_to_log("reformatUpdateScreenFromHostEvent: Single field update completed.");
                  break;
               }
            }
         }
         // Reached when the update spans several fields, or when no single field contains it.
         if (!handled) {
            /*** MULTIPLE FIELD UPDATE ***/
            logger.send_to_log("reformatUpdateScreenFromHostEvent: Looking for multiple field update...");
            for (int i = 0; i < reformatFieldList.size(); i++) {
               ScreenRecognizer2.ScreenReformat.ScreenInputField inputField = (ScreenRecognizer2.ScreenReformat.ScreenInputField) reformatFieldList.get(i);
               int hostStartPos = 0;
               int hostEndPos = 0;
               // calculate real position values for following if-block
               try {
                  hostStartPos = TCL_PS.ConvertRowColToPos(inputField.getColumnOffset(), inputField.getMaxValue());
                  hostEndPos = hostStartPos + inputField.getLength() - 1;
               } catch (Exception ignored) {
               }
               // Detect if the host field overlaps wholly or only partially with the existing field
               if (hostStartPos > 0 && hostEndPos > 0 && (hostStartPos >= startPos && hostStartPos <= endPos || hostEndPos >= startPos && hostEndPos <= endPos)) {
                  // A field with a number format cannot be patched in place. The whole reformatted
                  // screen is rebuilt and redrawn, and the return skips the remaining fields and
                  // the telnet text step.
                  if (inputField.getNumberFormat().length() != 0) {
                     // a reformatted numeric field forces a full screen update
                     logger.send_to_log("reformatUpdateScreenFromHostEvent: Forcing fullscreen update due to reformatted numeric field in a multi-field screen event.");
                     reformattedScreen.buildReformattedScreen2(TCL_PS, screenLength, this);
                     refreshReformattedScreen(TCL_PS, false);
                     return;
                  }
                  // Process multiple field update
                  logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating non-reformatted field starting at Host Position " + hostStartPos + ".");
                  // Zero-fill fields are refreshed as GUI fields and do not set handled. On their
                  // own, they neither reset the cursor nor trigger a telnet text resend.
                  if (inputField.isZeroFill()) {
                     if (!updateGuiField(hostStartPos, rfHostChar, cursorHPos)) {
                     }
                  } else {
                     handled = true;
                     postLocation = 1;
                     // The whole field is copied from the host, not just the changed part.
                     int j = inputField.getStartPos();
                     while (j <= inputField.getEndPos()) {
                        reformattedScreen.setScreenChar(rfHostChar[hostStartPos - 1], j);
                        j++;
                        hostStartPos++;
                     }
                  }
               }
            }
            if (handled) {
               if (reformatCursorPositionOverride) {
                  logger.send_to_log("reformatUpdateScreenFromHostEvent: Resetting reformatCursorPositionOverride from multiple field update.");
                  reformatCursorPositionOverride = false;
                  updateCursorFromHost(TCL_PS, cursorHPos);
               }
               logger.send_to_log("reformatUpdateScreenFromHostEvent: Multiple field update completed.");
            }
         }
         // Any region, variable or non-GUI multi-field change leads to one telnet text send at the
         // end, not one per change.
         if (postLocation != 0) {
            logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating telnet text now...");
            sendReformattedTelnetTextToDevice(TCL_PS, reformattedScreen.getInputFields(), reformattedScreen.getChars(), reformattedScreen.getAttributes(), reformattedScreen.getColorAttributes(), reformattedScreen.getCursorRow(), reformattedScreen.getCursorColumn(), updateTelnet);
         }
      } catch (Exception ex) {
         logger.system_out_write("TalteLor Exception in reformatUpdateScreenFromHostEvent: " + ex);
      }
   }

   /**
    * Refreshes the first GUI field starting at fieldPos from the host buffer and reports whether
    * the host cursor falls inside it. Returns false when no entry starts there.
    */
   private boolean updateGuiField(int fieldPos, char[] rfHostChar, int cursorHPos) {
      logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating GUI Field(s).");
      boolean cursorHandled = false;
      for (int i = 0; i < fieldEntries.size(); i++) {
         DeviceSession.ScreenField entry = (DeviceSession.ScreenField) fieldEntries.get(i);
         if (entry.getStartPos() != fieldPos) {
            continue;
         }
         // The configured separator (default ".") is shown as spaces in the GUI field text.
         String guiFieldValue = new String(rfHostChar, entry.getStartPos() - 1, entry.getLength()).replace(separator, " ");
         boolean guiFieldChanged = false;
         if (!guiFieldValue.equals(entry.getText())) {
            guiFieldChanged = true;
            entry.setText(guiFieldValue);
         }
         int guiCursorOffset = 0;
         // cursorHPos + 1 is compared with the 1-based field start. For example, start 100, length
         // 5 and cursorHPos 101 give offset 2. A cursor on the first character gives offset 0 and
         // counts as outside the field.
         if (cursorHPos + 1 >= entry.getStartPos() && cursorHPos + 1 <= entry.getStartPos() + entry.getLength()) {
            guiCursorOffset = cursorHPos + 1 - entry.getStartPos();
         }
         if (guiCursorOffset > entry.getLength()) {
            // offset beyond the field length is reset
            guiCursorOffset = 0;
         }
         if (guiCursorOffset != entry.getCursorOffset()) {
            guiFieldChanged = true;
            entry.setCursorOffset(guiCursorOffset);
         }
         if (guiFieldChanged) {
            logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update on Host Pos.");
            session.updateScreenField(entry);
         }
         // Only a positive offset moves the reformatted cursor. For example, field row 5, column
         // 10 and offset 2 set row 4, column 10.
         cursorHandled = guiCursorOffset > 0;
         if (cursorHandled) {
            reformattedScreen.setCursorRowCol(entry.getRow() - 1, entry.getColumn() + guiCursorOffset - 2);
         }
         break;
      }
      return cursorHandled;
   }

   /**
    * Blocks the caller until the screen has been quiet for more than 50 ms after an update. With
    * no update recorded, it gives up after 100 polls of 10 ms.
    */
   public void waitForScreenUpdate() {
      try {
         int count = 0;
         while (true) {
            // Once an update time is set, the poll counter is reset on every pass. From then on
            // there is no timeout: the loop ends only when updates stop for 50 ms.
            if (lastUpdateTime > 0) {
               count = 0;
               if ((new Date().getTime() - lastUpdateTime) > (5 * 10)) {
                  logger.send_to_log("reformatWaitForScreenUpdate() has completed.");
                  break;
               }
            } else if (++count >= 100) {
               logger.send_to_log("reformatWaitForScreenUpdate() has timed out after 1000ms.");
               break;
            }
            waitAwhile2(10L);
         }
      } catch (Exception ex) {
         logger.system_out_write("TalteLor Exception in reformatWaitForScreenUpdate: " + ex);
      }
   }

   public void refreshCurrentScreen(TCLPS TCL_PS) {
      if (getFieldIndex() >= 0) {
         setLastIndex(-1);
      }
      try {
         setColumnOffset(TCL_PS.GetSizeRows());
         setRowOffset(TCL_PS.GetSizeCols());
         // These two checks keep the device window inside the host screen when the start column or
         // start row would push it past the right or bottom edge.
         if (getStartCol() + screenState.getTerminalWidth() > getRowCount()) {
            setDelay(getRowCount() - screenState.getTerminalWidth());
         }
         if (getStartRow2() + screenState.getTerminalHeight() > getRows()) {
            setLastCase(getRows() - screenState.getTerminalHeight());
         }
         int i = 1;
         // Every buffer gets one extra slot, matching the length handed to GetScreen.
         int cnt = getRowCount() * getRows();
         int curRow = TCL_PS.GetCursorRow();
         int curCol = TCL_PS.GetCursorCol();
         int cursorHostPos = TCL_PS.GetCursorPos();
         char[] chars = new char[cnt + 1];
         TCL_PS.GetScreen(chars, cnt + 1, 1);
         char[] colors = new char[cnt + 1];
         // The colors buffer is only filled from the host when isCursorMoved() is true. Otherwise
         // it is passed on unfilled.
         if (isCursorMoved()) {
            TCL_PS.GetScreen(colors, cnt + 1, 4);
         }
         char[] attrs = new char[cnt + 1];
         TCL_PS.GetScreen(attrs, cnt + 1, 32);
         char[] flags = new char[cnt + 1];
         TCL_PS.GetScreen(flags, cnt + 1, 2);
         TCLFieldList fieldList = TCL_PS.GetFieldList();
         logger.send_to_log("refreshCurrentScreen: Calling displayCurrentScreen()");
         displayCurrentScreen2(TCL_PS, i, cnt, chars, attrs, flags, fieldList, colors, curRow, curCol, cursorHostPos);
      } catch (Exception ex) {
         logger.system_out_write("TalteLor PSEvents Exception in refreshCurrentScreen: " + ex);
      }
   }

}
