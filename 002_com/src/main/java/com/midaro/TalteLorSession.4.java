package com.midaro;
import com.ibm.eNetwork.ECL.ECLField;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLInputFieldAttribute;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class TalteLorSession {

	// variables	
	private SessionConnection connection;
	private DeviceScreen screen;
	private SessionConfig settings;
	private SessionWorker worker;
	private ECLPS presentationSpace;
	private ScreenController controller;
	private ECLSession eclSession;
	private String statusText = "";
	private String messageText = "";
	private TalteLorLogger logger;
	/**
	 * processSmartTileAction stores the tile ID last shown here, and the paging actions page
	 * within that tile. 0 or less means the paging actions do nothing.
	 */
	private int retryCount = 0;
	/**
	 * The page of the current tile, where 0 means no page is shown yet.
	 */
	private int currentTilePage = 0;
	private boolean byteMode = false;
	private String commandBuffer = "";

	
	/**
	 * processScreenMapAdmin(): creates a screen map xml file of the
	 *   current screen in the 'files' folder.
	 */	
	protected void processScreenMapAdmin() {
		Document doc;
		
		try {
	        
			logger.send_to_log("processScreenMapAdmin() creating screen map XML file.");
			// This name must match userScreenMapFile in processScreenMapPushButton, which reads
			// and then deletes this file.
			String screenMapFile = "files" + File.separator
					+ "TalteLorScreenMap." + this.screen.getScreenId() + ".xml";

			// build a screen map xml document
			doc = processScreenMap();

			// write the xml document
			if (doc != null) {
				// create a FileWriter
	            try {
					FileWriter fw = new FileWriter(screenMapFile);
					// The file is written as US-ASCII and read back as UTF-8 by
					// processScreenMapPushButton. ASCII bytes read the same under both encodings.
					OutputFormat format = new OutputFormat("XML", "US-ASCII", false);
					format.setIndenting(true);
					// processScreenMapPushButton finds the layer lines by a four-space prefix, so
					// changing the indent breaks that copy.
					format.setIndent(4);
					format.setLineSeparator("\r\n");
					format.setLineWidth(2048);
					XMLSerializer serializer = new XMLSerializer(fw, format);
			        serializer.serialize(doc);
			        fw.close();
			        logger.send_to_log("processScreenMapAdmin() screen map XML file has been created.");
				} catch (IOException e) {
					logger.system_out_write("processScreenMapAdmin() XML serialization error: " + e);
					e.printStackTrace();
				}
	        }
			
		}  catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processScreenMapAdmin: " + e);
		}
	}
	
	
	/**
	 * processScreenMapPushButton(): adds a screen map of the current
	 *   screen to the 'screenmaps.xml' file and keeps the previous
	 *   'screenmaps.xml' as a time stamped copy.
	 */	
		private void processScreenMapPushButton() {

			try {
				logger.send_to_log("processScreenMapPushButton() updating 'screenmaps.xml' file.");
				
		    File screenMapFile = new File("config" + File.separator + "screenmaps.xml");
		    
		  	// ##-- if the 'screenmaps.xml' file does not exist, 
		  	// ##--   create the file with its base structure
		    if(!screenMapFile.exists()) {
		    	logger.system_out_write("processScreenMapPushButton() is creating 'screenmaps.xml' for the first time.");
		    	screenMapFile.createNewFile();
		    	FileOutputStream fos = new FileOutputStream(screenMapFile);
		    	Writer output = new OutputStreamWriter(fos, "UTF-8");
		    	output.write("<screen_maps/>");
		    	output.flush();
		    	output.close();
		    }		    
		    
		    // ##-- create the screen map xml for this session
		    this.processScreenMapAdmin();
		    
		  // ##-- construct input/output file names
		    String userScreenMapFile = "files" + File.separator
					+ "TalteLorScreenMap." + this.screen.getScreenId() + ".xml";
				String screenMapsFile = "config" + File.separator + "screenmaps.xml";
				String updatedScreenMapsFile = "config" + File.separator + "screenmaps_backup.xml";
				String newLine = "\r\n";
				String currSysDateTimeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new java.util.Date());
				
		  // ##-- open the input/output files
				// **open the ORIGINAL 'screenmaps.xml' for input
				Scanner screenMapsFileInput = new Scanner(
						new FileInputStream(screenMapsFile), "UTF-8");
		        // **open the screen map xml of this session for input
		    Scanner userScreenMapFileInput = new Scanner(
		    		new FileInputStream(userScreenMapFile), "UTF-8");
				// **create or overwrite the '*_backup.xml' screenmap file for output
				FileOutputStream fos = new FileOutputStream(updatedScreenMapsFile);
				Writer outputFile = new OutputStreamWriter(fos, "UTF-8");
				try {
		  // ##-- scan the original 'screenmaps.xml' file for its closing tag
					while (screenMapsFileInput.hasNextLine()) {
						String currLine = screenMapsFileInput.nextLine();
						
						// Only the exact self-closed form written on first creation matches here,
						// with no leading whitespace. It is split into an opening tag, and the
						// line is then treated as the closing tag so the first map lands between
						// the two.
						if(currLine.equals("<screen_maps/>")) { // first entry (no screen_maps)
							outputFile.write("<screen_maps>" + newLine);
							currLine = "</screen_maps>";
						}
						
						// insert the new screen map in front of the closing tag
						if(currLine.equals("</screen_maps>")) {
							// ##-- copy the new screen map to the '*_backup.xml' file
							while(userScreenMapFileInput.hasNextLine()) {
								String line = userScreenMapFileInput.nextLine();
		        
		        // ##-- skip the xml declaration
		              if(line.startsWith("<?xml")) continue;
		        
		        // ##-- color layer conversion
		              if(line.startsWith("    <color_layer>")) {
		              	// The prefix "    <color_layer>" is 17 characters and "</color_layer>" is
		              	// 14, so this keeps only the hex digits between the tags. This only works
		              	// because the serializer's indent of 4 puts each layer on its own line
		              	// with four leading spaces.
		              	line = line.substring(17, line.length() - 14);
		        			String line2 = hexToChars(line);
		        			line = "    <color_layer>" + line2 + "</color_layer>";
		        		}

		        		// ##-- attribute layer conversion
						    else if(line.startsWith("    <attribute_layer>")) {
		          		// The prefix "    <attribute_layer>" is 21 characters and
		          		// "</attribute_layer>" is 18. Stripping both leaves the hex digits alone
		          		// for hexToChars.
		          		line = line.substring(21, line.length() - 18);
		          		String line2 = hexToChars(line);
		          		line = "    <attribute_layer>" + line2 + "</attribute_layer>";
		          	}
		        
		        // ##--  write the line to the '*_backup.xml' file
		              outputFile.write(line + newLine);
		        
		        // ##-- write the name of the screen map
		              if(line.startsWith("<screenmap ")) {
		              	// The name is written as a text line directly after the opening
		              	// "<screenmap " line, so it becomes text content of that element. Like the
		              	// backup file name, it uses the single time stamp taken above.
		              	outputFile.write("PushButtonScreenMap_" + this.screen.getScreenId() + "_" + currSysDateTimeStamp + newLine);
		              }
		        
		        	}
		        
		        // ##-- copy the closing tag onto the '*_backup.xml' file
						outputFile.write(currLine + newLine);
					}
				}
			}
			
			// no matter what happens, close all files and swap them
				finally {
					screenMapsFileInput.close();
					userScreenMapFileInput.close();
					outputFile.close();
					String fileName = screenMapsFile;
					// Dropping the last 3 characters removes "xml" but keeps the dot, so
					// "config/screenmaps.xml" becomes "config/screenmaps.<yyyyMMddHHmmss>.xml".
					String newExtension = StringTools.left(fileName, fileName.length() - 3) + currSysDateTimeStamp + ".xml";
					// keep the original 'screenmaps.xml' under a time stamped name
					File oldName = new File(fileName);
					File newName = new File(newExtension);
					// The original has to be moved away before the backup can take the name
					// 'screenmaps.xml'. Swapping these two renames would leave both files where
					// they were.
					oldName.renameTo(newName);
					newName = new File(updatedScreenMapsFile);
					newName.renameTo(oldName);					
					oldName = new File(userScreenMapFile);
					oldName.delete();
				}
			} catch (Exception e) {
				logger.system_out_write("TalteLor Session Exception in processScreenMapPushButton: " + e);
			}
		}
	
	
	/**
	 * processScreenMap(): creates an xml screen map document of the
	 *   current screen with text, color, attribute and input field layers.
	 */	
	private Document processScreenMap() {
		Document doc = null;
		Element root = null;
		Element textLayer = null;
		Element colorLayer = null;
		Element attributeLayer = null;				
		Element inputFields = null;
		Element field = null;
		Vector<?> fV;
		ECLFieldList flist;
		ECLField fieldToShow;
		ECLInputFieldAttribute curECLInputFieldAttribute;

		try {
			logger.send_to_log("processScreenMap() creating screen map XML Document.");
			int columns = this.controller.getCols();
			int rows = this.controller.getEmulationType();
			// The buffers hold one extra position, so 24x80 gives 1921 entries. The color and
			// attribute layers cover every entry, which gives 3842 hex digits each for 24x80.
			int ecl_size = rows * columns + 1;
			
			// create an xml document cleanly
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			try {
				fact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
			}
			DocumentBuilder db = fact.newDocumentBuilder();
			doc = db.newDocument();

			// create xml root element with root attributes
			root = doc.createElement("screenmap");
			root.setAttribute("host_emulation", this.settings.getEmulation());
			root.setAttribute("host_rows", Integer.toString(rows));
			root.setAttribute("host_cols", Integer.toString(columns));

			// get the current char set
			char[] currentScreenChars = new char[ecl_size];
			this.presentationSpace.GetScreen(currentScreenChars, ecl_size, 1);

			// get the current color set
			char[] currentScreenColorChars = new char[ecl_size];
			if ((this.settings.getEmulation().startsWith("VT"))) {
				this.presentationSpace.GetScreen(currentScreenColorChars, ecl_size, 512);
			} else {
				this.presentationSpace.GetScreen(currentScreenColorChars, ecl_size, 2);
			}

			// get the current attribute set
			char[] currentScreenAttributeChars = new char[ecl_size];
			char[] currentScreenAttrChars = new char[ecl_size];
			this.presentationSpace.GetScreen(currentScreenAttrChars, ecl_size, 32);

			// get the current field set
			char[] currentATTRSET = new char[ecl_size];
			// When not locked, this array stays all '\0' for classifyChar.
			if (this.isLocked()) this.presentationSpace.GetScreen(currentATTRSET, ecl_size, 4);

			// default screenATTRSET to preset value 240
			Arrays.fill(currentScreenAttributeChars, '\u00f0');

			// loop through the screenATTR character array and modify
			for (int j = 0; j < currentScreenAttrChars.length; j++) {
				// The cast keeps only the low 8 bits of each attribute character before masking.
				if (((byte) currentScreenAttrChars[j] & this.controller.attrMask2) == this.controller.attrValue) {
					currentScreenAttributeChars[j] += 8;
				}
				if (((byte) currentScreenAttrChars[j] & this.controller.altAttrMask) == this.controller.altAttrValue) {
					currentScreenAttributeChars[j] += 4;
				}
				if (((byte) currentScreenAttrChars[j] & this.controller.columns) == this.controller.viewCols) {
					currentScreenAttributeChars[j] += 1;
				}
			}
			
			// if 5250 or 3270 emulation from this device's session configuration settings
			if (this.settings.getEmulation().startsWith("5250") || this.settings.getEmulation().startsWith("3270")) {
				// clear the attribute position in front of each field
				ECLFieldList list = this.presentationSpace.GetFieldList();
				for (int i = 0; i < list.GetFieldCount(); i++) {
					ECLField fieldToHide = (ECLField) list.get(i);
					// GetStart() is 1-based, so GetStart() - 2 is the 0-based index just before
					// the field. A field starting at 81 clears index 79. The > 1 check keeps the
					// index from becoming -1.
					if(fieldToHide.GetLength() > 0 && fieldToHide.GetStart() > 1) {
						// This runs before the color loop, so a cleared attribute position is
						// never color-inverted.
						currentScreenAttrChars[fieldToHide.GetStart() - 2] = 0;
						currentScreenAttributeChars[fieldToHide.GetStart() - 2] = '\u00f0';
					}
				}
			}

			// perform color conversion based on this device's session configuration settings
			for (int j = 0; j < currentScreenAttrChars.length; j++) {
				// VT emulation color bytes
				if ((this.settings.getEmulation().startsWith("VT"))) {
					currentScreenColorChars[j] = controller.convertVTColor(currentScreenColorChars[j]);
				} else {
					// 5250 and 3270 colors bytes
					currentScreenColorChars[j] = (char)(currentScreenColorChars[j] & 0x77);
				}
				// inversion of color bits
				if (((byte) currentScreenAttrChars[j] & this.controller.altAttrMask) == this.controller.altAttrValue) {
					char dummy = currentScreenColorChars[j];
					// This swaps the two nibbles, so 0x27 becomes 0x72.
					currentScreenColorChars[j] = (char) (((dummy & 0x0F) * 16) + ((dummy & 0xF0) / 16));
				}
			}

			// start textLayer processing
			StringBuffer mapBuffer = new StringBuffer();
			// Process mapping data for every row
			for (int rowNum = 0; rowNum < rows; rowNum++) { // for each row
				int rowstart = columns * rowNum;
				StringBuffer mapbuffer2 = new StringBuffer();
				// The opening quote is added only before the first row and the closing quote after
				// the last. The text layer is therefore one quoted string of rows*cols characters
				// with no line breaks, for example 1920 characters for 24x80.
				if(mapBuffer.length() == 0)  mapbuffer2.append('"');
				// process every char in this row
				for (int colCount = 0; colCount < columns; colCount++) {	
					char c1 = currentScreenChars[rowstart + colCount];
					char c2 = currentScreenChars[rowstart + colCount];
					// apply filters
					int mapCharValue = controller.classifyChar(currentATTRSET, rowstart + colCount);
					// The checks apply in this order: classifyChar codes 1, 2, then 3 or 4, then
					// characters of 249 and above. Only a position matching none of these keeps
					// its own character.
					if (mapCharValue == 1) {
						mapbuffer2.append("D");
					}
					else if ( mapCharValue == 2) {
						mapbuffer2.append("B");
					}					
					else if ((mapCharValue == 3) || (mapCharValue == 4)) {
						mapbuffer2.append(" ");
					}
					else if (c2 >= 249) {
						mapbuffer2.append("U");
					}
					else {
						mapbuffer2.append(c1);
					}
				}
				mapBuffer.append(mapbuffer2);
			}
			// write out the text layer map
			mapBuffer.append('"');
			textLayer = doc.createElement("text_layer");
			textLayer.appendChild(doc.createTextNode(mapBuffer.toString()));
			root.appendChild(textLayer);
			
			// write out the color layer map
			colorLayer = doc.createElement("color_layer");
			StringBuffer colorBuffer = new StringBuffer();
			for (int j = 0; j < currentScreenColorChars.length; j++) {
				// Each value becomes two hex digits so that hexToChars can read the layer back in
				// pairs.
				colorBuffer.append(StringTools.right("00" + Integer.toHexString(currentScreenColorChars[j]).toUpperCase(), 2));
			}
			colorLayer.appendChild(doc.createTextNode(colorBuffer.toString()));
			root.appendChild(colorLayer);

			// write out the attribute layer map
			attributeLayer = doc.createElement("attribute_layer");
			StringBuffer attributeBuffer = new StringBuffer();
			for (int j = 0; j < currentScreenAttributeChars.length; j++) {
				attributeBuffer.append(StringTools.right("00" + Integer.toHexString(currentScreenAttributeChars[j]).toUpperCase(), 2));
			}
			attributeLayer.appendChild(doc.createTextNode(attributeBuffer.toString()));
			root.appendChild(attributeLayer);

			// write out the 5250 emulation field locations in the screen map
			if (this.settings.getEmulation().startsWith("5250")) {
				inputFields = doc.createElement("input_fields");
				fV = presentationSpace.GetECLInputFields();
				for (int i = 0; i < fV.size(); i++) {
					curECLInputFieldAttribute = (ECLInputFieldAttribute) fV.get(i);
					if (!curECLInputFieldAttribute.isENPTUIField()) {
						//produce the component
						field = doc.createElement("field");
						field.setAttribute("start_pos", Integer.toString(curECLInputFieldAttribute.getStartPos()));
						field.setAttribute("end_pos", Integer.toString(curECLInputFieldAttribute.getEndPos()));
						inputFields.appendChild(field);
					}
				}
				root.appendChild(inputFields);
			}
			// write out the 3270 emulation field locations in the screen map
			else if (this.settings.getEmulation().startsWith("3270")) {
				inputFields = doc.createElement("input_fields");
				flist = this.presentationSpace.GetFieldList(16);
				if (flist.GetFieldCount() > 0) {
					fieldToShow = flist.GetFirstField(8192);
					while (fieldToShow != null) {
						//produce the component
						field = doc.createElement("field");
						// GetStart() and GetEnd() are 1-based, as the start-2 indexing above
						// relies on. Subtracting 1 writes 0-based positions.
						field.setAttribute("start_pos", Integer.toString(fieldToShow.GetStart() - 1));
						field.setAttribute("end_pos", Integer.toString(fieldToShow.GetEnd() - 1));
						inputFields.appendChild(field);
						fieldToShow = flist.GetNextField(fieldToShow, 8192);
					}
				}
				root.appendChild(inputFields);
			}
			// If an exception occurs after the document is created, the caller still receives a
			// document, but without this root. doc is null only if creation itself failed.
			doc.appendChild(root);
			
		}  catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processScreenMap: " + e);
		}
		// return our document
		return doc;
	}
	
	
	// ##### FROM HEXADECIMAL VALUES TO CHARACTER ENCODED BYTES #####	
	/**
	 * hexToChars(): converts a string of two digit hexadecimal values
	 *   into a string with one character per value.
	 */	
	private String hexToChars(String hexString) {
		StringBuffer byteToString = new StringBuffer(hexString.length() / 2);
		try {
			for (int i = 0; i < hexString.length(); i += 2) {
				int x = Integer.parseInt(hexString.substring(i, i + 2), 16);
				byteToString.append((char) x);
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processScreenMapLayerConversion: " + e);
		}
		return byteToString.toString();
	}
	
	
	/**
	 * Inner Thread implementation which connects the session and waits
	 * until it is ready or no longer started.
	 */
	private class StartupThread extends Thread {
		private boolean started = false;
		private boolean stopRequested = false;

		/**
		 * Create a new StartupThread.
		 */
		public StartupThread() {
			super("TalteLor Session Startup");
		}

		/**
		 * The main work of the StartupThread class. Uses a sleep loop so that the
		 * thread can change state reasonably rapidly.
		 */
		@Override
		public void run() {
			logger.send_to_log("TalteLorSessionStartup() running...");
			// This is set before connect(), so isStarted() is already true while connect() is
			// still running.
			started = true;
			eclSession.connect();
			logger.send_to_log("TalteLorSessionStartup() connect() has completed, "
					+ "waiting for ready or not started...");
			do {
				try {
					// An interrupt is ignored, and polling continues every 20 ms.
					Thread.sleep(20);
				} catch (Exception e) {
					;
				}
			} while (!stopRequested
					&& (!eclSession.IsCommReady() && eclSession.IsCommStarted()));
			logger.send_to_log("TalteLorSessionStartup() complete. "
					+ "Started=" + eclSession.IsCommStarted() + ", Ready=" +
					eclSession.IsCommReady());
			started = false;
		}

		/**
		 * Accessor for the started instance variable.
		 * 
		 * @return true if the startup is running.
		 */
		public boolean isStarted() {
			return started;
		}

		/**
		 * Requests a controlled stop to the thread operation.
		 */
		public void requestStop() {
			stopRequested = true;
		}
	}
	
	/**
	 * translate()
	 * 
	 * Passes a session command on to the session API processing.
	 * Once the "end" command has been processed, further "end"
	 * commands are ignored.
	 * 
	 * @param command the session command.
	 */	
	public void translate(String command, String commandIF0501) {
		
		// After the first "end", byteMode is true, and any further "end" returns here. Other
		// commands are still passed on.
		if (command.equals("end") && byteMode) return;
		
		EspUtility.processSessionApis(command, commandIF0501, this.settings, this.logger , this.screen, this.connection, 0);

		// the on-going interactive session with host has been ended
		if (command.equals("end")) {			
    		this.byteMode = true;
    	}
	}
   
	
	/**
	 * Performs a smart tile action (such as paging) on the current tile.
	 */	
	protected void performTileAction(int action) {

		processSmartTileAction(action, 0, 0, false);
		
	}
	
	
	
	/**
	 * Display the first page of the tile with the tileID passed to the method.
	 */	
	private void showTile(int action, int tileId) {
		processSmartTileAction(action, tileId, 1, false);
	}
	
	
	private void processSmartTileAction(int smartTileAction, int tileID, int tilePage, boolean isURL) {
        
		ArrayList elements = null;
		
		try {

			switch (smartTileAction) {
			
			case 5: // showTile: forceReload
				// A reload with no page shown yet loads page 1.
				if (this.currentTilePage == 0) {
					this.currentTilePage = 1;
				}
				if (this.screen.getVersion() >= 6008) {
					this.screen.sendTile(this.retryCount, this.currentTilePage, isURL);
				} else {
					elements = SmartTileLoader.getInstance().getElements(this.retryCount, this.currentTilePage, this.screen.getReadyState(), this.screen.getActiveCount(), logger);
					if (elements != null) {
						this.screen.showTiles(elements);
					}
				}
				return;
				
			case 2: // tilePageNext
				if(this.retryCount > 0) {
					tileID = this.retryCount;
					int totalPages = SmartTileLoader.getInstance().getPageCount(tileID, logger);
					if (this.currentTilePage == 0) {
						this.currentTilePage = 1;
					}
					else if(this.currentTilePage < totalPages) {
						this.currentTilePage++;
					} else {
						// Next wraps around: with 3 pages, page 3 goes back to 1.
						this.currentTilePage = 1;
					}
					tilePage = this.currentTilePage;
					smartTileAction = 1;
				}
				break;
			
			case 3: // tilePagePrevious
				if(this.retryCount > 0) {
					tileID = this.retryCount;
					int totalPages = SmartTileLoader.getInstance().getPageCount(tileID, logger);
					if (this.currentTilePage == 0) {
						this.currentTilePage = totalPages;
					}
					else if(this.currentTilePage > 1) {
						this.currentTilePage--;
					} else {
						// Previous wraps around: page 1, or no page yet, goes to the last page.
						this.currentTilePage = totalPages;
					}
					tilePage = this.currentTilePage;
					smartTileAction = 1;
				}				
				break;
			case 4: // tilePageStep (after the last page the tile is left)
				if (this.retryCount > 0) {
					tileID = retryCount;
					int totalPages = SmartTileLoader.getInstance().getPageCount(tileID, logger);
					if (this.currentTilePage == 0) {
						this.currentTilePage = 1;
					} else if(this.currentTilePage < totalPages) {
						this.currentTilePage++;
					} else {
						// After the last page, the page resets to 0 and mnemonic "31" is sent
						// instead of showing a tile.
						this.currentTilePage = 0;
						this.screen.sendMnemonic("31");
						return;
					}
					tilePage = this.currentTilePage;
					smartTileAction = 1;
				}
				break;
			}

			if (smartTileAction == 1) {
				// Only a caller-supplied page above 0 sends mnemonic "30". A page of 0 is shown as
				// page 1 without it.
				boolean isEnterAction = ((tilePage > 0) ? true: false);
				if (tilePage == 0) {
					tilePage = 1;
				}
				if (this.screen.getVersion() >= 6008) {
					// On this path the tile ID and page are recorded unconditionally. On the other
					// path they are recorded only when elements were found.
					this.screen.sendTile(tileID, tilePage, isURL);
					this.retryCount = tileID;
					this.currentTilePage = tilePage;
				} else {
					elements = SmartTileLoader.getInstance().getElements(tileID, tilePage, this.screen.getReadyState(), this.screen.getActiveCount(), logger);
					if(elements != null) {
						this.retryCount = tileID;
						this.currentTilePage = tilePage;
						this.screen.showTiles(elements);
						if(isEnterAction) {
							this.screen.sendMnemonic("30");
						}
					}
				}
			}

		} catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processSmartTileAction: " + e);
		}
	}
		

	protected void processSmartTileRequest4(int tileID, int tilePage) {

		ArrayList elements = null;
		
		try {
			
			// This always uses the loader, whatever the screen version, and always sends "30" on
			// success.
			elements = SmartTileLoader.getInstance().getElements(tileID, tilePage, this.screen.getReadyState(), this.screen.getActiveCount(), logger);
			if(elements != null) {
				this.retryCount = tileID;
				this.currentTilePage = tilePage;
				this.screen.showTiles(elements);
				this.screen.sendMnemonic("30");
			} else {
				logger.send_to_log("processSmartTileRequest() did not find tileID " + tileID 
						+ ", tilePage " + tilePage);
			}

		} catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processSmartTileRequest: " + e);
		}
	}
	
	

	protected void showTileFromMnemonic(String mnemonic, boolean isURL) {

		logger.send_to_log("processSmartTileShowID() is processing this mnemonic: " + mnemonic);
			
		try {
			
			// Both mnemonic forms share the "[tile_show " prefix after this replace.
			String newMnemonic = mnemonic.replace("tile_refresh", "tile_show");
			// parameters between the "[tile_show " prefix and the closing bracket
			String parameters = newMnemonic.substring(11, newMnemonic.length() - 1);
			
			// find parameter with one or two parts
			if (parameters.contains(",")) {
				// split drops trailing empty parts, so "5," gives one part and is reported as a
				// syntax error.
				String[] mnemonicVector = parameters.split(",");

				if (mnemonicVector.length == 2) {
					try {
						int tileID = this.retryCount;
						// An empty ID, as in "[tile_show ,2]", reuses the current tile ID.
						if (!mnemonicVector[0].equals("")) {
						  tileID = Integer.parseInt(mnemonicVector[0].trim());
						}
						int tilePage = Integer.parseInt(mnemonicVector[1].trim());

						if (tileID > 0) {
							processSmartTileAction(1, tileID, tilePage, isURL);							
							logger.send_to_log("processSmartTileShowID() has processed a [tile_show " 
														+ tileID + "," + tilePage + "] mnemonic.");
						} else {
							logger.send_to_log("processSmartTileShowID() has found ID = 0 in the"
														+ " [tile_show id,page] mnemonic: " + newMnemonic);
						}
					} catch (Exception ex) {
						logger.send_to_log("processSmartTileShowID() has found a number format error"
								+ " in the [tile_show id,page] mnemonic: "
								+ newMnemonic);
					}
				} else {
					logger.send_to_log("processSmartTileShowID() has found a syntax error in the "
							+ "[tile_show id,page] mnemonic: " + newMnemonic);
				}
			// only one part in the parameter
			} else {

				try {
					// This part is not trimmed, so surrounding spaces make it a number format
					// error.
					int tileID = Integer.parseInt(parameters);
					if (tileID > 0) {
						showTile(1, tileID);
						logger.send_to_log("processSmartTileShowID() has processed a "
								+ "[tile_show " + tileID + "] mnemonic.");
					} else {
						logger.send_to_log("processSmartTileShowID() has found ID = 0 in the "
								+ "[tile_show id] mnemonic: " + newMnemonic);
					}
				} catch (Exception ex) {
					logger.send_to_log("processSmartTileShowID() has found a number format error "
							+ "in the [tile_show id] mnemonic: " + newMnemonic);
				}
			}
			
		} catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processSmartTileShowID: " + e);
		}
		
	}
}
