package com.midaro;

import com.ibm.eNetwork.ECL.ECLField;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Parses host API requests from a screen buffer and builds screen field lists for the device
 * session from 5250 fields or VT text and attributes.
 */
public final class ReformatListener implements ECLPSListener {
	private TalteLorLogger logger;
	private DeviceSession session;
	private int retryCount = 0;
	private int lastCursorPos = 0;
	private int screenSize;
	private char fillChar = ' ';
	private boolean active = false;
	protected int attrMask2 = 32;
	protected int attrValue = 32;
	protected int altAttrMask = 128;
	protected int altAttrValue = 128;
	private char alarmChar = (char)0xFF;
	private boolean screenDirty = false;
	private int fieldMode = 0;
	private boolean debugEnabled = true;
	
	/**
	 * Holds every field sent since the last full-screen refresh; partial updates append to it.
	 */
	ArrayList changedFields;

	private boolean sendApiSessionData(ECLPS aps) {
		try {
			logger.send_to_log("processAPISessionData is running...");
			String sTemp;
			SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
			StringBuffer sb = new StringBuffer();
			sb.append('~');
			sb.append(session.getSessionId());
			sb.append('~');
			// Each value is padded with spaces and then cut to a fixed width, so every field
			// between the '~' delimiters has a constant length.
			sb.append(StringUtils.left(session.getTerminalId() + "          ",10));
			sb.append('~');
			sb.append(StringUtils.left(session.getDeviceName() + "          ",10));
			sb.append('~');
			sb.append(StringUtils.left(session.getDeviceId() + "               ",15));
			sb.append('~');
			sb.append(StringUtils.left(session.getDeviceType() + "            ",12));
			sb.append('~');
			sb.append(sdf.format(new Date(session.getStartTime())));
			sb.append('~');
			sb.append(sdf.format(new Date(session.getLastActivityTime())));
			sb.append('~');
			sb.append(StringUtils.left(session.getHostName() + "          ",10));
			sb.append('~');
			sb.append(StringUtils.left(session.getScreenRows() + "  ",2));
			sb.append('~');
			sb.append(StringUtils.left(session.getScreenColumns() + "  ",2));
			sb.append('~');
			sb.append(StringUtils.left(session.getUserName() + "                    ",20));
			sb.append('~');
			sb.append(StringUtils.left(session.getDeviceAddress().getHostAddress() + "               ",15));
			sb.append('~');
			sTemp = sb.toString();
			// Square brackets would be read by SendKeys as key mnemonics such as [enter], so they
			// are turned into parentheses.
			sTemp = sTemp.replace('[','(');
			sTemp = sTemp.replace(']',')');
			logger.send_to_log("processAPISessionData is sending '" + sTemp + "[enter]' to host.");

			aps.SendKeys(sTemp + "[enter]");

			return true;
		} catch (Exception e) {
			logger.system_out_write("TermBridge PSEvents Exception in processAPISessionData: " + e);
		}

		// Any failure returns false without sending a reset, unlike the API handlers below.
		return false;
	}

	


	private boolean processSipControl(ECLPS aps, char[] buffer) {
		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPISIPControl() starting...");
				int aposIndex=0;

				// Arguments follow position getRowCount() + 6 and are delimited by getBlankChar().
				// The first two such characters bound the argument, and unfound slots stay 0.
				for(int j=getRowCount() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				

				// Two delimiters are needed in order. If only one is found, aposArray[1] is still
				// 0 and the format is rejected.
				if(aposArray[1] > aposArray[0]) {
					String mode_buffer = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
					// After trimming, the argument must be exactly one character from '0' to '5'.
					// Anything else is only logged, and the optional response is still sent and
					// true returned.
					if(mode_buffer.length()==1) {	
						if(mode_buffer.charAt(0)=='0') {
							logger.send_to_log("processAPISIPControl() is hiding the SIP");
							session.sendCommand("23");
						} else {
							if(mode_buffer.charAt(0)=='1') {
								logger.send_to_log("processAPISIPControl() is showing the SIP Qwerty Style");
								session.sendCommand("22");
							} else {
								if(mode_buffer.charAt(0)=='2') {
									logger.send_to_log("processAPISIPControl() is showing the SIP NumberSymbol Style");
									session.sendCommand("25");

								} else {
									if(mode_buffer.charAt(0)=='3') {
										logger.send_to_log("processAPISIPControl() is showing the SIP Numpad Style");
										session.sendCommand("26");

									} else {
										if(mode_buffer.charAt(0)=='4') {
											logger.send_to_log("processAPISIPControl() is showing the SIP Function Style");
											session.sendCommand("27");

										} else {
											if(mode_buffer.charAt(0)=='5') {
												logger.send_to_log("processAPISIPControl() is showing the SIP Control Style");
												session.sendCommand("28");

											} else {
												logger.send_to_log("processAPISIPControl() unknown API argument: '" + mode_buffer + "'");
											}	
										}
									}
								}	
							}
						}
					} else {
					logger.send_to_log("processAPISIPControl() bad API format");
					}
				} else {
					logger.send_to_log("processAPISIPControl() bad API format");

				}
				
				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				// A result of "[null]" means no keys are sent back to the host.
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;
		} catch (Exception e) {
			logger.system_out_write("TermBridge PSEvents Exception in processAPISIPControl: " + e);
		}

		// After any failure the host gets [reset][enter]. An error in that send is ignored, so the
		// method still returns false.
		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}

	private boolean processSoftTrigger(ECLPS aps, char[] buffer) {
		try { 
				logger.send_to_log("processAPISoftTrigger() running...");
				session.sendCommand("11");
				String sTemp = buildOptionalResponse(buffer,7);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;			
		} catch (Exception e) {
			logger.system_out_write("TermBridge PSEvents Exception in processAPISoftTrigger: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}


	private boolean processTerminateSession(ECLPS aps, char[] buffer) {
		try { 
				logger.send_to_log("processAPITerminateSession() running...");
				String sTemp = buildOptionalResponse(buffer,7);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				// The optional response is sent before the session is flagged, so if sending
				// throws, termination is never requested.
				session.setTerminateRequested(true);
				return true;			
		} catch (Exception e) {
			logger.system_out_write("TermBridge PSEvents Exception in processAPITerminateSession: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}


	private boolean processTextToSpeech(ECLPS aps, char[] buffer) {

		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPITextToSpeech() starting...");
				int aposIndex=0;

				for(int j=getRowCount() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				

				if(aposArray[1] > aposArray[0]) {
					String buffer_trunc = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
					if(buffer_trunc.length() > 0) {	
						String speechText;
						logger.send_to_log("processAPITextToSpeech() is sending speech '" + buffer_trunc + "'");

						speechText = EspUtility.processSubstitutions(buffer_trunc, 
							session.getDeviceId().trim(),session.getDeviceName(),session.getDeviceType(),
											session.getUserName(), session.getDeviceModel(), 
											session.getTerminalId(), logger, session.getServer().getServerName());
						// Substitutions run before prepareSpeech. An empty argument sends no
						// speech, but the optional response still goes out.
						speechText = session.prepareSpeech(speechText);		
						session.sendMessage("TTS",speechText);
						}
				} 
				
				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;
			
		} catch (Exception e) {
			logger.system_out_write("TermBridge PSEvents Exception in processAPITextToSpeech: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}
	

	private boolean processTtsLanguage(ECLPS aps, char[] buffer) {

		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPITTSLanguage() starting...");
				int aposIndex=0;

				for(int j=getRowCount() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				

				if(aposArray[1] > aposArray[0]) {
					String buffer_trunc = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
					if(buffer_trunc.length() > 0) {	
						logger.send_to_log("processAPITTSLanguage() is setting language to '" + buffer_trunc + "'");
						session.sendMessage("LANG",buffer_trunc);

						}
				} 
				
				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;
			
		} catch (Exception e) {
			logger.system_out_write("TermBridge PSEvents Exception in processAPITTSLanguage: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}



	private boolean processUsageActivity(ECLPS aps, char[] buffer) {

		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPIUsageActivity() starting...");
				int aposIndex=0;
				for(int j=getRowCount() + 6;j<buffer.length;j++) {
					if(buffer[j] == getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
			
				if(aposArray[1] > aposArray[0]) {
					// Activity is only recorded when usage activity recording is enabled
					if(session.isUsageActivityEnabled()) {	
						String buffer_trunc = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
						buffer_trunc = EspUtility.processSubstitutions(buffer_trunc,session.getDeviceId().trim(),session.getDeviceName(),session.getDeviceType(),
														session.getUserName(), session.getDeviceModel(), 
														session.getTerminalId(), logger, session.getServer().getServerName());
						logger.send_to_log("processAPIUsageActivity: Processing Usage Activity '" + buffer_trunc + "'");
						UsageTracker.getInstance().addActivity2(logger, session.getServerId(),   session.getSessionId(), session.getUserName(), buffer_trunc);	
						
					} else {
						logger.send_to_log("processAPIUsageActivity: Usage Activity is not enabled.");						
					}

				} 

				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;
			
		} catch (Exception e) {
			logger.system_out_write("TermBridge PSEvents Exception in processAPIUsageActivity: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}

		private boolean processUserName(ECLPS aps, char[] buffer) {

			int aposArray[]=new int[2];
			try { 
				logger.send_to_log("processAPIUserName() starting...");
				int aposIndex=0;
				for(int j=getRowCount() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				
				if(aposArray[1] > aposArray[0]) {
					String buffer_trunc = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
					buffer_trunc = EspUtility.processSubstitutions(buffer_trunc,session.getDeviceId().trim(),session.getDeviceName(),session.getDeviceType(),
													session.getUserName(), session.getDeviceModel(), 
													session.getTerminalId(), logger, session.getServer().getServerName());
					// The 20-character limit applies after substitutions.
					if(buffer_trunc.length()>20) {	
						buffer_trunc=StringUtils.left(buffer_trunc,20); 
					}
					logger.send_to_log("processAPIUserName() is updating User Name to be '" + buffer_trunc + "'");
					session.setUserName(buffer_trunc,"Recorded via Host API");

				}
				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;

			} catch (Exception e) {
				logger.system_out_write("TermBridge PSEvents Exception in processAPIUserName: " + e);
			}

			try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
			return false; 

		}

		private boolean processUserVariable(ECLPS aps, char[] buffer) {

			int aposArray[]=new int[3];
			try { 
				logger.send_to_log("processAPIUserVariable() starting...");
				
				int aposIndex=0;
				int iX=-1;
				String buffer_trunc;
				for(int j=getRowCount() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>2) {
							break;
						}
					} 
					
				}
				
				if(aposArray[1] > aposArray[0] && aposArray[2] > aposArray[1]) {
					try {
						// The index is 1-based in the API and stored 0-based, so only 1 to 10 are
						// accepted. A value of 0 becomes -1 and is skipped without the
						// invalid-index message, like an unparsable one.
						iX = Integer.parseInt(new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim());
						iX--;
					} catch(Exception e) {
						logger.send_to_log("processAPIUserVariable() unable to retrieve index from '" + new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim() + "'.");
						iX=-1;
					}
					buffer_trunc = new String(buffer,aposArray[1]+1,aposArray[2] - (aposArray[1] +1)).trim();
					if(iX >= 0 && iX <= 9) {
						buffer_trunc = EspUtility.processSubstitutions(buffer_trunc,session.getDeviceId().trim(),session.getDeviceName(),session.getDeviceType(),
														session.getUserName(), session.getDeviceModel(), 
														session.getTerminalId(), logger, session.getServer().getServerName());
						// The 50-character limit applies after substitutions, which can lengthen
						// the text.
						if(buffer_trunc.length()>50) {	
							buffer_trunc=StringUtils.left(buffer_trunc,50); 
						}
						logger.send_to_log("processAPIUserVariable() is updating userVariable(" + iX  + ") to be '" + buffer_trunc + "'");
						session.setUserVariable(iX, buffer_trunc);
					} else {
						if(iX > -1) {
							logger.send_to_log("processAPIUserVariable() found an invalid index of " + iX  + ".");
						}
					}
				} 
				
				String sTemp = buildOptionalResponse(buffer,aposArray[2]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;

			} catch (Exception e) {
				logger.system_out_write("TermBridge PSEvents Exception in processAPIUserVariable: " + e);
			}

			try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
			return false; 


	}

	private boolean processVerify(ECLPS aps, char[] buffer) {

		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPIVerify() starting...");
			
				int aposIndex=0;
				String buffer_trunc;
				for(int j=getRowCount() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				
				
				if(aposArray[1] > aposArray[0]) {	
						buffer_trunc= new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
						if(buffer_trunc.length()>=1 ) {	
							logger.send_to_log("processAPIVerify() parsed the API arguments:");
							logger.send_to_log("Verification Mnemonic '" + buffer_trunc + "' being sent to host.");	
							// The mnemonic is sent right after [reset], with no optional response.
							// A missing or empty argument returns false without sending any keys.
							aps.SendKeys("[reset]" + buffer_trunc);
							return true;
						}
				} 
				logger.send_to_log("processAPIVerify() bad API format");
				return false;


		} catch (Exception e) {
			logger.system_out_write("TermBridge PSEvents Exception in processAPIVerify: " + e);
		}


		//in this case we DO NOT want to send the reset key
		return false; 


	}


	private boolean processVoiceRules(ECLPS aps, char[] buffer) {

		int aposArray[]=new int[2];
		try { 
				logger.send_to_log("processAPIVoiceRules() starting...");
				int aposIndex=0;

				for(int j=getRowCount() + 6;j<buffer.length;j++) {
					if(buffer[j] ==getBlankChar() ) {
						aposArray[aposIndex++]=j;
						if(aposIndex>1) {
							break;
						}
					} 
					
				}
				

				if(aposArray[1] > aposArray[0]) {
					String buffer_trunc = new String(buffer,aposArray[0]+1,aposArray[1] - (aposArray[0] +1)).trim();
					if(buffer_trunc.length() > 0) {	
						logger.send_to_log("processAPIVoiceRules() is sending rules '" + buffer_trunc + "'");
						session.sendMessage("ASR",buffer_trunc);
						}
				} 
				
				String sTemp = buildOptionalResponse(buffer,aposArray[1]);
				if(!sTemp.equals("[null]")) {  
						aps.SendKeys(sTemp);
				}
				return true;
			
		} catch (Exception e) {
			logger.system_out_write("TermBridge PSEvents Exception in processAPIVoiceRules: " + e);
		}

		try { aps.SendKeys("[reset][enter]"); } catch(Exception e) {}
		return false;

	}



	private void processGuiFields5250(int nStartRow, int nEndRow, ECLFieldList aflList, 
										char[] screenBuffer, int aiStartRow, int aiStartCol, 
										int aiEndRow, int aiEndCol, int screenRows,int screenCols,int lastCursorPos) 
												 {
		try {	
		// fullScreen is true only when the range starts at row 1 and ends at getEmulationType().
		// An empty field list returns before any state changes.
		boolean fullScreen = nStartRow == 1 && nEndRow == getEmulationType();
		if(aflList.isEmpty())
			return;
		int prevSize = changedFields.size();
		// A full refresh rebuilds changedFields from scratch, and a partial one appends to it.
		// Only this call's fields in changedFields2 are sent, flagged as partial when the range is
		// not the full screen.
		if(fullScreen) {	
			changedFields.clear();
			changedFields.trimToSize();
		}
		ArrayList changedFields2 = new ArrayList();
		if(aiEndCol > screenCols)
			aiEndCol = screenCols;
		if(aiEndRow > screenRows)
			aiEndRow = screenRows;
		// aiStartCol and aiStartRow are 0-based offsets, while aiEndCol and aiEndRow are sizes, so
		// the window covers 1-based columns firstCol to lastCol. An offset of 10 and a width of 20
		// give columns 11 to 30.
		int firstCol = aiStartCol + 1;
		int lastCol = aiStartCol + aiEndCol;
		int firstRow = aiStartRow + 1;
		int lastRow = aiStartRow + aiEndRow;
		ECLField  fieldObject = aflList.GetFirstField(8192);
		while(fieldObject != null) {
			for(int row = fieldObject.GetStartRow(); row <= fieldObject.GetEndRow(); row++) {
				if(row >= nStartRow && row <= nEndRow && row >= firstRow && row <= lastRow) {
					int startCol = fieldObject.GetStartCol();
					// A field that wraps is split into one-row pieces. Later rows begin at column
					// 1, and every row but the last runs to the last screen column.
					if(row > fieldObject.GetStartRow())
						startCol = 1;
					int endCol = fieldObject.GetEndCol();
					if(row < fieldObject.GetEndRow())
						endCol = screenCols;
					// A field row is kept if it starts inside the window, ends inside it, or spans
					// it entirely. It is then clipped to the window's columns.
					if(startCol >= firstCol && startCol <= lastCol || endCol >= firstCol && endCol <= lastCol || startCol < firstCol && endCol > lastCol) {
						int fieldStart = startCol;
						if(fieldStart < firstCol)
							fieldStart = firstCol;
						int fieldEnd = endCol;
						if(endCol > lastCol)
							fieldEnd = lastCol;
						int fieldWidth = (fieldEnd - fieldStart) + 1;
						// fieldPos is a 1-based position in the whole screen, so the buffer index
						// is one less. Row 3, column 5 on an 80-column screen gives 165 and reads
						// from index 164.
						int fieldPos = (row - 1) * screenCols + fieldStart;
						String fieldValue = new String(screenBuffer, fieldPos - 1, fieldWidth);
						if(fieldObject.isHidden()) {
							// Hidden text is masked. With a blank fill character the whole field
							// is blanked; otherwise only non-blank characters are replaced and the
							// blanks are kept.
							if(fillChar == ' ') {
								fieldValue = StringUtils.repeat(' ', fieldWidth);
							} else {
								StringBuffer Temp = new StringBuffer(fieldValue);
								for(int j1 = 0; j1 < Temp.length(); j1++)
									if(Temp.charAt(j1) != ' ')
										Temp.setCharAt(j1, fillChar);
								fieldValue = Temp.toString();
							}
						}
						
						int cursorCol = 0;
						// cursorCol is 1-based within the field and stays 0 when the cursor is
						// elsewhere. The range check also accepts the position just after the last
						// character.
						if(lastCursorPos >= fieldPos && lastCursorPos <= fieldPos + fieldWidth) {
							cursorCol = lastCursorPos - fieldPos + 1;
						}	
						
						DeviceSession.ScreenField fieldData = session.createScreenField(fieldStart - aiStartCol, row - aiStartRow, 
							fieldWidth, 1, fieldPos, fieldPos , 
							cursorCol, fieldObject.isHidden(),fieldValue , "", ""); 
						changedFields.add(fieldData);
						changedFields2.add(fieldData);
					}
				}
			}
			fieldObject = aflList.GetNextField(fieldObject, 8192);
		}
		// When a full refresh finds no fields but the previous screen had some, a zero-sized
		// hidden field is sent so the device still receives an update.
		if(changedFields.size() == 0 && prevSize > 0)
			changedFields2.add(session.createScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
		if(changedFields2.size() > 0)
			session.sendScreenFields(changedFields2, !fullScreen);

		} catch (Exception e) {
			logger.system_out_write("EspLinkPSEvents: processGUIFields5250() Exception: " + e);
		}

	}



	private void processGuiFieldsVT(int nStartRow, int nEndRow, char[] screenBuffer, char[] attrBuffer, 
									int aiStartRow, int aiStartCol, int aiEndRow, int aiEndCol, int screenRows, int screenCols,int lastCursorPos)	
	{
		try { 
		boolean fullScreen = nStartRow == 1 && nEndRow == getEmulationType();
		int prevSize = changedFields.size();
		if(fullScreen) {
			changedFields.clear();
			changedFields.trimToSize();
		}
		ArrayList changedFields2 = new ArrayList();
		if(aiEndCol > screenCols)
			aiEndCol = screenCols;
		if(aiEndRow > screenRows)
			aiEndRow = screenRows;
		// areaStart is the 0-based buffer index of the window's top-left cell, and areaEnd lies
		// aiEndRow whole rows further on. With row offset 2, column offset 4 and 80 columns this
		// is 164, and for 10 rows areaEnd is 964.
		int areaStart = aiStartRow * screenCols + aiStartCol;
		int areaEnd = areaStart + aiEndRow * screenCols;
		// Modes 1 and 3 find input fields as runs of '_' or '*' in the screen text
		if(fieldMode == 1 || fieldMode == 3) {
			int lineMask = '_';
			if(fieldMode == 3)
				lineMask = '*';
			String sLine[] = new String[aiEndRow];
			int lineCount = 0;
			// Each line copies aiEndCol characters starting at the window's left edge.
			for(int pos = areaStart; pos < areaEnd; pos += screenCols) {
				sLine[lineCount++] = new String(screenBuffer, pos, aiEndCol);
			}

			for(int line = 0; line < aiEndRow; line++) {
				if(line + 1 + aiStartRow >= nStartRow && line + 1 + aiStartRow <= nEndRow) {
					int index = sLine[line].indexOf(lineMask);
					while(index >= 0) {
						int col = index + 1;
						int row = line + 1;
						int fieldPos = (aiStartRow + row - 1) * screenCols + aiStartCol + col;
						int fieldWidth = 1;
						while(++index < aiEndCol && sLine[line].charAt(index) == lineMask)
							fieldWidth++;
						int cursorCol = 0;
						if(lastCursorPos >= fieldPos && lastCursorPos <= fieldPos + fieldWidth)
							cursorCol = lastCursorPos - fieldPos + 1;
						DeviceSession.ScreenField fieldData = session.createScreenField(col - aiStartCol, row - aiStartRow, fieldWidth, 1, 
							fieldPos, fieldPos - 1, cursorCol, 
							false, StringUtils.repeat((char)lineMask, fieldWidth), "", ""); 
						changedFields.add(fieldData);
						changedFields2.add(fieldData);
						index = -1;
						// The search resumes one past the character that ended the run, which
						// cannot itself be a mask character.
						int nextStart = col + fieldWidth;
						if(nextStart < aiEndCol)
							index = sLine[line].indexOf(lineMask, nextStart);
					}
				}
			}
		}

		// Modes 2 and 4 find input fields as runs of matching attribute bits
		if(fieldMode == 2 || fieldMode == 4) {
			int mask = attrMask2;
			int maskedValue = attrValue;
			if(fieldMode == 4) {
				mask = altAttrMask;
				maskedValue = altAttrValue;
			}
			char attrLines[][] = new char[aiEndRow][aiEndCol];
			int lineCount = 0;
			for(int pos = areaStart; pos < areaEnd; pos += screenCols) {
				System.arraycopy(attrBuffer, pos, attrLines[lineCount++], 0, aiEndCol);
			}

			for(int line = 0; line < aiEndRow; line++) {
				if(line + aiStartRow + 1 >= nStartRow && line + aiStartRow + 1 <= nEndRow) {
					int col = indexOfMasked(attrLines[line], 0, mask, maskedValue);
					while(col >= 0) {
						int startCol = col;
						// Unlike the 5250 path, fieldPos here is already the 0-based buffer index,
						// so it is used without subtracting one.
						int fieldPos = (aiStartRow + line) * screenCols + aiStartCol + startCol;
						int fieldWidth = 1;
						// The attribute is narrowed to its low byte before masking; with a mask of
						// 128 the sign extension still leaves exactly that bit.
						while(++col < aiEndCol && ((byte)attrLines[line][col] & mask) == maskedValue)
							fieldWidth++;
						String fieldValue9 = new String(screenBuffer, fieldPos, fieldWidth);
						int cursorCol=0;
						if(lastCursorPos >= fieldPos && lastCursorPos <= fieldPos + fieldWidth)
							cursorCol = lastCursorPos - fieldPos;
						DeviceSession.ScreenField fieldData = session.createScreenField(startCol - aiStartCol + 1, line - aiStartRow + 1, fieldWidth, 1, 
															fieldPos, fieldPos ,cursorCol, false,
															 fieldValue9, "", ""); 
						changedFields.add(fieldData);
						changedFields2.add(fieldData);
						col = -1;
						int nextStart = startCol + fieldWidth;
						if(nextStart < aiEndCol)
							col = indexOfMasked(attrLines[line], nextStart, mask, maskedValue);
					}
				}
			}
		}
		if(changedFields.size() == 0 && prevSize > 0) {
			changedFields2.add(session.createScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
		}
		if(changedFields2.size() > 0)
			session.sendScreenFields(changedFields2, !fullScreen);

		} catch (Exception e) {
			logger.system_out_write("EspLinkPSEvents: processGUIFieldsVT() Exception: " + e);
		}


	}


	// Returns the index of the first attribute at or after start whose masked bits equal maskedValue, or -1.
	private int indexOfMasked(char attrs[], int start, int mask, int maskedValue)
	{
		if(start >= attrs.length)
			return -1;
		for(int i = start; i < attrs.length; i++)
			if(((byte)attrs[i] & mask) == maskedValue)
				return i;

		return -1;
	}
}
