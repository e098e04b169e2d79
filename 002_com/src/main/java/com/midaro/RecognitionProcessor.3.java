package com.midaro;

import com.taltelor.TCL.TCLErr;
import com.taltelor.TCL.TCLField;
import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.TCLScreenReco;
import com.taltelor.TCL.event.TCLPSEvent;
import com.taltelor.TCL.event.TCLPSListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RecognitionProcessor implements TCLPSListener {
	private DeviceSession session;

	private TCLPS presentationSpace;
	private TalteLorLogger logger;

	private boolean reformatActive = false;
	private boolean cursorHidden2;

	private int lastCursorPos = 0;

	private int screenLength;

	private String forceFlag = "false";
	protected int attrMaskC = 4;
	protected int attrValueD = 8;

	private boolean cursorVisible = false;

	private boolean enterNeeded = true;

	private boolean allowDuplicates = false;

	private boolean doFlag = false;
	private ArrayList pendingFields;

	/**
	 * Field initializers run in declaration order and none assigns logger, so this recognizer
	 * receives no logger.
	 */
	private ScreenRecognizer2 recognizer = new ScreenRecognizer2(logger, this);
	private ScreenRecognizer2.ScreenReformat reformattedScreen = null;

	private String currentRecognition = ""; // current recognized screen
	private int autoResponseCount = 0;

	private long lastUpdateTime = 0L;

	private int rowCount;


	private ArrayList displayList;

	private boolean cursorField = false;

	private int emptyLines = 0;
	private boolean autoFlag = true;
	private int delay;






	ArrayList graphicalButtons;
	ArrayList backgroundList;


	// Finds the tap spots on the changed rows and adds them as graphical buttons.
	protected void processTapSpots(int startRow, int endRow, char[] extended, TCLFieldList fields, int offset, int startCol, int mincols, int minrows, int maxrows, int maxcols) {
		try {

			// Delimiters: Normally, these apply when you want to check
			// whether the token is preceded and followed by any of the
			// characters in the delimiter string. If a token is at the
			// start or end of a row, there is no character before/after the
			// token. In this case, we assume that a delimiter is present
			// and allow the code to potentially consider that spot (as long
			// as it is in a spot defined in the rule).
			String delimiters = session.getScreenMap().getTapSpots().getDelimiters();

			// Determine if we have a full update of the tap spots.
			boolean fullScreen = false;

			if (startRow == 1 && endRow == getRows()) {
				fullScreen = true;
			}

			// How many tap spots do we have.
			int bsize = graphicalButtons.size();

			ArrayList tapSpots = new ArrayList();

			// If we have a full screen update then clear all tap spots.
			if (fullScreen) {
				graphicalButtons.clear();
				graphicalButtons.trimToSize();
			}

			// Edge check on rows and columns.
			if (minrows > maxcols) {
				// minrows is used as the characters per row and mincols as the number of rows, so
				// each is capped to the width and height.
				minrows = maxcols;
			}

			if (mincols > maxrows) {
				mincols = maxrows;
			}

			//  Setup the variables for the loops.
			int dpos = offset * maxcols + startCol;
			// dpos is the first cell of the region and eval is one row-stride past its last row,
			// e.g. offset 2, startCol 0, maxcols 80 gives dpos 160; mincols 5 gives eval 560.
			int eval = dpos + (mincols * maxcols);

			// Build a string array of data from presentation space.
			int x = 0;
			String[] data = new String[mincols];
			for (int stz = dpos; stz < eval; stz+= maxcols) {
				// Each row slice starts maxcols after the previous one and is minrows characters
				// long.
				data[x++] = new String(extended, stz, minrows);
			}

			// Initialize the variables used in the loop.

			// Tokenizer variables.
			StringTokenizer token = null;
			String actionToken = null;

			// Looping variables.
			int xyz = -1;
			int substage = 0;
			int stage = 0;
			int stageLen = 0;
			int stageEnd2 = 0;
			int stageEnd = 0;
			int stageStart = 0;
			int yyy = 0;

			// Rule variables.
			String pattern = "";
			String replacement = "";

			// For loop to process tap spot and generate graphical buttons and markup.
			for (int zzz = 0; zzz < mincols; zzz++) {
				// Only process the tap spots on the rows changed, and skip blank rows.
				if ((zzz + offset + 1 >= startRow && zzz + offset + 1 <= endRow) && data[zzz].trim().length() > 0) {

					// There is at least one delimiter defined so we will use the standard tap spots
					// tokenize using the delimiters and compare each token to the tap_spot rules.
					if (delimiters.length() != 0) {
						// For standard tokenize on the delimiters.
						token = new StringTokenizer(data[zzz], delimiters);
						while (token.hasMoreTokens()) {
							String t = token.nextToken();

							// We have a tap spot match on the current token, setup the action.
							int tsindex = session.getScreenMap().getTapSpots().findIndex(t);
							if (tsindex >= 0) {
								// Get the starting and ending row for the click spot and compare to the current row.
								int cr = zzz + offset + 1;
								int srow = session.getScreenMap().getTapSpots().getStartRow(tsindex);
								int erow = session.getScreenMap().getTapSpots().getEndRow(tsindex);

								// If the starting (and ending) row is 0, then apply to all rows.
								if ((srow == 0 && erow == 0) || (cr >= srow && cr <= erow)) {
									// Grab the value.
									actionToken = session.getScreenMap().getTapSpots().getValue(tsindex);

									// If no value is supplied, use the token.
									if (actionToken.length() == 0) {
										actionToken = t;
									}

									addTapSpot(data[zzz], t, session.getScreenMap().getTapSpots().getReplacement(tsindex), actionToken, dpos, eval, zzz, maxcols, extended, fields, delimiters, tapSpots, false);
								}
								// A token matching a rule is never tried as a tap number, even
								// when its row is outside the rule's rows.
								continue;
							}

							// To support tap_numbers.
							if (session.getScreenMap().isTapNumbers()) {
								try {
									// Parsed only to test that the token is numeric; any failure
									// means no tap number.
									Integer.parseInt(t);
									addTapSpot(data[zzz], t, "[tap_number]", t, dpos, eval, zzz, maxcols, extended, fields, delimiters, tapSpots, true);
								} catch (Exception e) {
									// Not a number, no tap spot.
								}
							}
						}

					// There are no delimiters defined so we will just find the tap spots on the presentation space.
					} else {
						token = null;
						String t = "";
						actionToken = "";

						int currow = 0;

						// Loop through all tap spots strings.
						for (int s = 0; s < session.getScreenMap().getTapSpots().getCount(); s ++) {
							// Current row.
							currow = zzz + offset + 1;

							// Start and end rows for the tap spot.
							stage = session.getScreenMap().getTapSpots().getStartRow(s);
							substage = session.getScreenMap().getTapSpots().getEndRow(s);

							// Process the tap spot if the current row is within the rule's rows
							// or if the start row and end row are not supplied
							if ((stage == 0 && substage == 0) || (currow >= stage && currow <= substage)) {
								t = session.getScreenMap().getTapSpots().getPattern(s);
								session.getScreenMap().getTapSpots().getReplacement(s);
								// Check for regex markup.
								if (t.startsWith("[regex]")) {
									try {
										// Get the value for the tap spot.
										actionToken = session.getScreenMap().getTapSpots().getValue(s);

										// Check for caption markup.
										int captionPos = 0;
										int captionLen = 0;

										// Split off a leading [rgb ...] markup; it is put in front of the value later.
										String sfx = "";
										if (actionToken.startsWith("[rgb ")) {
											int pos = actionToken.indexOf(']', 5);
											// When no ']' follows, pos is -1, so sfx stays empty
											// and the value is unchanged.
											if (pos < actionToken.length()) {
												sfx = actionToken.substring(0, pos + 1);
												actionToken = actionToken.substring(pos + 1);
											}

										}

										if (actionToken.length() >= 11 && actionToken.startsWith("[caption ")) {
											try {
												int epos = actionToken.indexOf(']');
												if (epos >= 0) {
													// The text after "[caption " (9 chars) is either
													// "pos,len" or "len". "[caption 2,5]Go" gives
													// captionPos 2, captionLen 5 and value "Go";
													// "[caption 5]" leaves captionPos 0.
													String[] sep = actionToken.substring(9, epos).split(",");
													if (sep.length == 2) {
														captionPos = Integer.parseInt(sep[0].trim());
														captionLen = Integer.parseInt(sep[1].trim());
													} else {
														captionLen = Integer.parseInt(actionToken.substring(9, epos));
													}
													actionToken = actionToken.substring(epos + 1);
												}
											} catch (Exception e2) {
												// Bad [caption] markup, ignore
												captionLen = 0;
											}

										}

										// Strip the [regex] markup to get the expression.
										pattern = t.substring(7);

										// Create a pattern.
										String subdata = data[zzz];
										Pattern p = Pattern.compile(pattern);

										// Create a matcher from the subdata and the pattern.
										Matcher m = p.matcher(subdata);

										// Loop through all values matching the regex expression, keep track
										// of the start position and length - this will be used to add markup.
										while (m.find()) {
											// Get the replacement value from the value field.
											replacement = actionToken;

											// Check for regex markup in the replacement and perform the
											// regex replacement on the the value if required.
											String lookforregex = session.getScreenMap().getTapSpots().getReplacement(s);

											// See if any grouping is required.
											Matcher m2 = p.matcher(data[zzz].substring(m.start(), m.end()));
											// Re-matching only the matched text lets replaceAll
											// fill $n group references from this occurrence alone.
											if (m2.find()) {
												lookforregex = m2.replaceAll(lookforregex);
											}

											// Handle the multiple [regex] cases.
											if (captionLen > 0 && replacement.length() == 0) {
												stage = m.end() + captionPos;
												stageLen = captionLen;
												if (stage < 0) {
													stage = 0;
												}

												// stage + stageLen - 1 is the end index, so with a
												// match ending at 10, captionPos 2 and captionLen 5
												// the caption is read from index 12 up to, not
												// including, 16. stage and stageLen hold columns
												// here; the row test for this rule has already run.
												if (stage + stageLen - 1 <= minrows) {
													replacement = subdata.substring(stage, stage + stageLen - 1).trim();
												} else {
													// If stage itself is past minrows, substring throws,
													// and the catch below ends this rule's remaining
													// matches on the row.
													replacement = subdata.substring(stage, minrows).trim();

													if (m.start() + stageLen > minrows) {
														stageLen = minrows - m.start();
													}
												}
											} else if (replacement.length() > 0) {
												m2 = p.matcher(data[zzz].substring(m.start(), m.end()));
												if (m2.find()) {
													replacement = m2.replaceAll(replacement);
												}

												// Button width is the match length unless a caption
												// length overrides it.
												stageLen = m.end() - m.start();

												if (captionLen > 0) {
													stageLen = captionLen;
												}
											} else {
												// With neither value nor caption, the matched text
												// itself is the button text.
												replacement = data[zzz].substring(m.start(), m.end());
												stageLen = m.end() - m.start();
											}

											// Look for and replace any expanded tokens in to the replacement value.
											replacement = FieldTextFormatter.processSubstitutions(this.expandTokens(this.recognizer.substituteVariables(replacement)), session.getSessionName().trim(), session.getUserName(), session.getDeviceName(), session.getHostName(), session.getWorkstation(), session.getTerminalId(), logger, session.getScreenMap().getRegexGroups(), true);
											// Look for and replace any variables in the replacement value.
											replacement = session.expandVariables(replacement);

											// Look for and replace any expanded tokens in the action value.
											lookforregex = FieldTextFormatter.processSubstitutions(this.expandTokens(this.recognizer.substituteVariables(lookforregex)), session.getSessionName().trim(), session.getUserName(), session.getDeviceName(), session.getHostName(), session.getWorkstation(), session.getTerminalId(), logger, session.getScreenMap().getRegexGroups(), true);

											 // Add the tapspot, after replacing any variables in the action value.
											addTapSpotWithoutDelimiters(stageLen, session.expandVariables(lookforregex), sfx + replacement, dpos, zzz, m.start(), maxcols, extended, fields, tapSpots);
										}
									} catch (Exception e2) {
										logger.system_out_write("TalteLorTACLPSEvents processGUITapSpots() Regex Exception: " + e2);
									}

								// Non regex spot found.
								// Find the string and search for more matching string on the same row.
								} else {
									// Get the position of the first spot found.
									yyy = data[zzz].indexOf(t);

									// While we have find matches, keep searching the row for the same match.
									while (yyy >= 0) {
										// Got a valid match spot.
										// Set the substitute variable.
										actionToken = session.getScreenMap().getTapSpots().getValue(s);
										if (actionToken.length() == 0)
											actionToken = t;

										// Add the tapspot.
										addTapSpotWithoutDelimiters(t.length(), session.getScreenMap().getTapSpots().getReplacement(s), actionToken, dpos, zzz, yyy, maxcols, extended, fields, tapSpots);

										// In order to handle tapspots for multiple occurrences of the same tapspot
										// text on a single row, have to loop through to find all the indexes for
										// the tapspot token to create a hotspot for each index.
										yyy = data[zzz].indexOf(t, yyy + 1);
									}
								}
							}
						}
					}
				}
			}

			// All tap spots are gone after some existed before: add an empty tap spot.
			if (graphicalButtons.size() == 0 && bsize > 0) {
				tapSpots.add(session.createTapSpot(0, 0, 0, 0, "", "", 0));
			}

			if (tapSpots.size() > 0) {
				// Full updates replace the session's spots; partial updates pass true.
				session.addTapSpots(tapSpots, fullScreen ? false : true);
			}

		} catch (Exception e) {
			logger.system_out_write("TalteLorTACLPSEvents processGUITapSpots() Exception: " + e);
		}
	}

	private void addTapSpot(String subdata, String token, String replacement, String action, int dpos, int eval, int zzz, int maxcols, char[] extended, TCLFieldList fields, String delimiters, ArrayList tapSpots, boolean isNumber) {

		// Click variables.
		int tokenPos = 0;
		int pos = -1;
		int absPos = 0;

		// Tap spot variables.
		int tokenLen = 0;
		boolean valid = true;
		boolean singleton = true;
		TCLField field = null;

		// Left and right character variables.
		char lch = (char)27; // Default to escape for out of bounds check.
		// lch and rch keep the previous hit's characters across passes; they are read only when
		// the token is not at that edge.
		char rch = (char)27; // Default to escape for out of bounds check.

		try {
			do {
				pos = subdata.indexOf(token, tokenPos);
				if (pos >= 0) {
					tokenPos = pos + 1;
					tokenLen = token.length();
					// Absolute presentation-space offset of the hit, matching the indexing used
					// for extended and FindField.
					absPos = dpos + (zzz * maxcols) + pos;
					valid = true;

					// Check if we are at the edge of the row.
					boolean leftEdge = (absPos == zzz * maxcols);
					boolean rightEdge = ((absPos + tokenLen) - 1 == (zzz * maxcols) + (maxcols - 1));

					// Check if either of the possible delimiters occur to the left or right of the text.
					if (!leftEdge) {
						lch = extended[absPos - 1];
					}

					if (!rightEdge) {
						// The delimiter check rejects hits inside longer words, e.g. "10" in "100
						// 10" is skipped at 0 and accepted at 4.
						rch = extended[absPos + tokenLen];
					}

					// If we are not at the left edge and the left character is not in the list of delimiters, then it is not a tap spot.
					if (!(leftEdge) && delimiters.indexOf(lch) < 0) {
						// In a do-while, continue jumps to the pos >= 0 test, so the search goes
						// on from tokenPos, which was already advanced.
						continue;
					}

					// If we are not at the right edge and the right character is not in the list of delimiters, then it is not a tap spot.
					if (!(rightEdge) && delimiters.indexOf(rch) < 0) {
						continue;
					}

					// Only add hotspot for tokens that are not entry fields
					// (i.e., not input fields or the cursor field)
					singleton = true;
					// Tokens lying in entry fields never become buttons.
					field = fields.FindField(absPos);
					if (field != null) {
						singleton = !field.isEntryField();
					}

					// Max number to handle.
					if (singleton && isNumber) {
						singleton = Integer.parseInt(token) <= session.getScreenMap().getMaxTapNumber();
						if (singleton) {
							// A tap number is accepted only when it starts at index 1 of the row,
							// the second column, and its value does not exceed the map's max tap
							// number.
							singleton = (pos + 1 >= 2 && pos + 1 <= 2);
						}
					}


					if (singleton) {
						if (isNumber) {
							// Grab the mouse position.
							replacement = "[mouse " + (zzz + 1) + "," + (pos + 1) + "]";
						}
						// [hide] covers the token with spaces instead of adding a button.
						if (replacement.equals("[hide]")) {
							// We need to "hide" spot by covering with spaces.
							session.addHiddenTapSpot(pos, zzz, StringUtil.repeat(' ', tokenLen), 1);
						} else {
			            	replacement = replacement.replace("[button_row]", Integer.toString(zzz+1));

							// Create a TapSpot for this tapspot.
							DeviceSession.TapSpot spot = session.createTapSpot(pos+1, zzz+1, tokenLen, 1, action, replacement, 0);

							// Add to the graphical button list and to the list for the session.
							graphicalButtons.add(spot);
							tapSpots.add(spot);
						}
					}

				}
			} while (pos >= 0);
		} catch (Exception e) {
			logger.system_out_write("TalteLorTACLPSEvents processGUITapSpotAdd() Exception: " + e);
		}

	}

	// Adds a tap spot found without delimiter checks, unless it lies in an entry field.
	private void addTapSpotWithoutDelimiters(int matchLen, String matchAction, String matchValue, int dpos, int zzz, int pos, int maxcols, char[] extended, TCLFieldList fields,
			ArrayList tapSpots) {

		// Click variables.
		int absPos = dpos + (zzz * maxcols) + pos;

		boolean singleton = true;

		try {
			// Only add hotspot for tokens that are not entry fields
			// (i.e., not input fields or the cursor field)
			TCLField field = fields.FindField(absPos);
			if (field != null) {
				singleton = !field.isEntryField();
			}

			if (singleton) {
				// Handle the [hide] markup.
				if (matchAction.equals("[hide]")) {
			         // Hidden spots use the row-relative pos and zzz, not absPos.
			         session.addHiddenTapSpot(pos, zzz, StringUtil.repeat(' ', matchLen), 1);
				} else {
	            	matchAction = matchAction.replace("[button_row]", Integer.toString(zzz+1));

					// Create a TapSpot for this tapspot.
					DeviceSession.TapSpot spot = session.createTapSpot(pos+1, zzz+1, matchLen, 1, matchValue, matchAction, 0);

					// Add to the graphical button list and to the list for the session.
					graphicalButtons.add(spot);
					tapSpots.add(spot);
				}
			} else {
				logger.send_to_log("TalteLorTACLPSEvents processGUITapSpotAddNoDelimiters() found the spot exists in an input field.");
			}

		} catch (Exception e) {
			logger.system_out_write("TalteLorTACLPSEvents processGUITapSpotAddNoDelimiters() Exception: " + e);
		}


	}



	// Format errors generated by the event handling.
	public void PSNotifyError(TCLPS psid, TCLErr errInfo) {
		logger.system_out_write("PSNotifyError: " + errInfo.GetMsgText());
	}

	// Process terminal update events.
	public void PSNotifyEvent(TCLPSEvent tclPSEvent) {
		// Events are handled one at a time per presentation space.
		synchronized(presentationSpace) {
			try {
				if (!session.isEnabledForUpdates()) {
					return;
				}

				// Mark event processing as active.
				setFlagV(true);

				logger.send_to_log("-------------------------------------------");
				logger.send_to_log("Processing presentation space update event.");

				// Zero while an update is being processed; the finally block stamps the finish
				// time.
				lastUpdateTime = 0L;

				TCLPS ps = tclPSEvent.GetPS();

				// Cells on the screen, e.g. 80 and 24 give 1920.
				screenLength = getRowCount() * getRows();

				int cursorRow = ps.GetCursorRow();
				int cursorCol = ps.GetCursorCol();
				int cursorPos = ps.GetCursorPos();

				char[] screen = new char[screenLength + 1];
				ps.GetScreen(screen, screenLength + 1, 1);

				char[] attrs = new char[screenLength + 1];

				// Get the attributes.
				boolean cursorChanged = isCursorMoved();
				// attrs is filled only when the cursor moved; otherwise it stays all zero.
				if (cursorChanged) {
					ps.GetScreen(attrs, screenLength + 1, 4);
				}

				// Get the color attributes.
				char[] colors = new char[screenLength + 1];
				ps.GetScreen(colors, screenLength + 1, 32);

				// Get the extended attributes.
				char[] extended = new char[screenLength + 1];
				ps.GetScreen(extended, screenLength + 1, 2);

				TCLFieldList fields = ps.GetFieldList();

				// Get the range of the update.
				int sx = tclPSEvent.GetStart();
				int ex = tclPSEvent.GetEnd();

				// The end of the range is clamped to the screen length.
				if (ex > screenLength) {
					logger.send_to_log("PSNotifyEvent: ****** thisEvent.GetEnd() returned " + tclPSEvent.GetEnd());
					ex = screenLength;
				}

				// All three branches make the same call; only the log line differs.
				if ((sx == ex) || (ex < sx)) {
					logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for single character or cursor reposition");
					displayCurrentScreen2(ps, sx, ex, screen, colors, extended, fields, attrs, cursorRow, cursorCol, cursorPos);
				} else if (sx == 1 && ex >= screenLength - getRowCount()) {
					logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for full screen update");
					displayCurrentScreen2(ps, sx, ex, screen, colors, extended, fields, attrs, cursorRow, cursorCol, cursorPos);
				} else {
					logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for partial screen update.");
					displayCurrentScreen2(ps, sx, ex, screen, colors, extended, fields, attrs, cursorRow, cursorCol, cursorPos);
				}
			    // Stored after display so the next event compares against this cursor position.
			    lastCursorPos = cursorPos;
			} catch (Exception e) {
				logger.system_out_write("TalteLor PSEvents Exception in PSNotifyEvent: " + e);
				e.printStackTrace();
			} finally {
				// This finally block also runs on the early return above, so the flag is cleared
				// and the finish time stamped even when updates are disabled.
				setFlagV(false);
				lastUpdateTime = new Date().getTime();
			}
		}
	}

	// Process session terminate events.
	public void PSNotifyStop(TCLPS psid, int reason) {
		logger.send_to_log("PSNotifyStop: Reason " + reason);
	}


	public void setRecognitionPending() {
		this.cursorVisible = true;
	}

	protected void reformatScreen(TCLPS psid) {
		if (this.reformattedScreen != null) {
			this.reformattedScreen.buildReformattedScreen2(psid, screenLength, this);
		}
	}





	// The flag is not used; forced recognition always repaints.
	protected void processForcedRecognition(boolean RepaintScreen) {
		logger.send_to_log("recognitionForcedEvent: Processing Forced Recognition Event...");
		try {
			if (!isInitialized()) {
				return;
			}

			int fullLength = getRowCount() * getRows();
			char[] screen = new char[fullLength + 1];
			this.presentationSpace.GetScreen(screen, fullLength, 1);

			// Index 1 is matched against each screen's getLength() in findMatchingScreen.
			if (processRecognition(this.presentationSpace, screen, true, 1)) {
				if (!this.recognizer.matchesScreen(logger)) {
					logger.send_to_log("recognitionForcedEvent: Recognized screen not shown.");
					return;
				} else if (this.reformattedScreen != null) {
					logger.send_to_log("recognitionForcedEvent: Reformatted screen processed.");
					return;
				}
			}
			logger.send_to_log("recognitionForcedEvent: Setting Screen Recognition to false.");
			// Recognition is turned off unless a recognized screen is hidden or reformatted.
			this.setDoScreenRecognition(false);
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in recognitionForcedEvent: " + e);
		}

	}

	private ScreenRecognizer2 findMatchingScreen(TCLPS psid, int index) {
		try {
			// ** Determine which screen is displayed
			TCLScreenReco screenReco = new TCLScreenReco(psid);

			if (this.pendingFields.size() > 0) {
				// Only repeat-mode screens are tried, in list order; the first match wins.
				for (int index2 = 0; index2 < this.pendingFields.size(); index2++) {
					try {
						boolean match = false;
						ScreenRecognizer2 screen = (ScreenRecognizer2)pendingFields.get(index2);

						if (screen.isRepeatMode()) {
							match = screenReco.IsMatch(psid, screen.getTclScreen());

							if (match) {
								// A nonzero start count requires the cursor on that row and its
								// column within getIndex()..getOffset().
								if ((screen.getStartCount() != 0) &&
									(psid.GetCursorRow() != screen.getStartCount() || psid.GetCursorCol() < screen.getIndex() || psid.GetCursorCol() > screen.getOffset())) {
									match = false;
								}
								// A nonzero length must equal the index passed in.
								if (screen.getLength() != 0 && screen.getLength() != index) {
									match = false;
								}
								if (match) {
									screen.resetRepeatMode();
									// 1-based position of the matched screen in the list.
									this.emptyLines = index2 + 1;
									return screen;
								}
							}
						}
					} catch (Exception e2) {
						// A failing screen is skipped and the search continues.
						logger.system_out_write("TalteLor TCLPSEvents Exceoption in recognitionMatchScreens: " + e2);
					}
				}
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in recognitionMatchScreens: " + e);
		}

		return null;
	}

	private boolean processRecognition(TCLPS psid, char[] screen, boolean RepaintScreen, int index) {
		boolean success = false;
		try {
			try {
				ScreenRecognizer2 recognizedScreen = findMatchingScreen(psid, index);
				if (recognizedScreen == null) {
					logger.send_to_log("recognitionProcess: no recognized screen found");
					// Leaving a recognized screen runs its exit APIs and replaces the recognizer
					// before the name is cleared.
					this.autoResponseCount = 0;
					if (this.currentRecognition.length() > 0) {
						this.processHostApisOnExit(RepaintScreen, psid);
						this.recognizer = new ScreenRecognizer2(this.logger, this);
						this.currentRecognition = "";
						// The viewport is corrected while reformattedScreen is still set; it is
						// cleared only afterwards.
						if ((this.reformattedScreen != null) && (this.correctWindowPosition2(psid, psid.GetCursorRow(), psid.GetCursorCol()))) {
							logger.send_to_log("recognitionProcess: correctWindowPosition() updated viewport location after reformatted screen");
						}
						this.reformattedScreen = null;
					}
				} else {
					String screenName = recognizedScreen.getTclScreen().GetName();
					logger.send_to_log("recognitionProcess: ***** Recognized screen number " + this.emptyLines + " of " + this.pendingFields.size() + ", '" + screenName + "' *****");
					// An enabled screen is processed again even when it repeats; otherwise only a
					// new screen name is.
					if (recognizedScreen.isEnabled() || !screenName.equals(this.currentRecognition)) {
						if (!screenName.equals(this.currentRecognition)) {
							// Exit APIs of the previous screen run before the recognizer is
							// switched.
							this.processHostApisOnExit(RepaintScreen, psid);
						}

						this.recognizer = recognizedScreen;
						this.recognizer.setSession(this);
						if ((isFull()) || (!isHidden())) {
							recognizedScreen.incrementCaseCount();
						}
						if (isFull()) {
							logger.send_to_log("recognitionProcess: Screen recognition instance #" + recognizedScreen.getCaseCount() + ", Host Event, Show this screen = " + recognizedScreen.matchesScreen(logger));
						} else {
							logger.send_to_log("recognitionProcess: Screen recognition instance #" + recognizedScreen.getCaseCount() + ", Non-Host Event, Show this screen = " + recognizedScreen.matchesScreen(logger));
						}

						session.setActiveScreen(logger, recognizedScreen.getScreenIndex());

						// Values are loaded before host APIs and auto-responses run, which read
						// them.
						this.recognizer.loadValues2(psid, logger, this.displayList);
						this.processHostApis(recognizedScreen, RepaintScreen, psid);
						this.processAutoResponses(psid, recognizedScreen, RepaintScreen);

						if (recognizedScreen.getPostScanDelay() >= 0 && session.getScreenMap().isPostScanInterrupt()) {
							logger.send_to_log("recognitionProcess: Interrupting Post Scan Delay.");
							try {
								session.interrupt();
							} catch (Exception e2) {
								// Getting here means that their was no thread to interrupt
							}
						}
						// currentRecognition still holds the previous name here; it is updated
						// only below.
						if (screenName.equals(this.currentRecognition)) {
							if (this.reformattedScreen != null) {
								this.reformattedScreen.buildReformattedScreen2(psid, screenLength, this);
								if (RepaintScreen) {
									logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Allow Duplicates)");
									this.refreshReformattedScreen(psid, false);
								} else {
									logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Allow Duplicates)");
								}
							}
						} else {
							this.currentRecognition = screenName;
						}
						success = true;
					} else {
						logger.send_to_log("recognitionProcess: Not responding to duplicate screen");
						if (this.reformattedScreen != null) {
							// cursorField set skips repainting the reformatted screen for
							// duplicates.
							if (!this.cursorField) {
								logger.send_to_log("recognitionProcess: Painting reformatted screen.");
								this.recognizer.loadValues2(psid, logger, this.displayList);
								this.reformattedScreen.buildReformattedScreen2(psid, screenLength, this);
								if (RepaintScreen) {
									logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Not Allow Duplicates)");
									this.refreshReformattedScreen(psid, false);
								} else {
									logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Not Allow Duplicates)");
								}
							} else {
								logger.send_to_log("recognitionProcess: Skipping reformatted screen update due to 'reformatCursorPositionOverride'.");
							}
						}
						success = true;
					}
				}
			} catch (Exception e) {
				logger.system_out_write("TalteLor Exception in recognitionProcess: " + e);
			}
		} catch (Throwable e) {
			// Any other error ends recognition with the result so far.
		}
		return success;
	}
}
