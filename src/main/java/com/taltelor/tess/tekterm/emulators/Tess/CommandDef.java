/*
 * Mutable record for one command: a size, a flag bit set, a description, and an optional nested
 * table of sub-commands keyed by character.
 */
package com.taltelor.tess.tekterm.emulators.Tess;

import java.util.HashMap;

public class CommandDef {
	public int         cmdSize;
	public int         flag;
	/**
	 * Stays null unless the four-argument constructor supplies a table.
	 */
	public HashMap<Character, CommandDef> subcode = null;
	public String      descr;

	public CommandDef( int cmdSize, int flag, String descr ) {
		this.cmdSize = cmdSize;
		this.flag    = flag;
		this.descr   = descr;
	}

	public CommandDef( int cmdSize, int flag, String descr, HashMap<Character, CommandDef> subcode ) {
		this( cmdSize, flag, descr );
		this.subcode = subcode;
	}
}
