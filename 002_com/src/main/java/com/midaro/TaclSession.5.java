package com.midaro;
import com.taltelor.TCL.TCLField;
import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.TCLSession;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import reformat.ReformattedScreen;

public final class TaclSession {

    private EspLinkDevice device;
    private DeviceSession session;
    private TalteLorLogger logger;
    private int pendingCount = 0;
    private SessionConfig settings;

    private TCLSession tclSession;
    private String deviceName2;
    private RecognitionProcessor psListener;
    private boolean deferred = false;
    private ArrayList regexGroups;
    private TCLPS tclPs;
    private long startTime = 0L;
    private int lineCount = 0;
    private int retryCount = 0;

    private int[] dbcsCodePages = {290, 930, 939, 933, 937, 935, 942, 949, 950, 948, 964, 1364, 1371, 1381, 1388, 1390, 1399};
    private boolean connecting = false;

    private Document buildScreenMapXml() {
        Document xmldoc = null;
        try {
            DocumentBuilderFactory dbf = null;
            DocumentBuilder builder = null;
            Element scrncells = null;
            Element mapelement = null;
            logger.send_to_log("processScreenMap() creating screen map XML Document.");
            int rowsize = psListener.getRowCount();
            int numrows = psListener.getRows();
            int screensize = rowsize * (numrows) + 1;
            dbf = DocumentBuilderFactory.newInstance();
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ex) {
            }
            builder = dbf.newDocumentBuilder();
            xmldoc = builder.newDocument();
            scrncells = xmldoc.createElement("screenmap");
            scrncells.setAttribute("host_emulation", settings.getEmulation());
            scrncells.setAttribute("host_rows", Integer.toString(numrows));
            scrncells.setAttribute("host_cols", Integer.toString(rowsize));

            char[] textArray = new char[screensize];
            tclPs.GetScreen(textArray, screensize, 1);

            char[] colorArray = new char[screensize];
            tclPs.GetScreen(colorArray, screensize, 2);

            char[] attributeArray = new char[screensize];
            char[] tempAttributes = new char[screensize];
            tclPs.GetScreen(tempAttributes, screensize, 32);

            char[] extraattrArray = new char[screensize];
            if (hasExtendedAttributes()) {
                tclPs.GetScreen(extraattrArray, screensize, 4);
            }

            Arrays.fill(attributeArray, (char) 240);
            for (int i = 0; i < tempAttributes.length; i++) {
                if (((byte) tempAttributes[i] & psListener.attrMaskD) == psListener.attrValueD) {
                    attributeArray[i] += 8;
                }

                if (((byte) tempAttributes[i] & psListener.attrMaskB) == psListener.attrValueB) {
                    attributeArray[i] += 4;
                }

                if (((byte) tempAttributes[i] & psListener.attrMaskC) == psListener.attrValueC) {
                    attributeArray[i]++;
                }
            }

            TCLFieldList tclFields = tclPs.GetFieldList();
            for (int x = 0; x < tclFields.GetFieldCount(); x++) {
                TCLField nextField = (TCLField) tclFields.get(x);
                if (nextField.isEntryField() && nextField.GetLength() > 0) {
                    if (nextField.GetStart() > 1) {
                        tempAttributes[nextField.GetStart() - 2] = '\u0000';
                        attributeArray[nextField.GetStart() - 2] = '\u00F0';
                    }
                }
            }

            for (int i = 0; i < tempAttributes.length; i++) {
                if (colorArray[i] == '\u0000') {
                    colorArray[i] = 'p';
                }

                if (((byte) tempAttributes[i] & psListener.attrMaskB) == psListener.attrValueB) {
                    // swap the color's high and low nibbles
                    char foo = colorArray[i];
                    colorArray[i] = (char) (((foo & 0x0f) * 16) + ((foo & 0xf0) / 16));
                }
            }

            StringBuffer layertext = new StringBuffer();
            for (int i = 0; i < numrows; i++) {
                int start = rowsize * i;
                StringBuffer rowbuffer = new StringBuffer();
                if (layertext.length() == 0) {
                    rowbuffer.append('"');
                }
                for (int j = 0; j < rowsize; j++) {
                    char scrnchar = textArray[start + j];
                    char buttonChar = textArray[start + j];
                    int charType = psListener.getCharacterType(extraattrArray, start + j);         // Allow checking for DBCS characters and their right side
                    if (charType == 1) {
                        rowbuffer.append("D");
                    } else if (charType == 2) {
                        rowbuffer.append("B");
                    } else if (charType == 3 || charType == 4) {
                        rowbuffer.append(" ");
                    } else if (buttonChar >= 249) {
                        rowbuffer.append("U");
                    } else {
                        rowbuffer.append(scrnchar);
                    }
                }
                layertext.append(rowbuffer);
            }
            layertext.append('"');
            mapelement = xmldoc.createElement("text_layer");
            mapelement.appendChild(xmldoc.createTextNode(layertext.toString()));
            scrncells.appendChild(mapelement);

            mapelement = xmldoc.createElement("color_layer");
            StringBuffer layercolor = new StringBuffer();
            for (int i = 0; i < colorArray.length; i++) {
                layercolor.append(StringUtil.right("00" + Integer.toHexString(colorArray[i]).toUpperCase(), 2));
            }

            mapelement.appendChild(xmldoc.createTextNode(layercolor.toString()));
            scrncells.appendChild(mapelement);

            mapelement = xmldoc.createElement("attribute_layer");
            StringBuffer layerattribute = new StringBuffer();
            for (int i = 0; i < attributeArray.length; i++) {
                layerattribute.append(StringUtil.right("00" + Integer.toHexString(attributeArray[i]).toUpperCase(), 2));
            }

            mapelement.appendChild(xmldoc.createTextNode(layerattribute.toString()));
            scrncells.appendChild(mapelement);

            Element fieldslist = xmldoc.createElement("input_fields");
            Element fieldelement;
            if (tclPs.GetFieldList().GetFieldCount() > 0) {
                for (int x = 0; x < tclFields.GetFieldCount(); x++) {
                    TCLField nextField = (TCLField) tclFields.get(x);
                    if (nextField.isEntryField()) {
                        fieldelement = xmldoc.createElement("field");
                        fieldelement.setAttribute("start_pos", Integer.toString(nextField.GetStart()));

                        fieldelement.setAttribute("end_pos", Integer.toString(nextField.GetEnd() - 1));
                        fieldslist.appendChild(fieldelement);
                    }
                }
            }

            scrncells.appendChild(fieldslist);
            xmldoc.appendChild(scrncells);
            
            
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in processScreenMap: " + e);
        }

        return xmldoc;
    }


    private String hexToChars(String hexString) {
        StringBuffer returnString = new StringBuffer(hexString.length() / 2);
        try {
            for (int i = 0; i < hexString.length(); i += 2) {
                returnString.append((char) Integer.parseInt(hexString.substring(i, i + 2), 16));
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in processScreenMapLayerConversion: " + e);
        }

        return returnString.toString();
    }


    public void processMnemonic(String mnemonic, String options) {
        if (mnemonic.equals("end") && this.connecting == true) {
            return;
        }

        // Run the Mnemonic
        EspUtility.processSessionApis(mnemonic, options, settings, logger, session, device, 1);
        if (mnemonic.equals("end")) {
            this.connecting = true;
        }
    }


    protected void runSmartTileAction(int action) {
        processSmartTileAction(action, 0, 0, false);
    }


    private void showSmartTile(int action, int tile) {
        processSmartTileAction(action, tile, 1, false);
    }

    private void processSmartTileAction(int action, int tile, int page, boolean saveold) {
        boolean showFlag = false;
        ArrayList elements = null;
        try {
            switch (action) {
                case 2:
                    if (this.lineCount > 0) {
                        tile = this.lineCount;
                        int maxpages = SmartTileLoader.getInstance().getPageCount(tile, logger);
                        if (this.retryCount == 0) {
                            this.retryCount = 1;
                        } else if (this.retryCount < maxpages) {
                            this.retryCount++;
                        } else {
                            this.retryCount = 1;
                        }

                        page = this.retryCount;
                        showFlag = true;
                    }
                    break;
                case 3:
                    if (this.lineCount > 0) {
                        tile = this.lineCount;
                        int maxpages = SmartTileLoader.getInstance().getPageCount(tile, logger);
                        if (this.retryCount == 0) {
                            this.retryCount = maxpages;
                        } else if (this.retryCount > 1) {
                            this.retryCount--;
                        } else {
                            this.retryCount = maxpages;
                        }

                        page = this.retryCount;
                        showFlag = true;
                    }



                    break;
                case 4:
                    if (this.lineCount > 0) {
                        tile = this.lineCount;
                        int maxpages = SmartTileLoader.getInstance().getPageCount(tile, logger);
                        if (this.retryCount == 0) {
                            this.retryCount = 1;
                            page = this.retryCount;
                            showFlag = true;
                        } else if (this.retryCount < maxpages) {
                            this.retryCount++;
                            page = this.retryCount;
                            showFlag = true;
                        } else {
                            this.retryCount = 0;
                            session.sendStatus("31");
                        }
                    }
                    break;
                case 5:
                    if (this.retryCount == 0) {
                        this.retryCount = 1;
                    }

                    if (session.getClientVersion() >= 6008) {
                        session.showSmartTile(this.lineCount, this.retryCount, saveold);
                    } else {
                        elements = SmartTileLoader.getInstance().getElements(this.lineCount, this.retryCount, session.getDisplayWidth(), session.getDisplayHeight(), logger);
                        if (elements != null) {
                            session.showSmartTileElements(elements);
                        }
                    }
            }

            if (action == 1 || showFlag) {
                boolean updatecount = page > 0;
                if (page == 0) {
                    page = 1;
                }

                if (session.getClientVersion() >= 6008) {
                    session.showSmartTile(tile, page, saveold);
                    this.lineCount = tile;
                    this.retryCount = page;
                } else {
                    elements = SmartTileLoader.getInstance().getElements(tile, page, session.getDisplayWidth(), session.getDisplayHeight(), logger);
                    if (elements != null) {
                        this.lineCount = tile;
                        this.retryCount = page;
                        session.showSmartTileElements(elements);
                        if (updatecount) {
                            session.sendStatus("30");
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in processSmartTileAction: " + e);
        }

    }

    protected void processSmartTileRequest3(int line, int retryindex) {
        ArrayList tileElements = null;

        try {
            tileElements = SmartTileLoader.getInstance().getElements(line, retryindex, session.getDisplayWidth(), session.getDisplayHeight(), logger);
            if (tileElements != null) {
                this.lineCount = line;
                this.retryCount = retryindex;
                session.showSmartTileElements(tileElements);
                session.sendStatus("30");
            } else {
                logger.send_to_log("processSmartTileRequest() did not find tileID " + line + ", tilePage " + retryindex);
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor Session Exception in processSmartTileRequest: " + e);
        }

    }



    protected void processSmartTileShowID3(String orgMnemonic, boolean saveold) {
        logger.send_to_log("processSmartTileShowID() is processing this mnemonic: " + orgMnemonic);

        try {
            String mnemonic = orgMnemonic.replace("tile_refresh", "tile_show");
            String parmString = mnemonic.substring(11, mnemonic.length() - 1);

            if (parmString.contains(",")) {
                String[] parms = parmString.split(",");
                if (parms.length == 2) {
                    try {
                        int row = this.lineCount;
                        if (!parms[0].equals("")) {
                            row = Integer.parseInt(parms[0].trim());
                        }
                        int tilePage = Integer.parseInt(parms[1].trim());
                        if (row > 0) {
                            processSmartTileAction(1, row, tilePage, saveold);
                            logger.send_to_log("processSmartTileShowID() has processed a [tile_show " + row + "," + tilePage + "] mnemonic.");
                        } else {
                            logger.send_to_log("processSmartTileShowID() has found ID = 0 in the [tile_show id,page] mnemonic: " + mnemonic);
                        }
                    } catch (Exception e) {
                        logger.send_to_log("processSmartTileShowID() has found a number format error in the [tile_show id,page] mnemonic: " + mnemonic);
                    }
                } else {
                    logger.send_to_log("processSmartTileShowID() has found a syntax error in the [tile_show id,page] mnemonic: " + mnemonic);
                }

            } else {
                try {
                    int row = Integer.parseInt(parmString);
                    if (row > 0) {
                        showSmartTile(1, row);
                        logger.send_to_log("processSmartTileShowID() has processed a [tile_show " + row + "] mnemonic.");
                    } else {
                        logger.send_to_log("processSmartTileShowID() has found ID = 0 in the [tile_show id] mnemonic: " + mnemonic);
                    }
                } catch (Exception e) {
                    logger.send_to_log("processSmartTileShowID() has found a number format error in the [tile_show id] mnemonic: " + mnemonic);
                }

            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in processSmartTileShowID: " + e);
        }

    }

    private boolean runPendingScript() {
        if (session.isScriptDisabled()) {
            return false;
        } else {
            boolean isScripted = false;
            String script = settings.getTessScript();
            if (script != null && script.length() > 0) {
                this.parseScript3(script);
                isScripted = true;
            }
            return isScripted;
        }
    }

    private void parseScript3(String orgscript) {
        String sendingScript;
        int delay = -1;
        int pause = 0;
        String script = orgscript;

        try {
            script = EspUtility.processSubstitutions(script, session.getDeviceName().trim(), session.getDeviceAddress(),
                    session.getUserName(), session.getSessionName(), session.getHostName(), session.getHostPort(), logger, this.regexGroups);
            script = session.expandVariables(script);
            logger.send_to_log("parseScript() is processing TESS script '" + script + "'");

            do {
                delay = script.indexOf("delay]");
                if (delay >= 1) {
                    sendingScript = StringUtil.left(script, delay);
                    if (sendingScript.length() >= 1) {
                        if (sendingScript.endsWith("[")) {
                            pause = 100;
                            sendingScript = StringUtil.left(script, delay - 1);
                        } else {
                            if (sendingScript.endsWith("[long_")) {
                                pause = 1000;
                                sendingScript = StringUtil.left(script, delay - 6);
                            }
                        }
                    }

                    script = StringUtil.right(script, script.length() - delay - 6);
                    if (sendingScript.length() > 0) {
                        logger.send_to_log("parseScript() is sending TESS script segment '" + sendingScript + "' to host.");
                        tclPs.sendKeys(sendingScript);
                        session.waitForHost(1);
                    }

                    logger.send_to_log("parseScript() is waiting " + pause + " milliseconds");

                    try {
                        Thread.sleep(pause);
                    } catch (Exception ex) {
                    }

                    session.waitForHost(1);
                }
            } while (delay >= 1);

            if (script.length() > 0) {
                logger.send_to_log("parseScript() is sending TESS script '" + script + "' to host.");
                tclPs.sendKeys(script);
                session.waitForHost(1);
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in parseScript(): " + e);
            logger.alert_write("warning", "Parse Script Error", "Probable syntax error in Script for Host TESS '" + script + "'");
        }


    }

    protected String parseVoiceScript3(String orgscript, boolean usetess) {
        String script = orgscript;
        int sRow = 0;
        int sCol = 0;
        int cursorRow = 0;
        int cursorCol = 0;
        String cursorPrefix = "";

        try {
            logger.send_to_log("parseVoiceScript() is processing script '" + script + "'");
            int ndx = -1;
            boolean sentIt = false;
            boolean dopause = false;
            
            do {
                sentIt = false;
                if (script.startsWith("[defer_recognition]")) {                    
                    logger.send_to_log("parseVoiceScript() is deferring recognition to next PS Event.");
                    this.psListener.setDoFlag(true);
                    return script;
                }                

                ndx = -1;
                ndx = script.indexOf("[delay]", ndx);
                if (ndx >= 0) {
                    sentIt = true;
                    cursorPrefix = StringUtil.left(script, ndx);
                    script = StringUtil.right(script, script.length() - ndx - 7);
                    if (cursorPrefix.length() > 0) {
                        logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to host.");
                        tclPs.sendKeys(cursorPrefix);
                    }

                    logger.send_to_log("parseVoiceScript() is waiting 100 milliseconds.");

                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }
                }

                ndx = -1;
                if (!sentIt) {
                    ndx = script.indexOf("[inputloc ", ndx);
                    if (ndx >= 0) {
                        sentIt = true;                        
                        cursorPrefix = StringUtil.left(script, ndx);
                        if (cursorPrefix.length() > 0) {
                            if (sRow == 0) {
                                logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to host.");
                                tclPs.sendKeys(cursorPrefix);
                            } else {
                                logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to Row " + sRow + ", Column " + sCol);
                                tclPs.sendKeys(cursorPrefix, sRow, sCol);
                            }
                            if( usetess )
                                session.waitForHost(1);
                            dopause = true;
                        }
                        sRow = 0;
                        sCol = 0;
                        script = StringUtil.right(script, script.length() - ndx - 10);
                        ndx = script.indexOf(44);
                        if (ndx >= 1) {
                            sRow = Integer.parseInt(StringUtil.left(script, ndx).trim());
                            int endNdx = script.indexOf(93);
                            if (endNdx >= 1) {
                                sCol = Integer.parseInt(StringUtil.mid(script, ndx + 1, endNdx - ndx - 1).trim());
                                script = StringUtil.right(script, script.length() - endNdx - 1);
                            }
                        }

                        if (sRow >= 1 && sRow <= this.psListener.getRows() && sCol >= 1 && sCol <= this.psListener.getRowCount()) {
                            logger.send_to_log("parseVoiceScript() will send next input to row " + sRow + ", column  " + sCol);
                            script = "[cursor " + sRow + "," + sCol + "]" + script;
                        } else {
                            logger.send_to_log("parseVoiceScript() INVALID next input row " + sRow + ", column  " + sCol + " is ignored");
                            sRow = 0;
                            sCol = 0;
                        }                        
                    }
                }

                ndx = -1;
                if (!sentIt) {
                    ndx = script.indexOf("[reset_host_cursor]", ndx);
                    if (ndx >= 0) {
                        sentIt = true;
                        cursorPrefix = StringUtil.left(script, ndx);
                        script = StringUtil.right(script, script.length() - ndx - 19);
                        ReformattedScreen.CursorPosition pos = this.psListener.getActiveRecognition();
                        if (pos != null) {
                            int row = pos.getRow();
                            int col = pos.getColumn();
                            logger.send_to_log("parseVoiceScript() is resetting host cursor to position to Row " + row + ", Column " + col);
                            script = cursorPrefix + "[cursor " + row + "," + col + "]" + script;
                        } else {
                            logger.send_to_log("parseVoiceScript() is ignoring [reset_host_cursor] for non-reformatted screen/field.");
                            script = cursorPrefix + script;
                        }
                    }
                }

                ndx = -1;
                if (!sentIt) {
                    ndx = script.indexOf("[cursor ", ndx);
                    if (ndx >= 0) {
                        sentIt = true;
                        cursorRow = 0;
                        cursorCol = 0;
                        cursorPrefix = StringUtil.left(script, ndx);
                        if (cursorPrefix.length() > 0) {
                            if (sRow == 0) {
                                logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to host.");
                                tclPs.sendKeys(cursorPrefix);
                            } else {
                                logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to Row " + sRow + ", Column " + sCol);
                                tclPs.sendKeys(cursorPrefix, sRow, sCol);
                                sRow = 0;
                                sCol = 0;
                            }                              
                            if( usetess )
                                session.waitForHost(1);
                            dopause = true;
                        }
                        script = StringUtil.right(script, script.length() - ndx - 8);
                        ndx = script.indexOf(44);
                        if (ndx >= 1) {
                            cursorRow = Integer.parseInt(StringUtil.left(script, ndx).trim());
                            int endNdx = script.indexOf(93);
                            if (endNdx >= 1) {
                                cursorCol = Integer.parseInt(StringUtil.mid(script, ndx + 1, endNdx - ndx - 1).trim());
                                script = StringUtil.right(script, script.length() - endNdx - 1);
                            }
                        }

                        if (cursorRow >= 1 && cursorRow <= this.psListener.getRows() && cursorCol >= 1 && cursorCol <= this.psListener.getRowCount()) {
                            logger.send_to_log("parseVoiceScript() is moving cursor to Row " + cursorRow + ", Column  " + cursorCol);
                            this.session.setCursorColumn(cursorCol);
                            this.session.setCursorRow(cursorRow);
                            this.psListener.mouseMove(tclPs, false);
                            logger.send_to_log("parseVoiceScript() is waiting 100ms.");
                            pause(100L);
                        } else {
                            logger.send_to_log("parseVoiceScript() INVALID cursor row " + cursorRow + ", column  " + cursorCol + " is ignored");
                        }
                    }
                }
            } while (sentIt);

            if (!script.endsWith("[force_recognition]") && !script.endsWith("[force_reformat]")) {
                if (sRow > 0 && script.length() > 0) {
                    logger.send_to_log("parseVoiceScript() is sending remaining script '" + script + "' to Row " + sRow + ", Column " + sCol);
                    tclPs.sendKeys(script, sRow, sCol);
                    script = "";
                }
            } else {
                boolean isTextPattern = false;
                ndx = script.indexOf("[force_recognition]");
                if (ndx >= 0) {
                    logger.send_to_log("parseVoiceScript() is processing a [force_recognition]");
                    cursorPrefix = StringUtil.left(script, ndx);
                } else {
                    logger.send_to_log("parseVoiceScript() is processing a [force_reformat]");
                    ndx = script.indexOf("[force_reformat]");
                    isTextPattern = true;
                    cursorPrefix = StringUtil.left(script, ndx);
                }
                script = "";
                if (cursorPrefix.length() > 0) {
                    logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to host before the force.");
                    tclPs.sendKeys(cursorPrefix);                    
                    dopause = true;
                }
                    
                if (dopause) {
                    logger.send_to_log("parseVoiceScript() is waiting 100ms. for previous script to settle.");
                    pause(100L);
                    dopause = false;
                }                                
                
                logger.send_to_log("parseVoiceScript() is forcing screen recognition and ending.");
                this.psListener.processForcedRecognition(isTextPattern);
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in parseVoiceScript(): " + e);
        } finally {
            return script;
        }
    }

  
    

}
