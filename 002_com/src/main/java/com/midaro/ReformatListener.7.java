package com.midaro;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLScreenReco;
import com.ibm.eNetwork.ECL.event.ECLPSEvent;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

public final class ReformatListener implements ECLPSListener {
   private TalteLorLogger logger;
   private DeviceSession session;
   private ECLPS eclPs;
   private int colCount;
   private EspLinkDevice alarmConfig;
   private int retryCount = 0;
   private int screenSize;
   private String defaultMessage = "false";
   private char defaultChar = 'ÿ';
   private int lastCursorPos = 0;
   private char[] previousScreen = new char[0];
   private boolean forcedRecognition = false;
   private String terminalType = "";
   private int alarmMode2 = 0;
   private int alarmBeepCount = 0;
   private Method primaryMethod = null;
   private Method secondaryMethod = null;
   private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(this.logger, this);
   private ArrayList fieldList;
   private ScreenRecognizer2.ScreenReformat currentField = null;
   private String lastScreenName = "";
   private int autoResponseCount = 0;
   private long lastEventTime = 0L;
   private ArrayList hostTextPlane;
   private EclOiaStatusListener apiRegistry;
   private boolean cursorOverride = false;
   private int matchedRuleIndex = 0;
   private boolean screenDirty = false;
   ArrayList buttonList;
   ArrayList pendingFields;
   // Lowest start and highest end position of the updated screen region
   private int bufferState = 99999;
   private int apiCallCount = 0;

   public void PSNotifyEvent(ECLPSEvent theEvent) {
      // Event handling is serialized on the presentation space object. Any exception is logged and
      // swallowed, and the finally block always clears the screen flag and stamps the event time.
      synchronized(this.eclPs) {
         try {
            if (!this.session.isActive()) {
               return;
            }

            this.setScreenFlag(true);
            this.logger.send_to_log("-------------------------------------------");
            this.logger.send_to_log("Processing presentation space update event.");
            // lastEventTime stays 0 while an event is being processed and becomes the current time
            // once it finishes.
            this.lastEventTime = 0L;
            if (this.alarmMode2 == 3) {
               int local_ring_count = theEvent.GetRingCounter();
               if (local_ring_count > 0) {
                  this.logger.send_to_log("PSNotifyEvent: ring count = " + local_ring_count);
               }
            }

            ECLPS currentPS = theEvent.GetPS();
            // The row count is compared with getEmulationType() and the column count with
            // getCols(). If either differs, both are updated from the presentation space before
            // the session is told the new size.
            if (this.getEmulationType() != currentPS.GetSizeRows() || this.getCols() != currentPS.GetSizeCols()) {
               this.setScreenIndex(currentPS.GetSizeRows());
               this.setKeyIndex(currentPS.GetSizeCols());
               this.session.setScreenSize(this.getCols(), this.getEmulationType());
               this.logger.send_to_log("PSNotifyEvent: New session screen size = " + this.getCols() + "x" + this.getEmulationType());
            }

            // Screen size in positions, for example 80 columns by 24 rows gives 1920.
            this.screenSize = this.getCols() * this.getEmulationType();
            int current_Row = currentPS.GetCursorRow();
            int current_Col = currentPS.GetCursorCol();
            int current_Pos = currentPS.GetCursorPos();
            // Every plane buffer is screenSize + 1 long, and the same length is passed to
            // GetScreen so positions line up across the text, attribute and color buffers. The
            // third argument selects the plane.
            char[] psData = new char[this.screenSize + 1];
            currentPS.GetScreen(psData, this.screenSize + 1, 1);
            char[] psHiglightsData = new char[this.screenSize + 1];
            // With highlighting off, the buffer is still passed on but is never filled.
            if (this.isHighlightingEnabled()) {
               currentPS.GetScreen(psHiglightsData, this.screenSize + 1, 4);
            }

            char[] extendedAttributeData = new char[this.screenSize + 1];
            currentPS.GetScreen(extendedAttributeData, this.screenSize + 1, 32);
            char[] colorsData = new char[this.screenSize + 1];
            // VT terminals read colors from a different plane than other terminal types.
            if (this.terminalType.startsWith("VT")) {
               currentPS.GetScreen(colorsData, this.screenSize + 1, 512);
            } else {
               currentPS.GetScreen(colorsData, this.screenSize + 1, 2);
            }

            ECLFieldList fieldsList = currentPS.GetFieldList();
            int update_Start = theEvent.GetStart();
            int update_End = theEvent.GetEnd();
            // Only ranges with end >= start widen the accumulated update region. bufferState keeps
            // the lowest start, which is why it begins at 99999, and apiCallCount keeps the
            // highest end. For events 100..200 and then 50..120 the region becomes 50..200.
            if (update_End >= update_Start) {
               if (update_Start < this.bufferState) {
                  this.bufferState = update_Start;
               }

               if (update_End > this.apiCallCount) {
                  this.apiCallCount = update_End;
               }
            }

            if (this.alarmMode2 == 3) {
               this.alarmBeepCount = theEvent.GetRingCounter();
            }

            // An empty or reversed range is treated as a single character or a cursor move.
            if (update_Start == update_End || update_End < update_Start) {
               this.logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for single character or cursor reposition");
               this.displayUpdate(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
            } else if (update_Start == 1 && update_End == this.screenSize) {
               this.logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for full screen update");
               this.displayCurrentScreen4("");
               // Below session version 6003 the update is always drawn. From 6003 on, it is drawn
               // only when printing is off or printing is set to also display the screen.
               if (this.session.getVersion() < 6003) {
                  this.displayUpdate(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
               } else {
                  if (!this.alarmConfig.isPrintEnabled() || this.alarmConfig.isPrintEnabled() && this.alarmConfig.isPrintDisplayScreen()) {
                     this.displayUpdate(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
                  }

                  // processPrinting2 runs only when printing is enabled. The fallback redraw
                  // happens only if it returned false and the screen was not already drawn above.
                  // The stored previous screen is discarded first.
                  if (this.alarmConfig.isPrintEnabled() && !this.processPrinting2(currentPS, psData, update_Start, update_End) && !this.alarmConfig.isPrintDisplayScreen()) {
                     this.previousScreen = new char[0];
                     this.displayUpdate(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
                  }
               }
            } else {
               this.logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for partial screen update");
               // A partial update that reaches the last position also triggers
               // displayCurrentScreen4.
               if (update_End == this.screenSize) {
                  this.displayCurrentScreen4("");
               }

               if (this.session.getVersion() < 6003) {
                  this.displayUpdate(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
               } else {
                  if (!this.alarmConfig.isPrintEnabled() || this.alarmConfig.isPrintEnabled() && this.alarmConfig.isPrintDisplayScreen()) {
                     this.displayUpdate(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
                  }

                  if (this.alarmConfig.isPrintEnabled() && !this.processPrinting2(currentPS, psData, update_Start, update_End) && !this.alarmConfig.isPrintDisplayScreen()) {
                     this.previousScreen = new char[0];
                     this.displayUpdate(currentPS, update_Start, update_End, psData, extendedAttributeData, colorsData, fieldsList, psHiglightsData, current_Row, current_Col, current_Pos);
                  }
               }
            }

            // Reached only when no exception was thrown, so after a failure the previous cursor
            // position is kept.
            this.lastCursorPos = current_Pos;
         } catch (Exception e) {
            this.logger.system_out_write("TalteLor PSEvents Exception in PSNotifyEvent: " + e);
         } finally {
            this.setScreenFlag(false);
            this.lastEventTime = (new Date()).getTime();
         }

      }
   }

   public void PSNotifyStop(ECLPS currentPS, int stopStatus) {
      this.logger.send_to_log("PSNotifyStop: Reason " + stopStatus);
   }

   public void forceRecognition() {
      this.forcedRecognition = true;
   }

   protected void deliverReformattedScreen(ECLPS currentPS) {
      if (this.currentField != null) {
         this.currentField.deliverScreen(currentPS, this.screenSize, this);
      }

   }

   protected void processForcedRecognition(boolean isHostEvent) {
      this.logger.send_to_log("recognitionForcedEvent: Processing Forced Recognition Event...");

      try {
         // Recognition is switched off when no screen matches, or when a match is shown but no
         // reformat is current. It stays on when the match is not shown or a reformat is active.
         if (this.isBlinking()) {
            int screenLength = this.getCols() * this.getEmulationType();
            char[] textData = new char[screenLength + 1];
            this.eclPs.GetScreen(textData, screenLength, 1);
            if (this.processRecognition(this.eclPs, textData, true, 1)) {
               if (!this.screenRecognizer.matchesScreen(this.logger)) {
                  this.logger.send_to_log("recognitionForcedEvent: Recognized screen not shown.");
                  return;
               }

               if (this.currentField != null) {
                  this.logger.send_to_log("recognitionForcedEvent: Reformatted screen processed.");
                  return;
               }
            }

            this.logger.send_to_log("recognitionForcedEvent: Setting Screen Recognition to false.");
            this.setDoScreenRecognition(false);
         }
      } catch (Exception e) {
         this.logger.system_out_write("TalteLor Exception in recognitionForcedEvent: " + e);
      }

   }

   private ScreenRecognizer2 findMatchingRecognition(ECLPS currentPS, int theLength) {
      try {
         // Entries are tried in list order and the first match wins. matchedRuleIndex is 1-based
         // for logging.
         if (this.fieldList.size() <= 0) {
            return null;
         }

         for(int i = 0; i < this.fieldList.size(); ++i) {
            try {
               ScreenRecognizer2 sr = (ScreenRecognizer2)this.fieldList.get(i);
               // A nonzero start count requires the cursor on that row with its column inside
               // index..offset inclusive. A length of 0 accepts any length.
               if (sr.isRepeatMode() && ECLScreenReco.IsMatch(currentPS, sr.getEclScreen()) && (sr.getStartCount() == 0 || currentPS.GetCursorRow() == sr.getStartCount() && currentPS.GetCursorCol() >= sr.getIndex() && currentPS.GetCursorCol() <= sr.getOffset()) && (sr.getLength() == 0 || sr.getLength() == theLength)) {
                  sr.resetRepeatMode();
                  this.matchedRuleIndex = i + 1;
                  return sr;
               }
            } catch (ECLErr err) {
               this.logger.system_out_write("TalteLor PSEvents ECLErr in recognitionMatchScreens: " + err.GetMsgText());
            }
         }

         return null;
      } catch (Exception e) {
         this.logger.system_out_write("TalteLor PSEvents Exception in recognitionMatchScreens: " + e);
         return null;
      }
   }

   private boolean processRecognition(ECLPS currentPS, char[] psData, boolean isHostEvent, int theLength) {
      boolean b = false;

      try {
         ScreenRecognizer2 sr = this.findMatchingRecognition(currentPS, theLength);
         if (sr == null) {
            this.logger.send_to_log("recognitionProcess: no recognized screen found");
            // The auto-response count is reset on every unmatched screen. Exit handling runs only
            // when a screen had been recognized before.
            this.autoResponseCount = 0;
            if (this.lastScreenName.length() > 0) {
               this.processHostApisOnExit(isHostEvent, currentPS);
               // A fresh recognizer replaces the old one so no state from the exited screen
               // carries over.
               this.screenRecognizer = new ScreenRecognizer2(this.logger, this);
               this.lastScreenName = "";
               if (this.currentField != null && this.correctWindowPosition(currentPS, currentPS.GetCursorRow(), currentPS.GetCursorCol())) {
                  this.logger.send_to_log("recognitionProcess: correctWindowPosition() updated viewport location after reformatted screen");
               }

               this.refreshOiaLine(this.apiRegistry);
               this.currentField = null;
            }

            return b;
         }

         String returnScreenName = sr.getEclScreen().GetName();
         this.logger.send_to_log("recognitionProcess: ***** Recognized screen number " + this.matchedRuleIndex + " of " + this.fieldList.size() + ", '" + returnScreenName + "' *****");
         if (this.terminalType.startsWith("VT")) {
            this.logger.send_to_log("\r\n" + StringUtil.trimTrailing(currentPS.getTextPlane()));
         }

         // A repeated screen whose recognizer is not enabled reruns no APIs or auto-responses.
         // Values are reloaded, and the reformat is repainted unless the cursor override is set. A
         // full update is sent only for host events.
         if (!sr.isEnabled() && returnScreenName.equals(this.lastScreenName)) {
            this.logger.send_to_log("recognitionProcess: Not responding to duplicate screen");
            if (this.currentField != null) {
               if (!this.cursorOverride) {
                  this.logger.send_to_log("recognitionProcess: Painting reformatted screen.");
                  this.screenRecognizer.loadValues2(currentPS, this.logger, this.hostTextPlane);
                  this.currentField.deliverScreen(currentPS, this.screenSize, this);
                  if (isHostEvent) {
                     this.logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Not Allow Duplicates)");
                     this.deliverFullScreenUpdate(currentPS, false);
                  } else {
                     this.logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Not Allow Duplicates)");
                  }
               } else {
                  this.logger.send_to_log("recognitionProcess: Skipping reformatted screen update due to 'reformatCursorPositionOverride'.");
               }
            } else {
               this.screenRecognizer.loadValues2(currentPS, this.logger, this.hostTextPlane);
            }

            b = true;
            return b;
         }

         // Exit APIs for the previous screen run before the recognizer is switched.
         if (!returnScreenName.equals(this.lastScreenName)) {
            this.processHostApisOnExit(isHostEvent, currentPS);
         }

         this.screenRecognizer = sr;
         this.screenRecognizer.setSession(this);
         // The case count advances on host events, or on other events only while not suspended.
         if (this.isHostEvent() || !this.isSuspended()) {
            sr.incrementCaseCount();
         }

         if (this.isHostEvent()) {
            this.logger.send_to_log("recognitionProcess: Screen recognition instance #" + sr.getCaseCount() + ", Host Event, Show this screen = " + sr.matchesScreen(this.logger));
         } else {
            this.logger.send_to_log("recognitionProcess: Screen recognition instance #" + sr.getCaseCount() + ", Non-Host Event, Show this screen = " + sr.matchesScreen(this.logger));
         }

         this.session.showScreen(this.logger, sr.getScreenIndex());
         sr.loadValues2(currentPS, this.logger, this.hostTextPlane);
         this.processHostApis(sr, isHostEvent, currentPS);
         this.processAutoResponses(currentPS, sr, isHostEvent);
         // A pending post-scan delay is cut short only when this screen sets a delay of 0 or more.
         // Failures to interrupt are ignored.
         if (sr.getPostScanDelay() >= 0 && this.session.getPostScanState().isPending()) {
            this.logger.send_to_log("recognitionProcess: Interrupting Post Scan Delay.");

            try {
               this.session.interrupt();
            } catch (Exception ignored) {
            }
         }

         // The same screen again redelivers the current reformat. A new screen records its name
         // and selects a reformat, and the OIA line is refreshed if none was selected.
         if (returnScreenName.equals(this.lastScreenName)) {
            if (this.currentField != null) {
               this.currentField.deliverScreen(currentPS, this.screenSize, this);
               if (isHostEvent) {
                  this.logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Allow Duplicates)");
                  this.deliverFullScreenUpdate(currentPS, false);
               } else {
                  this.logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Allow Duplicates)");
               }
            }
         } else {
            this.lastScreenName = returnScreenName;
            this.selectReformattedScreen(currentPS, sr);
            if (this.currentField == null) {
               this.refreshOiaLine(this.apiRegistry);
            }
         }

         b = true;
      } catch (Exception e) {
         this.logger.system_out_write("TalteLor Exception in recognitionProcess: " + e);
      } finally {
         // Returning from finally means b is returned even after a caught exception. It is true
         // only on the duplicate path or a completed match.
         return b;
      }
   }

}
