package com.midaro;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *  The SmartTile Loader class. Loads the smarttiles.xml
 *  configuration file.
 *
 */
public final class SmartTileLoader {
	
	/** Stores copyright information */
	final static String COPYRIGHT = "(c) Copyright 2001-2024 Example Software Inc. All rights reserved."; 
	
	/** The TalteLorLogger class handles sending data to the TalteLorSmartTiles.log file. */
	private TalteLorLogger logger;
	
	/** Our instance of the DOM Document (smarttiles.xml in memory) */
	private Document document = null;
	
	/** Flag indicating it is time to reload the XML */
	private boolean needsReload = true;
	
	/** The path and file name of the smarttiles.xml configuration file */
	private static String CONFIG_PATH =  "config/smarttiles.xml";

	/** Singleton instance */
	private static SmartTileLoader instance = null;

	/** The stored collection of Smart Tiles (loaded on reload) */
	private ArrayList tiles = new ArrayList();
	
	/**
	 * Synchronized access to singleton of SmartTileLoader.
	 * @return an instance of the SmartTileLoader
	 */
	public synchronized static SmartTileLoader getInstance() {
		// The method is synchronized on the class, so two first callers cannot each create an
		// instance.
		if(null == instance) {
			instance = new SmartTileLoader();
		}
		return instance;
	}
	
	/**
	 * Get the array list that contains the specified SmartTile page in the
	 * desired rows/cols amount. Do adjustments for upscale/align, etc.
	 * @param id the id of the SmartTile to get the info for
	 * @param page the page of the SmartTile to get the info for
	 * @param rows the number of rows of the device to get the info for
	 * @param cols the number of columns of the device to get the info for
	 * @param logger the Logger object
	 * @return an ArrayList of the information for the SmartTile page/rows/cols
	 */
	protected synchronized ArrayList getElements(int id, int page, int rows, int cols, TalteLorLogger logger) {
	
		// Stays null unless a tile with this id fits both the rows and the columns and has a page
		// with this number. Any miss returns null, not an empty list.
		ArrayList elements = null;

		// First make sure the SmartTile info has been loaded from the XML file. If this is the
		// first time we have been called, or if the "needsReload" flag is set...
		if (needsReload())
			loadSmartTiles();
				
		// Every failure below is logged and swallowed. An exception partway through returns
		// whatever elements holds at that point.
		try {
			// tid, tpage, trows and tcols are used as 0/1 flags. The summary log after the loop
			// reads them.
			int tid = 0, tpage = 0, trows = 0, tcols = 0, e_row = 0, e_col = 0;
			int col_add = 0, row_add = 0;
			
			String valign = "L";  // SmartTile "vertical alignment"
			String halign = "B";  // SmartTile "horizontal alignment"

			// Now loop thru our Tile objects and find the one we are looking for
			for (Iterator i = tiles.iterator(); i.hasNext(); ) {
				SmartTile tile = (SmartTile) i.next();
				
				// Get the Tile's ID and Page. If we are on the matching Tile then...
				if (tile.getId() == id) {
					tid = 1; // mark that we found the Tile they asked for
					
					// Verify this Tile can be used in the number of desired rows
					int tileRows = tile.getRows();
					// With vertical upscaling, a 6-row tile fits devices of 6 or more rows.
					// Without it, the tile fits only exactly 6. A device with fewer rows than the
					// tile never fits.
					if (tile.isUpscaleV())
						//       Yes...we can upscale vertically in this direction
						//       Either rows of 2..N can be used  OR  this Tile must be exactly the same number of rows
						trows = tileRows <= rows ? 1 : 0;
					else
						trows = tileRows == rows ? 1 : 0;
						
					// Verify this Tile can be used in the number of desired columns
					int tileCols = tile.getCols();
					// The same rule as rows: a 24-column tile with horizontal upscaling fits 24 or
					// more columns, otherwise exactly 24.
					if (tile.isUpscaleH())
						//       Yes...we can upscale horizontally in this direction
						//       Either columns of 2..N can be used  OR  this Tile must be exactly the same number of columns
						tcols = tileCols <= cols ? 1 : 0;
					else
						tcols = tileCols == cols ? 1 : 0;
					
					// If this Tile will use the desired number of rows then...
					if (trows != 0) {

						// If this Tile will use the desired number of columns then...
						if (tcols != 0) {

							// Now get the elements for the page they asked for. Loop thru all of the Pages
							// of the Tile and find the one we are looking for
							for (Iterator j = tile.getPages().iterator(); j.hasNext(); ) {
								SmartTilePage page2 = (SmartTilePage) j.next();
				
								// If we are on the matching Page then...
								if (page2.getNumber() == page) {
									tpage = 1; // mark that we found the Page they asked for
									
									// A second page with the same number replaces the list built
									// for an earlier one, so the last such page wins.
									elements = new ArrayList(); // create a new collection to be returned to the caller
									col_add = 0;
									row_add = 0;
									
									valign = tile.getVAlign(); // SmartTile "vertical alignment"
									halign = tile.getHAlign(); // SmartTile "horizontal alignment"
				
									// Loop thru the elements on this Page and add them to our
							    	// ArrayList from above. If there are alignment adjustments to be made,
			                        // make them here as well...
									for (Iterator k = page2.getElements().iterator(); k.hasNext(); ) {								
										// Copies are returned with shifted positions. The stored
										// elements keep their configured row and column, so later
										// calls for other device sizes start from the same values.
										TileElement element = (TileElement) k.next();
										
										// The copy is built with getFontFor(""), which returns the
										// raw font string, so the copy parses the same key/value
										// font list. getFont() fills the justification slot.
										e_row = element.getRow();    // Element row
										e_col = element.getCol();    // Element column
										
										// Handle "vertical alignment" (if needed)
										if (rows > tileRows) {
											// Only "bottom" and "center" move rows down. Any other
											// value, including the empty string from a missing
											// attribute, leaves the tile at the top. Example: a
											// 6-row tile on a 10-row device gets +4 for bottom and
											// +2 for center. With 11 rows, center still adds 2
											// because 5 / 2 truncates.
											if (valign.equals("bottom"))
												e_row = e_row + (rows - tileRows);
											else if (valign.equals("center"))
												e_row = e_row + ((rows - tileRows) / 2);
										}
										
										// Handle "horizontal alignment" (if needed)
										if (cols > tileCols) {
											// Only "right" and "center" move columns. Example: a
											// 24-column tile on an 80-column device gets +56 for
											// right and +28 for center.
											if (halign.equals("right"))
												e_col = e_col + (cols - tileCols);
											else if (halign.equals("center"))
												e_col = e_col + ((cols - tileCols) / 2);
										}
											
										// Add the Tile Element to the ArrayList we are going to return
					                    elements.add(new TileElement(element.getType(), 
					                    							 e_row, 
					                    							 e_col,
					                    							 element.getHeight(),
					                    							 element.getWidth(),
					                    							 element.getCaption(),
					                    							 element.getFontFor(""),
					                    							 element.getFont(),
					                    							 element.getTransparency(),
					                    							 element.getCaptionRgb(),
					                    							 element.getBackgroundRgb(),
					                    							 element.getBorderRgb(),
					                    							 element.isKeyboard(),
					                    							 element.isMenu(),
					                    							 element.getText()));
									}
								} // if  (this is the page they want)
							} // for (page loop)
						} // if  (tile cols ok)
						else {
							// These logs go to the logger argument, which shadows the field of the
							// same name. loadSmartTiles writes to the field set by initLogger.
							logger.send_to_log("TalteLorSmartTiles.getElements() Tile ID " +
							  		           id +
							  		           " does not allow device columms of " +
							  		           cols);
						} // else (if  if  (tile cols ok))
					} // if  (tile rows ok)
					else {
						logger.send_to_log("TalteLorSmartTiles.getElements() Tile ID " +
							  		           id +
							  		           " does not allow device rows of " +
							  		           rows);
					} // else (if  if  (tile rows ok))

					// Only the first Tile with a matching ID is used
					break;
				} // if  (this is the Tile they want)
			} // for  (tile loop)
 
			if (tid == 0) {
			    logger.send_to_log("TalteLorSmartTiles.getElements() Did not find Tile ID " + id);
			} else if (tpage == 0 && 
					   trows != 0 &&
					   tcols != 0) {
			    logger.send_to_log("TalteLorSmartTiles.getElements() Did not find Page " + page + " in Tile ID " + id);
			} else {
			    logger.send_to_log("TalteLorSmartTiles.getElements() Found Tile ID " + id + ", Page " + page);
			}

		} catch (Exception ex) {
			logger.system_out_write("TalteLorSmartTiles.getElements() Exception: " + ex);
		}
		
		return elements;
	}

	/**
	 * Get the count of pages for the specified SmartTile.
	 * @param id the id of the SmartTile to get the info for
	 * @param logger the Logger object
	 * @return an int containing the count of Pages for the SmartTile
	 */
	protected synchronized int getPageCount(int id, TalteLorLogger logger) {
	
		// Counts from tiles as last loaded and does not check the reload flag, so the result is 0
		// before any load. With no break, the last tile with this id wins, whereas getElements
		// uses the first.
		int pages = 0;
		
		try {
			// Now loop thru our Tile objects and find the one we are looking for
			for (Iterator i = tiles.iterator(); i.hasNext(); ) {
				SmartTile tile = (SmartTile) i.next();
				
				// Get the Tile's ID. If we are on the matching Tile then...
				if (tile.getId() == id) {
					pages = tile.getPages().size();
				}
			}
		} catch (Exception ex) {
			logger.system_out_write("TalteLorSmartTiles.getPageCount() Exception: " + ex);
		}
		
		return pages;
	}

	
	/**
	 *    Method to determine if it is time to
	 *    reload the smarttiles.xml configuration file from disk
	 *    to our DOM XML Document object.
	 */
	private boolean needsReload() {
		return needsReload;
	}

	/**
	 *    After the smarttiles.xml configuration file has been altered while the
	 *    server is active, this method can be called to reload the new XML into memory.
	 *    All of the lines in the new file will be used the next time SmartTileLoader.getElements() is called.
	 *    If there is a parsing error found on the smarttiles.xml file, the previous
	 *    version of the smarttiles.xml file stored in memory will continue to be used.
	 */
	public synchronized void loadSmartTiles() {
		// These variables are declared once and reused across tiles, pages and elements. A value
		// that a failed read leaves untouched carries over from the previous item.
		Node tnode = null, pnode = null, enode = null;
		NodeList tnodes = null, pnodes = null, enodes = null;
		Element te_node = null, tp_node = null, te_node2 = null;
		String input_data = null, type = null;
		String caption = null, just = null, caption_rgb = null, backg_rgb = null, border_rgb = null;
		ArrayList elements = null, pages = null;
		int tid = 0, trows = 6, tcols = 24, tnumber = 0, tpnumber = 0;
		int row = 0, col = 0, height = 0, width = 0;
		String tname = "(undefined)", tpname = "(undefined)", font = null;
		int ttransparency = 0, telemtransparency = 0, telementnumber = 0;
		String thalign = "left", tvalign = "bottom";
		boolean tupscaleh = false, tupscalev = false;

		// First make sure the File/configuration path + name is valid. If it is not then....
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// If the parser does not recognise this feature, the exception is ignored and
				// parsing continues without the setting.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
			}
			// document changes only when the parse succeeds. On failure, the return below leaves
			// tiles and the reload flag as they were. The previous tiles stay in use and, if the
			// flag was set, the next getElements call tries the file again.
			document = factory.newDocumentBuilder().parse(new File(CONFIG_PATH));
			setNeedsReload(false);
		}
		catch (Exception e) {
			logger.system_out_write("TalteLorSmartTiles.loadSmartTiles() Parsing error: " + e);
			return;
		}

		// Now parse through the entire XML Document and load all of the data into ArrayList containers
		ArrayList previousTiles = tiles;
		try {
			// First clear out the array that holds our tiles
			tiles = new ArrayList();

			// First, make sure we have a valid smarttiles.xml file/document and that the
			// first xml node is named 'smarttiles'
			if (document.getElementsByTagName("smarttiles").getLength() == 0) {
				// tiles was already emptied above, so a file without this root leaves no tiles at
				// all.
				logger.system_out_write("TalteLorSmartTiles.loadSmartTiles() - Could not find 'smarttiles' node");
			}
			else {
				// Now get all of the <tile> nodes and parse them
				tnodes = document.getElementsByTagName("tile");
				if (tnodes.getLength() == 0) {
					logger.system_out_write("TalteLorSmartTiles.loadSmartTiles() - Could not find 'tile' nodes");
				}
				else {
					// Get this <tile> node
					for (int ti = 0; ti < tnodes.getLength(); ti++) {
						// getElementsByTagName searches the whole document, so <tile> nodes are
						// collected at any depth. A missing or non-numeric id, rows or cols throws
						// to the outer catch. That ends the load and the previous tiles are put back.
						te_node = (Element) tnodes.item(ti);

						// ID of the Tile
						tid = Integer.parseInt(te_node.getAttribute("id"));

						// Number of rows in the Tile
						trows = Integer.parseInt(te_node.getAttribute("rows"));

						// Number of columns in the Tile
						tcols = Integer.parseInt(te_node.getAttribute("cols"));

						// Name of the Tile
						try {
							// If the tile has no first child, or that child has no value, the
							// exception is ignored. tname then keeps the previous tile's name, or
							// "(undefined)" for the first tile.
							tname = (tnodes.item(ti)).getFirstChild().getNodeValue().trim();
						}
						catch (Exception e) {
						}

						// Is the Tile allowed to upscale horizontally?
						tupscaleh = false;
						// Only the exact string "true" enables upscaling. A missing attribute
						// reads as the empty string.
						if (te_node.getAttribute("hupscale").equals("true"))
							tupscaleh = true;

						// Horizontal alignment
						thalign = te_node.getAttribute("halign");

						// Is the Tile allowed to upscale vertically?
						tupscalev = false;
						if (te_node.getAttribute("vupscale").equals("true"))
							tupscalev = true;

						// Vertical alignment
						tvalign = te_node.getAttribute("valign");

						pages = new ArrayList();

						// Now get the <page> node(s) of the Tile
						pnodes = te_node.getElementsByTagName("page");

						// If there are no <page> nodes then this is bad. Log and ignore this Tile
						if (pnodes.getLength() == 0) {
							// The tile is still added below with an empty page list, so lookups
							// find its id but no page.
							logger.system_out_write("TalteLorSmartTiles.loadSmartTiles() - Could not find 'page' nodes for Tile named '" + tname + "'");
						}
						else {
							// The page name resets per tile. Within a tile, a page without a
							// readable name keeps the previous page's name.
							tpnumber = 0;
							tpname = "(undefined)";

							// Loop thru the <page> nodes of this tile
							for (int pi = 0; pi < pnodes.getLength(); pi++) {
								tp_node = (Element) pnodes.item(pi);

								// Page number of the Tile
								tpnumber = Integer.parseInt(tp_node.getAttribute("number"));

								// Name of the Page
								try {
									tpname = (pnodes.item(pi)).getFirstChild().getNodeValue().trim();
								}
								catch (Exception e) {
								}

								// Each Page gets its own collection of Elements
								elements = new ArrayList();

								// Now get the <element> node(s) of the <page>
								enodes = tp_node.getElementsByTagName("element");

								// If there are no <element> nodes then this is bad. Log and ignore this Page
								if (enodes.getLength() == 0) {
									// The page is still added with an empty element list, so
									// getElements returns an empty list for it.
									logger.system_out_write("TalteLorSmartTiles.loadSmartTiles() - Could not find 'element' nodes for Page " + tpnumber + " of Tile named '" + tname + "'");
								}
								else {
									row = 0;
									col = 0;
									height = 0;
									width = 0;
									caption = "";
									font = "";
									just = null;
									ttransparency = 0;
									telemtransparency = 0;
									caption_rgb = "";
									backg_rgb = "";
									border_rgb = "";
									enode = null;
									type = "";
									telementnumber = 0;
									boolean keyboard = false;
									boolean menu = false;
									// An element without text gets "[null]"
									String text = "[null]";

									// Loop thru the <element> nodes of this Page
									for (int ei = 0; ei < enodes.getLength(); ei++) {
										// row, col, height, width and trans must parse as
										// integers. A missing one throws out of every loop to the
										// outer catch.
										te_node2 = (Element) enodes.item(ei);
										type = te_node2.getAttribute("type");
										row = Integer.parseInt(te_node2.getAttribute("row"));
										col = Integer.parseInt(te_node2.getAttribute("col"));
										height = Integer.parseInt(te_node2.getAttribute("height"));
										width = Integer.parseInt(te_node2.getAttribute("width"));
										caption = te_node2.getAttribute("caption");
										font = null;
										font = te_node2.getAttribute("font");
										just = te_node2.getAttribute("just");
										ttransparency = Integer.parseInt(te_node2.getAttribute("trans"));
										caption_rgb = te_node2.getAttribute("caption_rgb");
										backg_rgb = te_node2.getAttribute("background_rgb");
										border_rgb = te_node2.getAttribute("border_rgb");

										// Include keyboard devices?
										keyboard = false;
										if (te_node2.getAttribute("keyboard").equals("true")) {
											keyboard = true;
										}

										// Include menu devices?
										menu = false;
										if (te_node2.getAttribute("menu").equals("true")) {
											menu = true;
										}

										// The text associated with the element
										try {
											text = ((enodes.item(ei)).getFirstChild()).getNodeValue();
										}
										catch (Exception e) {
											text = "[null]";
										}
										// Add this TileElement to the array of Elements for this Page
										elements.add(new TileElement(type, row, col, height, width, caption, font, just, ttransparency, caption_rgb, backg_rgb, border_rgb, keyboard, menu, text));
									} // for (element loop)
								} // else (element size ok)

								// Add this Page to the collection of Pages of this Tile
								pages.add(new SmartTilePage(tpnumber, tpname, elements));
							} // for  (page loop)
						} // else (page size ok)

						// Add this new SmartTile object (from above) to our collection of Tiles
						tiles.add(new SmartTile(tid, trows, tcols, tname, tupscaleh, thalign, tupscalev, tvalign, pages));
					} // for  (tile loop)
				} // else (tile size ok)
			} // else (root node ok)
		} // try
		catch (DOMException dom) {
			tiles = previousTiles;
			logger.system_out_write("TalteLorSmartTiles.loadSmartTiles() DOM error: " + dom);
		}
		catch (Exception ex) {
			tiles = previousTiles;
			logger.system_out_write("TalteLorSmartTiles.loadSmartTiles() Exception: " + ex);
		}
	}

	 /**
	  * Method to explicitly set the reload flag
	  * @param reload true/false true if the xml file should be reloaded
	  */
	 protected synchronized void setNeedsReload(boolean reload) {
		needsReload = reload;
	 }

	 /**
	  * Initialize the logging class
	  * @param config The server config object
	  */
	 protected void initLogger(ServerConfig config) {
	 	try {
		 	logger = new TalteLorLogger("logs/TalteLorSmartTiles.log", true, config.getLogger().getMaxLogSize());
		 } catch (IOException ioe) {
			System.err.println("TalteLorSmartTiles.initLogger() Could not open log file: " + ioe);
			logger = TalteLorLogger.disabled("logs/TalteLorSmartTiles.log");
		 }
		logger.send_to_log("---------------------------------");
		logger.send_to_log("Example SmartTiles Starting...");
	 }

	/** The SmartTile Tile class. Each Tile in smarttiles.xml is
	 *  stored and represented in this object.
	 *
	 */
	public class SmartTile  {

		/** The id assigned to this Tile */
		private int id = 0;
		
		/** The default number of rows to use for this Tile */
		private int rows = 0;
		
		/** The default number of columns to use for this Tile */
		private int cols = 0;
		
		/** The name of this Tile */
		private String name = "";
		
		/** The flag indicating if this Tile is allowed to be horizontally upscaled */
		private boolean upscaleH = false;
		
		/** The horizontal alignment to use when upscaling this Tile */
		private String hAlign = "";		
		
		/** The flag indicating if this Tile is allowed to be vertically upscaled */
		private boolean upscaleV = false;
		
		/** The vertical alignment to use when upscaling this Tile */
		private String vAlign = "";		
		
		/** The collection (ArrayList) of pages in this Tile */
		private ArrayList pages = new ArrayList();
		
		/**
			The constructor for the object. Just stores
			the Tile values in member variables.
		*/
		public SmartTile(int id, int rows, int cols,
	                     String name,
	                     boolean upscaleH, String hAlign,
	                     boolean upscaleV, String vAlign,
	                     ArrayList pages) {
			super();                     
			this.id = id;
			this.rows = rows;
			this.cols = cols;
			this.name = name;
			this.upscaleH = upscaleH;
			this.hAlign = hAlign;
			this.upscaleV = upscaleV;
			this.vAlign = vAlign;
			this.pages = pages;                  
		}
		                                                   
		/** The getId() method returns the id of the Tile */
		public int getId() {
			return this.id;
		}
		
		/** The getRows() method returns the default rows to use for the Tile */
		public int getRows() {
			return this.rows;
		}
				
		/** The getCols() method returns the default columns to use for the Tile */
		public int getCols() {
			return this.cols;
		}
		
		/** The getName() method returns the name of the Tile */
		public String getName() {
			return this.name;
		}
		
		/** The isUpscaleH() method returns true/false if the Tile can be horizontally upscaled */
		public boolean isUpscaleH() {
			return this.upscaleH;
		}
		
		/** The getHAlign() method returns the horizontal alignment to use if there is upscaling */
		public String getHAlign() {
			return this.hAlign;
		}
		
		/** The isUpscaleV() method returns true/false if the Tile can be vertically upscaled */
		public boolean isUpscaleV() {
			return this.upscaleV;
		}
		
		/** The getVAlign() method returns the vertical alignment to use if there is upscaling */
		public String getVAlign() {
			return this.vAlign;
		}

		/** The getPages() method returns the collection (ArrayList) of Pages in this Tile */
		public ArrayList getPages() {
			return this.pages;
		}
		
	}

	/** The SmartTile Page class. Each Page in smarttiles.xml is
	 *  stored and represented in this object (of a Tile).
	 *
	 */
	public class SmartTilePage {

		/** The number assigned to this Page */
		private int number = 0;
		
		/** The name of this Page */
		private String name = "";

		/** The collection (ArrayList) of TileElements in this Page */
		private ArrayList elements = new ArrayList();

		/**
			The constructor for the object. Just stores
			the Page values in member variables.
		*/
		public SmartTilePage(int number,
	                         String name,
	                         ArrayList elements) {
			super();
			this.number = number;
			this.name = name;
			this.elements = elements;
		}
		                                            
		/** The getNumber() method returns the number of the Page */
		public int getNumber() {
			return this.number;
		}
		
		/** The getName() method returns the name of the Page */
		public String getName() {
			return this.name;
		}

		/** The getElements() method returns the collection (ArrayList) of TileElements in this Page */
		public ArrayList getElements() {
			return this.elements;
		}

	}

	/** The SmartTile TileElement class. Each Element in smarttiles.xml is
	 *  stored and represented in this object (of a Page).
	 *
	 */
	public class TileElement  {

		/** The type of this Element */
		private String type = "";
		
		/** The default row of this Element */
		private int row = 0;
		
		/** The default column of this Element */
		private int col = 0;
		
		/** The default height of this Element */
		private int height = 0;
		
		/** The default width of this Element */
		private int width = 0;
		
		/** The caption of this Element */
		private String caption = "";

		/** The font of this Element */
		private String font = "";

		/** The justification of this Element */
		private String justification = "";
		
		/** The transparency of this Element */
		private int transparency = 0;

		/** The caption_rgb of this Element */
		private String caption_rgb = "";

		/** The background_rgb of this Element */
		private String background_rgb = "";

		/** The border_rgb of this Element */
		private String border_rgb = "";
		
		/** Boolean flag to indicate if this element should be included for keyboard devices */
		private boolean keyboard = false;

		/** Boolean flag to indicate if this element should be included for menu devices */
		private boolean menu = false;

		/** The text of this Element */
		private String text = "";

		/** The keys arraylist for font mapping */
		private ArrayList keys = null;
		
		/** The values arraylist for font mapping */
		private ArrayList values = null;
		
		/**
			The constructor for the object. Just stores
			the Element values in member variables.
		*/
		public TileElement(String type,
	                       int row,
	                       int col,
	                       int height,
	                       int width,
	                       String caption,
	                       String font,
	                       String justification,
	                       int transparency,
	                       String caption_rgb,
	                       String background_rgb,
	                       String border_rgb,
	                       boolean keyboard,
	                       boolean menu,
	                       String text) {
			super();
			this.type = type;
			this.row = row;
			this.col = col;
			this.height = height;
			this.width = width;
			this.caption = caption;
			this.font = font;
			this.justification = justification;
			this.transparency = transparency;
			this.caption_rgb = caption_rgb;
			this.background_rgb = background_rgb;
			this.border_rgb = border_rgb;
			this.keyboard = keyboard;
			this.menu = menu;
			this.text = text;

			// Populate the arraylists with the font names/values in key/value pairs
			this.keys = new ArrayList();
			this.values = new ArrayList();
			// Font string forms: "A~x|B~y" gives keys A and B with values x and y, and "A~x" gives
			// one pair. A plain "Arial" is stored under key "*". An empty string leaves both lists
			// empty.
			if (font.length() > 0) {
				
				if (font.indexOf('|') >= 0) {
					
					// We got multiple ones
					String[] list = font.split("\\|");
					for (int i = 0; i < list.length; i++) {
						// keys and values grow together, so index i in one pairs with index i in
						// the other.
						String[] keyvalue = list[i].split("~");
						this.keys.add(keyvalue[0]);
						this.values.add(keyvalue[1]);
					}
				}
				else if (font.indexOf('~') >= 0) {
					
					// We got only one
					String[] list = font.split("~");
					this.keys.add(list[0]);
					this.values.add(list[1]);
				}
				else {
					
					// We got only one and it is just a string value
					this.keys.add("*");
					this.values.add(font);
				}
			}
		}

		public String getType() {
			return this.type;
		}
		
		public int getRow() {
			return this.row;
		}
				
		public int getCol() {
			return this.col;
		}
		
		public int getHeight() {
			return this.height;
		}
		
		public int getWidth() {
			return this.width;
		}

		public String getCaption() {
			return this.caption;
		}

		/**
		 * An empty name returns the raw font string unchanged. Otherwise, the longest key that is
		 * a prefix of file_name wins. Example: with keys "*"→A, "PAY*"→B and "PAYROLL"→C, the name
		 * "PAYROLL01" gets C, since 7 > 3. "INVOICE" gets A.
		 */
		public String getFontFor(String file_name) {

			// If we did not get passed a name then return the default
			if (file_name.length() == 0) {
				return this.font;
			}

			// We got a file name here so see if there is a mapping
			String use_this_font = "";
			String key = "";
		 	int match = 0;
			for (int i=0; i < this.keys.size(); i++) {

				// First handle the "*" entry
				key = (String) this.keys.get(i);
				// "*" sets the fallback only while no prefix has matched. A later prefix match
				// overrides it, and a "*" listed after a match is ignored.
				if (key.equals("*") && match == 0) {
					use_this_font = (String) this.values.get(i);
				} else {
					// Handle a wildcard entry
					if (key.endsWith("*")) {
						// A trailing "*" is cut off before the prefix test. Keys without it are
						// still matched as prefixes, not as exact names.
						key = StringUtil.left(key, key.length() - 1);
					}
					// If the file name starts with the key AND is the longest key match, it is a candiate
					if (file_name.startsWith(key)) {
						if(key.length() > match) {
							use_this_font = (String) this.values.get(i);
							match = key.length();
						}
					}
				}
			}
			// With no "*" entry and no prefix match, or when the chosen value is empty, "Roboto"
			// is used.
			if(use_this_font.length() == 0) {
				use_this_font = "Roboto";
			}
			return use_this_font;
		}

		
		public String getFont() {
			return this.justification;
		}
		
		public int getTransparency() {
			return this.transparency;
		}

		public String getCaptionRgb() {
			return this.caption_rgb;
		}

		public String getBackgroundRgb() {
			return this.background_rgb;
		}

		public String getBorderRgb() {
			return this.border_rgb;
		}
		
		public boolean isKeyboard() {
			return this.keyboard;
		}
		
		public boolean isMenu() {
			return this.menu;
		}
		
		public String getText() {
			return this.text;
		}

	}
}
