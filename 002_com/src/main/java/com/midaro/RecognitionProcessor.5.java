package com.midaro;

import com.midaro.DeviceSession.TapSpot;
import com.midaro.ScreenRecognizer2.ScreenReformat;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenInputField;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenRegion;
import com.midaro.ScreenRecognizer2.ScreenVariable;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLPSListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final public class RecognitionProcessor implements TCLPSListener
{
	private int lastCase;
	private int screenRows;
	private int screenCols;
	private EspLinkDevice parent;
	private DeviceSession session;
	private TalteLorLogger logger;

	private boolean ready = false;
	private boolean reformatActive = false;
	private int byteCount = 0;
	
	private int fieldIndex = -1;
	private int screenLength;
	private static final char fieldStartMark = '\u00FB';  // hex is 0xFB or 11111011	
	private boolean emptyScreenPending = false;

	protected int attrMaskB = 0x2;

	protected int attrValueD = 0x8;		


	private char defaultAttribute = (char) 255;

	private boolean cursorVisible = false;

	private boolean autoRecognitionInProgress = false;

	private int blankRuns = 0;

	private TCLPS presentationSpace;
	private boolean doFlag = false;
	private ArrayList pendingFields;
	
	private ScreenRecognizer2 recognizer = new ScreenRecognizer2(logger, this);
	
	private ScreenReformat reformattedScreen = null;
	
	private String currentRecognition = "";

	private ArrayList displayList;
	private int newCount = 0;
	private boolean cursorField = false;
	private boolean autoRefresh = true;

	private boolean cursorChanged = false;
	private String lastFieldText = "";

	ArrayList graphicalButtons;
	ArrayList graphicalFields;
	
	/**
	 * Recognition method that will look for a reformatted screen based on the current terminal height and width.
	 * Outside of tapped mode, or in tapped mode when the terminal size is unchanged and auto recognition is off,
	 * we look for an exact screen size match; otherwise we look for the largest page that will fit within the
	 * current terminal view.
	 * @param tc4 The terminal presentation space.
	 */
	private void selectReformattedScreen(TCLPS tc4, ScreenRecognizer2 recognition)
	{
		try
		{
			ScreenReformat reform0 = null;
			ScreenReformat reform1 = null;
			boolean buildScreenFlag = false;
			if (recognition.getReformatCount() > 0)
			{
				int screenHeight = parent.getTerminalHeight();
				int screenWidth = parent.getTerminalWidth();
				
				if (recognition.isTapped() == false || (recognition.isTapped() && getRows() == screenHeight && getRowCount() == screenWidth && recognition.isAutoRecognize() == false))
				{
					logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen with exactly " + screenHeight + " rows and " + screenWidth + " columns.");
					for (int i = 0; i < recognition.getReformatCount(); i++)
					{
						reform1 = recognition.getReformat(i);
						if (reform1 != null && reform1.getWidth() == screenWidth && reform1.getHeight() == screenHeight)
						{
							if (reform1.getReformatIndex() == 1)  //only page 1 screens are considered
								reform0 = reform1;
						}
						// Stops at the first exact page-1 match, so the order of reformats decides
						// between duplicates of the same size.
						if (reform0 != null)
							break;
					}
				}
				else
				{
					logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen that will fit in " + screenHeight + " rows and " + screenWidth + " columns.");
					for (int i = 0; i < recognition.getReformatCount(); i++)
					{
						reform1 = recognition.getReformat(i);
						if (reform1 != null && reform1.getWidth() <= screenWidth && reform1.getHeight() <= screenHeight)
						{					
							if (reform1.getReformatIndex() == 1)
							{
								if (reform0 == null)
									reform0 = reform1;
								else if (reform1.getWidth() > reform0.getWidth() || reform1.getHeight() > reform0.getHeight())
									reform0 = reform1;
							}
						}
					}
				}
				
				// Screens with GUI field definitions are dropped for a client that cannot show GUI
				// elements, and this is treated as no match.
				if (reform0 != null && reform0.hasFieldDefs() && session.isGuiCapable() == false)
				{
					//cannot show a gui screen in a non-gui client 
					logger.send_to_log("recognitionProcessScreenReformatting: Selected screen contains GUI Elements but the client is not GUI-capable. The selected reformatted screen is ignored.");
					reform0 = null;
				}
						
				if (reform0 != null)
				{
					if (reform0.getWidth() < screenWidth || reform0.getHeight() < screenHeight)
						logger.send_to_log("recognitionProcessScreenReformatting: Selected screen will be upscaled from " + reform0.getHeight() + " x " + reform0.getWidth() + " to " + screenHeight + " x " + screenWidth + ".");
					else
						logger.send_to_log("recognitionProcessScreenReformatting: Selected screen is an exact match at " + screenHeight + " rows and " + screenWidth + " columns.");
					
					if (reformattedScreen == null)
					{
						logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a new reformatted screen.");
						buildScreenFlag = true;
					}
					else
					{
						if (reformattedScreen.equals(reform0) == false)
						{
							logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a different reformatted screen.");
							buildScreenFlag = true;
						}
						else
							logger.send_to_log("recognitionProcessScreenReformatting: Refreshing the same reformatted screen.");
					}
					
					// Delay, last case, auto refresh and cursor-changed state are reset before the
					// build that reads them.
					if (buildScreenFlag == true)
					{
						setDelay(0);
						setLastCase(0);
						reformattedScreen = reform0;
						autoRefresh = true;
						cursorChanged = false;
						reformattedScreen.setFormatted(true);
					}
					
					// Runs on both a new build and a refresh of the same screen, so screen content
					// is always rebuilt from the presentation space.
					reform0.buildReformattedScreen2(tc4, screenLength, this);
					
					// The cursor goes to the first field only when a screen is newly chosen, so a
					// refresh does not move the user's cursor. If fields are not aligned,
					// positioning is left pending.
					if (buildScreenFlag == true)
					{
						if (this.isFieldAligned() == true)
						{
							reform0.setCursorPosFirstScreen2(tc4);
							reform0.setCurrentIndex(tc4.GetCursorPos());
						}
						else
							setCursorPending(true);
					}
					
					refreshReformattedScreen(tc4, buildScreenFlag);
					
				}
				else
				{
					logger.send_to_log("recognitionProcessScreenReformatting: Did not find a reformatted screen.");
					reformattedScreen = null;
				}
			}
			else
				reformattedScreen = null;
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Exception in recognitionProcessScreenReformatting: " + ex);
		}
	}

	private void selectAdjacentPage(boolean previousPage)
	{
		try
		{
			ScreenReformat reform1 = null;
			// A reformatted screen must be selected. Otherwise the exception is caught, logged,
			// and nothing changes.
			int reformWith = reformattedScreen.getWidth();
			int reformHeight = reformattedScreen.getHeight();
			int reformIndex = reformattedScreen.getReformatIndex();
			boolean blnMatch = false;

			// Page numbers run from 1 to 99 and wrap. Going back from 1 starts the search at 99,
			// and going forward from 99 starts it at 1.
			if (previousPage == true)
			{
				if (reformIndex == 1)
					reformIndex = 99;
				else
					reformIndex--;
			}
			else
			{
				if (reformIndex == 99)
					reformIndex = 1;
				else
					reformIndex++;
			}

			logger.send_to_log("recognitionProcessNextReformattedPage: Looking for a screen with " + reformWith + " columns, " + reformHeight + " rows and page number " + reformIndex);

			if (previousPage == true)
			{
				// The backward search does not wrap: it counts down to page 1 and stops. Starting
				// from page 1 it scans 99 down to 1, so a lone page 1 finds itself and is rebuilt.
				while (reformIndex >= 1)
				{
					for (int i = 0; i < recognizer.getReformatCount(); i++)
					{
						reform1 = recognizer.getReformat(i);
						// Only pages with the same height and width as the current screen count as
						// adjacent pages.
						if (reform1.getHeight() == reformHeight && reform1.getWidth() == reformWith)
						{					
							if (reform1.getReformatIndex() == reformIndex)
							{
								blnMatch = true;
								break;
							}
						}
					}
					if (blnMatch == true)
						break;
					reformIndex--;
				}
			}
			else
			{
				boolean wrapped = false;
				// The forward search wraps once. From page 3, with only pages 1 and 3, it checks 4
				// to 99, restarts at 1 and finds page 1. If no page exists, the second pass past
				// 99 reaches 100 and ends the loop.
				while (reformIndex < 100)
				{
					for (int i = 0; i < recognizer.getReformatCount(); i++)
					{
						reform1 = recognizer.getReformat(i);
						if (reform1.getHeight() == reformHeight && reform1.getWidth() == reformWith)
						{					
							if (reform1.getReformatIndex() == reformIndex)
							{
								blnMatch = true;
								break;
							}
						}
					}
					if (blnMatch == true)
						break;
					
					//after page 99 wrap around once to page 1
					if (reformIndex == 99 && wrapped == false)
					{
						reformIndex = 0;
						wrapped = true;
					}
					
					reformIndex++;
				}
			}

			if (blnMatch == true)
			{
				logger.send_to_log("recognitionProcessNextReformattedPage: Building Reformatted Screen for Page Number " + reform1.getReformatIndex());
				reformattedScreen = reform1;
				// Builds from the stored presentation space. Unlike the first-page selection, the
				// cursor is not repositioned.
				reform1.buildReformattedScreen2(presentationSpace, screenLength, this);
			}
			else
				logger.send_to_log("recognitionProcessNextReformattedPage: Did not find another screen page.");

		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Exception in recognitionProcessNextReformattedPage: " + ex);
		}
	}

	protected void resetRecognition()
	{
		try
		{
			// A fresh recognizer replaces the old one, and the current recognition and reformatted
			// screen are cleared with it.
			recognizer = new ScreenRecognizer2(logger, this);
			currentRecognition = "";
			reformattedScreen = null;
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Exception in recognitionReset: " + e);
		}
	}

	private void setupRecognition()
	{
		try
		{
			logger.send_to_log("Setting up Screen Recognition");

			pendingFields = new ArrayList();
			displayList = new ArrayList();
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Exception in recognitionSetup: " + ex);
		}
	}

	/**
	 * expandTokens(String attribute) replaces the network image path token and the
	 * %name$% tokens of the screen variables in the specified attribute.
	 * @param attribute   String  The text containing the tokens.
	 * @return String
	 * 
	 */
	public String expandTokens(String attribute)
	{
		return expandTokens(attribute,false);
	}
	
	public String expandTokens(String attribute, boolean encode)
	{
		String text = attribute.replace("%networkimagepath%", lastFieldText);
		String token = "";
		// displayList is created in setupRecognition, which must run before any expansion.
		if (displayList.size() > 0)
		{
			ScreenVariable sv1;
			for (int i = 0;i < displayList.size();i++)
			{
				sv1 = (ScreenVariable) displayList.get(i);
				// Only variables whose names end in "$" are expanded, as "%name$%". A name of
				// "QTY$" with value "5" turns "Qty %QTY$%" into "Qty 5".
				if (sv1.getName().endsWith("$"))
				{
					try
					{
						token = "%" + sv1.getName() + "%";
						int index = -1;
						do
						{
							index = text.indexOf(token);
							if (index >= 0)
							{
								String tokenText = sv1.getValue(); //returns the raw unicode gleaned from the screen data
								if (encode == true)
								{
									// When encoding, commas, semicolons and equals signs become
									// hex markers before Unicode encoding, so they do not appear
									// literally in the result.
									String tokenTextFixed = tokenText.replace(",", "[hex 2C]").replace(";", "[hex 3B]").replace("=", "[hex 3D]");
									tokenText = FieldTextFormatter.encodeUnicode2(logger, tokenTextFixed);
								}
								text = StringUtil.left(text,index) + tokenText + StringUtil.right(text,text.length() - index - token.length());
							}
						}
						while (index >= 0);
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
		return text;
	}
	
	/**
	 * Get the input type of the reformatted input field at the cursor.
	 * @return The input type value or zero if there is no input field at the cursor.
	 */
	protected int getCurrentFieldInputType()
	{
		try
		{
			int result = 0;
			// Returns zero when there is no screen, no input fields or no cursor field, and also
			// on any exception. Otherwise the value is the field's sort order.
			if (reformattedScreen == null)
				result = 0;
			else if (reformattedScreen.getInputFields().size() == 0) 
				result = 0;
			else if (reformattedScreen.getCursorInputField() == null)
				result = 0;
			else
				result = reformattedScreen.getCursorInputField().getSortOrder();
			
			return result;
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Exception in reformatGetCurrentFieldInputType: " + ex);
			return 0;
		}
	}
	
	private String extractMnemonic(String s, int i)
	{
		try
		{
			StringBuffer result = new StringBuffer();
			// Returns the text from i through the first ']' inclusive, or "" if there is none. For
			// "ab[F3]x" with i = 2 the result is "[F3]". If i is at or past the end, the buffer
			// stays empty and the caught index error gives "".
			for (int j = i; j < s.length(); j++)
			{
				result.append(s.charAt(j));
				if (s.charAt(j) == ']') break;
			}

			if (result.charAt(result.length() -1) == ']')
				s = result.toString();
			else
				s = "";
			return s;
		}
		catch (Exception exc) 
		{
			logger.system_out_write("TalteLor Exception in reformatGetMnemonic: " + exc);
			return "";
		}
	}

	/**
	 * Get the text from the current reformatted screen input field.
	 * @return The text from the current reformatted screen input field.
	 */
	private String getReformatFieldText(String fieldText)
	{
		// The argument is overwritten. The text runs from the cursor field's start to its end
		// position inclusive and is trimmed. A screen and a cursor input field must exist.
		fieldText = new String(reformattedScreen.getChars(), reformattedScreen.getCursorInputField().getStartPos(),  reformattedScreen.getCursorInputField().getEndPos() - reformattedScreen.getCursorInputField().getStartPos() + 1).trim();
		logger.send_to_log("reformatGetReformatFieldText() collected the text '" + fieldText + "' from position " + reformattedScreen.getCursorInputField().getStartPos() + " to position " + (reformattedScreen.getCursorInputField().getEndPos() - reformattedScreen.getCursorInputField().getStartPos() + 1));
		boolean blnParsed = false;
		double d2 = 0.0;
		try
		{
			d2 = Double.parseDouble(fieldText);
			blnParsed = true;
		}
		catch (Exception exNumber) {}
			
		if (blnParsed == true)
		{
			int fieldLength = reformattedScreen.getCursorInputField().getLength();
			long d3 = (long)d2;
			long l1 = 0;
			long max = (long)java.lang.Math.pow(10, fieldLength);
			// A number is capped to fit the field, so "1234" in a 3-character field becomes "999".
			// Other numbers come back in Double.toString form, so "12" becomes "12.0".
			if (d3 >= max)
				fieldText = Long.toString(max - 1);
			else
				fieldText = Double.toString(d2);

		}
		
		return fieldText;
	}
	
	private void resetGuiFieldCursor()
	{
		if (reformattedScreen.getCursorInputField() != null)
		{
			if (reformattedScreen.getCursorInputField().isZeroFill() == true)
			{
				DeviceSession.ScreenField sf1 = findFieldAt(reformattedScreen.getCursorInputField().getAlignment());
				if (sf1 != null)
				{
					// Only zero-fill fields carry a cursor offset, and an update is sent only when
					// the offset needs clearing.
					if (sf1.getCursorOffset() > 0)
					{
						sf1.setCursorOffset(0);
						logger.send_to_log("reformatGUIFieldResetCursor: Processing GUI Field Update to Remove Cursor.");
						session.sendFieldUpdate(sf1);
					}
				}
			}
		}
	}

	/**
	 * lookupHotSpot returns the hot spot text found at the current cursor
	 * position of the reformatted screen.
	 * @return The processed hot spot text at the cursor position, or an empty string.
	 */
	protected String lookupHotSpot(TCLPS tc1, EspLinkKeyboard keyboard, boolean moveCursor)
	{
		try
		{
			int row = session.getCursorRow();
			int col = session.getCursorColumn();
			
			if (row < 1)
				return "";
			else if (col < 1)
				return "";

			if (row > parent.getTerminalHeight())
				return "";
			else if (col > parent.getTerminalWidth())
				return "";

			String startString = "";
			String aStr = keyboard.getSeparators();
			
			char[] reformattedScreenText = reformattedScreen.getChars();
			
			int fieldStart = 0;
			int fieldEnd = 0;
			int screenPos;

			try 
			{
				// Converts the 1-based cursor row and column to a 0-based offset. Row 2, column 5
				// with width 40 gives 44.
				fieldStart = (row - 1) * parent.getTerminalWidth() + col - 1; 
				screenPos = fieldStart;
				fieldEnd = screenPos;
			}
			catch (Exception exc1) 
			{
				logger.system_out_write("TalteLor Exception in reformatLookupHotSpot: " + exc1.toString());
				return "";
			}
			
			//a hotspot might cover a piece of text just like a link
			String screenCell = reformattedScreen.getTextAt(screenPos, this);
			if (screenCell.length() > 0)
				return session.getSettings().formatResponse(session.encodeResponse(FieldTextFormatter.processSubstitutions(screenCell, session.getTerminalName().trim(),session.getTerminalId(), session.getHostAddress(), session.getHostPort(), session.getUserId(), session.getSessionName(), this.logger, session.getSettings().getSubstitutionFlags())), true);
			
			//see if the cursor is in a GUI Field.  If it is, then move the cursor there.
			if (moveCursor == true)
			{
				ScreenInputField sif0 = findReformattedFieldAt(tc1, reformattedScreen.getInputFields(), screenPos);
				if (sif0 != null)
				{
					this.resetGuiFieldCursor();
					reformattedScreen.setCursorInputField(sif0);
					reformattedScreen.setCursorPosition(tc1, screenPos);
					if (sif0.isZeroFill() == true)
					{
						DeviceSession.ScreenField sf0 = findFieldAt(sif0.getAlignment());
						if (sf0 != null)
						{
							// The offset is 1-based from the field start. A cursor on the first
							// character gives 1.
							sf0.setCursorOffset(screenPos - sf0.getStartPosition() + 1);
							session.sendFieldUpdate(sf0);
							return "";
						}
						
					}
				}
			}
			
			// Blank separators turn hot spots off.
			if (aStr.trim().length() == 0)				
				return "";  //not using hot spots
			else if (aStr.indexOf(reformattedScreenText[screenPos]) >= 0)
				return "";  //cursor positioned on a separator
			ScreenInputField sif0 = findReformattedFieldAt(tc1, reformattedScreen.getInputFields(), screenPos);
			if (sif0 != null)
				return "";  //no hot spot processing if the cursor is on a reformatted screen field 
				
			//find the separators before and after the cursor that delimit the hot spot text.
			for (int i = screenPos - 1; i >= 0; i--)
			{
				if (aStr.indexOf(reformattedScreenText[i]) >= 0)
				{
					fieldStart = i + 1; 
					break;
				}
				else if (i == 0)
				{					
					fieldStart = 0;
					break;	//all the text back to the left is a single extended hot spot
				}
			}
			for (int i = fieldEnd + 1; i <= reformattedScreenText.length; i++)
			{
				if (aStr.indexOf(reformattedScreenText[i]) >= 0)
				{
					fieldEnd = i;
					break;
				}
			}
			
			StringBuffer buffer = new StringBuffer();
			buffer.append(reformattedScreenText, fieldStart, fieldEnd - fieldStart);
			String text = keyboard.translateTapSpot(buffer.toString());
			// With no translation, numeric hot spots drop leading zeros, so "007" becomes "7". The
			// pad is then added once if the text is shorter than the field.
			if (text.length() == 0)
			{
				if (session.getSettings().isNumericHotSpots() == true)
				{
					try
					{
						//replace underscore or other pads
						text = Integer.toString(java.lang.Integer.parseInt(buffer.toString()));
						if (keyboard.getPad().length() > 0)
						{
							if (text.length() < reformattedScreen.getCursorInputField().getLength())
								text = text + keyboard.getPad();
						}
					}
					catch (Exception exc1) {}
				}
			}
			
			return session.encodeResponse(FieldTextFormatter.processSubstitutions(text, session.getTerminalName().trim(),session.getTerminalId(), session.getHostAddress(), session.getHostPort(), session.getUserId(), session.getSessionName(), this.logger, session.getSettings().getSubstitutionFlags()));
		}
		catch (Exception exc0)
		{
			logger.system_out_write("TalteLor Exception in reformatLookupHotSpot: " + exc0);
			return "";
		}
	}

	/**
	 * reformatProcessCopyBlockGUITapSpots processes a copy block to interpret tapspot content from the text within a CopyBlock region.
	 * @param chars The screen text to use.
	 * @param copyBlock The CopyBlock zone to process.
	 * @param skipDuplicates Whether tap spots already present at the same position are skipped or updated.
	 */
	protected void processCopyBlockTapSpots(TCLPS tc1, char[] chars, ScreenRegion copyBlock, boolean skipDuplicates)
	{
		try
		{
			DeviceSession.TapSpot tapSpot = null;
			int startPos = -1;
			int lengthval = 0;
			String tapLeft = "";
			String tapRight = "";
			String buttonText = "";
			int tapStartRow = 0;
			int tapEndRow = 0;
			int tapStartCol = 0;
			int tapEndCol = 0;
			int tapLength = 0;
			ArrayList taps0 = new ArrayList();
			ArrayList taps1 = new ArrayList();
			TapSpot tapDuplicate;
			boolean blnDuplicate;
			boolean blnDirty = false;
			
			int aRow = copyBlock.getRow();
			String thisRow;
			
			for (int j = copyBlock.getStartRow(); j < copyBlock.getStartRow() + copyBlock.getRowCount(); j++)
			{
				// Rows and start column are 1-based. Row 3 with 80 columns and start column 5
				// gives startPos 165, so the row text starts at array index 164.
				startPos = (j - 1) * session.getColumnCount() + copyBlock.getStartCol();
				thisRow = new String(chars, startPos - 1, copyBlock.getLength());
				
				// Without auto refresh, existing taps in this row and column span are taken out
				// and kept in taps0 as stale. Any that are re-created at the same row, column and
				// length are dropped from taps0 again, so only ones that are really gone are
				// removed from the client.
				if (autoRefresh == false)
				{
					//Delete old taps that come from the same source row/columns
					if (graphicalButtons.size() > 0)
					{
						for (int i = graphicalButtons.size() - 1; i >= 0; i--)
						{
							tapSpot = (TapSpot) graphicalButtons.get(i);
							if (tapSpot.getRow() == j && tapSpot.getColumn() >= copyBlock.getStartCol())
							{
								if (tapSpot.getColumn() <= copyBlock.getStartCol() + copyBlock.getLength() - 1)
								{
									graphicalButtons.remove(i);
									taps0.add(tapSpot);
								}
							}
						}
					}
				}

				if (thisRow.trim().length() > 0)
				{
					tapRight = "";
					Matcher matcher1 = null;
					for (int o = 0; o < session.getSettings().getTapSpotDefinitions().getCount(); o++)
					{				
						tapStartRow = session.getSettings().getTapSpotDefinitions().getStartRow(o);
						tapEndRow = session.getSettings().getTapSpotDefinitions().getEndRow(o);
						// A definition with start and end rows both 0 applies to every row.
						// Otherwise the range is checked against aRow, which starts at the
						// region's row and goes up by one per scanned row.
						if ((tapStartRow == 0 && tapEndRow == 0) || (aRow >= tapStartRow && aRow <= tapEndRow)) //range of rows you can search for hotspots
						{
							tapLeft = session.getSettings().getTapSpotDefinitions().getPattern(o);
							buttonText = session.getSettings().getTapSpotDefinitions().getButtonText(o);
							// The 7-character "[regex]" prefix marks a regular expression. The
							// rest of the pattern is compiled.
							if (tapLeft.startsWith("[regex]"))
							{
								try
								{
									tapRight = session.getSettings().getTapSpotDefinitions().getCaption(o);
									String rgb = "";
									// An "[rgb ...]" prefix is split off the caption and later put
									// back in front of the label.
									if (tapRight.startsWith("[rgb "))
									{
										lengthval = tapRight.indexOf(']',5);
										if (lengthval < tapRight.length())
										{
											rgb = tapRight.substring(0,lengthval + 1);
											tapRight = tapRight.substring(lengthval + 1);
										}
									}
									
									int captionOffset = 0;
									int captionLength = 0;
									// "[caption n]", the shortest form, is 11 characters. It
									// accepts "n" as a length or "offset,length". The 9-character
									// "[caption " prefix is skipped, and a parse failure sets the
									// length back to 0.
									if (tapRight.length() >= 11)
									{
										if (tapRight.startsWith("[caption "))
										{
											try
											{
												lengthval = tapRight.indexOf(']');
												if (lengthval >= 0)
												{
													String[] tapParm = tapRight.substring(9,lengthval).split(",");
													if (tapParm.length == 2)
													{
														captionOffset = Integer.parseInt(tapParm[0].trim());
														captionLength = Integer.parseInt(tapParm[1].trim());
													}
													else
													{
														captionLength = Integer.parseInt(tapRight.substring(9,lengthval));
													}
													tapRight = tapRight.substring(lengthval + 1);
												}
											}
											catch (Exception exInt)
											{		
												captionLength = 0;
											}
											
										}
									}
									
									Pattern patternA = Pattern.compile(tapLeft.substring(7));
									Matcher matcher0  = patternA.matcher(thisRow);
									while (matcher0.find())
									{
										String tapRight0 = session.getSettings().getTapSpotDefinitions().getButtonText(o);
										String tapRight1 = tapRight;
										
										// The button text goes through replaceAll on the matched
										// text alone, so group references such as $1 in the
										// definition take values from this match.
										Matcher matcher3 = patternA.matcher(thisRow.substring(matcher0.start(), matcher0.end()));
										if (matcher3.find())
											tapRight0 = matcher3.replaceAll(tapRight0);

										if (captionLength > 0 && tapRight1.length() == 0)
										{
											lengthval = matcher0.end() + captionOffset;
											tapLength = captionLength;
											if (lengthval < 0)
											{
												logger.send_to_log("reformatProcessCopyBlockGUITapSpots() Caption offset of " + captionOffset + " added to the match end position of " + matcher0.end() + " is a negative value. Defaulting caption start to zero.");
												lengthval = 0;
											}
											if (tapLength <= copyBlock.getLength())
												tapRight1 = thisRow.substring(lengthval, tapLength).trim();
											else
											{
												logger.send_to_log("reformatProcessCopyBlockGUITapSpots() Caption end postion of " + tapLength + " extends beyond the CopyBlock width. Defaulting to CopyBlock width.");
												tapRight1 = thisRow.substring(lengthval, copyBlock.getLength()).trim();
												tapLength = copyBlock.getLength();
											}
										}
										else if (tapRight1.length() > 0)
										{					
											matcher1 = patternA.matcher(thisRow.substring(matcher0.start(), matcher0.end()));
											if (matcher1.find())
												tapRight1 = matcher1.replaceAll(tapRight1);
											tapLength = matcher0.end() - matcher0.start();
											if (captionLength > 0)
												tapLength = captionLength;
											
											//make sure we fit the content into the copyBlock.
											if (tapLength > copyBlock.getLength())
												tapLength = copyBlock.getLength();
										}
										else 
										{
											tapRight1 = thisRow.substring(matcher0.start(), matcher0.end());
											tapLength = matcher0.end() - matcher0.start();
										}
									
										// "[hide]" blanks the matched text on the screen instead
										// of creating a tap. writeText takes a 0-based column and
										// row.
										if (tapRight0.equals("[hide]"))
											session.writeText(copyBlock.getStartCol() + matcher0.start() - 1, j - 1, StringUtil.repeat(' ', tapLength),1);
										else
										{
											//fix [button_row] on condition
											tapRight0 = tapRight0.replace("[button_row]", Integer.toString(j + 1));

											//we are processing one instance
											tapDuplicate = session.createTapSpot(copyBlock.getStartCol() + matcher0.start(), j, tapLength, 1, rgb + tapRight1, tapRight0, 0);

											blnDuplicate = false;
											blnDirty = false;
											// Taps are matched on row and column only. A duplicate
											// with a different label or command is updated in
											// place and sent again, and an identical one is
											// skipped.
											if (skipDuplicates == true)
											{
												for (TapSpot tapSpot1 : (ArrayList<TapSpot>) graphicalButtons) 
												{
													if (tapSpot1.getRow() == tapDuplicate.getRow()) 
													{
														if (tapSpot1.getColumn() == tapDuplicate.getColumn()) 
														{
															blnDuplicate = true;
															if (tapSpot1.getLabel().equals(tapDuplicate.getLabel()) == false || tapSpot1.getCommand().equals(tapDuplicate.getCommand()) == false) 
															{
																//existing tap needs an update
																tapSpot1.setLabel(tapDuplicate.getLabel());
																tapSpot1.setCommand(tapDuplicate.getCommand());
																blnDirty = true;
															}
															break;
														}
													}
												}
											}
									
											if (blnDirty == true || blnDuplicate == false)
											{
												if (blnDuplicate == false)
													graphicalButtons.add(tapDuplicate);
												
												taps1.add(tapDuplicate);
												if (autoRefresh == false)
												{
													for (Iterator<DeviceSession.TapSpot> ts1 = taps0.iterator(); ts1.hasNext();)
													{
														tapSpot = ts1.next();
														if (tapSpot.getRow() == tapDuplicate.getRow() && tapSpot.getColumn() == tapDuplicate.getColumn() && tapSpot.getLength() == tapDuplicate.getLength())
														{
															taps0.remove(tapSpot);
															break;
														}
													}
												}
											}
										}
									}
								}
								catch (Exception exr)
								{
									logger.system_out_write("reformatProcessCopyBlockGUITapSpots() Regex Exception: " + exr);
								}
							}
							else
							{
								lengthval = thisRow.indexOf(tapLeft);
								while (lengthval >= 0)
								{
									tapRight = session.getSettings().getTapSpotDefinitions().getCaption(o);
									if (tapRight.length() == 0) 
										tapRight = tapLeft;
									
									//fix [button_row] on condition
									buttonText = buttonText.replace("[button_row]", Integer.toString(j + 1));

									//we are processing one instance
									tapDuplicate = session.createTapSpot(copyBlock.getStartCol() + lengthval, j, tapLength, 1, tapRight, buttonText, 0);

									blnDuplicate = false;
									if (skipDuplicates == true) 
									{
										for (TapSpot tapSpot1 : (ArrayList<TapSpot>) graphicalButtons) 
										{
											if (tapSpot1.getRow() == tapDuplicate.getRow()) 
											{
												if (tapSpot1.getColumn() == tapDuplicate.getColumn()) 
												{
													blnDuplicate = true;
													break;
												}
											}
										}
									}
									
									if (blnDuplicate == false)
										graphicalButtons.add(tapDuplicate);
									
									taps1.add(tapDuplicate);
									
									// Searching again from one past the last hit finds every
									// occurrence, including overlapping ones.
									lengthval = thisRow.indexOf(tapLeft,lengthval + 1);
								}
							}
						}
					}
				}
				aRow++;
			}
			
			//remove the stale tapspots and send the new ones.
			if (taps0.size() > 0 || taps1.size() > 0)
			{
				if (taps0.size() > 0)
					session.removeGuiElements(null, taps0, null, null, null);
				
				if (taps1.size() > 0)
					session.sendTapSpots(taps1, true);
				
			}

		}
		catch (Exception ex)
		{
			logger.system_out_write("reformatProcessCopyBlockGUITapSpots() Exception: " + ex);
		}
	}
}
