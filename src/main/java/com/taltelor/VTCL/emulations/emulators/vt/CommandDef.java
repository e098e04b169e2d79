package com.taltelor.VTCL.emulations.emulators.vt;

import java.util.HashMap;

/** Command Definition Structure. */
public class CommandDef {
    /**
     * size of command
     */
    public int cmdSize;
    /**
     * command flag
     */
    public int flag;
    /**
     * text description of this command type
     */
    public String descr;
    /**
     * Map for more sub codes
     */
    public HashMap<Character, CommandDef> subcode = null;

    /**
     * Creates a new command definition.
     */
    public CommandDef(int cmdSize, int flag, String descr) {
        this.cmdSize = cmdSize;
        this.flag = flag;
        this.descr = descr;
    }

    /**
     * Creates a new command definition with sub codes.
     */
    public CommandDef(int cmdSize, int flag, String descr,
                      HashMap<Character, CommandDef> subcode) {
        // Values keyed by Character nest definitions into levels. The shorter constructor leaves
        // subcode null, so lookups must test for null first.
        this(cmdSize, flag, descr);
        this.subcode = subcode;
    }
}
