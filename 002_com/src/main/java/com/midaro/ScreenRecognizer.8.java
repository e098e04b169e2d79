package com.midaro;
import com.midaro.ScreenRecognizer2.ReformattedScreen;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.event.VTCLPSListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the host screen against the active screen definition and sends
 * the reformatted screen to the device.
 */
public final class ScreenRecognizer implements VTCLPSListener {

	private ScreenRecognizer2 recognizer = new ScreenRecognizer2(this.logger, this);
	private ReformattedScreen activeField = null;
	private DeviceSession session;
	private VTCLPS presentationSpace;
	private boolean busy = false;
	private boolean deferRecognition = false;

	private boolean firstPass = true;
	private boolean dirtyFlag = false;
	private boolean screenSent = false;

	private OiaLine oia;

	private boolean cursorSync = true;
	private boolean forcedRecognition;
	private int rowOffset;
	private int colOffset;
	private int columnSpan;
	private int curLine = 0;

	private boolean disconnected = false;
	private char fillChar = ' ';
	protected int rowSpacing = 2;
	protected int blinkFlag = 8;
	protected int hiddenFlag = 128;
	private char attributeChar = (char) 128;
	private char colorAttr = (char) 128;

	private char nullChar = (char) 255;

	ArrayList fieldList;
	ArrayList graphicFields;
	ArrayList captionVariables;
	ArrayList buttons;
	ArrayList listLong; // the field capture fields

	private static final char DEFAULT_ATTR = (char) 253;
	private int lastCursorPos = 0;

	private ReformattedScreen.ReformatWindow activeField2;
	private boolean pendingUpdate = false;
	private boolean waitingForHost = false;
	private boolean cleared = false; // a Show SmartMenu request is pending
	private boolean screenChanged = false;
	private boolean colorEnabled = false;

	private int autoResponseCount = 0;
	private int counter = 0;
	private int passCount = 0;
	private int screenSize;

	private TalteLorLogger logger;
	private static int maxWidth = 450; // max packet buffer for GUI image transfer

	/*
	 * Sends the background image, graphical buttons, field captures, tap
	 * spots, input fields, text regions and reformatted text of the active
	 * screen to the device.
	 */
	private void sendReformattedScreenToDevice(VTCLPS ps, ArrayList rSymbols,
			char[] symbolChars, char[] symbolAttrs, char[] symbolColors,
			int curRow, int curCol) {

		try {
			boolean ghostedField = false;
			char[] screen = null;
			logger.send_to_log("sendReformattedScreenToDevice: running...");

			// This return skips setFullRedraw and the firstPass reset at the end of the method.
			if (disconnected) {
				logger.send_to_log("sendReformattedScreenToDevice: Session has been terminated.");
				return;
			}

			// Set before any work, so it stays true even if a later step throws.
			screenSent = true;

			// update screen lists that have changed
			if (firstPass) {
				// On the first pass, entries left from the previous screen go to updateScreenLists
				// and the lists are emptied. The add and change comparisons below then start from
				// nothing.
				if (fieldList.size() > 0 || buttons.size() > 0
						|| captionVariables.size() > 0
						|| graphicFields.size() > 0 || listLong.size() > 0) {
					session.updateScreenLists(fieldList, buttons,
							captionVariables, graphicFields, listLong);

					fieldList.clear();
					fieldList.trimToSize();
					buttons.clear();
					buttons.trimToSize();
					captionVariables.clear();
					captionVariables.trimToSize();
					graphicFields.clear();
					graphicFields.trimToSize();
					listLong.clear();
					listLong.trimToSize();

				}
			}

			if (firstPass) { // only update background the 1st time thru
				ReformattedScreen.ReformatWindow refresh = activeField2;
				// Screen-specific refresh settings take precedence over the remembered
				// activeField2.
				if (activeField.getRefreshSettings() != null) {
					refresh = activeField.getRefreshSettings();
				}

				if (refresh != null) { // process background image
					String url = refresh.getLabel().trim();
					if (url.length() > 0) {
						boolean enabled = refresh.isEnabled();
						int refreshTime = refresh.getDelay();
						int displayDuration = refresh.getInterval();
						if (enabled) {
							// An enabled refresh setting becomes the remembered activeField2, so a
							// later screen without its own settings reuses it.
							if (refresh != activeField2) {
								activeField2 = refresh;
							}
						}

						// evaluate for {variables}
						String location = FieldTextFormatter
						.processSubstitutions(preprocessText(recognizer
								.substituteVariables(url)), session
								.getSessionHostName().trim(), session
								.getSessionUserName(), session.getDeviceMac(),
								session.getDeviceIp(), session
								.getTerminalName(), session
								.getSeatNumber(), logger, session
								.getSessionSettings().getHostApis());

						// Remote locations and [rgb ...] specs are stored with a CRC of 0 and
						// nothing is uploaded. Only local files are checksummed and streamed.
						if (location.toLowerCase().startsWith("http://")
								|| location.toLowerCase().startsWith("https://")
								|| location.toLowerCase().startsWith("ftp://")
								|| location.toLowerCase().startsWith("[rgb ")
						) {
							session.storeImage(enabled, refreshTime,
									displayDuration, 0L, location, session
											.getSessionId());
						} else {
							url = location.toLowerCase();
							String lastTag;
							File lFile = new File(url);
							String alias = lFile.getName();
							// A bare file name is looked up under "images". A path is flattened
							// into a cache name instead. For example, "c:\pics\a.png" becomes the
							// alias "cpicsa.png".
							if (alias.equals(url)) // need to
																// prefix with
																// path
							{
								url = "images" + File.separator + alias;
							} else { // strip separators so the name can
										// serve as the cache file name
								lastTag = url.replaceAll("\\\\", "");
								lastTag = lastTag.replaceAll("/", "");
								lastTag = lastTag.replaceAll(":", "");
								alias = lastTag;
							}

							File iFile = new File(url);
							if (iFile.exists() && iFile.isFile()
									&& iFile.canRead()) {
								// calculate the image file's CRC
								long guiImageCRC = ImageCrcCache.getInstance()
										.getGUIImageCRC2(logger, url);
								// A CRC of 0 or below is treated as a failure and the file is not
								// sent.
								if (guiImageCRC > 0L) {
									// Only a return of 0 from storeImage leads to the upload
									// below.
									if (session.storeImage(enabled,
											refreshTime, displayDuration,
											guiImageCRC, alias, session
													.getSessionId()) == 0) {
										try {
											boolean flag = true;
											long maxRead = iFile.length();
											BufferedInputStream is = new BufferedInputStream(
													new FileInputStream(iFile),
													maxWidth);
											byte[] bb = new byte[maxWidth];
											String err = "";
											int len = 0;
											if (session.openImageFile(0,
													"imagecache\\" + alias,
													maxRead, session
															.getSessionId())) {
												// Reads up to maxWidth (450) bytes per chunk; a
												// 1000-byte file goes as 450, 450 and 100.
												while ((len = is.read(bb, 0,
														maxWidth)) != -1) {

													int devResponse = session
															.writeImageChunk(
																	bb, len,
																	session
																			.getSessionId());

													// A reply shorter than the chunk stops the transfer.
													// A positive short reply is logged as disk full;
													// zero or less uses the session's last error.
													if (devResponse <= 0
															|| devResponse < len) {
														if (devResponse > 0
																&& devResponse < len) {
															err = "Device reports Disk Full";
														} else {
															err = session
																	.getLastError();
														}
														logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage received error response from esp_FileWrite(): "
																+ devResponse
																+ " - " + err);
														flag = false;
														break;
													}
												}
											} else {
												err = session.getLastError();
												logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage received error response from esp_FileOpen(): "
														+ err);
												flag = false;
											}
											logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage closing file on the device with success = "
													+ flag);
											// Runs after the open and write steps, passing flag as
											// the result.
											session.closeImageFile(flag, session
													.getSessionId());
											is.close();
											// The CRC is stored again only after the whole file
											// was written.
											if (flag) {
												// update checksum in cache
												session
														.storeImage(
																enabled,
																refreshTime,
																displayDuration,
																guiImageCRC,
																alias,
																session
																		.getSessionId());
											}
										} catch (Exception ex) {
											logger.system_out_write("sendReformattedScreenToDevice() GUIBackgroundImage Exception - "
													+ ex);
										}
									}
								} else {
									logger.send_to_log("sendReformattedScreenToDevice() could not calulate the CRC for the background image file named '"
											+ location + "'.");
								}
							} else {
								logger.send_to_log("sendReformattedScreenToDevice() could not find the background image file named '"
										+ location + "'.");
							}
						}
					}
				} else if (session.isBackgroundPending()) {
					// Need to update background in cache
					session.storeImage(true, 100, 1, 0L,
							"[update_background]", session.getSessionId());
				}
			}

			// ******************** Evaluate graphical button fields
			// ********************//
			int oldSymbolCount = graphicFields.size();
			// G collects only new or changed graphic fields for the device.
			ArrayList G = new ArrayList();
			if (activeField.getGuiLabelCount() > 0) {
				String mylabel = "";
				String myvalue = "";
				for (int g = 0; g < activeField.getGuiLabelCount(); g++) {
					ScreenRecognizer2.ReformattedScreen.ButtonRule guiLabel = activeField
					.getGuiLabel(g);
					if (guiLabel != null) {
						mylabel = guiLabel.getCaption();
						mylabel = preprocessText(recognizer.substituteVariables(mylabel));
						mylabel = FieldTextFormatter.processSubstitutions(
								mylabel, session.getSessionHostName().trim(),
								session.getSessionUserName(), session
										.getDeviceMac(), session.getDeviceIp(),
								session.getTerminalName(), session
										.getSeatNumber(), logger, session
										.getSessionSettings().getHostApis(),
								true);
						String myliteral = session.encodeForDevice(mylabel);

						myvalue = guiLabel.getValue();
						// evaluate for {variables}
						myvalue = preprocessText(recognizer.substituteVariables(myvalue));
						myvalue = FieldTextFormatter.processSubstitutions(
								myvalue, session.getSessionHostName().trim(),
								session.getSessionUserName(), session
										.getDeviceMac(), session.getDeviceIp(),
								session.getTerminalName(), session
										.getSeatNumber(), logger, session
										.getSessionSettings().getHostApis(),
								true);
						String myvariable = session.encodeForDevice(myvalue);
						DeviceSession.GraphicField tmp = session
						.createGraphicField(guiLabel.getRow(), guiLabel
								.getColumn(), guiLabel.getWidth(), guiLabel
								.getHeight(), guiLabel.getAttribute(),
								guiLabel.getTapNumber(), guiLabel
										.getColorIndex(), guiLabel.getStyle(),
								guiLabel.getColorFor(session.getSeatNumber()),
								myliteral, myvariable);
						// look for the entry first
						boolean add = true;
						boolean chg = false;
						DeviceSession.GraphicField old;
						Iterator itr = graphicFields.iterator();
						while (itr.hasNext()) {
							old = (DeviceSession.GraphicField) itr.next();
							// Entries are matched by row and column. Text or attribute differences
							// count as a change.
							if (old.getRow() == tmp.getRow()
									&& old.getColumn() == tmp.getColumn()) {
								add = false;
								if (!old.getText().equals(myliteral)
										|| !old.getAttribute().equals(
												tmp.getAttribute())) {
									old.setText(myliteral);
									old.setAttribute(tmp.getAttribute());
									chg = true;
								}
								break;
							}
						}
						if (add || chg) {
							if (add) {
								graphicFields.add(tmp);
							}
							G.add(tmp);
						}
					}
				}
			}
			// When this pass leaves no graphic fields but the last one had some, a single all-zero
			// entry with empty strings is sent instead of an empty list.
			if (graphicFields.size() == 0 && oldSymbolCount > 0) {
				G.add(session.createGraphicField(0, 0, 0, 0, 0, 0, 0, 0, "", "",
						""));
			}
			if (G.size() > 0) {
				// The flag is false on the first pass and true on later ones.
				session.updateGraphicFields(G, !firstPass);
			}

			// ********************* Evaluate Reformatted Fields
			// *********************//
			if (activeField.getSymbolCount() > 0) {
				// Each buffer is screenSize + 1 chars, matching the length passed to GetScreen.
				screen = new char[screenSize + 1];
				char[] symbolColor = new char[screenSize + 1];
				char[] symbolFlags = new char[screenSize + 1];
				ps.GetScreen(screen, screenSize + 1, 1);
				ps.GetScreen(symbolColor, screenSize + 1, 2);
				ps.GetScreen(symbolFlags, screenSize + 1, 32);

				// check the field capture entries against the screen
				for (int i = 0; i < activeField.getSymbolCount(); i++) {
					ReformattedScreen.GraphicRule tmp = activeField
					.getSymbol(i);

					if (tmp != null) {
						DeviceSession.FieldCapture hsTmp = session
						.createFieldCapture(tmp.getRow(), tmp.getColumn(),
								tmp.getLength(), tmp.getAttribute(),
								tmp.getCaptureId(), tmp.isHighlighted(),
								tmp.getOffset(), tmp.getChecksum(), tmp
										.getStyle());

						boolean add = true;
						boolean chg = false;
						DeviceSession.FieldCapture old;
						Iterator itr = listLong.iterator();
						while (itr.hasNext()) {
							old = (DeviceSession.FieldCapture) itr.next();
							if (old.getRow() == hsTmp.getRow()
									&& old.getColumn() == hsTmp.getColumn()) {
								add = false;
								// Only a capture whose screen characters changed is re-captured,
								// cleared on the device and given a new checksum.
								ArrayList chars = old.extractChars(screen,
										columnSpan);
								if (old.hasChanged(chars)) {
									hsTmp.setChars(chars);
									hsTmp.capture(symbolFlags, symbolColor, ps
											.GetCursorRow(), columnSpan);
									old.setStyle(hsTmp.getStyle());
									old.setChecksum(hsTmp.getChecksum());
									chg = true;
								}
								break;
							}
						}
						if (add || chg) {
							if (add) {
								hsTmp.setChars(hsTmp.extractChars(screen,
										columnSpan));
								hsTmp.capture(symbolFlags, symbolColor, ps
										.GetCursorRow(), columnSpan);
								listLong.add(hsTmp);
								session.recordFieldCapture(hsTmp);
							}
							session
							.clearCapture(hsTmp.getRow(), hsTmp
									.getColumn(), hsTmp.getStyle());
							session.setCaptureChecksum(hsTmp.getRow(), hsTmp
									.getColumn(), hsTmp.getChecksum());
						} else {
							int checksum = hsTmp.getChecksum();
							hsTmp.capture(symbolFlags, symbolColor, ps
									.GetCursorRow(), columnSpan);
							if (checksum != hsTmp.getChecksum()) {
								session.setCaptureChecksum(hsTmp.getRow(), hsTmp
										.getColumn(), hsTmp.getChecksum());
							}
						}
					}
				}
			}

			// buttons and tap spots
			if (firstPass || dirtyFlag) {
				ArrayList D = new ArrayList();
				oldSymbolCount = buttons.size();

				ArrayList C = new ArrayList(); // entries to remove from the device
				if (activeField.getLiteralCount() > 0) {
					String prefix = "", payload = "";
					for (int j = 0; j < activeField.getLiteralCount(); j++) {
						ReformattedScreen.ReformatRule reformat = activeField
						.getLiteral(j);

						if (reformat != null) {
							prefix = reformat.getSource();
							// evaluate for {variables}
							prefix = preprocessText(recognizer.substituteVariables(prefix));
							prefix = FieldTextFormatter
							.processSubstitutions(prefix, session
									.getSessionHostName().trim(), session
									.getSessionUserName(), session
									.getDeviceMac(), session.getDeviceIp(),
									session.getTerminalName(), session
											.getSeatNumber(), logger, session
											.getSessionSettings().getHostApis(),
									true);
							prefix = session.encodeForDevice(prefix);

							payload = reformat.getReplacement();
							int offset = 0;

							if ((!reformat.getPattern().equals(""))
									&& (reformat.getColumn() > 0)
									&& (reformat.getRow() > 0)) {
								dirtyFlag = true;
								// A pattern rule with a row and column sets dirtyFlag, as any
								// reformatted region does at 850. After that, buttons and tap
								// spots are rebuilt on every pass, not only on the first.
								if (screen == null) {
									screen = new char[screenSize + 1];
									ps.GetScreen(screen, screenSize + 1, 1);
								}
								offset = ps.ConvertRowColToPos(reformat
										.getRow(), reformat.getColumn());
								int mylen = getLength() - reformat.getColumn();
								String myString = new String(screen,
										offset - 1, mylen);

								Pattern pUtf16 = Pattern
								.compile(reformat.getPattern());
								Matcher mUtf16 = pUtf16.matcher(myString);

								if (mUtf16.find()) {
									// check for color and caption
									// processing instructions
									String rgbText = "";
									// Splits off the leading [rgb ...] codes so caption processing
									// sees only the text.
									if (prefix.startsWith("[rgb ")) { // grab the codes
										int bracket = prefix.indexOf(']', 5);
										if (bracket < prefix.length()) {
											rgbText = prefix.substring(0, bracket + 1);
											prefix = prefix.substring( bracket + 1);
										}
									}

									int col = 0, len = 0;
									// Parses "[caption col,len]" or "[caption len]"; substring(9)
									// skips "[caption ". For example, "[caption -3,5]" gives col
									// -3 and len 5. If parsing fails, len is set to 0 and prefix
									// keeps the tag, so the tag text is used as a replacement
									// template below.
									if ((prefix.length() >= 11)
											&& (prefix.startsWith("[caption ".toString()))) {
										try {
											int alpha = prefix.indexOf(']');
											if (alpha >= 0) {
												String[] tokens = prefix
												.substring(9, alpha)
												.split(",");
												if (tokens.length == 2) {
													col = Integer
													.parseInt(tokens[0]
															.trim());
													len = Integer
													.parseInt(tokens[1]
															.trim());
												} else {
													len = Integer
													.parseInt(prefix
															.substring(
																	9,
																	alpha));
												}
												prefix = prefix
												.substring(alpha + 1);
											}
										} catch (Exception e) {
											len = 0;
										}
									}

									String tstStr = myString
									.substring(mUtf16.start(),
											mUtf16.end());
									Matcher hex = pUtf16
									.matcher(tstStr);

									if (hex.find())
										payload = hex
										.replaceAll(payload);

									// With a caption length and no text after the tag, the caption
									// is read from the screen relative to the match end. For
									// example, match end 10, col -3 and len 5 take characters 7 to
									// 11. A negative start is clamped to 0.
									if (len > 0
											&& prefix.length() == 0) { // capture
										// the caption from the screen
										int captionStart = mUtf16.end() + col;
										int captionEnd = mUtf16.end() + col + len;
										if (captionStart < 0) {
											logger
											.send_to_log("sendReformattedScreenToDevice() Graphical Button Caption offset of "
													+ col
													+ " added to the "
													+ "match end position of "
													+ mUtf16
													.end()
													+ " is a "
													+ "negative value. Defaulting caption "
													+ "start to zero.");
											captionStart = 0;
										}
										prefix = myString.substring(
												captionStart,
												captionEnd)
										.trim();
									} else if (prefix.length() > 0) {
										Matcher captionMatcher = pUtf16.matcher(myString
												.substring(mUtf16.start(),
														mUtf16.end()));
										if (captionMatcher.find())
											prefix = captionMatcher
											.replaceAll(prefix);
									} else {
										prefix = myString.substring(
												mUtf16.start(), mUtf16
												.end());
									}
									// The [rgb ...] codes removed at 471 go back in front of the
									// final caption.
									prefix = rgbText + prefix;

								} else {
									// On later passes, a rule that no longer matches takes its tap
									// spot, found by name and type, out of buttons. It is queued
									// in C so the device can drop it too.
									if (!firstPass) {
										// Search the previous pass for
										// deleted entries and save them for
										// removal

										Iterator itr = buttons
										.iterator();
										while (itr.hasNext()) {
											DeviceSession.TapSpot tmp = (DeviceSession.TapSpot) itr
											.next();
											if (tmp.getName() == reformat
													.getTapName()
													&& tmp.getType() == reformat
													.getTapId()) {
												C
												.add(session
														.createTapSpot(
																reformat
																.getTapId(),
																reformat
																.getTapName(),
																reformat
																.getTapType(),
																reformat
																.getTapCursor(),
																prefix,
																payload,
																offset));
												buttons.remove(tmp);
												break;
											}
										}
									}
									// A null rule skips building a tap spot for this entry.
									reformat = null; // the rule does not apply
								}
							}

							if (reformat != null) {
								// evaluate for {variables}
								payload = preprocessText(recognizer.substituteVariables(payload));
								payload = FieldTextFormatter
								.processSubstitutions(payload, session
										.getSessionHostName().trim(), session
										.getSessionUserName(), session
										.getDeviceMac(), session.getDeviceIp(),
										session.getTerminalName(), session
												.getSeatNumber(), logger, session
												.getSessionSettings().getHostApis(),
										true);
								payload = session.encodeForDevice(payload);

								DeviceSession.TapSpot tmp = session
								.createTapSpot(reformat.getTapId(),
										reformat.getTapName(), reformat
										.getTapType(), reformat
										.getTapCursor(), prefix, payload,
										offset);

								// look for the entry first
								boolean add = true;
								boolean chg = false;
								DeviceSession.TapSpot old;
								if (!firstPass) {
									Iterator itr = buttons.iterator();
									while (itr.hasNext()) {
										old = (DeviceSession.TapSpot) itr
										.next();
										if (old.getName() == tmp.getName()
												&& old.getType() == tmp
												.getType()) {
											add = false;
											if (!old.getText().equals(
													tmp.getText())
													|| !old.getValue().equals(
															tmp.getValue())) {
												old.setText(tmp.getText());
												old.setValue(tmp.getValue());
												chg = true;
											}
											break;
										}
									}
								}
								if (add || chg) {
									if (add) {
										buttons.add(tmp);
									}
									D.add(tmp);
								}
							}
						}
					}
				}

				// Same all-zero entry when every tap spot has gone.
				if (buttons.size() == 0 && oldSymbolCount > 0) {
					D.add(session.createTapSpot(0, 0, 0, 0, "", "", 0));
				}
				// Removals are sent before new and changed tap spots.
				if (C.size() > 0) {
					session.updateScreenLists(null, C, null, null, null);
				}
				if (D.size() > 0) {
					session.updateTapSpots(D, !firstPass);
				}
			}

			// ************************ Evaluate Input Fields
			// ************************//
			oldSymbolCount = fieldList.size();
			// Unlike the other lists, fieldList is rebuilt from scratch on every pass, so every
			// active input field is sent each time.
			fieldList.clear();
			fieldList.trimToSize();
			ArrayList outgoing = new ArrayList();
			if (activeField.getInputFields().size() > 0) {
				boolean masked;
				String text = "";
				String alias2 = "";
				int pos;
				int len;
				for (int k = 0; k < activeField.getInputFields().size(); k++) {
					ReformattedScreen.CursorPosition inputField = (ReformattedScreen.CursorPosition) activeField
							.getInputFields().get(k);
					if (inputField != null) {
						if (inputField.isActive()) {
							pos = ps.ConvertRowColToPos(inputField.getRow(),
									inputField.getColumn());
							len = inputField.getLength();

							int cursor = ps.GetCursorPos();
							// The cursor counts as inside the field from cursorStart through
							// cursorStart plus length, both ends included. It becomes a 1-based
							// offset, for example start 100 and cursor 103 give 4, and 0
							// otherwise.
							if ((cursor >= inputField.getCursorStart())
									&& (cursor <= (inputField
											.getCursorStart() + inputField
											.getLength()))) {
								cursor = cursor
								- inputField.getCursorStart() + 1;
								// Tells sendReformattedText that an input field holds the cursor.
								ghostedField = true;
							} else {
								cursor = 0;
							}

							text = new String(activeField.getChars(),
									inputField.getStartIndex(), len);

							// Blanks the field's characters in activeField's screen copy before
							// sendReformattedText runs.
							for (int n = 0; n < len; n++) {
								// blank the field in the screen copy
								activeField.setScreenChar(' ',
										inputField.getStartIndex() + n);
							}
							masked = inputField.isMasked();

							// With a space fill character the whole field goes blank. Otherwise
							// each non-space becomes fillChar and spaces are kept.
							if (masked) {
								if (fillChar == ' ') {
									text = StringUtil.repeat(' ', len);
								} else {
									StringBuffer sb = new StringBuffer(text);
									for (int mask = 0; mask < sb.length(); mask++) {
										if (sb.charAt(mask) != ' ') {
											sb.setCharAt(mask, fillChar);
										}
									}
									text = sb.toString();
								}
							}

							alias2 = inputField.getText();
							String rgbPrefix = "";
							if (alias2.length() > 0) {
								// check color codes
								if (alias2.startsWith("[rgb ")) { // grab the
									// codes
									int cbracket = alias2.indexOf(']', 5);
									if (cbracket <= alias2.length()) {
										rgbPrefix = alias2.substring(0, cbracket + 1);
										alias2 = alias2.substring(cbracket + 1);
									}
								}
								if (alias2.length() > 0) {
									boolean flag = false;
									// Ghost text replaces the value only when the field holds
									// nothing but spaces, or spaces and underscores, as in "___ ".
									if (text.trim().length() == 0) { // check
										// simple
										// spaces
										flag = true;
									}
									if (!flag) {
										if (text.replace('_', ' ').trim()
												.length() == 0) {
											flag = true;
										}
									}
									if (flag)
										text = "[ghost]" + alias2;
								}
							}

							DeviceSession.ScreenField tmp = session
							.createScreenField(inputField.getFieldType(),
									inputField.getFieldId(), len,
									inputField.getSpan(),
									inputField.getStartIndex(), pos, cursor,
									masked, text, alias2, rgbPrefix);

							fieldList.add(tmp);
							outgoing.add(tmp);
						}
					}
				}
			}
			// Same all-zero entry when every input field has gone.
			if (fieldList.size() == 0 && oldSymbolCount > 0) {
				outgoing.add(session.createScreenField(0, 0, 0, 0, 0, 0, 0,
						true, "", "", ""));
			}
			if (outgoing.size() > 0) {
				session.updateScreenFields(outgoing, false);
			}

			// ************************* Evaluate Text Regions Rules
			// *************************//
			if (activeField.getBorderCount() > 0) {
				String f_old = "";
				String f_new = "";
				for (int d = 0; d < activeField.getBorderCount(); d++) {
					ReformattedScreen.TextRule textRegion = activeField
					.getBorder(d);
					if (textRegion != null) {
						f_old = textRegion.getText(); // grab the text
						f_old = preprocessText(recognizer.substituteVariables(f_old));
						f_old = FieldTextFormatter.processSubstitutions(f_old,
								session.getSessionHostName().trim(), session
										.getSessionUserName(), session
										.getDeviceMac(), session.getDeviceIp(),
								session.getTerminalName(), session
										.getSeatNumber(), logger, session
										.getSessionSettings().getHostApis());

						f_new = textRegion.getValue();
						// evaluate for {variables}
						f_new = preprocessText(recognizer.substituteVariables(f_new));
						f_new = FieldTextFormatter.processSubstitutions(f_new,
								session.getSessionHostName().trim(), session
										.getSessionUserName(), session
										.getDeviceMac(), session.getDeviceIp(),
								session.getTerminalName(), session
										.getSeatNumber(), logger, session
										.getSessionSettings().getHostApis());
						f_new = session.encodeForDevice(f_new);
						// look for the entry first
						boolean add = true;
						boolean chg = false;
						DeviceSession.CaptionVariable old;
						Iterator itr = captionVariables.iterator();
						while (itr.hasNext()) {
							old = (DeviceSession.CaptionVariable) itr
							.next();
							if (old.getRow() == textRegion.getRow()
									&& old.getColumn() == textRegion
									.getColumn()) {
								add = false;
								if (old.getCaption().equals(f_old)) {
									if (!old.getValue().equals(f_new)) {
									}
								}

								// Once a region matches an existing entry, its caption and value
								// are always overwritten and marked changed. updateCaptionVariable
								// therefore runs for every region on every pass.
								old.setCaption(f_old);
								old.setValue(f_new);
								chg = true;
								break;
							}
						}
						if (add || chg) {
							if (add) {
								captionVariables
								.add(session.createCaptionVariable(
										textRegion.getColumn(), textRegion
										.getRow(), f_old, f_new));
							}
							session.updateCaptionVariable(textRegion
									.getRow(), textRegion.getColumn(),
									textRegion.getCaption(), textRegion
									.getWidth(), textRegion
									.getFillStyle(), f_old, f_new,
									textRegion.getFlags(), textRegion
									.getAttribute());
						}
					}
				}
			}

			// ************************** Evaluate Reformatted Text
			// ***************************//
			sendReformattedText(ps, rSymbols, symbolChars, symbolAttrs,
					symbolColors, curRow, curCol, ghostedField);

			// ********************* Evaluate Reformatted Regions
			// *********************//
			if (activeField.getRegionCount() > 0) {
				dirtyFlag = true;
				for (ReformattedScreen.CopyBlock copyBlock : (ArrayList<ReformattedScreen.CopyBlock>) activeField
						.getRegions()) {
					if (copyBlock.isEnabled()) {
						processCopyBlockTapSpots(ps, symbolChars, copyBlock,
								false);
					}
				}
			}

			// A pending Show SmartMenu request waits until a screen with graphical buttons is
			// sent. On other screens it stays pending.
			if (cleared) {
				if (buttons.size() > 0) { // only when the screen has
					// graphical buttons
					logger.send_to_log("sendReformattedScreenToDevice: Processing pending Show SmartMenu Host API");
					session.showSmartMenu("29");
					cleared = false;
				} else {
					logger.send_to_log("sendReformattedScreenToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
				}
			}
		} catch (Exception ex) {
			logger.system_out_write("Acmecorp Exception in sendReformattedScreenToDevice: " + ex);
		}
		setFullRedraw(true);
		// From here on, the first-time-only steps such as the background image are skipped until
		// firstPass is set again.
		firstPass = false;

	}
}
