/*
 * Holds a static table mapping single command characters to CommandDef entries, built once at
 * class initialization, and looks up a received byte in it. Two entries, 'Z' and 'g', carry nested
 * tables for a following sub-code character; no other entry has one. Any byte not in the main
 * table yields one shared Illegal definition.
 */
package com.taltelor.tess.tekterm.emulators.Tess;

import java.util.HashMap;

public class TessCommand {
	/**
	 * The flags are distinct single bits, so one definition's flag can combine several and callers
	 * can test each with a bitwise AND. They must stay declared above the static block: static
	 * initializers run in textual order, and entries created before them would read 0.
	 */
	public static int COMMAND_PREPROC_FLAG = 0x01;
	public static int COMMAND_DATA_FLAG    = 0x80;
	public static int COMMAND_SIZE_FLAG    = 0x40;
	public static int COMMAND_SUB_FLAG     = 0x20;
	/**
	 * Equals 0x81, so an entry with this flag passes both the pre-processing test and the data
	 * test, as '$', 'A' and 'L' do.
	 */
	public static int COMMAND_PREPROC_DATA = (COMMAND_PREPROC_FLAG|COMMAND_DATA_FLAG);

	/**
	 * getCommandDef searches only mainCommands; the two sub-code tables are reachable solely
	 * through the subcode field of the 'Z' and 'g' entries.
	 */
	private static HashMap<Character, CommandDef> mainCommands;
	private static HashMap<Character, CommandDef> zSubcode;
	private static HashMap<Character, CommandDef> gSubcode;

	/**
	 * One instance is returned for every unmatched byte, so all unknown commands share its size of
	 * 1 and its pre-processing flag, and any change to its fields shows for all of them.
	 */
	private static CommandDef illegalCommand = new CommandDef( 1, COMMAND_PREPROC_FLAG, "Illegal" );

	static {
		// The sub-code tables are filled first because the 'Z' and 'g' constructors below store
		// these references; creating the tables after mainCommands would leave those entries
		// holding null.
		gSubcode = new HashMap<>();

		gSubcode.put( 'B', new CommandDef( 1, 0, "Button" ) );
		gSubcode.put( 'C', new CommandDef( 2, 0, "Color" ) );
		gSubcode.put( 'S', new CommandDef( 1, COMMAND_SIZE_FLAG, "Scrolling" ) );
		gSubcode.put( 'V', new CommandDef( 1, COMMAND_DATA_FLAG, "Video Attr" ) );

		zSubcode = new HashMap<>();
		zSubcode.put( 'e', new CommandDef( 1, 0, "Scanner" ) );
		zSubcode.put( 's', new CommandDef( 2, 0, "User Sound" ) );
		zSubcode.put( 'v', new CommandDef( 13, COMMAND_SIZE_FLAG, "Scrolling" ) );

		// Keys are case-sensitive ASCII characters, so 'C' (Clear All) and 'c' (Clear Field) are
		// separate commands.
		mainCommands = new HashMap<>();

		mainCommands.put( '!', new CommandDef( 1, COMMAND_PREPROC_FLAG, "Parameter Query" ) );
		mainCommands.put( '#', new CommandDef( 1, 0, "Bell" ) );
		mainCommands.put( '$', new CommandDef( 2, COMMAND_PREPROC_DATA, "Supervisory Pre-processing" ) );
		mainCommands.put( '%', new CommandDef( 2, COMMAND_DATA_FLAG, "Supervisory TESS" ) );
		mainCommands.put( '+', new CommandDef( 4, 0, "Set Field Characteristics" ) );
		mainCommands.put( '>', new CommandDef( 4, COMMAND_DATA_FLAG, "Printer Port Passthrough" ) );
		mainCommands.put( '@', new CommandDef( 2, 0, "Move Cursor" ) );
		mainCommands.put( 'A', new CommandDef( 2, COMMAND_PREPROC_DATA, "Advisory (no open)" ) );
		mainCommands.put( 'B', new CommandDef( 1, COMMAND_PREPROC_FLAG, "Break" ) ); // freeze screen ?
		mainCommands.put( 'C', new CommandDef( 1, 0, "Clear All" ) );
		mainCommands.put( 'D', new CommandDef( 12, COMMAND_PREPROC_FLAG, "Date" ) ); // sets date
		mainCommands.put( 'E', new CommandDef( 1, 0, "Erase All" ) );
		mainCommands.put( 'F', new CommandDef( 2, 0, "Change Font" ) );
		mainCommands.put( 'G', new CommandDef( 3, 0, "Goto RC" ) );
		mainCommands.put( 'I', new CommandDef( 2, COMMAND_DATA_FLAG, "Insert" ) );
		mainCommands.put( 'K', new CommandDef( 2, 0, "Data Collection Mode" ) );
		mainCommands.put( 'L', new CommandDef( 4, COMMAND_PREPROC_DATA, "Local" ) ); //Local Clear and Comm/Debug on/off
		mainCommands.put( 'M', new CommandDef( 2, COMMAND_DATA_FLAG, "Milestone" ) );
		mainCommands.put( 'N', new CommandDef( 2, COMMAND_DATA_FLAG, "Acknowledge Milestone" ) );
		mainCommands.put( 'O', new CommandDef( 2, COMMAND_DATA_FLAG, "Milestone And Open" ) );
		mainCommands.put( 'P', new CommandDef( 2, COMMAND_PREPROC_FLAG, "Procedure" ) );
		mainCommands.put( 'Q', new CommandDef( 1, COMMAND_PREPROC_FLAG, "Queue" ) ); // switch buffer
		mainCommands.put( 'R', new CommandDef( 1, 0, "Read All" ) );
		mainCommands.put( 'S', new CommandDef( 3, COMMAND_DATA_FLAG, "Change Softkey" ) );
		mainCommands.put( 'T', new CommandDef( 5, COMMAND_PREPROC_FLAG, "Time" ) ); // sets time
		mainCommands.put( 'W', new CommandDef( 2, 0, "Wake" ) );
		mainCommands.put( 'X', new CommandDef( 2, 0, "Execute Procedure" ) );
		mainCommands.put( 'Z', new CommandDef( 2, COMMAND_SUB_FLAG, "Z", zSubcode ) );

		mainCommands.put( 'a', new CommandDef( 3, COMMAND_DATA_FLAG, "Advisory" ) );
		mainCommands.put( 'b', new CommandDef( 3, 0, "Bits" ) );
		mainCommands.put( 'c', new CommandDef( 2, 0, "Clear Field" ) );
		mainCommands.put( 'd', new CommandDef( 2, 0, "Display" ) );
		mainCommands.put( 'e', new CommandDef( 2, 0, "Erase Field" ) );
		mainCommands.put( 'f', new CommandDef( 5, COMMAND_DATA_FLAG, "Fixed Field" ) );
		mainCommands.put( 'g', new CommandDef( 3, COMMAND_SUB_FLAG, "g", gSubcode ) );
		mainCommands.put( 'h', new CommandDef( 3, COMMAND_DATA_FLAG, "Hey-You Field" ) );
		mainCommands.put( 'i', new CommandDef( 7, COMMAND_SIZE_FLAG, "Initialize Field" ) );
		mainCommands.put( 'j', new CommandDef( 3, COMMAND_DATA_FLAG, "Page Saving Printing" ) );
		mainCommands.put( 'k', new CommandDef( 3, 0, "Field Copy" ) );
		mainCommands.put( 'l', new CommandDef( 1, COMMAND_PREPROC_FLAG, "Lock" ) ); //changes port from local to modem (freeze screen ?)
		mainCommands.put( 'm', new CommandDef( 1, 0, "Modified Read" ) );
		mainCommands.put( 'o', new CommandDef( 2, 0, "Open unlock" ) );
		mainCommands.put( 'p', new CommandDef( 3, 0, "Print" ) );
		mainCommands.put( 'r', new CommandDef( 2, 0, "Read Field" ) );
		mainCommands.put( 's', new CommandDef( 2, 0, "Selected Page" ) );
		mainCommands.put( 'u', new CommandDef( 3, COMMAND_DATA_FLAG, "Update Field" ) );
		mainCommands.put( 'v', new CommandDef( 3, COMMAND_DATA_FLAG, "Visible Match Field Update" ) ) ;
		mainCommands.put( 'w', new CommandDef( 3, COMMAND_DATA_FLAG, "Hidden Match Field Update" ) ) ;
		mainCommands.put( 'y', new CommandDef( 4, COMMAND_DATA_FLAG, "AIAG" ) );
		mainCommands.put( 'z', new CommandDef( 1, COMMAND_PREPROC_FLAG, "Initialize" ) );
	}

	/**
	 * Widens the byte to char, so only bytes 0 to 127 can match. A negative byte such as
	 * (byte)0xC7 sign-extends to 0xFFC7, misses, and returns illegalCommand. For (byte)'G' the
	 * result has size 3 and flag 0. The method never returns null.
	 */
	static public CommandDef getCommandDef( byte cmd ) {
		CommandDef cmdDef = mainCommands.get( (char) cmd );
		return cmdDef != null ? cmdDef : illegalCommand;
	}
}
