package com.midaro;

import com.midaro.DeviceSession.ScreenField;
import com.midaro.ScreenRecognizer2.ScreenReformat;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenInputField;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.util.ArrayList;

/**
 * Listens to an ECL presentation space and maps device key mnemonics onto a reformatted screen.
 * Typed data is held in a local copy and written to the host field at its row and the column given
 * by getMaxValue() when the cursor leaves a field or a host key is sent.
 */
public final class ReformatListener implements ECLPSListener {
   private int colCount;
   private int charStride;
   private TalteLorLogger logger;
   private DeviceSession session;
   private String savedText = "";
   private char markerChar = '\u0080';
   private int lastIndex = 0;
   private int cachedCount;
   private String terminalType = "";
   private int pendingCount = 0;
   private boolean busy = false;
   private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(this.logger, this);
   private ScreenReformat currentField = null;
   private long lastEventTime = 0L;
   private int beepCounter = 0;
   private int cursorCol = 0;
   private boolean actionKey = false;
   private boolean cursorOverride = false;
   private boolean stateFlag = false;
   ArrayList pendingFields;

   /**
    * Handles one key mnemonic from the device against the current reformatted screen. Navigation
    * keys flush the text of the field being left before moving. Host keys are sent with the field
    * text in front of them. Edit keys change the local copy and redraw the device line.
    */
   private void processMnemonic(ECLPS eps, String mnemonic) {
      try {
         this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is processing '" + mnemonic + "'");
         boolean sendToHost = false;
         this.actionKey = true;
         // Non-action keys bypass the reformatted field. They go to the host as they are, with no
         // flush and no screen refresh. Every other branch dereferences currentField and its
         // cursor input field, so both must be set for any other mnemonic. A NullPointerException
         // there is only logged by the generic catch.
         if (!mnemonic.equals("[attn]") && !mnemonic.equals("[help]") && !mnemonic.equals("[insert]") && !mnemonic.equals("[reset]") && !mnemonic.equals("[sysreq]")) {
            if (!mnemonic.equals("[enter]") && !mnemonic.startsWith("[pf") && !mnemonic.equals("[pa1]") && !mnemonic.equals("[pa2]") && !mnemonic.equals("[pa3]") && !mnemonic.startsWith("[page")) {
               if (mnemonic.equals("[tab]")) {
                  // Find the next field, but flush the data of the current field first.
                  ScreenInputField oldInputField = this.currentField.getCursorInputField();
                  // navigateEclInputField also moves the cursor input field. The old field is
                  // saved first and restored on the next line so the flush below goes to the field
                  // being left. nextInputField is installed only after the flush.
                  ScreenInputField nextInputField = this.currentField.navigateEclInputField(eps, "next");
                  this.currentField.setCursorInputField(oldInputField);
                  // A protected host field is never written, but the cursor still moves on and the
                  // refresh still runs.
                  if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                  } else {
                     String message = this.getReformatFieldText("");
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [tab] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                     eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [tab] is calling reformatWaitForScreenUpdate()");
                     // Every flush clears lastEventTime right before waitForScreenUpdate(). Keep
                     // the two together and after SendKeys.
                     this.lastEventTime = 0L;
                     this.waitForScreenUpdate();
                  }

                  // In every navigation branch resetGuiFieldCursor runs after the flush and before
                  // the new cursor field is set.
                  this.resetGuiFieldCursor();
                  this.currentField.setCursorInputField(nextInputField);
                  this.currentField.setCursorPosition(eps, nextInputField.getStartPos());
                  // Zero-fill fields place the device cursor through moveToField with a one-based
                  // offset. Other fields use placeCursor with a zero-based column and row, column
                  // first.
                  if (nextInputField.isZeroFill()) {
                     ScreenField fld = this.findFieldByStart(nextInputField.getAlignment());
                     if (fld != null) {
                        fld.setCursorOffset(1);
                        this.session.moveToField(fld);
                     }
                  } else {
                     this.session.placeCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorState());
                  }

                  sendToHost = true;
               } else if (mnemonic.equals("[backtab]")) {
                  // Backtab at the field start flushes and moves to the previous field. Anywhere
                  // else it only returns to the start of the current field, with no flush.
                  if (this.currentField.getCursorPos() == this.currentField.getCursorInputField().getStartPos()) {
                     if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                        this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                     } else {
                        String message = this.getReformatFieldText("");
                        this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                        eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                        this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is calling reformatWaitForScreenUpdate()");
                        this.lastEventTime = 0L;
                        this.waitForScreenUpdate();
                     }

                     this.resetGuiFieldCursor();
                     this.currentField.navigateEclInputField(eps, "previous");
                     this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getStartPos());
                     if (this.currentField.getCursorInputField().isZeroFill()) {
                        ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getAlignment());
                        if (fld != null) {
                           fld.setCursorOffset(1);
                           this.session.moveToField(fld);
                        }
                     }
                  } else {
                     this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getStartPos());
                     if (this.currentField.getCursorInputField().isZeroFill()) {
                        ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getAlignment());
                        if (fld != null) {
                           fld.setCursorOffset(1);
                           this.session.moveToField(fld);
                        }
                     }
                  }

                  // For non-zero-fill fields this covers both paths above, after navigation has
                  // settled the cursor input field.
                  if (!this.currentField.getCursorInputField().isZeroFill()) {
                     this.session.placeCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorState());
                  }

                  sendToHost = true;
               } else if (mnemonic.equals("[bof]")) {
                  this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getStartPos());
                  if (this.currentField.getCursorInputField().isZeroFill()) {
                     ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getAlignment());
                     if (fld != null) {
                        fld.setCursorOffset(1);
                        this.session.moveToField(fld);
                     }
                  } else {
                     this.session.placeCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorState());
                  }

                  sendToHost = true;
               } else if (mnemonic.equals("[eof]")) {
                  // An offset equal to the field length puts the zero-fill cursor on the last
                  // cell, for example 6 for a 6-cell field.
                  this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getEndPos());
                  if (this.currentField.getCursorInputField().isZeroFill()) {
                     ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getAlignment());
                     if (fld != null) {
                        fld.setCursorOffset(this.currentField.getCursorInputField().getLength());
                        this.session.moveToField(fld);
                     }
                  } else {
                     this.session.placeCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorState());
                  }

                  sendToHost = true;
               } else if (mnemonic.equals("[home]")) {
                  if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                  } else {
                     String message = this.getReformatFieldText("");
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [home] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                     eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [home] is calling reformatWaitForScreenUpdate()");
                     this.lastEventTime = 0L;
                     this.waitForScreenUpdate();
                  }

                  this.resetGuiFieldCursor();
                  ScreenInputField firstInputField = this.currentField.navigateEclInputField(eps, "first");
                  this.currentField.setCursorPosition(eps, firstInputField.getStartPos());
                  if (firstInputField.isZeroFill()) {
                     ScreenField fld = this.findFieldByStart(firstInputField.getAlignment());
                     if (fld != null) {
                        fld.setCursorOffset(1);
                        this.session.moveToField(fld);
                     }
                  } else {
                     this.session.placeCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorState());
                  }

                  sendToHost = true;
               } else if (!mnemonic.equals("[backspace]") && !mnemonic.equals("[char backspace]")) {
                  if (!mnemonic.equals("[eraseeof]") && !mnemonic.equals("[erasefld]")) {
                     if (!mnemonic.equals("[clear]") && !mnemonic.equals("[erinp]") && !mnemonic.equals("[delete]")) {
                        if (!mnemonic.equals("[fldext]") && !mnemonic.equals("[field+]") && !mnemonic.equals("[field-]")) {
                           if (mnemonic.equals("[up]")) {
                              // Up steps back one row by getRowStep(); position 170 with a step of
                              // 80 targets 90. A result of 0 or less is rejected. A target that
                              // lies in no input field leaves everything unchanged, with no
                              // refresh.
                              int i = this.currentField.getCursorPos() - this.session.getRowStep();
                              if (i > 0) {
                                 ScreenInputField targetInputField = this.findReformattedField(eps, this.currentField.getInputFields(), i);
                                 if (targetInputField != null) {
                                    if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                                       this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                    } else {
                                       String message = this.getReformatFieldText("");
                                       this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                       eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                                       this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is calling reformatWaitForScreenUpdate()");
                                       this.lastEventTime = 0L;
                                       this.waitForScreenUpdate();
                                    }

                                    this.resetGuiFieldCursor();
                                    this.currentField.setCursorInputField(targetInputField);
                                    this.currentField.setCursorPosition(eps, i);
                                    if (targetInputField.isZeroFill()) {
                                       ScreenField fld = this.findFieldByStart(targetInputField.getAlignment());
                                       if (fld != null) {
                                          // The offset is one-based within the target field: i =
                                          // 130 in a field starting at 125 gives 6.
                                          fld.setCursorOffset(i - targetInputField.getStartPos() + 1);
                                          this.session.moveToField(fld);
                                       }
                                    } else {
                                       this.session.placeCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorState());
                                    }

                                    sendToHost = true;
                                 }
                              }
                           } else if (mnemonic.equals("[down]")) {
                              // Down has no range check of its own. A null result from
                              // findReformattedField leaves everything unchanged.
                              int i = this.currentField.getCursorPos() + this.session.getRowStep();
                              ScreenInputField targetInputField = this.findReformattedField(eps, this.currentField.getInputFields(), i);
                              if (targetInputField != null) {
                                 if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                 } else {
                                    String message = this.getReformatFieldText("");
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [down] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                    eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [down] is calling reformatWaitForScreenUpdate()");
                                    this.lastEventTime = 0L;
                                    this.waitForScreenUpdate();
                                 }

                                 this.resetGuiFieldCursor();
                                 this.currentField.setCursorInputField(targetInputField);
                                 this.currentField.setCursorPosition(eps, i);
                                 if (targetInputField.isZeroFill()) {
                                    ScreenField fld = this.findFieldByStart(targetInputField.getAlignment());
                                    if (fld != null) {
                                       fld.setCursorOffset(i - targetInputField.getStartPos() + 1);
                                       this.session.moveToField(fld);
                                    }
                                 } else {
                                    this.session.placeCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorState());
                                 }

                                 sendToHost = true;
                              }
                           } else if (mnemonic.equals("[left]")) {
                              // At the field start, left flushes and moves to the end of the
                              // previous field. Otherwise it steps one cell back without flushing.
                              if (this.currentField.getCursorPos() == this.currentField.getCursorInputField().getStartPos()) {
                                 if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                 } else {
                                    String message = this.getReformatFieldText("");
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [left] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                    eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [left] is calling reformatWaitForScreenUpdate()");
                                    this.lastEventTime = 0L;
                                    this.waitForScreenUpdate();
                                 }

                                 this.resetGuiFieldCursor();
                                 this.currentField.navigateEclInputField(eps, "previous");
                                 this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getEndPos());
                                 if (this.currentField.getCursorInputField().isZeroFill()) {
                                    ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getAlignment());
                                    if (fld != null) {
                                       fld.setCursorOffset(this.currentField.getCursorInputField().getLength());
                                       this.session.moveToField(fld);
                                    }
                                 }
                              } else {
                                 this.currentField.setCursorPosition(eps, this.currentField.getCursorPos() - 1);
                                 if (this.currentField.getCursorInputField().isZeroFill()) {
                                    ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getAlignment());
                                    if (fld != null) {
                                       fld.setCursorOffset(this.currentField.getCursorPos() - this.currentField.getCursorInputField().getStartPos() + 1);
                                       this.session.moveToField(fld);
                                    }
                                 }
                              }

                              if (!this.currentField.getCursorInputField().isZeroFill()) {
                                 this.session.placeCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorState());
                              }

                              sendToHost = true;
                           } else if (mnemonic.equals("[right]")) {
                              // At the field end, right flushes and moves to the start of the next
                              // field. Otherwise it steps one cell forward without flushing.
                              if (this.currentField.getCursorPos() == this.currentField.getCursorInputField().getEndPos()) {
                                 if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                 } else {
                                    String message = this.getReformatFieldText("");
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [right] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                                    eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                                    this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [right] is calling reformatWaitForScreenUpdate()");
                                    this.lastEventTime = 0L;
                                    this.waitForScreenUpdate();
                                 }

                                 this.resetGuiFieldCursor();
                                 this.currentField.navigateEclInputField(eps, "next");
                                 this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getStartPos());
                                 if (this.currentField.getCursorInputField().isZeroFill()) {
                                    ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getAlignment());
                                    if (fld != null) {
                                       fld.setCursorOffset(1);
                                       this.session.moveToField(fld);
                                    }
                                 }
                              } else {
                                 this.currentField.setCursorPosition(eps, this.currentField.getCursorPos() + 1);
                                 if (this.currentField.getCursorInputField().isZeroFill()) {
                                    ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getAlignment());
                                    if (fld != null) {
                                       fld.setCursorOffset(this.currentField.getCursorPos() - this.currentField.getCursorInputField().getStartPos() + 1);
                                       this.session.moveToField(fld);
                                    }
                                 }
                              }

                              if (!this.currentField.getCursorInputField().isZeroFill()) {
                                 this.session.placeCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorState());
                              }

                              sendToHost = true;
                           } else if (mnemonic.startsWith("[inputloc ")) {
                              // "[inputloc row,col]" is turned into a "[cursor row,col]" mnemonic below.
                              this.beepCounter = 0;
                              // beepCounter and cursorCol are fields. They keep the last parsed
                              // row and column after the method returns and are zeroed when the
                              // location is rejected.
                              this.cursorCol = 0;
                              // "[inputloc " is 10 characters. The remainder "5,12]" has the comma
                              // (char 44) at index 1 and ']' (char 93) at index 4, giving row 5
                              // and column 12. A comma at index 0, or no comma, leaves the row 0.
                              // A missing ']' leaves the column 0. Both are rejected below.
                              // Non-numeric text throws NumberFormatException, which only the
                              // generic catch logs.
                              mnemonic = StringUtils.right(mnemonic, mnemonic.length() - 10);
                              int c = mnemonic.indexOf(44);
                              if (c >= 1) {
                                 this.beepCounter = Integer.parseInt(StringUtils.left(mnemonic, c).trim());
                                 int r = mnemonic.indexOf(93);
                                 if (r >= 1) {
                                    this.cursorCol = Integer.parseInt(StringUtils.mid(mnemonic, c + 1, r - c - 1).trim());
                                 }
                              }

                              // A valid location is rewritten as "[cursor r,c]" so the shared
                              // cursor handling after this chain applies it. Rows must lie in
                              // 1..colCount and columns in 1..charStride. A rejected location
                              // leaves mnemonic as the stripped remainder, which does not start
                              // with "[cursor ", so it is dropped.
                              if (this.beepCounter >= 1 && this.beepCounter <= this.colCount && this.cursorCol >= 1 && this.cursorCol <= this.charStride) {
                                 this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() will send next input to row " + this.beepCounter + ", column  " + this.cursorCol);
                                 mnemonic = "[cursor " + this.beepCounter + "," + this.cursorCol + "]";
                              } else {
                                 this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() INVALID next input row " + this.beepCounter + ", column  " + this.cursorCol + " is ignored");
                                 this.beepCounter = 0;
                                 this.cursorCol = 0;
                              }
                           } else if (mnemonic.equals("[reset_host_cursor]")) {
                              // With no current field info the mnemonic stays unchanged, so the
                              // [cursor] handling below never sees it.
                              if (this.getCurrentFieldInfo() != null) {
                                 int r = this.getCurrentFieldInfo().getRow();
                                 int c = this.getCurrentFieldInfo().getMaxValue();
                                 this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is transforming [reset_host_cursor] to [cursor " + r + "," + c + "]");
                                 mnemonic = "[cursor " + r + "," + c + "]";
                              } else {
                                 this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is ignoring [reset_host_cursor] with no current reformatted field.");
                              }
                           }
                        } else if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                           this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                        } else {
                           // [fldext], [field+] and [field-] blank the local copy from the cursor
                           // through the end position inclusive before formatting. The cells past
                           // the cursor are therefore sent as blanks.
                           for (int j = this.currentField.getCursorPos(); j <= this.currentField.getCursorInputField().getEndPos(); ++j) {
                              this.currentField.setScreenChar(' ', j);
                           }

                           String message = this.getReformatFieldText(mnemonic);
                           // Nothing is flushed when the formatted text is empty, but the key
                           // itself still goes to the host at the cursor below.
                           if (message.length() > 0) {
                              this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with " + mnemonic + " is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                              eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                              this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with " + mnemonic + " is calling reformatWaitForScreenUpdate()");
                              this.lastEventTime = 0L;
                              this.waitForScreenUpdate();
                           }

                           this.sendMnemonicAtCursor(eps, mnemonic);
                        }
                     } else if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                        this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                     } else {
                        // [clear], [erinp] and [delete] pass straight to the host at the cursor,
                        // with no flush and no refresh.
                        this.sendMnemonicAtCursor(eps, mnemonic);
                     }
                  } else if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                     this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
                  } else {
                     // [eraseeof] blanks from the cursor and [erasefld] from the field start,
                     // through the end position inclusive. Only the local copy and the device line
                     // change here. The host receives the blanks with the next flush of this
                     // field.
                     int startBlank = this.currentField.getCursorPos();
                     if (mnemonic.equals("[erasefld]")) {
                        startBlank = this.currentField.getCursorInputField().getStartPos();
                     }

                     for (int i = startBlank; i <= this.currentField.getCursorInputField().getEndPos(); ++i) {
                        this.currentField.setScreenChar(' ', i);
                     }

                     char[] attrs = this.currentField.getChars();
                     char[] colorAttrs = this.currentField.getColorAttributes();
                     char[] attributes = this.currentField.getAttributes();
                     int r = this.currentField.getCursorRow() - 1;
                     int c = this.currentField.getCursorColumn() - 1;
                     this.sendLineToDevice(eps, this.currentField.getCursorRow(), this.currentField.getInputFields(), attrs, attributes, colorAttrs, r, c);
                     sendToHost = true;
                  }
               } else if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                  this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
               } else if (this.currentField.getCursorPos() > this.currentField.getCursorInputField().getStartPos()) {
                  // Move the cursor back one position and shift the rest of the field left.
                  this.currentField.setCursorRowCol(this.currentField.getCursorRow() - 1, this.currentField.getCursorColumn() - 2);

                  // Shifts the rest of the field one cell left over the removed character, and the
                  // last cell is blanked below. The call above passes row - 1 and column - 2: the
                  // same row and one cell left, in zero-based terms. For field cells 10..14
                  // holding "ABCDE" with the cursor on 12, the cursor moves to 11 and the cells
                  // become "ACDE ".
                  for (int r = this.currentField.getCursorPos(); r < this.currentField.getCursorInputField().getEndPos(); ++r) {
                     this.currentField.setScreenChar(this.currentField.getChars()[r + 1], r);
                  }

                  this.currentField.setScreenChar(' ', this.currentField.getCursorInputField().getEndPos());
                  char[] attrs = this.currentField.getChars();
                  char[] colorAttrs = this.currentField.getColorAttributes();
                  char[] attributes = this.currentField.getAttributes();
                  int r = this.currentField.getCursorRow();
                  int c = this.currentField.getCursorColumn();
                  this.sendLineToDevice(eps, this.currentField.getCursorRow(), this.currentField.getInputFields(), attrs, attributes, colorAttrs, r, c);
                  sendToHost = true;
               } else if (mnemonic.equals("[char backspace]")) {
                  String message = this.getReformatFieldText("");
                  this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [char backspace] is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and columns " + this.currentField.getCursorInputField().getMaxValue() + ".");
                  eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
                  this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [char backspace] is calling reformatWaitForScreenUpdate()");
                  this.lastEventTime = 0L;
                  this.waitForScreenUpdate();
                  this.resetGuiFieldCursor();
                  this.currentField.navigateEclInputField(eps, "previous");
                  this.currentField.setCursorPosition(eps, this.currentField.getCursorInputField().getEndPos());
                  if (this.currentField.getCursorInputField().isZeroFill()) {
                     ScreenField fld = this.findFieldByStart(this.currentField.getCursorInputField().getAlignment());
                     if (fld != null) {
                        fld.setCursorOffset(fld.getFieldOffset());
                        this.session.moveToField(fld);
                     }
                  } else {
                     this.session.placeCursor(this.currentField.getCursorColumn() - 1, this.currentField.getCursorRow() - 1, this.session.getCursorState());
                  }

                  sendToHost = true;
               }
            } else {
               // Host keys clear actionKey. If the host field is protected, message stays the bare
               // mnemonic, so the key still reaches the host without field data. Otherwise field
               // text and key go in one SendKeys, with the data ahead of the key.
               this.actionKey = false;
               String message = mnemonic;
               if (this.currentField.findEclField(eps, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue()).isProtected()) {
                  this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + mnemonic + ") is not sending formatted data to protected host field at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
               } else {
                  message = this.getReformatFieldText(mnemonic);
                  message = message + mnemonic;
                  this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is sending formatted data '" + message + "' to host at row " + this.currentField.getCursorInputField().getRow() + " and column " + this.currentField.getCursorInputField().getMaxValue() + ".");
               }

               eps.SendKeys(message, this.currentField.getCursorInputField().getRow(), this.currentField.getCursorInputField().getMaxValue());
            }
         } else {
            this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is sending Non-Action key '" + mnemonic + "' to host.");
            this.actionKey = false;
            eps.SendKeys(mnemonic);
         }

         // Handles "[cursor r,c]" whether it arrived directly (it matches no branch above) or was
         // produced from [inputloc] or [reset_host_cursor]. "[cursor " is 8 characters, and
         // parsing follows the same rules as [inputloc].
         if (mnemonic.startsWith("[cursor ")) {
            int r = 0;
            int c = 0;
            mnemonic = StringUtils.right(mnemonic, mnemonic.length() - 8);
            int comma = mnemonic.indexOf(44);
            if (comma >= 1) {
               r = Integer.parseInt(StringUtils.left(mnemonic, comma).trim());
               int m = mnemonic.indexOf(93);
               if (m >= 1) {
                  c = Integer.parseInt(StringUtils.mid(mnemonic, comma + 1, m - comma - 1).trim());
               }
            }

            // Only an in-range location sets cursorOverride, moves the session cursor and forces
            // the refresh. Zero or out-of-range values are logged and ignored.
            if (r >= 1 && r <= this.colCount && c >= 1 && c <= this.charStride) {
               this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() will use reformatCursorPositionOverride to send cursor to row " + r + ", column  " + c);
               this.actionKey = false;
               this.cursorOverride = true;
               sendToHost = true;
               this.session.setCursorCol(c);
               this.session.setCursorRow(r);
               this.moveMouse(eps, false);
            } else {
               this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() INVALID cursor row " + r + ", column  " + c + " is ignored");
            }
         }

         // sendToHost only triggers this re-read of the host screen and field list; no keys are
         // sent here. Branches that only pass keys to the host leave it false: host keys, [clear],
         // [erinp], [delete], [fldext], [field+] and [field-].
         if (sendToHost) {
            // Each buffer holds getCols() * getEmulationType() cells, one char per cell for each
            // plane read.
            int sLen = this.getCols() * this.getEmulationType();
            char[] screen = new char[sLen];
            char[] attrs = new char[sLen];
            eps.GetScreen(screen, sLen, 32);
            // VT terminal types read the second buffer with a different plane value than other
            // types.
            if (this.terminalType.startsWith("VT")) {
               eps.GetScreen(attrs, sLen, 512);
            } else {
               eps.GetScreen(attrs, sLen, 2);
            }

            this.updateFieldState(eps.GetFieldList(), screen, attrs, this.getHostCursorLocation(eps), eps.getShowCursor());
         }
      } catch (ECLErr err) {
         // On an ECL error [reset] is sent to the host. If that fails too, the second error is
         // only logged. Other exceptions, including parse errors, are logged without a reset.
         this.logger.system_out_write("TalteLor ECL Error in reformatProcessMnemonicIntoReformattedField(" + mnemonic + "): " + err.toString());

         try {
            eps.SendKeys("[reset]");
            this.logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is sending [reset] after ECL Error.");
         } catch (ECLErr recoveryErr) {
            this.logger.system_out_write("TalteLor ECL Error in reformatProcessMnemonicIntoReformattedField() ECL Error Recovery: " + recoveryErr.toString());
         }
      } catch (Exception ex) {
         this.logger.system_out_write("TalteLor Exception in reformatProcessMnemonicIntoReformattedField: " + ex);
      }

   }
}
