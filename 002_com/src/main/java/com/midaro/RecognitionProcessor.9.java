package com.midaro;

import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLPSListener;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * RecognitionProcessor Class
 *
 * This class implements the TCL PSListener to process Host Screen Update Events
 * and the Recognition Profiles to translate the Host Screen into
 * User Interface elements.
 *
 */
@SuppressWarnings("unused")
public final class RecognitionProcessor implements TCLPSListener
{
    private int rowCount;
    private int columnCount;
	private TalteLorLogger log;   
	private EspLinkDevice config;
    private DeviceSession session;
	private TCLPS ps;
    private boolean ignoreScreen = false;
    private int currentRow = 0;
    private boolean reformatActive = false;
	private boolean lastCursorHidden;
    private char lastColor = 0x80;
	private char defaultColor = 0x80;
	private char lastBackgroundColor = 0x80;
	
	private String lastRecognizedScreen = "";
	private String snapFlag = "false";

    protected int attrMaskB = 0x02;
    protected int attrValueB = 0x02;
    protected int attrMaskC = 0x04;
    protected int attrValueE = 0x80;

	private boolean cursorDisplayed = false;
	private boolean cursorMoved = false;
	private boolean initializing = false;
	private int blankRuns = 0;
	private int blankRun = 0;
	private boolean sessionTerminated = false;
	private boolean viewportChanged = false;
	
	private ScreenRecognizer2 recognizer = new ScreenRecognizer2(this.log, this);
	private ScreenRecognizer2.ScreenReformat reformattedScreen = null;
	private boolean enabled = true;
	private boolean recognitionActive = false;
	private boolean recognitionPending = false;
	private boolean autoRefresh = true;
	private boolean refreshPending = false;
	private String separator = ".";
	private boolean autoFlag = true;
	private boolean fieldNavigation = true;
	
	ArrayList guiButtons;
	ArrayList guiLabels;
	ArrayList guiFields;
	ArrayList guiGraphics;

	private boolean showSmartMenuPending = false;

    public void refreshStatusLine(TclOiaStatusListener OIAEvent) {
        
    	int i, messagePos;

        // This serializes status-line handling with any other code that locks ps.
        synchronized (ps)
        {
            try {
                log.send_to_log("refreshOIALine: running...");

                if (!isFirstScreenShown()) {
                    log.send_to_log("refreshOIALine: returning before first screen displayed.");
                    return;
                }
                
                if (OIAEvent == null) {
                    return;
                }

                // A dirty screen has an update pending, so the status line is left to that update.
                if (isDirty()) {
                    return;
                }

                if (OIAEvent.isUnowned()) // display SESSION TERMINATED prompt
                {
                	// Once this is set, sendEntireScreenToDevice and sendReformattedLineToDevice
                	// return without sending anything.
                	sessionTerminated = true;  // set flag to skip further processing
                	
                    log.send_to_log("refreshOIALine: detected Disconnected Session, displaying message.");

                    // The message uses two rows, messagePos and messagePos + 1.
                    messagePos = getMessageLocation(2);

                    if (session.isFullScreen())
                    {
                    	session.showMessageBox("SESSION TERMINATED", "This session was ended by the host.", "OK", "[key=003100]", "", "");
                    }
                    else
                    {
                    	session.writeText(0,messagePos," SESSION TERMINATED",6);
                    	session.writeText(0,messagePos+1," Press any key... ",6,0,0,3);
                    }

                    // wait up to 30 seconds for a screen update
                    for (i=0;i<30;i++)
	                {
                        waitAwhile2(1000L);
	                    if (isDirty())
	                        break;
	                }
                    
                    // The next host screen goes through recognition again.
                    setRecognitionPending();
                    
                    if (session != null)
                    	session.setDisplayed(false);

                    return;
                }

                if (config == null)
                    return;

                if (OIAEvent.isInhibited()) 
                {
                    log.send_to_log("refreshOIALine: " + lastRecognizedScreen + " Session is Inhibited.");
                } else 
                {
                    log.send_to_log("refreshOIALine: " + lastRecognizedScreen + " Session is not Inhibited.");
                }

            } catch (Exception e) {
                // An exception whose message is exactly "java.lang.NullPointerException" is not
                // logged. One with a null message is logged.
                if (e.getMessage() == null)
                    log.system_out_write("TalteLor PSEvents Exception in refreshOIALine: " + e);
                else if (!e.getMessage().equals("java.lang.NullPointerException"))
                    log.system_out_write("TalteLor PSEvents Exception in refreshOIALine: " + e);
            } finally
            {
                log.send_to_log("refreshOIALine: completed.");
            }
        }
    }	

	private void resetState(boolean replaceProfile) 
	{
	}

    private void refreshReformattedScreen(TCLPS ps, boolean enable)
    {
        try
        {
            ScreenRecognizer2.ScreenReformat screen = reformattedScreen;

            // The refresh mode is always stored. Enabling it also clears any refresh left pending.
            autoRefresh = enable;
            if (enable)
                refreshPending = false;

            if (screen != null)
            {
                char[] chars = screen.getChars();
                char[] extendedAttributes = screen.getExtendedAttributes();
                char[] attributes = screen.getAttributes();

                // If the reformat has no source screen yet, it is loaded from ps before sending.
                if (reformattedScreen.getSourceScreen() == null)
                    reformattedScreen.loadScreen(ps, 0);

                int cursorRow = screen.getCursorRow();
                int cursorCol = screen.getCursorColumn();
                sendReformattedScreenToDevice(ps, screen.getInputFields(), chars, attributes, extendedAttributes, cursorRow, cursorCol);
            }
        } catch (Exception e)
        {
            log.system_out_write("TalteLor Exception in refreshReformatedScreen: " + e);
        }
    }

    // swaps the high and low nibble of the low byte
    protected char swapNibbles(char value)
    {
        // Only the low byte is kept, and its two nibbles are exchanged. For example, 0x1234
        // becomes 0x43.
        return (char) (((value & 0xf) << 4 | value >> 4 & 0xf) & 0xff);
    }

    private void sendEntireScreenToDevice(TCLPS ps, TCLFieldList fields, char[] text, char[] attributes,
                                          char[] extendedAttributes, char[] colors, int cursorRow, int cursorCol)
    {
        try
        {
            int rows = config.getRows();
            int configRows = rows;
            int columns = config.getColumns();
            int hostRows = getHostRows();
            int hostColumns = getHostColumns();
            StringBuffer block = new StringBuffer();
            StringBuffer line = new StringBuffer();
            int lastRow = -1;
            int startRow = -1;
            boolean wasReformatted = reformattedScreen != null;
            blankRuns = 0;
            blankRun = 0;
            int skipped = 0;

            log.send_to_log("sendEntireScreenToDevice: running...");

            if (sessionTerminated)
            {
                log.send_to_log("sendEntireScreenToDevice: Session has been terminated.");
                return;
            }

            // If recognition handles the screen, either by hiding it or by showing a reformatted
            // screen, the plain host screen is not sent. Otherwise recognition is turned off for
            // this screen.
            if (isRecognitionEnabled() && isRecognitionActive())
            {
                if (processRecognition(ps, text, true, 1))
                {
                    if (!recognizer.showScreen(log))
                    {
                        log.send_to_log("sendEntireScreenToDevice: Recognized screen not shown.");
                        return;
                    }

                    if (reformattedScreen != null)
                    {
                        log.send_to_log("sendEntireScreenToDevice: Reformatted screen processed.");
                        return;
                    }
                }

                log.send_to_log("sendEntireScreenToDevice: Setting Screen Recognition to false.");
                setScreenRecognition(false);
            }

            // Coming back from a reformatted screen to a plain one, the GUI fields and graphics
            // left from the reformat are dropped, and the viewport is realigned to the host
            // cursor.
            if (wasReformatted && reformattedScreen == null && recognizer != null)
            {
                session.resetGuiState();
                guiFields.clear();
                guiFields.trimToSize();
                guiGraphics.clear();
                guiGraphics.trimToSize();

                if (correctWindowPosition(ps, ps.GetCursorRow(), ps.GetCursorCol()))
                    log.send_to_log("sendEntireScreenToDevice: correctWindowPosition() updated viewport location after reformatted screens.");
            }
            else if (!isFirstScreenShown() && correctWindowPosition(ps, ps.GetCursorRow(), ps.GetCursorCol()))
            {
                log.send_to_log("sendEntireScreenToDevice: correctWindowPosition() updated viewport location for first displayed screen.");
            }

            // Pending GUI elements are sent once and then emptied, so the next screen does not
            // send them again.
            if (guiFields.size() > 0 || guiGraphics.size() > 0 || guiButtons.size() > 0 || guiLabels.size() > 0)
            {
                session.sendGuiElements(guiLabels, guiButtons, guiFields, guiGraphics, null);
                guiFields.clear();
                guiFields.trimToSize();
                guiGraphics.clear();
                guiGraphics.trimToSize();
                guiButtons.clear();
                guiButtons.trimToSize();
                guiLabels.clear();
                guiLabels.trimToSize();
            }

            if (session.hasBackgroundUpdate())
                session.sendControl(true, 100, 1, 0L, "[update_background]", session.getBackgroundData());

            // Colour and cursor tracking is reset so the first block of this screen starts from
            // the initial state and does not depend on the previous screen.
            setViewportChanged(true);
            lastCursorHidden = false;
            lastColor = 0x80;
            lastBackgroundColor = 0x80;
            cursorDisplayed = false;
            cursorMoved = false;

            int viewportRow = getViewportRow();
            int viewportCol = getViewportColumn();
            // This is the linear index in the host buffer of the viewport's top-left cell. For
            // example, viewport row 2, column 10 on an 80-column host gives 2 * 80 + 10 = 170.
            int offset = viewportRow * getHostColumns() + viewportCol;

            // The loop is limited to the host's row count, so offset never reads past the host
            // buffer when the device has more rows. The extra device rows are padded below.
            if (rows > getHostRows())
                rows = getHostRows();

            for (int row = 0; row < rows; row++)
            {
                for (int col = 0; col < columns; col++)
                {
                    if (startRow < 0)
                        startRow = row;

                    if (row != lastRow)
                    {
                        if (line.length() > 0)
                        {
                            // blank runs are not counted against the block size limit
                            if (block.length() - skipped + line.length() - blankRun < 450)
                            {
                                block.append(line);
                                // skipped adds up the blank-run characters already in the block,
                                // so later size checks keep leaving them out of the 450 limit.
                                skipped += blankRun;
                            }
                            else
                            {
                                // block is full: send it and redo the previous row
                                session.writeText(0, startRow, block.toString(), 1, 0, 0, 3);
                                block.setLength(0);
                                skipped = 0;
                                lastColor = 0x80;
                                lastBackgroundColor = 0x80;
                                cursorDisplayed = false;
                                cursorMoved = false;
                                // The previous row's line was built with colour and cursor state
                                // carried over from the block just sent, so it is rebuilt here
                                // after the reset. Backing offset and row up by one makes the
                                // inner loop regenerate that row from col 0. Because startRow is
                                // -1, it becomes that row's index on the next character.
                                offset -= getHostColumns();
                                row--;
                                startRow = -1;
                            }
                            line.setLength(0);
                            blankRun = 0;
                        }
                        lastRow = row;
                    }

                    line.append(getScreenCharacter(fields, text, attributes, extendedAttributes, colors, offset + col, col == 0, col == columns - 1, col < hostColumns));
                }
                offset += getHostColumns();
            }

            if (line.length() > 0)
            {
                if (block.length() - skipped + line.length() - blankRun < 450)
                {
                    block.append(line);
                }
                else
                {
                    session.writeText(0, startRow, block.toString(), 1, 0, 0, 3);
                    block.setLength(0);
                    skipped = 0;
                    lastColor = 0x80;
                    lastBackgroundColor = 0x80;
                    cursorDisplayed = false;
                    cursorMoved = false;
                    // The block is sent without the last row, and the last row is then rebuilt
                    // from reset state into a new block that starts at rows - 1. lastOffset points
                    // back at that row, because offset has already moved one row past it.
                    int lastOffset = offset - getHostColumns();
                    startRow = rows - 1;
                    lastRow = startRow;

                    for (int col = 0; col < columns; col++)
                    {
                        block.append(getScreenCharacter(fields, text, attributes, extendedAttributes, colors, lastOffset + col, col == 0, col == columns - 1, col < hostColumns));
                    }
                }
            }

            // pad the device rows beyond the host screen with blank lines
            if (configRows > hostRows)
            {
                char[] blankLine = new char[columns];

                if (lastColor != defaultColor)
                {
                    lastColor = defaultColor;
                    // A colour-change pair is inserted before the padding, so the blank lines use
                    // defaultColor rather than the last host colour.
                    block.append(new char[]{'\u00fb', lastColor});
                }

                Arrays.fill(blankLine, ' ');

                // This emits one blank line for each device row beyond the host screen. For
                // example, a 24-row host on a 30-row device gives 6 lines. Each line is added to
                // skipped, so padding does not count toward the size limit.
                for (int row = getHostRows() + 1; row <= configRows; row++)
                {
                    if (block.length() - skipped + 2 < 450)
                    {
                        block.append(blankLine);
                        skipped += columns;
                    }
                    else
                    {
                        session.writeText(0, startRow, block.toString(), 1, 0, 0, 3);
                        lastColor = 0x80;
                        lastBackgroundColor = 0x80;
                        cursorDisplayed = false;
                        cursorMoved = false;
                        block.setLength(0);
                        block.append(blankLine);
                        // After a flush, the next block starts on the row after the last host row
                        // written.
                        startRow = lastRow + 1;
                    }
                }
            }

            if (block.length() > 0)
            {
                // Cursor position and attributes go only on the final write, so the cursor is
                // placed once, after all earlier blocks.
                getCursorAttributes(cursorRow, cursorCol, ps.getShowCursor());
                session.writeText(0, startRow, block.toString(), 1, getCursorX(), getCursorRow(), getCursorAttr());
            }

            // For the SLADMIN user, input-field navigation, auto buttons and the pending SmartMenu
            // are skipped.
            if (session.hasUserId() && session.getUserId().equals("SLADMIN"))
                return;

            if (session.isFullScreen())
            {
                if (fieldNavigation)
                    processInputFields(1, getHostRows(), fields, text, getViewportRow(), getViewportColumn(), rows, columns, hostRows, hostColumns, ps.GetCursorPos());

                if (autoFlag)
                    processAutoButtons(1, getHostRows(), text, fields, getViewportRow(), getViewportColumn(), rows, columns, hostRows, hostColumns);

                if (showSmartMenuPending)
                {
                    // The SmartMenu request stays pending until a screen that has graphical
                    // buttons is sent.
                    if (guiButtons.size() > 0)
                    {
                        log.send_to_log("sendEntireScreenToDevice: Processing pending Show SmartMenu Host API");
                        session.processHostApi("29");
                        showSmartMenuPending = false;
                    }
                    else
                    {
                        log.send_to_log("sendEntireScreenToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
                    }
                }
            }
        } catch (Exception e)
        {
            log.system_out_write("TalteLor Exception in sendEntireScreenToDevice: " + e);
        }
    }

    private void sendReformattedLineToDevice(TCLPS ps, int tr, 
                                             ArrayList inputFields, char[] tpl,
                                             char[] attribute, char[] extendedAttribute, int rp2, int cursorPos)
    {
        ScreenRecognizer2.ScreenReformat.ScreenInputField sif;
        StringBuffer line = new StringBuffer();
        int dc, j, length, cursorOffset, sc;
        DeviceSession.ScreenField sf;
        String oldBuff, temp;


        try 
        {
            sc = config.getColumns();

            log.send_to_log("sendReformattedLineToDevice: running...");

            if (sessionTerminated)
            {
            	log.send_to_log("sendReformattedLineToDevice: Session has been terminated.");
            	return;
            }
            
            lastCursorHidden = false;
            lastColor = 0x80;
            lastBackgroundColor = 0x80;
            cursorDisplayed = false;
            cursorMoved = false;
            // tr is a 1-based row. dc is the linear index of that row's first cell, for example tr
            // = 3 with 20 columns gives 40.
            dc = (tr - 1) * sc;

            for (j = 0;j < sc;j++)
            {
                line.append(getReformattedScreenCharacter(ps, inputFields, tpl, attribute, extendedAttribute, dc + j));
            }
			
           	if (line.length() > 0)
           	{
           		getCursorAttributes(rp2, cursorPos, ps.getShowCursor());
           		session.writeText(0,tr-1,line.toString(),1,getCursorX(),getCursorRow(),getCursorAttr());
           	}

            if (reformattedScreen.getInputFields().size() > 0)
            {
                for (int k=0;k<reformattedScreen.getInputFields().size();k++)
                {
                	sif = (ScreenRecognizer2.ScreenReformat.ScreenInputField) reformattedScreen.getInputFields().get(k);
                	
                	if (sif == null)
                		continue;

                	if (sif.isZeroFill())
                	{
                        if ((sif.getStartPos() >= dc) && (sif.getStartPos() <= dc+sc))
                        {
                        	sf = findFieldAt(sif.getAlignment());
                        	
                    		if (sf != null)
                    		{
                    			cursorOffset = reformattedScreen.getCursorPos();
                    			length = sif.getLength();
                    				
								// The cursor offset is 1-based within the field, with the end
								// inclusive, and 0 means the cursor is outside the field. For
								// example, a field starting at 45 with the cursor at 47 gives 3.
								if ((cursorOffset >= sif.getStartPos()) && (cursorOffset <= sif.getStartPos() + length ))
                            		cursorOffset = cursorOffset - sif.getStartPos() + 1;
                            	else
                            		cursorOffset = 0;
                                	
                            	oldBuff = new String(reformattedScreen.getChars(), sif.getStartPos(), length);
                                	
                            	// blank the field in the reformatted screen
                            	for (int l=0;l<length;l++)
                                	reformattedScreen.setScreenChar(' ', sif.getStartPos() + l);
 
                            	// Every occurrence of the separator string is shown as a space in
                            	// the GUI field value.
                            	temp = oldBuff.replace(separator," ");
           	
                            	// The GUI field is sent only when its value or cursor offset has
                            	// changed.
                            	if ((sf.getCursorOffset() != cursorOffset) || !sf.getValue().equals(temp))
                            	{
                            		sf.setCursorOffset(cursorOffset);
                            		sf.setValue(temp);
                            		log.send_to_log("sendReformattedLineToDevice: Processing GUI Field Update.");
                            		session.sendGuiField(sf);
                            	}
                    		}
                        }
                	}
                }
            }

        } catch(Exception e)
        {
            log.system_out_write("TalteLor Exception in sendReformattedLineToDevice: " + e);
        }
    }

    
}
