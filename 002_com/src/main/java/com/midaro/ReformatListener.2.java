package com.midaro;

import com.midaro.DeviceSession.ScreenField;
import com.midaro.HostApiList.ReformattedScreen;
import com.midaro.HostApiList.ReformattedScreen.CursorPosition;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLField;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Turns host presentation space cells into the character sequences drawn on the device. It keeps
 * state across calls so that markers and attribute sequences are emitted only when they change.
 */
public final class ReformatListener implements ECLPSListener
{
	private int alarmMode = 0;
	
	private int retryCount = 0;
	private String messageText = "";
	private boolean busy2 = false;
	private boolean atFieldStart = false, fieldsDirty;
	private char attrCode = (char) 0x80, defaultChar2 = (char) 0x80;
	private int inputIndex = 0, decimalPlaces = 0, fieldStart = 0;
	private int delimiterPos = -1, screenSize;
	private String terminalType = "", defaultMessage = "false";
	
	private String hostApiMode = "none";
	
	// replaces the content of hidden unprotected fields
	private char fillChar = ' ';
	
	private static final char attrMask = (char) 0xfb;
	
	// mask and value of the underline attribute bit
	protected int attrMask2 = 0x20, attrValue = 0x20;
	
	private boolean active = false;
	
	// mask and value of the reverse video attribute bit
	protected int altAttrMask = 0x80, altAttrValue = 0x80;
	
	protected int fieldWidth = 0x10, fieldHeight = 0x10, columns = 0x40;
	
	protected int viewCols = 0x40;
	
	/**
	 * 0xff in alarmChar and defaultChar means no override is set.
	 */
	private char alarmChar = 0xff, defaultChar = 0xff;
	private boolean cursorVisible = false, cursorHidden = false;
	
	private boolean dirtyFlag = false, graphicsChanged = false;
	private int blankRun = 0, blankRunTotal = 0;
	
	private static final char attrReverseMask = (char) 0xfc;
	
	private char blankChar = (char) 0x7e;
	
	private int hostApiLocation = 1;
	
	private DeviceSession session;
	
	int oiaLine = 0x1;
	
	ArrayList buttonList;
	ArrayList changedFields;
	ArrayList fieldItems;
	ArrayList pendingFields;
	
	private ECLPS eclPs;
	private int bufferState = 99999;
	
	private TalteLorLogger logger;
	
	private int colCount;
	
	private AlarmConfig alarmConfig;
	
	private boolean busy = false;
	private String modeCode = "B";

	private boolean cursorRowOut = false;
	
	private HostApiList screenRecognizer = new HostApiList(this.logger, this);
	private ReformattedScreen currentField = null;
	private int startCol;
	private int startRow;
	private boolean allowApi = true;
	private boolean cursorOverride = false;
	private boolean enabled = false;
	private boolean cursorMoved = false;
	private boolean screenDirty = false;
	
	protected String getHighlightSetting()
	{
		return defaultMessage;
	}
	
	private String getIntensitySetting()
	{
		return hostApiMode;
	}
	
	protected ReformattedScreen getCurrentField()
	{
		return currentField;
	}
	
	private void setCursorAttributes(int column, int row, boolean highlight)
	{
		int topRowL = 0, topColL = 0;
		int ncol = alarmConfig.getTerminalHeight();
		int nrow = alarmConfig.getTerminalWidth();
		try
		{
			// Positions are 1-based relative to the start column and row, and the offsets passed
			// on are 0-based. Column 12 with start column 10 gives 1.
			topColL = column - getStartCol();
			topRowL = row - getStartRow();
			// Check if this position falls on our display at all.
			if (topColL < 1 || topColL > ncol || topRowL < 1 || topRowL > nrow)
			{
				setFieldStart(0x3);
				setInputIndex(0);
				setFieldLength(0);
			}
			else
			{
				if (highlight)
				{
					setFieldStart(session.getCursorAttribute());
				}
				else
				{
					setFieldStart(0x3);
				}
				setInputIndex((topRowL - 1));
				setFieldLength((topColL - 1));
			}
		}
		catch (Exception f)
		{
			logger.system_out_write("Acme PSEvents Exception in getCursorAttributes: " + f.toString());
		}
	}
	
	protected int classifyChar(char[] field, int offset)
	{
		// 0 plain character, 1 and 2 the two halves of a double-byte
		// character, 3 and 4 cells that are shown as blanks
		int data = field[offset] & 0xff;
		boolean ibmDbcsFlag = (((data & 0x80) > 0) ? true : false);
		boolean vtGraphic = (((data & 0x40) > 0) ? true : false);
		// The bit tests are ordered: 0x20 beats 0x10, which beats 0x40, which beats 0x80. So 0x30
		// gives 3, 0x90 gives 4, 0xC0 gives 1 and 0x80 gives 2. Only the low byte is read.
		if (data == 0)
		{
			return 0;
		}
		if ((data & 0x20) > 0)
		{
			return 3;
		}
		if ((data & 0x10) > 0)
		{
			return 4;
		}
		if (vtGraphic)
			return 1;
		if (ibmDbcsFlag && vtGraphic == false)
			return 2;
		
		return 0;
	}
	
	protected char charFromInt(int val, int half)
	{
		// Example: 0x1234 gives 0x12 for half 1 and 0x34 otherwise; higher bytes are ignored.
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
		{
			b[i] = (byte) ((val >> (8 * i)) & 0xFF);
		}
		// half 1 gives the second lowest byte, anything else the lowest byte
		if (half == 1)
		{
			return (char) (b[1] & 0xFF);
		}
		else
		{
			return (char) (b[0] & 0xFF);
		}
	}
	
	protected DeviceSession getScreen()
	{
		return session;
	}
	
	protected ScreenField findFieldByStart(int col)
	{
		ScreenField field = null;
		// The first field whose position equals col wins; null when none matches.
		for (int i = 0; i < changedFields.size(); i++)
		{
			if (((ScreenField) changedFields.get(i)).getPosition() == col)
			{
				return (ScreenField) changedFields.get(i);
			}
		}
		return field;
	}
	
	public int getEmulationType()
	{
		return colCount;
	}
	
	private int getRowCount()
	{
		return hostApiLocation;
	}
	
	private char getBlankChar()
	{
		return blankChar;
	}
	
	protected int getCursorCol()
	{
		return eclPs.GetCursorCol();
	}
	
	protected int getCursorRow()
	{
		return eclPs.GetCursorRow();
	}
		
	protected CursorPosition getCurrentFieldInfo()
	{
		if (hasReformattedFields())
		{
			return currentField.getCursorPosition();
		}
		else
		{
			return null;
		}
	}
	
	private int getHostCursorLocation(ECLPS pspace)
	{
		int host_cursor_loc = pspace.GetCursorPos();
		try
		{
			// map the cursor of the reformatted screen back onto the host screen
			if (hasReformattedFields())
			{
				if (currentField.getCursorPosition() != null)
				{
					// Example: cursor offset 25 in a field at screen offset 20 and host offset 300
					// maps to host position 305. Without a reformatted field or cursor position,
					// or on any exception, the host's own cursor position is returned.
					int field_pt_offset = currentField.getCursorOffset()
							- currentField.getCursorPosition().getScreenOffset();
					host_cursor_loc = currentField.getCursorPosition().getHostOffset()
							+ field_pt_offset;
				}
			}
			
		}
		catch (Exception f)
		{
			logger.system_out_write("Acme PSEvents Exception in getHostCursorLocation: " + f.toString());
		}
		
		return host_cursor_loc;
	}
	
	/**
	 * Returns -1 when there are no fields, the cursor is not in a field or sits on its attribute
	 * position, the field is protected, or the ECL call fails. header true gives the whole field
	 * length, otherwise the cells from the cursor to the field end inclusive: end 100 with the
	 * cursor at 95 gives 6.
	 */
	public int getInputLength(ECLPS pspace, boolean header)
	{
		ECLFieldList field_list = null;
		try
		{
			int searchArgument = getHostCursorLocation(pspace);
			field_list = pspace.GetFieldList();
			if (field_list.GetFieldCount() <= 0)
			{
				return -1;
			}
			ECLField current_ecl_field = field_list.FindField(searchArgument);
			if (current_ecl_field == null)
			{
				return -1;
			}
			// cursor sits on the field's attribute position
			if (searchArgument == (current_ecl_field.GetStart() - 1))
			{
				return -1;
			}
			else
			{
				if (current_ecl_field.isProtected() == true)
				{
					return -1;
				}
				if (header == true)
				{
					return current_ecl_field.getLength();
				}
				else
				{
					return (current_ecl_field.GetEnd() - searchArgument + 1);
				}
			}
		}
		catch (ECLErr e)
		{
			logger.system_out_write("Acme PSEvents ECL Error in getInputLength: " + e.toString());
		}
		return -1;
	}
	
	private int getMessageState()
	{
		return retryCount;
	}
	
	private int getMessageRow()
	{
		return inputIndex;
	}
	
	private int getMessageCol()
	{
		return decimalPlaces;
	}
	
	private int getMessageWidth()
	{
		return fieldStart;
	}
	
	private String getMessageText()
	{
		return messageText;
	}
	
	private int getPageStart(int offset)
	{
		try
		{
			// The offset is 1-based. With 80 columns, offsets 1 to 80 give 0 and 81 gives 80. Any
			// exception, such as a zero column count, yields 0.
			return ((offset - 1) / this.getCols()) * this.getCols();
		}
		catch (Exception e)
		{
		}
		return 0;
	}
	
	protected int getMessageLocation(int size)
	{
		try
		{
			// Anything but "top" or "center" places the block at the bottom. Example: height 16
			// and 3 rows give 13 at the bottom, 6 centered and 0 at the top.
			int spaceLeft = alarmConfig.getTerminalHeight() - size;
			int location = spaceLeft;
			
			if (alarmConfig.getPopupMessageLocation().equals("top"))
			{
				location = 0;
			}
			else
			{
				if (alarmConfig.getPopupMessageLocation().equals("center"))
				{
					location = spaceLeft / 2;
				}
			}
			
			return location;
		}
		
		catch (Exception f)
		{
			logger.system_out_write("Acme PSEvents Exception in getMessageLocation: " + f);
		}
		
		return 0;
	}
	
	protected int getStartRow()
	{
		return startRow;
	}
	
	protected int getStartCol()
	{
		return startCol;
	}
	
	public int getDelimiterPos()
	{
		return delimiterPos;
	}
	
	private int getAlarmMode()
	{
		return alarmMode;
	}
	
	public String getModeCode()
	{
		return modeCode;
	}
	
	protected HostApiList getScreenRecognizer()
	{
		return screenRecognizer;
	}
	
	public void showPopupMessage(String msgParm)
	{
		try
		{
			// A message may exceed the size of one row; if so it is shown on several rows
			int messageHeight = alarmConfig.getTerminalHeight() - 2;
			Vector messageContainer = new Vector(messageHeight);
			
			int h = 0;
			// Two columns are left for the blank that each row is wrapped in when drawn. With
			// width 20 each row carries 18 characters, and rows beyond height - 2 are dropped.
			int width = alarmConfig.getTerminalWidth() - 2;
			
			boolean connected = isHostConnected();
			boolean cursorHidden = isCursorHidden();
			
			if (connected == false && cursorHidden == false)
			{
				int screenloc = 0;
				while (screenloc < msgParm.length())
				{
					String thisStr = StringUtil.mid(msgParm, screenloc, width);
					if (thisStr.length() < width)
					{
						thisStr += StringUtil.repeat(' ', width - thisStr.length());
					}
					messageContainer.add(h++, thisStr);
					// Breaking as soon as the capacity is reached keeps the Vector from growing,
					// so extra text is dropped rather than drawn below the popup.
					if (h >= messageContainer.capacity())
					{
						break;
					}
					screenloc = screenloc + width;
				}
			}
			else
			{
				boolean attr = false;
				boolean attrHalf = false;
				int thisLen = 0;
				StringBuffer buf = new StringBuffer();
				for (int index = 0; index < msgParm.length(); index++)
				{
					char thisChar = msgParm.charAt(index);
					if ((thisChar == (char) 0xfd || thisChar == (char) 0xfa)
							&& attr == false)
					{
						// start of a double-byte sequence
						attr = true;
						attrHalf = false;
						buf.append(thisChar);
					}
					else if (thisChar == (char) 0xfc && attr == true
							&& attrHalf == false)
					{
						// end of a double-byte sequence
						attr = false;
						buf.append(thisChar);
					}
					else if (attr == true)
					{
						// a row continuing a double-byte sequence starts with a new marker
						if (buf.length() == 0)
						{
							if (connected)
								buf.append((char) 0xFD);
							else
								buf.append((char) 0xFA);
							attr = true;
							attrHalf = false;
						}
						attrHalf = !attrHalf;
						
						if (attrHalf == true)
						{
							// Room for both halves is checked when the first half arrives, so a
							// double-byte character is never split across rows.
							if (thisLen < width - 1)
							{
								buf.append(thisChar);
								thisLen++;
							}
							else
							{
								// no room for both halves; close the row and
								// process this character again on the next one
								buf.append((char) 0xfc);
								buf.append(' ');
								thisLen++;
								index--;
							}
						}
						else
						{
							buf.append(thisChar);
							// Only in connected mode does the second half count as a cell;
							// otherwise a pair takes one cell of width.
							if (connected)
							{
								thisLen++;
							}
						}
					}
					else
					{
						// Don't add leading spaces
						if (thisLen > 0 || thisChar != ' ')
						{
							buf.append(thisChar);
							thisLen++;
						}
					}
					if (thisLen == width)
					{
						// An open sequence is closed at the end of every row and the next row
						// reopens it with its own marker, so each row can be drawn on its own.
						if (attr == true && attrHalf == false)
						{
							buf.append((char) 0xfc);
						}
						messageContainer.add(h++, buf.toString());
						buf.setLength(0);
						thisLen = 0;
						if (h >= messageContainer.capacity())
						{
							break;
						}
					}
				}
				
				// Add the non-full part of the message, padding with spaces
				if (buf.length() > 0)
				{
					if (attr)
					{
						buf.append((char) 0xfc);
					}
					for (int pad = thisLen; pad < width; pad++)
					{
						buf.append(' ');
					}
					messageContainer.add(h++, buf.toString());
				}
			}
			int startLineNumber = getMessageLocation(messageContainer.size());
			setLastKeyIndex(startLineNumber);
			for (int t = 0; t < messageContainer.size(); t++)
			{
				session
				.drawText(
						0,
						startLineNumber++,
						" "
								+ (String) messageContainer.elementAt(t)
								+ " ",
						0x2, getMessageRow(), getMessageCol(),
						getMessageWidth());
			}
		}
		
		catch (Exception f)
		{
			logger.system_out_write("Acme PSEvents Exception in displayPopupMessage: " + f);
		}
	}
	
	private char[] getReformattedScreenCharacter(ECLPS ps, ArrayList fields,
			char[] c1, char[] c2, char[] c3, int i)
	{
		char[] result = new char[] {' '};
		char attr = 0xff, bg = 0xff;
		try
		{
			boolean cfbm = session.isUnicodeSupported();
			boolean cursorHidden = isCursorHidden();
			char ch = c1[i], a1 = c3[i];
			
			// 0xff in attr means no change. attrCode holds the last emitted attribute, so a
			// sequence is built only when the color changes.
			if (a1 != attrCode)
			{
				attr = a1;
			}
			
			// While the cursor is shown, cells 0xf9 and 0xfb appear as blanks.
			if (((ch == (char) 0xfb) || (ch == 0xf9)) && (cursorHidden == false))
			{
				ch = ' ';
			}
			
			CursorPosition fieldInfo = null;
			if (!terminalType.equals("5250") && !terminalType.equals("3270"))
			{
				// Handle underscore case, except for mouse mode
				if (ch == ' ' && isInMouseMode() == false
						&& (c2[i] & 8) == 8)
				{
					ch = '_';
				}
			}
			else
			{
				if (i < screenSize)
				{
					fieldInfo = findReformattedField(ps, fields, i);
				}
				if (fieldInfo != null)
				{
					ECLField host_field_item = getCurrentField()
							.findEclField(ps, fieldInfo.getColumnOffset(),
									fieldInfo.getMaxValue());
					if (host_field_item != null)
					{
						// Zero-fill fields show blank. In hidden fields, non-blank text becomes
						// fillChar when unprotected and a blank when protected; blanks stay blank.
						if (fieldInfo.isZeroFill())
						{
							ch = ' ';
						}
						else
						{
							if (host_field_item.isHidden())
							{
								if (ch != ' ')
								{
									if (host_field_item.isProtected() == false)
									{
										ch = fillChar;
									}
									else
									{
										ch = ' ';
									}
								}
							}
							else
							{
								// Handle underscore case
								if (ch == ' ' && isInMouseMode() == false
										&& (c2[i] & 8) == 8)
								{
									ch = '_';
								}
							}
						}
					}
				}
			}
			if (isInMouseMode())
			{
				char c = c2[i];
				if (c != defaultChar2)
				{
					bg = c;
				}
			}
			result[0] = ch;
			if (cursorHidden)
			{
				if (ch >= 0xf9)
				{
					if (cfbm == false)
					{
						// Without Unicode support any character of 0x100 or more is shown as 'U';
						// 0xf9 to 0xff pass through unchanged.
						if (ch >= 0x100)
						{
							result[0] = (char) 'U';
						}
					}
					else
					{
						// Example: ch 0x4E2D gives upval 0x4E and lowval 0x2D. Below 0x100 the
						// upper byte is forced to 0.
						char upval = charFromInt(ch, 1);
						char lowval = charFromInt(ch, 2);
						if (ch < 0x100)
						{
							upval = 0;
						}
						// graphicsChanged carries across calls, so cells must come in screen
						// order. The first wide character opens with 0xfa, later ones add only
						// their two bytes, and the next narrower character gets 0xfc in front to
						// close the run.
						if (graphicsChanged == false)
						{
							graphicsChanged = true;
							if (result[0] == 0xfc)
							{
								result = new char[] {(char) 0xfc, (char) 0xfa,
										upval, lowval};
							}
							else
							{
								result = new char[] {(char) 0xfa, upval, lowval};
							}
						}
						else
						{
							result = new char[] { upval, lowval };
						}
					}
				}
				else
				{
					if (graphicsChanged)
					{
						graphicsChanged = false;
						result = new char[] {(char) 0xfc, ch};
					}
				}
			}
			
			char[] src = result.clone();
			boolean needsHighlight = false;
			boolean done = false;
			
			// Handle case of special highlight for mouse
			if (isInMouseMode() && bg != 0xff)
			{
				defaultChar2 = bg;
				needsHighlight = true;
			}
			
			// Attribute sequences are built only while the keyboard is locked; otherwise only a
			// mouse-mode highlight change builds one.
			if (isKeyboardLocked())
			{
				if (attr != 0xff)
				{
					attrCode = attr;
					result = buildSequenceFlagged(src, needsHighlight);
					done = true;
				}
			}
			if (needsHighlight && done == false)
			{
				result = buildSequence(src);
			}
		}
		catch (Exception e)
		{
			logger.system_out_write("Acme PSEvents Exception in getReformattedScreenCharacter: " + e);
		}
		finally
		{
			//Update the blank run on exit
			if (isRecording())
			{
				// Runs even after an exception, so the count always sees the returned array. Four
				// single blanks in a row give blankRun 1, 2, 3, 4 and add 2 to blankRunTotal. A
				// longer result ending in a blank restarts the run at 1.
				if (result.length == 1 && result[0] == ' ')
				{
					blankRun++;
				}
				else
				{
					if (result.length > 1
							&& result[result.length - 1] == ' ')
						blankRun = 1;
					else
						blankRun = 0;
				}
				
				if (blankRun > 2)
				{
					blankRunTotal++;
				}
			}
			return result;
		}
	}
	
	private char[] getScreenCharacter(ECLFieldList f, char[] c1, char c2[],
			char[] c3, char[] c4, int i, boolean newAttr, boolean newRun,
			boolean escape)
	{
		
		char[] result = new char[] {' '};
		boolean reverseVideo = false;
		
		char attr = 0xff, bg = 0xff;
		try
		{
			boolean ibmDbcsHost = session.isDbcsSupported();
			boolean cfbm = session.isUnicodeSupported();
			boolean dbcsMode = isHostConnected() || isCursorHidden();
			boolean cursorHidden = isCursorHidden();
			char ch = ' ';
			int len = 0, charType = 0;
			char fg = 0xf0;
			ECLField host_field_item = null;
			
			// Without escape the cell data is not read and the cell's character is a blank.
			if (escape)
			{
				ch = c1[i];
				char color = c3[i];
				char outColor;
				if (terminalType.startsWith("VT"))
				{
					outColor = convertVTColor(color);
					// On VT, color 8 maps to alarmChar when one is set.
					if (c3[i] == 8 && alarmChar != (char) 0xff)
					{
						outColor = alarmChar;
					}
				}
				else
				{
					outColor = (char) (color & 0x77);
				}
				// A set defaultChar replaces the cell color on every cell.
				if (defaultChar != 0xff)
				{
					if (attrCode != defaultChar)
					{
						attr = defaultChar;
					}
				}
				else
				{
					if (outColor != attrCode)
					{
						attr = outColor;
					}
				}
				
				reverseVideo = ((byte) c2[i] & altAttrMask) == altAttrValue;
				
				charType = classifyChar(c4, i);
				// Cells classified 3 or 4 show as blanks in double-byte mode; characters from 0xf9
				// up show as blanks outside it.
				if ((dbcsMode || cursorHidden) && (charType == 3 || charType == 4))
				{
					ch = ' ';
				}
				if (ch >= (char) 0xf9 && !dbcsMode && !cursorHidden)
				{
					ch = ' ';
				}
				
				boolean fieldHighlight = false;
				boolean intensityHighlight = false;
				if (!terminalType.equals("5250") && !terminalType.equals("3270"))
				{
					if (!isInMouseMode() && ch == ' '
							&& ((byte) c2[i] & attrMask2) == attrMask2)
					{
						ch = '_';
					}
				}
				else
				{
					if (i < screenSize)
					{
						host_field_item = findHostField(f, i + 1);
					}
					if (host_field_item != null)
					{
						if (host_field_item.isHidden())
						{
							if (ch != ' ')
							{
								if (host_field_item.isProtected() == false)
								{
									ch = fillChar;
								}
								else
								{
									ch = ' ';
								}
							}
						}
						else if (!isInMouseMode())
						{
							if (ch == ' ')
							{
								// A blank becomes '_' when the underline bit is set. It also does
								// when the highlight setting is not "false" and the
								// field-highlight bits match.
								if (((byte) c2[i] & attrMask2) != attrValue
										&& (getHighlightSetting().equals("false")
												|| ((byte) c2[i] & fieldWidth) != fieldHeight))
								{
									ch = ' ';
								}
								else
								{
									ch = '_';
								}
							}
						}
						else
						{
							fieldHighlight = ((byte) c2[i] & fieldWidth) == fieldHeight;
							boolean whiteColor;
							if (attr != 0xff)
							{
								whiteColor = (attr & 7) == 7;
							}
							else
							{
								whiteColor = (attrCode & 7) == 7;
							}
							// High intensity counts only with a white color (low three bits 7).
							// The pending attribute is used if there is one, otherwise the last
							// emitted one.
							intensityHighlight = host_field_item.IsHighIntensity() && whiteColor;
						}
					}
				}
				if (isInMouseMode())
				{
					boolean blink = false;
					boolean italic = false;
					boolean bold = false;
					boolean underline = false;
					if (terminalType.startsWith("VT")
							|| (terminalType.equals("5250") || terminalType.equals("3270"))
									&& host_field_item != null)
					{
						blink = ((byte) c2[i] & columns) == viewCols;
						underline = ((byte) c2[i] & attrMask2) == attrValue;
					}
					if (terminalType.startsWith("VT"))
					{
						bold = c3[i] == 8;
					}
					if (fieldHighlight)
					{
						if (getHighlightSetting().equals("blink"))
						{
							blink = true;
						}
						if (getHighlightSetting().equals("italic"))
						{
							italic = true;
						}
						if (getHighlightSetting().equals("bold"))
						{
							bold = true;
						}
						if (getHighlightSetting().equals("true"))
						{
							underline = true;
						}
					}
					if (intensityHighlight)
					{
						if (getIntensitySetting().equals("blink"))
						{
							blink = true;
						}
						if (getIntensitySetting().equals("italic"))
						{
							italic = true;
						}
						if (getIntensitySetting().equals("bold"))
						{
							bold = true;
						}
						if (getIntensitySetting().equals("underline"))
						{
							underline = true;
						}
					}
					// the style flags are added onto the base value 0xf0
					if (blink)
					{
						// Example: bold and underline give 0xfc; no flags leave 0xf0.
						fg++;
					}
					if (italic)
					{
						fg += 2;
					}
					if (bold)
					{
						fg += 4;
					}
					if (underline)
					{
						fg += 8;
					}
				}
			}
			result[0] = ch;
			// dirtyFlag tracks an open double-byte sequence across calls, so cells must come in
			// screen order. A first half opens it with 0xfd, closing any open 0xfa run first, and
			// a single-byte cell closes it with 0xfc. At the start of a new run a first half is
			// shown as a blank.
			if (dbcsMode || cursorHidden)
			{
				// Without double-byte host support the two halves are shown as 'D' and 'B'.
				if (!ibmDbcsHost)
				{
					if (charType == 1)
					{
						ch = 'D';
					}
					else if (charType == 2)
					{
						ch = 'B';
					}
					result[0] = ch;
				}
				else if (charType == 1)
				{
					ch = charFromInt(ch, 1);
					if (dirtyFlag == false)
					{
						if (newRun == true)
						{
							result[0] = ' ';
						}
						else
						{
							dirtyFlag = true;
							if (graphicsChanged)
							{
								graphicsChanged = false;
								result = new char[] { (char) 0xfc,
										(char) 0xfd, ch };
							}
							else
							{
								result = new char[] {
										(char) 0xfd, ch };
							}
						}
					}
					else if (newRun == true)
					{
						result = new char[] { (char) 0xfc,
								' ', (char) 0xfd };
					}
					else
					{
						result[0] = ch;
					}
				}
				else if (charType == 2)
				{
					// A second half with no open sequence is shown as a blank. With a new
					// attribute the sequence is closed and reopened around a blank.
					if (dirtyFlag == false)
					{
						result[0] = ' ';
					}
					else if (newAttr)
					{
						result = new char[] {
								(char) 0xFC, ' ', (char) 0xfd };
					}
					else
					{
						result[0] = charFromInt(ch, 2);
					}
				}
				else if ((charType == 0 || charType == 4 || charType == 3)
						&& dirtyFlag)
				{
					dirtyFlag = false;
					result = new char[] {
							(char) 0xfc, ch };
				}
			}
			if (cursorHidden && charType == 0)
			{
				if (ch >= (char) 0xf9)
				{
					if (cfbm == false)
					{
						if (ch >= 0x100)
						{
							result[0] = (char) 'U';
						}
					}
					else
					{
						char upval = charFromInt(ch, 1);
						char lowval = charFromInt(ch, 2);
						if (ch < 0x100)
						{
							upval = 0;
						}
						if (graphicsChanged == false)
						{
							graphicsChanged = true;
							result = new char[] { (char) 0xfa,
									upval, lowval };
						}
						else
						{
							result = new char[] { upval, lowval };
						}
					}
				}
				else
				{
					if (graphicsChanged)
					{
						graphicsChanged = false;
						result = new char[] { (char) 0xfc, ch };
					}
				}
			}
			char[] src = result.clone();
			// In mouse mode a highlight sequence is built only when fg differs from the last
			// emitted one, kept in defaultChar2.
			if (fg != defaultChar2)
			{
				bg = fg;
			}
			boolean needsHighlight = false;
			boolean done = false;
			
			// Handle case of special highlight for mouse
			if (isInMouseMode() && bg != 0xff)
			{
				defaultChar2 = bg;
				needsHighlight = true;
			}
			if (isKeyboardLocked() && attr != 0xff)
			{
				// attrCode is set to the new attribute before it is saved, so after a reversed
				// sequence is built it is restored to the unreversed value, and later cells
				// compare against that.
				attrCode = attr;
				char savedAttr = attrCode;
				if (fieldsDirty)
				{
					attrCode = reverseColor(attrCode);
				}
				result = buildSequenceFlagged(src, needsHighlight);
				attrCode = savedAttr;
				done = true;
			}
			if (host_field_item == null && !terminalType.startsWith("VT"))
			{
				// outside a host field reverse video is switched off
				if (fieldsDirty)
				{
					if (isKeyboardLocked())
					{
						result = buildSequenceFlagged(src, needsHighlight);
					}
					else
					{
						result = buildEscapedSequence('0', src, needsHighlight);
					}
					fieldsDirty = false;
					done = true;
				}
			}
			else if (reverseVideo && !fieldsDirty)
			{
				if (isKeyboardLocked())
				{
					char savedAttr = attrCode;
					attrCode = reverseColor(attrCode);
					result = buildSequenceFlagged(src, needsHighlight);
					attrCode = savedAttr;
				}
				else
				{
					result = buildEscapedSequence('7', src, needsHighlight);
				}
				fieldsDirty = true;
				done = true;
			}
			else if (!reverseVideo && fieldsDirty)
			{
				if (isKeyboardLocked())
				{
					result = buildSequenceFlagged(src, needsHighlight);
				}
				else
				{
					result = buildEscapedSequence('0', src, needsHighlight);
				}
				fieldsDirty = false;
				done = true;
			}
			if (needsHighlight && done == false)
			{
				result = buildSequence(src);
			}
		}
		catch (Exception e)
		{
			logger.system_out_write("Acme PSEvents Exception in getScreenCharacter: " + e);
		}
		finally
		{
			//Update the blank run on exit
			if (isRecording())
			{
				if (result.length == 1 && result[0] == ' ')
				{
					blankRun++;
				}
				else
				{
					if (result.length > 1
							&& result[result.length - 1] == ' ')
						blankRun = 1;
					else
						blankRun = 0;
				}
				
				if (blankRun > 2)
				{
					blankRunTotal++;
				}
			}
			return result;
		}
	}
	
}
