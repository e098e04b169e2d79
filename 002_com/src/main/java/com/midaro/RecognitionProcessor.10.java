package com.midaro;
import com.midaro.DeviceSession.CaptionVariable;
import com.midaro.DeviceSession.GraphicField;
import com.midaro.DeviceSession.ScreenField;
import com.midaro.DeviceSession.TapSpot;
import com.midaro.ScreenRecognizer2.ScreenReformat;
import com.midaro.ScreenRecognizer2.ScreenReformat.GuiLabel;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenBorder;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenInputField;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenLiteral;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenRefresh;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenRegion;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLPSListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RecognitionProcessor
	implements TCLPSListener
{
	private TalteLorLogger logger;
	private EspLinkDevice device;
	private DeviceSession session;
	private int cursorRowOffset = 0;
	private boolean initialized = false;
	private boolean cursorHidden2;
	private char lastAttribute = 128;
	private char lastChar = 128;
	private int rets;
	private char fillChar = ' ';
	protected int marginLeft = 2;
	protected int marginRight = 2;
	protected int tabWidth = 4;
	/**
	 * This is both the file read buffer size and the block size for device writes.
	 */
	private static int maxChunkSize = 450;
	private boolean cursorMoved = false;
	private boolean attrSet = false;
	private boolean changedVariableValues = false;
	private int blankRun = 0;
	private int blankRuns = 0;
	private boolean sessionTerminated = false;
	private boolean doFlag = false;
	private ScreenRecognizer2 recognizer = new ScreenRecognizer2(logger, this);
	private ScreenReformat reformattedScreen = null;
	private boolean enabled = true;
	private boolean deferRecognition = false;
	private boolean autoRefresh = true;
	private boolean cursorChanged = false;
	private boolean hasCursor = false;
	private String separator = ".";
	/**
	 * These hold what the device is showing: TapSpots here, ScreenFields in fieldEntries,
	 * CaptionVariables in backgroundList and GraphicFields in cursorHistory.
	 */
	ArrayList graphicalButtons;
	ArrayList fieldEntries;
	ArrayList backgroundList;
	ArrayList cursorHistory;
	private ScreenRefresh lastBackground;
	private boolean pendingSmartMenu = false;

	private void sendReformattedScreenToDevice2(TCLPS tcl_ps, ArrayList reformattedTextProps, char[] screenArray, char[] attributeArray, char[] fontArray, int curRow, int curPos)
	{
		boolean trcLevel = false;
		char[] sSave = null;
		try
		{
			this.logger.send_to_log("sendReformattedScreenToDevice: running...");
			if (this.sessionTerminated)
			{
				this.logger.send_to_log("sendReformattedScreenToDevice: Session has been terminated.");
				return;
			}

			this.hasCursor = true;

			// On auto refresh everything tracked so far is handed to the session and forgotten.
			// This way every label, button and border below counts as new, and the counts saved as
			// prev_labels start at zero.
			if ((this.autoRefresh) && ((this.fieldEntries.size() > 0) || (this.graphicalButtons.size() > 0) || (this.backgroundList.size() > 0) || (this.cursorHistory.size() > 0)))
			{
				this.session.sendPendingLists(this.fieldEntries, this.graphicalButtons, this.backgroundList, this.cursorHistory, null);
				this.fieldEntries.clear();
				this.fieldEntries.trimToSize();
				this.graphicalButtons.clear();
				this.graphicalButtons.trimToSize();
				this.backgroundList.clear();
				this.backgroundList.trimToSize();
				this.cursorHistory.clear();
				this.cursorHistory.trimToSize();
			}

			if (autoRefresh)
			{
				// The screen's own refresh settings take priority over the last background that
				// was shown.
				ScreenRefresh screenRefresh = this.lastBackground;
				if (this.reformattedScreen.getRefreshSettings() != null)
					screenRefresh = this.reformattedScreen.getRefreshSettings();
				if (screenRefresh != null)
				{
					String bgImage = screenRefresh.getLabel().trim();
					if (bgImage.length() > 0)
					{
						boolean fillHostScreen = screenRefresh.isEnabled();
						int animate_speed = screenRefresh.getDelay();
						int animate_delay = screenRefresh.getInterval();
						// The background is remembered only when it fills the host screen.
						if ((fillHostScreen) && (screenRefresh != this.lastBackground))
						{
							this.lastBackground = screenRefresh;
						}
						bgImage = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(bgImage)), this.session.getSessionTitle().trim(), this.session.getDeviceNumber(), this.session.getSessionRows(), this.session.getSessionCols(), this.session.getSessionId(), this.session.getSessionType(), this.logger, this.session.getSessionConfig().getFieldList());
						// Remote images and "[rgb ...]" values are passed on as they are, with a
						// CRC of 0.
						if ((bgImage.toLowerCase().startsWith("http://")) || (bgImage.toLowerCase().startsWith("https://")) || (bgImage.toLowerCase().startsWith("ftp://")) || (bgImage.toLowerCase().startsWith("[rgb ")))
						{
							this.session.beginImageTransfer(fillHostScreen, animate_speed, animate_delay, 0L, bgImage, this.session.getTransferId());
						}
						else
						{
							// A local image is copied into the device's image cache when the device does not have it yet
							String fileName = bgImage.toLowerCase();
							// A bare file name is looked up under images. A path is flattened into
							// a cache name by removing backslashes, slashes and colons, so
							// "c:\img\a.png" becomes "cimga.png".
							String lblfileName = new File(fileName).getName();
							if (lblfileName.equals(fileName))
							{
								fileName = "images" + File.separator + lblfileName;
							}
							else
							{
								lblfileName = fileName.replaceAll("\\\\", "").replaceAll("/", "").replaceAll(":", "");
							}
							File fObject = new File(fileName);
							if ((fObject.exists()) && (fObject.isFile()) && (fObject.canRead()))
							{
								long crc = ImageCrcCache.getInstance().getGUIImageCRC2(this.logger, fileName);
								// A CRC of zero or less counts as a failure, and nothing is sent.
								if (crc > 0L)
								{
									int imageTransferResult = this.session.beginImageTransfer(fillHostScreen, animate_speed, animate_delay, crc, lblfileName, this.session.getTransferId());
									// The file is uploaded only when this first request returns 0.
									// After a complete upload the transfer is requested again.
									if (imageTransferResult == 0)
									{
										try
										{
											boolean performImageTransfer = true;
											long fileSize = fObject.length();
											BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fObject), maxChunkSize);
											byte[] buf = new byte[maxChunkSize];
											int ret = 0;
											if (this.session.openDeviceFile(0, "imagecache\\" + lblfileName, fileSize, this.session.getTransferId()))
											{
												while ((ret = bis.read(buf, 0, maxChunkSize)) != -1)
												{
													int fwriteResponse = this.session.writeDeviceBlock(buf, ret, this.session.getTransferId());
													// A short write is reported as a full disk, and a
													// zero or negative result as an error. Either one
													// stops the upload at that block.
													if ((fwriteResponse <= 0) || (fwriteResponse < ret))
													{
														if ((fwriteResponse > 0) && (fwriteResponse < ret))
														{
															this.logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage received error response from esp_FileWrite(): " + fwriteResponse + " - Device reports Disk Full");
														}
														else
														{
															this.logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage received error response from esp_FileWrite(): " + fwriteResponse + " - " + this.session.getLastError());
														}
														performImageTransfer = false;
														break;
													}
												}
											}
											else
											{
												this.logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage received error response from esp_FileOpen(): " + this.session.getLastError());
												performImageTransfer = false;
											}
											this.logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage closing file on the device with success = " + performImageTransfer);
											// The device file is closed after every open attempt,
											// and the flag tells whether the upload succeeded.
											this.session.finishDeviceFile(performImageTransfer, this.session.getTransferId());
											bis.close();
											if (performImageTransfer)
											{
												this.session.beginImageTransfer(fillHostScreen, animate_speed, animate_delay, crc, lblfileName, this.session.getTransferId());
											}
										}
										catch (Exception error)
										{
											this.logger.system_out_write("sendReformattedScreenToDevice() GUIBackgroundImage Exception - " + error);
										}
									}
								}
								else
								{
									this.logger.send_to_log("sendReformattedScreenToDevice() could not calulate the CRC for the background image file named '" + bgImage + "'.");
								}
							}
							else
							{
								this.logger.send_to_log("sendReformattedScreenToDevice() could not find the background image file named '" + bgImage + "'.");
							}
						}
					}
				}
				else
				{
					if (this.session.hasBackgroundPending())
					{
						// With no background configured, a pending background on the session is
						// still brought up to date.
						this.session.beginImageTransfer(true, 100, 1, 0L, "[update_background]", this.session.getTransferId());
					}
				}
			}

			// The counts saved before each rebuild let an all-zero entry be sent when a list that
			// held items is now empty.
			int prev_labels = this.cursorHistory.size();
			ArrayList newLabels = new ArrayList();
			int c = this.reformattedScreen.getGuiLabelCount();
			if (c > 0)
			{
				String lblCaption = "";
				String lblFontName64 = "";
				for (int il = 0; il < this.reformattedScreen.getGuiLabelCount(); il++)
				{
					GuiLabel gl = this.reformattedScreen.getGuiLabel(il);
					if (gl == null)
					{
						continue;
					}

					String lblCaption2 = gl.getText();

					lblCaption2 = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(lblCaption2)), this.session.getSessionTitle().trim(), this.session.getDeviceNumber(), this.session.getSessionRows(), this.session.getSessionCols(), this.session.getSessionId(), this.session.getSessionType(), this.logger, this.session.getSessionConfig().getFieldList(), true);
					lblCaption = this.session.encodeForDevice(lblCaption2);

					String lblFontName2 = gl.getFontName();
					lblFontName2 = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(lblFontName2)), this.session.getSessionTitle().trim(), this.session.getDeviceNumber(), this.session.getSessionRows(), this.session.getSessionCols(), this.session.getSessionId(), this.session.getSessionType(), this.logger, this.session.getSessionConfig().getFieldList());
					lblFontName64 = this.session.encodeForDevice(lblFontName2);

					GraphicField newGraphicField = this.session.createGraphicField(gl.getRow(), gl.getColumn(), gl.getWidth(), gl.getHeight(), gl.getPaddingLeft(), gl.getPaddingTop(), gl.getFontSize(), gl.getStyle(), gl.getFontFor(this.session.getSessionType()), lblCaption, lblFontName64);

					boolean createGraphicLabel = true;
					boolean captionChanged = false;
					// Labels are keyed by row and column. A tracked label is updated in place, and
					// only new or changed labels are sent.
					for (GraphicField g : (ArrayList<GraphicField>) this.cursorHistory)
					{
						if ((g.getColumn() != newGraphicField.getColumn()) || (g.getRow() != newGraphicField.getRow()))
							continue;
						createGraphicLabel = false;
						if ((!g.getCaption().equals(lblCaption)) || (!g.getFontName().equals(newGraphicField.getFontName())))
						{
							g.setCaption(lblCaption);
							g.setFontName(newGraphicField.getFontName());
							captionChanged = true;
						}

						break;
					}

					if ((createGraphicLabel) || (captionChanged))
					{
						if (createGraphicLabel)
						{
							this.cursorHistory.add(newGraphicField);
						}
						newLabels.add(newGraphicField);
					}
				}
			}
			if ((this.cursorHistory.size() == 0) && (prev_labels > 0))
			{
				newLabels.add(this.session.createGraphicField(0, 0, 0, 0, 0, 0, 0, 0, "", "", ""));
			}
			if (newLabels.size() > 0)
				this.session.sendGraphicFields(newLabels, !this.autoRefresh);
			prev_labels = this.graphicalButtons.size();
			if ((this.autoRefresh) || (this.cursorChanged))
			{
				ArrayList tapSpots = new ArrayList();
				ArrayList newTapSpots = new ArrayList();
				if (this.reformattedScreen.getLiteralCount() > 0)
				{
					String buttonLiteral = "";
					String buttonFontName = "";
					String buttonCaption64 = "";
					String buttonFontName64 = "";
					String buttonCaption_ = "";
					int buttonCVPos = 0;
					String buttonColor = "";
					int s = 0;
					int buttonCaptionMatchLen = 0;
					int buttonCaptionPadLen = 0;
					for (int i = 0; i < this.reformattedScreen.getLiteralCount(); i++)
					{
						ScreenLiteral scrLiteral = this.reformattedScreen.getLiteral(i);
						if (scrLiteral == null)
						{
							continue;
						}
						String scrLiteralText = scrLiteral.getText();

						scrLiteralText = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(scrLiteralText)), this.session.getSessionTitle().trim(), this.session.getDeviceNumber(), this.session.getSessionRows(), this.session.getSessionCols(), this.session.getSessionId(), this.session.getSessionType(), this.logger, this.session.getSessionConfig().getFieldList(), true);

						buttonLiteral = this.session.encodeForDevice(scrLiteralText);
						buttonFontName = scrLiteral.getFontName();

						int scrLiteralRow = 0;

						// A button bound to a screen pattern is only shown when the pattern is found on the host screen
						if ((scrLiteral.getColor().length() > 0) && (scrLiteral.getStyle() > 0) && (scrLiteral.getFontSize() > 0))
						{
							this.cursorChanged = true;
							// The host screen is read at most once per call and reused by every
							// bound literal.
							if (sSave == null)
							{
								sSave = new char[this.rets + 1];
								tcl_ps.GetScreen(sSave, this.rets + 1, 1);
							}
							scrLiteralRow = tcl_ps.ConvertRowColToPos(scrLiteral.getFontSize(), scrLiteral.getStyle());
							int curRowOffest = getRowCount() - scrLiteral.getStyle();
							// ConvertRowColToPos is 1-based, so one is taken off to index the
							// array.
							String scrLiteralText2 = new String(sSave, scrLiteralRow - 1, curRowOffest);
							Pattern patternColor = Pattern.compile(scrLiteral.getColor());
							Matcher matcherColor = patternColor.matcher(scrLiteralText2);
							if (matcherColor.find())
							{
								buttonCaption_ = "";
								// A leading "[rgb ...]" prefix is split off here and put back at
								// the front of the final caption. For example "[rgb 1,2,3]OK"
								// gives the prefix "[rgb 1,2,3]" and the literal "OK".
								if (buttonLiteral.startsWith("[rgb "))
								{
									s = buttonLiteral.indexOf(']', 5);
									if (s < buttonLiteral.length())
									{
										buttonCaption_ = buttonLiteral.substring(0, s + 1);
										buttonLiteral = buttonLiteral.substring(s + 1);
									}
								}

								buttonCVPos = 0;
								buttonCaptionMatchLen = 0;
								// "[caption n]" or "[caption offset,n]" takes the caption from the
								// screen. Eleven is the shortest such form with one digit. If a
								// number cannot be parsed, the length falls back to 0.
								if ((buttonLiteral.length() >= 11) && (buttonLiteral.startsWith("[caption ")))
								{
									try
									{
										s = buttonLiteral.indexOf(']');
										if (s >= 0)
										{
											String[] labelCaptionMatchLen = buttonLiteral.substring(9, s).split(",");
											if (labelCaptionMatchLen.length == 2)
											{
												buttonCVPos = Integer.parseInt(labelCaptionMatchLen[0].trim());
												buttonCaptionMatchLen = Integer.parseInt(labelCaptionMatchLen[1].trim());
											}
											else
											{
												buttonCaptionMatchLen = Integer.parseInt(buttonLiteral.substring(9, s));
											}
											buttonLiteral = buttonLiteral.substring(s + 1);
										}
									}
									catch (Exception ex)
									{
										buttonCaptionMatchLen = 0;
									}
								}

								// The font name may use group references from the pattern, filled
								// from the matched text.
								Matcher m2 = patternColor.matcher(scrLiteralText2.substring(matcherColor.start(), matcherColor.end()));
								if (m2.find())
								{
									buttonFontName = m2.replaceAll(buttonFontName);
								}

								if ((buttonCaptionMatchLen > 0) && (buttonLiteral.length() == 0))
								{
									// The caption starts at the match end plus the offset and runs
									// n characters. For example, a match ending at 10 with offset
									// 2 and n 5 takes characters 12 to 16, trimmed. Only a
									// negative start is clamped to 0.
									s = matcherColor.end() + buttonCVPos;

									buttonCaptionPadLen = matcherColor.end() + buttonCVPos + buttonCaptionMatchLen;
									if (s < 0)
									{
										this.logger.send_to_log("sendReformattedScreenToDevice() Graphical Button Caption offset of " + buttonCVPos + " added to the match end position of " + matcherColor.end() + " is a negative value. Defaulting caption start to zero.");
										s = 0;
									}

									buttonLiteral = scrLiteralText2.substring(s, buttonCaptionPadLen).trim();
								}
								else if (buttonLiteral.length() > 0)
								{
									m2 = patternColor.matcher(scrLiteralText2.substring(matcherColor.start(), matcherColor.end()));
									if (m2.find())
									{
										buttonLiteral = m2.replaceAll(buttonLiteral);
									}
								}
								else
								{
									buttonLiteral = scrLiteralText2.substring(matcherColor.start(), matcherColor.end());
								}
								buttonLiteral = buttonCaption_ + buttonLiteral;
							}
							else
							{
								if (!this.autoRefresh)
								{
									for (TapSpot existingTapSpot : (ArrayList<TapSpot>) this.graphicalButtons)
									{
										if ((existingTapSpot.getRow() != scrLiteral.getRow()) || (existingTapSpot.getColumn() != scrLiteral.getColumn()))
											continue;
										newTapSpots.add(this.session.createTapSpot(scrLiteral.getColumn(), scrLiteral.getRow(), scrLiteral.getWidth(), scrLiteral.getHeight(), buttonLiteral, buttonFontName, scrLiteralRow));

										this.graphicalButtons.remove(existingTapSpot);
										break;
									}

								}

								scrLiteral = null;
							}

						}
						if (scrLiteral != null)
						{
							buttonFontName = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(buttonFontName)), this.session.getSessionTitle().trim(), this.session.getDeviceNumber(), this.session.getSessionRows(), this.session.getSessionCols(), this.session.getSessionId(), this.session.getSessionType(), this.logger, this.session.getSessionConfig().getFieldList(), true);
							buttonFontName64 = this.session.encodeForDevice(buttonFontName);
							TapSpot newTapSpot = this.session.createTapSpot(scrLiteral.getColumn(), scrLiteral.getRow(), scrLiteral.getWidth(), scrLiteral.getHeight(), buttonLiteral, buttonFontName64, scrLiteralRow);

							boolean matchFound = true;
							boolean labelChanged = false;
							// With autoRefresh every button counts as new. Otherwise matchFound
							// stays true only when no tracked button sits at the same row and
							// column, and a tracked button is resent only if its caption or font
							// changed.
							if (!this.autoRefresh)
							{
								for (TapSpot t : (ArrayList<TapSpot>) this.graphicalButtons)
								{
									if ((t.getRow() != newTapSpot.getRow()) || (t.getColumn() != newTapSpot.getColumn()))
										continue;
									matchFound = false;
									if ((!t.getCaption().equals(newTapSpot.getCaption())) || (!t.getFontName().equals(newTapSpot.getFontName())))
									{
										t.setCaption(newTapSpot.getCaption());
										t.setFontName(newTapSpot.getFontName());
										labelChanged = true;
									}

									break;
								}

							}

							if ((matchFound) || (labelChanged))
							{
								if (matchFound)
								{
									this.graphicalButtons.add(newTapSpot);
								}
								tapSpots.add(newTapSpot);
							}
						}

					}

				}

				if ((this.graphicalButtons.size() == 0) && (prev_labels > 0))
				{
					tapSpots.add(this.session.createTapSpot(0, 0, 0, 0, "", "", 0));
				}
				if (newTapSpots.size() > 0)
				{
					this.session.sendPendingLists(null, newTapSpots, null, null, null);
				}
				if (tapSpots.size() > 0)
					this.session.sendTapSpotList(tapSpots, !this.autoRefresh);
			}
			// Unlike labels and buttons, fields are rebuilt from scratch on every call.
			prev_labels = this.fieldEntries.size();
			this.fieldEntries.clear();
			this.fieldEntries.trimToSize();
			ArrayList entryFields = new ArrayList();
			if (this.reformattedScreen.getInputFields().size() > 0)
			{
				int fieldLen = 0;
				int inputFieldCol = 1;
				int maskEditStart = 0;
				boolean isHostOwned = false;
				String moneyFieldEntry = "";
				for (int f = 0; f < this.reformattedScreen.getInputFields().size(); f++)
				{
					ScreenInputField scrAttrf = (ScreenInputField)this.reformattedScreen.getInputFields().get(f);
					// Only fields that report isZeroFill are sent.
					if ((scrAttrf == null) || (!scrAttrf.isZeroFill()))
					{
						continue;
					}
					inputFieldCol = tcl_ps.ConvertRowColToPos(scrAttrf.getColumnOffset(), scrAttrf.getMaxValue());
					maskEditStart = scrAttrf.getStartPos();

					int end = scrAttrf.getLength();
					fieldLen = scrAttrf.getGroupSize();
					isHostOwned = scrAttrf.isHostOwned();
					int cursor = 0;
					// The cursor is given as a 1-based offset inside the field, or 0 when it is
					// outside. For example, start 100 and cursor 103 give 4.
					if ((this.reformattedScreen.getCursorPos() >= scrAttrf.getStartPos()) && (this.reformattedScreen.getCursorPos() <= scrAttrf.getEndPos()))
					{
						cursor = this.reformattedScreen.getCursorPos() - scrAttrf.getStartPos() + 1;
					}
					// The field text is read before it is blanked out of the reformatted screen.
					moneyFieldEntry = new String(this.reformattedScreen.getChars(), maskEditStart, end);

					// The field's text is sent with the field, so it is blanked out of the screen text
					for (int i = 0; i < end; i++)
					{
						this.reformattedScreen.setScreenChar(' ', scrAttrf.getStartPos() + i);
					}

					// Host-owned text is masked. A blank fill char blanks it all; any other fill
					// char replaces each non-blank character, so "AB C" with '*' becomes "** *".
					if (isHostOwned)
					{
						if (this.fillChar == ' ')
						{
							moneyFieldEntry = TextUtil.repeat(' ', end);
						}
						else
						{
							StringBuffer foregroundColor = new StringBuffer(moneyFieldEntry);
							for (int i = 0; i < foregroundColor.length(); i++)
							{
								if (foregroundColor.charAt(i) != ' ')
								{
									foregroundColor.setCharAt(i, this.fillChar);
								}
							}
							moneyFieldEntry = foregroundColor.toString();
						}
					}
					String foregroundColor = scrAttrf.getText();
					String backgroundColor = "";
					if (foregroundColor.length() > 0)
					{
						// An "[rgb ...]" prefix becomes the background color. The rest is shown as
						// "[ghost]" text while the field is empty.
						if (foregroundColor.startsWith("[rgb "))
						{
							int s = foregroundColor.indexOf(']', 5);
							if (s <= foregroundColor.length())
							{
								backgroundColor = foregroundColor.substring(0, s + 1);
								foregroundColor = foregroundColor.substring(s + 1);
							}
						}
						if ((foregroundColor.length() > 0) && (moneyFieldEntry.trim().length() == 0))
						{
							moneyFieldEntry = "[ghost]" + foregroundColor;
						}

					}

					ScreenField screenField = this.session.createScreenField(scrAttrf.getColumn(), scrAttrf.getRow(), end, fieldLen, scrAttrf.getStartPos(), inputFieldCol, cursor, isHostOwned, moneyFieldEntry, foregroundColor, backgroundColor);

					this.fieldEntries.add(screenField);

					entryFields.add(screenField);
				}
			}
			if ((this.fieldEntries.size() == 0) && (prev_labels > 0))
			{
				entryFields.add(this.session.createScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
			}
			if (entryFields.size() > 0)
			{
				this.session.sendScreenFields(entryFields, false);
			}
			int bc = this.reformattedScreen.getBorderCount();
			if (bc > 0)
			{
				for (int b = 0; b < this.reformattedScreen.getBorderCount(); b++)
				{
					ScreenBorder brt = this.reformattedScreen.getBorder(b);
					if (brt == null)
					{
						continue;
					}
					String brtCaption = brt.getCaption();
					String brtCaption_ = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(brtCaption)), this.session.getSessionTitle().trim(), this.session.getDeviceNumber(), this.session.getSessionRows(), this.session.getSessionCols(), this.session.getSessionId(), this.session.getSessionType(), this.logger, this.session.getSessionConfig().getFieldList());

					String brtCaption64 = EspUtility.processSubstitutions(expandTokens(this.recognizer.substituteVariables(brt.getText())), this.session.getSessionTitle().trim(), this.session.getDeviceNumber(), this.session.getSessionRows(), this.session.getSessionCols(), this.session.getSessionId(), this.session.getSessionType(), this.logger, this.session.getSessionConfig().getFieldList());

					brtCaption64 = this.session.encodeForDevice(brtCaption64);
					boolean createLabel = true;
					boolean labelChanged = false;

					// A border already tracked at the same row and column is overwritten and sent
					// again every time, whether or not it changed.
					for (CaptionVariable c2 : (ArrayList<CaptionVariable>) this.backgroundList)
					{
						if ((c2.getRow() != brt.getRow()) || (c2.getColumn() != brt.getColumn()))
							continue;
						createLabel = false;
						if ((c2.getCaption().equals(brtCaption_)) && (!c2.getText().equals(brtCaption64)))
						{
						}

						c2.setCaption(brtCaption_);
						c2.setText(brtCaption64);
						labelChanged = true;
						break;
					}

					if ((createLabel) || (labelChanged))
					{
						if (createLabel)
						{
							this.backgroundList.add(this.session.createCaptionVariable(brt.getColumn(), brt.getRow(), brtCaption_, brtCaption64));
						}
						this.session.updateCaptionVariable(brt.getRow(), brt.getColumn(), brt.getWidth(), brt.getHeight(), brt.getOffset(), brtCaption_, brtCaption64, brt.getStyle(), brt.getFillStyle());
					}
				}
			}
			// This runs after the field loop has blanked the field text in the reformatted screen.
			sendReformattedTelnetTextToDevice(tcl_ps, reformattedTextProps, screenArray, attributeArray, fontArray, curRow, curPos, trcLevel);

			if (this.reformattedScreen.countEnabledRegions() > 0)
			{
				this.cursorChanged = true;
				for (ScreenRegion scrRegion : (ArrayList<ScreenRegion>) this.reformattedScreen.getRegions())
				{
					if (scrRegion.isHostBacked())
					{
						processCopyBlockTapSpots(tcl_ps, screenArray, scrRegion, false);
					}

				}

			}

			// The SmartMenu request stays pending until a screen with graphical buttons is sent.
			if (this.pendingSmartMenu)
			{
				if (this.graphicalButtons.size() > 0)
				{
					this.logger.send_to_log("sendReformattedScreenToDevice: Processing pending Show SmartMenu Host API");
					this.session.sendHostApi("29");
					this.pendingSmartMenu = false;
				}
				else
				{
					this.logger.send_to_log("sendReformattedScreenToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
				}
			}
		}
		catch (Exception ex1)
		{
			this.logger.system_out_write("TalteLor Exception in sendReformattedScreenToDevice: " + ex1);
		}
		// This runs even after an exception. With autoRefresh cleared, later calls send only
		// changes against the tracked lists.
		setDoFlagPrivate(true);
		this.autoRefresh = false;
	}

	/**
	 * Renders terminal height times width characters and packs whole rows into text messages. curX
	 * is the first row of the chunk being built.
	 */
	private void sendReformattedTelnetTextToDevice(TCLPS tcl_ps, ArrayList reformat_textProps, char[] scr_ren, char[] attr_ren, char[] font_ren, int curRow, int curPos, boolean trcLevel)
	{
		int j = this.device.getTerminalHeight();
		int sSize = this.device.getTerminalWidth();
		StringBuffer fullStatusLine = new StringBuffer();
		StringBuffer stringToSend = new StringBuffer();
		int xPos = 0;
		int rowNum = 0;
		int curX = -1;
		int order = -1;
		int i = 0;
		this.blankRun = 0;
		this.blankRuns = 0;
		try
		{
			this.logger.send_to_log("sendReformattedTelnetTextToDevice: running...");
			this.cursorHidden2 = false;
			// The 128 values mean no attribute or character is carried over, so the first chunk
			// starts clean. Each flush resets the same state.
			this.lastAttribute = 128;
			this.lastChar = 128;
			this.cursorMoved = false;
			this.attrSet = false;
			// Rows are gathered into chunks; when a chunk would get too long it is sent and the row is rendered again
			for (rowNum = 0; rowNum < j; rowNum++)
			{
				for (int c = 0; c < sSize; c++)
				{
					if (curX < 0)
					{
						curX = rowNum;
					}
					if (rowNum != order)
					{
						if (stringToSend.length() > 0)
						{
							// Rows are appended while the chunk stays under 450 characters, the
							// same value as maxChunkSize; blank runs counted while rendering are
							// left out of the length.
							if (fullStatusLine.length() - xPos + stringToSend.length() - this.blankRuns < 450)
							{
								fullStatusLine.append(stringToSend);
								xPos += this.blankRuns;
							}
							else
							{
								this.session.sendTelnetText(0, curX, fullStatusLine.toString(), 1, 0, 0, 3);
								fullStatusLine.setLength(0);
								xPos = 0;
								this.lastAttribute = 128;
								this.lastChar = 128;
								this.cursorMoved = false;
								this.attrSet = false;
								// The row already in stringToSend did not fit, so it is dropped
								// and rendered again: stepping i and rowNum back one row makes the
								// rest of this pass redraw it with fresh attribute state, and curX
								// = -1 makes the new chunk start at that row.
								i -= sSize;
								rowNum--;
								curX = -1;
							}
							stringToSend.setLength(0);
							this.blankRuns = 0;
						}
						order = rowNum;
					}

					stringToSend.append(getReformattedScreenCharacter(tcl_ps, reformat_textProps, scr_ren, attr_ren, font_ren, i + c));
				}

				i += sSize;
			}

			if (stringToSend.length() > 0)
			{
				if (fullStatusLine.length() - xPos + stringToSend.length() + this.blankRuns < 450)
				{
					fullStatusLine.append(stringToSend);
				}
				else
				{
					this.session.sendTelnetText(0, curX, fullStatusLine.toString(), 1, 0, 0, 3);
					fullStatusLine.setLength(0);
					this.lastAttribute = 128;
					this.lastChar = 128;
					this.cursorMoved = false;
					this.attrSet = false;
					i -= sSize;
					// The last row did not fit, so the collected chunk is sent and that row alone
					// is redrawn as the final chunk starting at row j - 1.
					curX = rowNum = j - 1;
					for (int c = 0; c < sSize; c++)
					{
						fullStatusLine.append(getReformattedScreenCharacter(tcl_ps, reformat_textProps, scr_ren, attr_ren, font_ren, i + c));
					}

				}

			}

			if (fullStatusLine.length() > 0)
			{
				// Only the final chunk carries the cursor column, row and attribute; every earlier
				// chunk is sent with 0, 0, 3.
				getCursorAttributes(curRow, curPos, true);
				if (trcLevel)
				{
					this.session.sendTelnetText(0, curX, fullStatusLine.toString(), 1, 0, 0, 3);
				}
				else
				{
					this.session.sendTelnetText(0, curX, fullStatusLine.toString(), 1, getCursorX(), getCursorRow(), getCursorAttr());
				}
			}
		}
		catch (Exception ex)
		{
			this.logger.system_out_write("TalteLor Exception in sendReformattedTelnetTextToDevice: " + ex);
		}
	}

}
