package com.midaro;
import com.midaro.DeviceSession.ScreenField;
import com.midaro.Reformatter.ScreenReformat;
import com.midaro.Reformatter.ScreenReformat.ScreenInputField;
import com.taltelor.TCL.TCLField;
import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLPSListener;
import java.util.ArrayList;

public final class RecognitionProcessor implements TCLPSListener {
   private TalteLorLogger logger;
   private EspLinkDevice screenState;
   private DeviceSession session;
   private boolean ignoreScreen = false;
   private int cursorRowOffset = 0;
   private int lineCount = 0;
   private int columnCount;
   private boolean ready = false;
   private boolean full = false;
   private boolean overflow = false;
   private boolean fieldEntry = false;
   private boolean inReformat = false;
   private boolean inField = false;
   private boolean reformatActive = false;
   private boolean autoRecognize = false;
   private char lastAttribute = 128;
   private char altBlankChar = 128;
   private char lastChar = 128;
   private int lastCursorPos = 0;
   private int byteCount = 0;
   private boolean cursorHidden = false;
   private boolean insertMode = false;
   private boolean autoAdvance = true;
   private static final char fieldEndMark = 249;
   private boolean emptyScreenPending = false;
   protected int attrMaskA = 1;
   protected int attrValueA = 1;
   protected int attrMaskB = 2;
   protected int attrValueB = 2;
   protected int attrMaskC = 4;
   protected int attrValueC = 4;
   protected int attrMaskD = 8;
   protected int attrValueD = 8;
   protected int attrMaskE = 128;
   protected int attrValueE = 128;
   private char defaultAttribute = 255;
   private TCLField currentField = null;
   private boolean cursorVisible = false;
   private boolean cursorMoved2 = false;
   private boolean enterNeeded = true;
   private boolean cursorMoved = false;
   private boolean attrSet = false;
   private boolean allowDuplicates = false;
   private int blankRun = 0;
   private int blankRuns = 0;
   private static final char fieldMark = 253;
   private boolean hidden = false;
   private boolean initialized = false;
   private ScreenReformat reformattedScreen = null;
   private boolean enabled = true;
   private boolean aligned = true;
   private int newCount = 0;
   private boolean deferRecognition = false;
   private boolean cursorHidden2;
   private int caseIndex;
   private int delay;
   private int rowCount;
   private String separator = ".";
   private boolean autoFlag = true;
   ArrayList graphicalButtons;
   ArrayList fieldEntries;
   ArrayList backgroundList;

   /**
    * Renders one screen cell as the chars to send. The result is 1 to 3 plain chars, or more once
    * attribute or color codes are wrapped around them. Calls must follow screen order, because
    * cursorMoved, attrSet, lastAttribute, lastChar and cursorHidden2 carry state from one cell to
    * the next. The return in finally means a cell that throws still yields whatever result held,
    * at least a single blank.
    */
   private char[] getScreenCharacter(TCLFieldList fieldList, char[] chars, char[] attributes, char[] colors, char[] charTypes, int position, boolean breakAtSecondByte, boolean breakAtFirstByte, boolean fromBuffer) {
      char[] blank = new char[1];
      blank[0] = ' ';
      char[] result = new char[1];
      result[0] = ' ';
      boolean reverse = false;
      char newAttribute = 255;
      char newExtended = 255;

      try {
         boolean bidi = this.session.isBidiEnabled();
         boolean shaping = this.session.isShaping();
         // doubleByte already includes enterNeeded, so the two tests below select the same cells.
         boolean doubleByte = this.isCursorMoved2() || this.isEnterNeeded();
         boolean enterNeeded = this.isEnterNeeded();
         char ch = ' ';
         int charType = 0;
         char extended = 240;
         if (fromBuffer) {
            ch = chars[position];
            char color = colors[position];
            // 255 means "no change" for newAttribute and newExtended, and "unset" for
            // defaultAttribute. A set default overrides the per-cell color.
            if (this.defaultAttribute != 255) {
               if (this.lastAttribute != this.defaultAttribute) {
                  newAttribute = this.defaultAttribute;
               }
            } else if (color != this.lastAttribute) {
               newAttribute = color;
            }

            // The byte cast keeps the low 8 bits. With mask 128 the sign-extended value still ANDs
            // to 128 when the bit is set.
            reverse = ((byte)attributes[position] & this.attrMaskB) == this.attrValueB;
            charType = this.getCharacterType(charTypes, position);
            if ((doubleByte || enterNeeded) && (charType == 3 || charType == 4)) {
               ch = ' ';
            }

            // Outside double-byte handling, values from 249 up are blanked. This keeps screen data
            // from producing the same values this class emits as markers.
            if (ch >= 249 && !doubleByte && !enterNeeded) {
               ch = ' ';
            }

            if (((byte)attributes[position] & this.attrMaskE) == this.attrMaskE) {
               ch = ' ';
            }

            // extended starts at 240 and gains 1, 4 and 8 for attributes C, A and D, so it ranges
            // over 240 to 253. For example, C and D together give 249.
            if (this.isInsertMode()) {
               boolean attrC = ((byte)attributes[position] & this.attrMaskC) == this.attrValueC;
               boolean attrD = ((byte)attributes[position] & this.attrMaskD) == this.attrValueD;
               boolean attrA = ((byte)attributes[position] & this.attrMaskA) == this.attrValueA;
               if (attrC) {
                  extended++;
               }

               if (attrA) {
                  extended += 4;
               }

               if (attrD) {
                  extended += 8;
               }
            }
         } else if (this.lastAttribute != this.altBlankChar) {
            newAttribute = this.altBlankChar;
         }

         result[0] = ch;
         if (doubleByte || enterNeeded) {
            if (!bidi) {
               if (charType == 1) {
                  ch = 'D';
               } else if (charType == 2) {
                  ch = 'B';
               }

               result[0] = ch;
            } else if (charType == 1) {
               ch = this.offsetChar(ch, 1);
               // cursorMoved opens a run on a type 1 char and is cleared by the next type 0, 3 or
               // 4 char, which gets a 252 prefix. If a 250 run is still open, it is closed with
               // 252 before fieldMark.
               if (!this.cursorMoved) {
                  if (breakAtFirstByte) {
                     result[0] = ' ';
                  } else {
                     this.cursorMoved = true;
                     if (this.attrSet) {
                        this.attrSet = false;
                        result = new char[]{252, fieldMark, ch};
                     } else {
                        result = new char[]{fieldMark, ch};
                     }
                  }
               } else if (breakAtFirstByte) {
                  result = new char[]{252, ' ', fieldMark};
               } else {
                  result[0] = ch;
               }
            } else if (charType == 2) {
               if (!this.cursorMoved) {
                  result[0] = ' ';
               } else if (breakAtSecondByte) {
                  result = new char[]{252, ' ', fieldMark};
               } else {
                  result[0] = this.offsetChar(ch, 2);
               }
            } else if ((charType == 0 || charType == 4 || charType == 3) && this.cursorMoved) {
               this.cursorMoved = false;
               result = new char[]{252, ch};
            }
         }

         if (enterNeeded && charType == 0) {
            if (ch >= 249) {
               if (!shaping) {
                  if (ch >= 256) {
                     result[0] = 'U';
                  }
               } else {
                  char first = this.offsetChar(ch, 1);
                  char second = this.offsetChar(ch, 2);
                  // Chars below 256 get a zero first byte.
                  if (ch < 256) {
                     first = 0;
                  }

                  // attrSet marks an open 250 run. Only its first char carries 250, and the next
                  // ordinary char closes it with 252.
                  if (!this.attrSet) {
                     this.attrSet = true;
                     result = new char[]{250, first, second};
                  } else {
                     result = new char[]{first, second};
                  }
               }
            } else if (this.attrSet) {
               this.attrSet = false;
               result = new char[]{252, ch};
            }
         }

         // Keep the unwrapped form. Each wrap below starts from plain, so a later wrap replaces an
         // earlier one instead of nesting inside it.
         char[] plain = result.clone();
         if (extended != this.lastChar) {
            newExtended = extended;
         }

         boolean extendedChanged = false;
         boolean wrapped = false;
         if (this.isInsertMode() && newExtended != 255) {
            this.lastChar = newExtended;
            extendedChanged = true;
         }

         // lastAttribute keeps newAttribute for later cells. The swapped value is used only for
         // this cell's output and is then restored.
         if (this.isOverstrike() && newAttribute != 255) {
            this.lastAttribute = newAttribute;
            char saved = this.lastAttribute;
            if (this.cursorHidden2) {
               this.lastAttribute = this.swapNibbles(this.lastAttribute);
            }

            result = this.wrapCharsWithCursor(plain, extendedChanged);
            this.lastAttribute = saved;
            wrapped = true;
         }

         // Reverse video is signalled only on transitions: ESC[7m on the first reversed cell,
         // ESC[0m on the first normal cell after. In overstrike mode, lastAttribute is sent
         // instead, swapped while reverse is active.
         if (reverse && !this.cursorHidden2) {
            if (this.isOverstrike()) {
               char saved = this.lastAttribute;
               this.lastAttribute = this.swapNibbles(this.lastAttribute);
               result = this.wrapCharsWithCursor(plain, extendedChanged);
               this.lastAttribute = saved;
            } else {
               result = this.wrapCharsWithColor('7', plain, extendedChanged);
            }

            this.cursorHidden2 = true;
            wrapped = true;
         } else if (!reverse && this.cursorHidden2) {
            if (this.isOverstrike()) {
               result = this.wrapCharsWithCursor(plain, extendedChanged);
            } else {
               result = this.wrapCharsWithColor('0', plain, extendedChanged);
            }

            this.cursorHidden2 = false;
            wrapped = true;
         }

         // Only the extended value changed, so just the 249/lastChar prefix is added.
         if (extendedChanged && !wrapped) {
            result = this.wrapChars(plain);
         }
      } catch (Exception e) {
         this.logger.system_out_write("Northwind PSEvents Exception in getScreenCharacter: " + e);
      } finally {
         // In debug mode this counts blank cells beyond the second in a row, per cell and not per
         // run. Five blanks in a row add 3 to blankRuns.
         if (this.isDebug()) {
            if (result.length == 1 && result[0] == ' ') {
               this.blankRun = this.blankRun + 1;
            } else if (result.length > 1 && result[result.length - 1] == ' ') {
               this.blankRun = 1;
            } else {
               this.blankRun = 0;
            }

            if (this.blankRun > 2) {
               ++this.blankRuns;
            }
         }

         return result;
      }
   }

   /**
    * Adds the 249/lastChar prefix to 1 to 3 chars from getScreenCharacter. A leading 253 or 250
    * goes after the prefix. Any other leading char stays in front. If a run is open, it is closed
    * with 252 and reopened with its marker after the prefix.
    */
   private char[] wrapChars(char[] chars) {
      char[] result;
      switch(chars.length) {
      case 1:
         result = new char[]{249, this.lastChar, chars[0]};
         break;
      case 2:
         if (chars[0] != 253 && chars[0] != 250) {
            if (this.attrSet) {
               result = new char[]{252, 249, this.lastChar, 250, chars[0], chars[1]};
            } else if (this.cursorMoved) {
               result = new char[]{252, 249, this.lastChar, fieldMark, chars[0], chars[1]};
            } else {
               result = new char[]{chars[0], 249, this.lastChar, chars[1]};
            }
         } else {
            result = new char[]{249, this.lastChar, chars[0], chars[1]};
         }
         break;
      default:
         if (chars[0] == 250) {
            result = new char[]{249, this.lastChar, chars[0], chars[1], chars[2]};
         } else {
            result = new char[]{chars[0], 249, this.lastChar, chars[1], chars[2]};
         }
      }

      return result;
   }

   /**
    * Same layout as wrapChars, with 251/lastAttribute first and the 249/lastChar pair added only
    * when withExtended is set.
    */
   private char[] wrapCharsWithCursor(char[] chars, boolean withExtended) {
      char[] result;
      switch(chars.length) {
      case 1:
         if (withExtended) {
            result = new char[]{251, this.lastAttribute, '\u00f9', this.lastChar, chars[0]};
         } else {
            result = new char[]{251, this.lastAttribute, chars[0]};
         }
         break;
      case 2:
         if (chars[0] != 253 && chars[0] != 250) {
            if (this.attrSet) {
               if (withExtended) {
                  result = new char[]{252, 251, this.lastAttribute, 249, this.lastChar, 250, chars[0], chars[1]};
               } else {
                  result = new char[]{252, 251, this.lastAttribute, 250, chars[0], chars[1]};
               }
            } else if (this.cursorMoved) {
               if (withExtended) {
                  result = new char[]{252, 251, this.lastAttribute, 249, this.lastChar, fieldMark, chars[0], chars[1]};
               } else {
                  result = new char[]{252, 251, this.lastAttribute, fieldMark, chars[0], chars[1]};
               }
            } else if (withExtended) {
               result = new char[]{chars[0], 251, this.lastAttribute, 249, this.lastChar, chars[1]};
            } else {
               result = new char[]{chars[0], 251, this.lastAttribute, chars[1]};
            }
         } else if (withExtended) {
            result = new char[]{251, this.lastAttribute, 249, this.lastChar, chars[0], chars[1]};
         } else {
            result = new char[]{251, this.lastAttribute, chars[0], chars[1]};
         }
         break;
      default:
         if (chars[0] == 250) {
            if (withExtended) {
               result = new char[]{251, this.lastAttribute, 249, this.lastChar, chars[0], chars[1], chars[2]};
            } else {
               result = new char[]{251, this.lastAttribute, chars[0], chars[1], chars[2]};
            }
         } else if (withExtended) {
            result = new char[]{chars[0], 251, this.lastAttribute, 249, this.lastChar, chars[1], chars[2]};
         } else {
            result = new char[]{chars[0], 251, this.lastAttribute, chars[1], chars[2]};
         }
      }

      return result;
   }

   /**
    * Same layout, with an ANSI select-graphic-rendition sequence ESC [ color m in place of the 251
    * pair.
    */
   private char[] wrapCharsWithColor(char color, char[] chars, boolean withExtended) {
      char[] result;
      switch(chars.length) {
      case 1:
         if (withExtended) {
            result = new char[]{'\u001b', '[', color, 'm', 249, this.lastChar, chars[0]};
         } else {
            result = new char[]{'\u001b', '[', color, 'm', chars[0]};
         }
         break;
      case 2:
         if (chars[0] != 253 && chars[0] != 250) {
            if (withExtended) {
               result = new char[]{chars[0], '\u001b', '[', color, 'm', 249, this.lastChar, chars[1]};
            } else {
               result = new char[]{chars[0], '\u001b', '[', color, 'm', chars[1]};
            }
         } else if (withExtended) {
            result = new char[]{'\u001b', '[', color, 'm', 249, this.lastChar, chars[0], chars[1]};
         } else {
            result = new char[]{'\u001b', '[', color, 'm', chars[0], chars[1]};
         }
         break;
      default:
         if (chars[0] != 253 && chars[0] != 250) {
            if (withExtended) {
               result = new char[]{chars[0], '\u001b', '[', color, 'm', 249, this.lastChar, chars[1], chars[2]};
            } else {
               result = new char[]{chars[0], '\u001b', '[', color, 'm', chars[1], chars[2]};
            }
         } else if (withExtended) {
            result = new char[]{'\u001b', '[', color, 'm', 249, this.lastChar, chars[0], chars[1], chars[2]};
         } else {
            result = new char[]{'\u001b', '[', color, 'm', chars[0], chars[1], chars[2]};
         }
      }

      return result;
   }

   protected EspLinkDevice getScreenBuffer() {
      return this.screenState;
   }

   private int getGotoOffset() {
      return this.cursorRowOffset;
   }

   private int getStartRow() {
      return this.lineCount;
   }

   public int getColumnCount() {
      return this.columnCount;
   }

   public boolean isInsertMode() {
      return this.insertMode;
   }

   public boolean isOverstrike() {
      return this.cursorHidden;
   }

   public boolean isScrolling() {
      return this.inField;
   }

   public boolean isAutoTab() {
      return this.autoRecognize;
   }

   public boolean isLocked() {
      return this.inReformat;
   }

   public boolean isFieldEntry() {
      return this.fieldEntry;
   }

   public boolean isSearching() {
      return this.reformatActive;
   }

   private boolean isCursorMoved2() {
      return this.cursorMoved2;
   }

   private boolean isEnabled() {
      // Emulated sessions named ESPWIN32 or SLADMIN are always disabled, whatever the enabled flag
      // holds.
      return this.session.isEmulated() && (this.session.getDeviceName().equals("ESPWIN32") || this.session.getDeviceName().equals("SLADMIN")) ? false : this.enabled;
   }

   private boolean isDebug() {
      return this.allowDuplicates;
   }

   /**
    * Checks the cached currentField first, so scanning along one field avoids repeated list
    * lookups. A hit exactly one position before a field's start counts as no field. finally always
    * replaces the cache, with null on a miss or an exception.
    */
   protected TCLField findFieldAt(TCLFieldList fieldList, int position) {
      TCLField field = null;

      try {
         if (fieldList != null) {
            if (this.currentField != null && position >= this.currentField.GetStart() && position <= this.currentField.GetEnd()) {
               field = this.currentField;
            }

            if (field == null && fieldList.GetFieldCount() > 0) {
               field = fieldList.FindField(position);
               if (field != null && position == field.GetStart() - 1) {
                  field = null;
               }
            }
         }
      } catch (Exception e) {
         this.logger.system_out_write("Northwind TACLPSEvents Exception in isFieldAtPosition: " + e);
      } finally {
         this.currentField = field;
         return field;
      }
   }

   protected boolean isHidden() {
      return this.hidden;
   }

   public boolean isReady() {
      return this.ready;
   }

   private boolean isEndOfScreen() {
      // In device mode this follows the terminal state. Otherwise it is true only for non-emulated
      // sessions.
      if (this.session.isDeviceMode()) {
         return this.session.isTerminalOpen();
      } else {
         return !this.session.isEmulated();
      }
   }

   public boolean isLastField(TCLPS ps) {
      try {
         TCLField tclField = null;
         int cursorPos = this.getCursorPos(ps);
         TCLFieldList fieldList = ps.GetFieldList();
         if (fieldList.GetFieldCount() > 0) {
            tclField = fieldList.FindField(cursorPos);
            if (tclField != null) {
               return true;
            }
         }
      } catch (Exception e) {
         this.logger.system_out_write("Northwind TACLPSEvents Exception in isLastField: " + e);
      }

      return false;
   }

   private boolean isFull() {
      return this.full;
   }

   protected boolean canScroll() {
      if (this.session.isDeviceMode()) {
         return this.session.isAlternateScreen();
      } else {
         return !this.session.isEmulated();
      }
   }

   public boolean isDirty() {
      return this.cursorVisible;
   }

   private boolean isInitialized() {
      return this.initialized;
   }

   private boolean isOverflow() {
      return this.overflow;
   }

   protected boolean hasReformattedFields() {
      return this.reformattedScreen != null;
   }

   /**
    * Returns the first input field whose start-to-end range, inclusive, holds position and whose
    * underlying field is an entry field. Otherwise, or on any error, it returns null.
    */
   protected ScreenInputField findReformattedFieldAt(TCLPS ps, ArrayList inputFields, int position) {
      ScreenInputField screenInputField = null;

      try {
         if (inputFields.size() > 0) {
            for(int i = 0; i < inputFields.size(); ++i) {
               int start = ((ScreenInputField)inputFields.get(i)).getStartPosition();
               int end = ((ScreenInputField)inputFields.get(i)).getEndPosition();
               if (position >= start && position <= end) {
                  TCLField field = this.reformattedScreen.findTesField(ps, ((ScreenInputField)inputFields.get(i)).getFieldRow(), ((ScreenInputField)inputFields.get(i)).getFieldColumn());
                  if (field != null && field.isEntryField()) {
                     return (ScreenInputField)inputFields.get(i);
                  }
               }
            }
         }
      } catch (Exception e) {
         this.logger.system_out_write("Northwind Exception in isReformattedFieldAtPosition: " + e);
      } catch (Throwable t) {
         return screenInputField;
      }

      return screenInputField;
   }

   public boolean isAutoAdvance() {
      return this.autoAdvance;
   }

   public boolean isFieldAligned() {
      return this.aligned;
   }

   private boolean isEnterNeeded() {
      return this.enterNeeded;
   }

   private boolean isTabbed() {
      return this.ignoreScreen;
   }

   /**
    * Coordinates are 1-based. A relative request is shifted by the current view offsets, then
    * clamped to 1 through getRows() and 1 through getColumnCount(). A touch is sent only when the
    * cursor would actually move.
    */
   public void mouseMove(TCLPS ps, boolean relative) {
      try {
         int newColumn = this.session.getMouseColumn();
         int newRow = this.session.getMouseRow();
         if (relative) {
            this.logger.send_to_log("mouse_move(): Processing request to move cursor to relative row " + newRow + " and col " + newColumn);
         } else {
            this.logger.send_to_log("mouse_move(): Processing request to move cursor to absolute row " + newRow + " and col " + newColumn);
         }

         if (relative) {
            newColumn += this.getColumnOffset();
            newRow += this.getRowOffset();
            this.logger.send_to_log("mouse_move(): Adjusted cursor position to absolute row " + newRow + " and col " + newColumn);
         }

         if (newRow < 1) {
            newRow = 1;
         }

         if (newColumn < 1) {
            newColumn = 1;
         }

         if (newRow > this.getRows()) {
            newRow = this.getRows();
         }

         if (newColumn > this.getColumnCount()) {
            newColumn = this.getColumnCount();
         }

         this.logger.send_to_log("mouse_move(): Session cursor is currently at row " + ps.GetCursorRow() + " and col " + ps.GetCursorCol());
         if (newRow == ps.GetCursorRow() && newColumn == ps.GetCursorCol()) {
            this.logger.send_to_log("mouse_move(): No cursor movement required because cursor is already positioned properly.");
         } else {
            this.logger.send_to_log("mouse_move(): Now moving cursor to row " + newRow + " and col " + newColumn);
            ps.sendTouch(newRow, newColumn);
         }
      } catch (Exception e) {
         this.logger.system_out_write("NorthwindTACLPSEvents Exception in mouse_move: " + e);
      }

   }

   /**
    * The offset is capped so the view never scrolls past the last row. With 24 rows and a height
    * of 16, the largest offset is 8. A terminal taller than the screen is first cut to its row
    * count, so the cap becomes 0.
    */
   public void moveDown(int amount) {
      if (!this.hasReformattedFields()) {
         int height = this.screenState.getTerminalHeight();
         if (height > this.getRows()) {
            height = this.getRows();
         }

         int offset = this.getRowOffset() + amount;
         if (offset > this.getRows() - height) {
            offset = this.getRows() - height;
         }

         this.setLastCase(offset);
      }

   }

   /**
    * The offset never goes below column 0.
    */
   public void moveLeft(int amount) {
      if (this.hasReformattedFields()) {
         this.selectAdjacentPage(true);
      } else {
         int offset = this.getColumnOffset() - amount;
         if (offset < 0) {
            offset = 0;
         }

         this.setDelay(offset);
      }

   }

   /**
    * With reformatted fields, left and right page between pages instead of scrolling. With 132
    * columns and a width of 80, the largest offset is 52.
    */
   public void moveRight(int amount) {
      if (this.hasReformattedFields()) {
         this.selectAdjacentPage(false);
      } else {
         int width = this.screenState.getTerminalWidth();
         if (width > this.getColumnCount()) {
            width = this.getColumnCount();
         }

         int offset = this.getColumnOffset() + amount;
         if (offset > this.getColumnCount() - width) {
            offset = this.getColumnCount() - width;
         }

         this.setDelay(offset);
      }

   }

   public void moveUp(int amount) {
      if (!this.hasReformattedFields()) {
         int offset = this.getRowOffset() - amount;
         if (offset < 0) {
            offset = 0;
         }

         this.setLastCase(offset);
      }

   }

   /**
    * Reports the entry fields visible in the current viewport. A pass over rows 1 to getRows()
    * replaces the stored list, while any other pass appends to it.
    */
   private void processGuiFields(int startRow, int endRow, TCLFieldList fieldList, char[] screenChars, int rowOffset, int columnOffset, int visibleRows, int visibleColumns, int totalRows, int totalColumns, int cursorPosition) {
      try {
         boolean fullScreen = false;
         if (startRow == 1 && endRow == this.getRows()) {
            fullScreen = true;
         }

         // This returns before clearing, so a full-screen pass with no fields keeps the old
         // entries and sends nothing.
         if (fieldList.isEmpty()) {
            return;
         }

         int previousSize = this.fieldEntries.size();
         if (fullScreen) {
            this.fieldEntries.clear();
            this.fieldEntries.trimToSize();
         }

         ArrayList updates = new ArrayList();
         if (visibleColumns > totalColumns) {
            visibleColumns = totalColumns;
         }

         if (visibleRows > totalRows) {
            visibleRows = totalRows;
         }

         int firstColumn = columnOffset + 1;
         int lastColumn = columnOffset + visibleColumns;
         int firstRow = rowOffset + 1;
         int lastRow = rowOffset + visibleRows;

         for(int index = 0; index < fieldList.GetFieldCount(); ++index) {
            TCLField field = (TCLField)fieldList.get(index);
            if (field.isEntryField()) {
               int row = field.GetStartRow() + 1;
               if (row >= startRow && row <= endRow && row >= firstRow && row <= lastRow) {
                  int fieldStart = field.GetStartCol() + 1;
                  int fieldEnd = fieldStart + field.GetLength() - 1;
                  // Accepts fields that start in view, end in view, or span the whole view.
                  if (fieldStart >= firstColumn && fieldStart <= lastColumn || fieldEnd >= firstColumn && fieldEnd <= lastColumn || fieldStart < firstColumn && fieldEnd > lastColumn) {
                     // Example: with columnOffset 10 and 20 visible columns, columns 11 to 30
                     // show. A field spanning columns 5 to 14 is cut to 11 to 14, length 4. On row
                     // 3 of an 80-column screen, bufferPos is 160 + 11 = 171, 1-based, so the text
                     // starts at array index 170.
                     int visibleStart = fieldStart;
                     if (visibleStart < columnOffset + 1) {
                        visibleStart = columnOffset + 1;
                     }

                     int visibleEnd = fieldEnd;
                     if (fieldEnd > columnOffset + visibleColumns) {
                        visibleEnd = columnOffset + visibleColumns;
                     }

                     int length = visibleEnd - visibleStart + 1;
                     int bufferPos = (row - 1) * totalColumns + visibleStart;
                     // Every occurrence of the separator string is shown as a space.
                     String text = (new String(screenChars, bufferPos - 1, length)).replace(this.separator, " ");
                     int cursorOffset = 0;
                     // The range includes the position just past the last visible char. In the
                     // example above, a cursor at 173 gives offset 3.
                     if (cursorPosition >= bufferPos && cursorPosition <= bufferPos + length) {
                        cursorOffset = cursorPosition - bufferPos + 1;
                     }

                     // Column and row are sent relative to the viewport.
                     ScreenField screenField = this.session.createScreenField(visibleStart - columnOffset, row - rowOffset, length, 1, bufferPos, bufferPos, cursorOffset, false, text, "", "");
                     this.fieldEntries.add(screenField);
                     updates.add(screenField);
                  }
               }
            }
         }

         // all previously reported fields are gone: send an empty clearing entry
         if (this.fieldEntries.size() == 0 && previousSize > 0) {
            updates.add(this.session.createScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
         }

         if (updates.size() > 0) {
            // The second argument is true for partial-screen passes.
            this.session.sendFieldUpdates(updates, !fullScreen);
         }
      } catch (Exception e) {
         this.logger.system_out_write("NorthwindTACLPSEvents: processGUIFields() Exception: " + e);
      }

   }
}
