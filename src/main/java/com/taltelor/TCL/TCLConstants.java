package com.taltelor.TCL;

public interface TCLConstants {
	
	/**
	 * Every plane value is a distinct bit, so planes can be OR'ed into a single request mask.
	 */
	int SEARCH_FORWARD = 1;
	int SEARCH_BACKWARD = 2;

	int TEXT_PLANE = 0x1; /* Text data */
	int COLOR_PLANE = 0x2; /* Color data */
	int DBCS_PLANE = 0x4; /* Double-byte character/attribute plane */
	int GRID_PLANE = 0x8; /* Border data */
	int FIELD_PLANE = 0x10; /* 3270/5250 field data plane, normal field attributes */
	int EXFIELD_PLANE = 0x20; /* 3270/5250 field data plane, extended field data */
	int NLS_PLANE = 0x40; /* NLS attributes */
	int HOST_PLANE = 0x80; /* Plane containing unconverted host data */
	int RAWTEXT_PLANE = 0x100; /* Text data without normal/graphic conversion */
	int COLOR_ATTRIBUTES_PLANE = 0x200; /* Color attribute data */
	int FIELD_PLANE_DEBUG = 0x400; /* Special debugging plane */
	/**
	 * 0x1|0x2|0x4|0x8|0x10|0x20|0x100 = 0x13F. NLS, HOST, COLOR_ATTRIBUTES and FIELD_PLANE_DEBUG
	 * are not included.
	 */
	int ALL_PLANES = (TEXT_PLANE | COLOR_PLANE | DBCS_PLANE |
			GRID_PLANE | FIELD_PLANE | EXFIELD_PLANE |
			RAWTEXT_PLANE);

	/**
	 * Key keyword strings in brackets. Keep the spelling and case exactly as written; for example,
	 * shifted keys use a capital S as in "[Spf1]", and "[OICR]", "[MSR]" and the poppad keywords
	 * are mixed case.
	 */
	String ALTCUR_STR = "[altcsr]";
	String ATTN_STR = "[attn]";
	String BACKSP_STR = "[backspace]";
	String BACKTAB_STR = "[backtab]";
	String CLEAR_STR = "[clear]";
	String CLEARRECT_STR = "[clearrect]";
	String CUT_PASTE_UNDO_STR = "[undo]";
	String COPY_STR = "[copy]";
	String COPY_TABLE_STR = "[copytable]";
	String COPY_FIELDS_AS_TABLE_STR = "[copyfieldsastable]";
	String COPYAPPEND_STR = "[copyappend]";
	String COPYALL_STR = "[copyall]";
	String COPY_VT_HISTORY_STR = "[copyvthistory]";
	String START_VT_HISTORY_LOG_STR = "[startvthistorylog]";
	String STOP_VT_HISTORY_LOG_STR = "[stopvthistorylog]";
	String SELECTALL_STR = "[selectall]";
	String CURDOWN_STR = "[down]";
	String CURLEFT_STR = "[left]";
	String CURRIGHT_STR = "[right]";
	String CURUP_STR = "[up]";
	String CUT_STR = "[cut]";
	String DELCHAR_STR = "[delete]";
	String ENTERRESET_STR = "[enterreset]";
	String ENTER_STR = "[enter]";
	String FWDTAB_STR = "[tab]";
	/**
	 * "[eof]" is the end-of-field key and pairs with "[bof]" (BEGINFLD_STR).
	 */
	String ENDLINE_STR = "[eof]";
	String ERASEEOF_STR = "[eraseeof]";
	String ERASEFLD_STR = "[erasefld]";
	String ERASEINPUT_STR = "[erinp]";
	String F1_STR = "[pf1]";
	String F2_STR = "[pf2]";
	String F3_STR = "[pf3]";
	String F4_STR = "[pf4]";
	String F5_STR = "[pf5]";
	String F6_STR = "[pf6]";
	String F7_STR = "[pf7]";
	String F8_STR = "[pf8]";
	String F9_STR = "[pf9]";
	String F10_STR = "[pf10]";
	String F11_STR = "[pf11]";
	String F12_STR = "[pf12]";
	String F13_STR = "[pf13]";
	String F14_STR = "[pf14]";
	String F15_STR = "[pf15]";
	String F16_STR = "[pf16]";
	String F17_STR = "[pf17]";
	String F18_STR = "[pf18]";
	String F19_STR = "[pf19]";
	String F20_STR = "[pf20]";
	String SHIFT_F1_STR = "[Spf1]";
	String SHIFT_F2_STR = "[Spf2]";
	String SHIFT_F3_STR = "[Spf3]";
	String SHIFT_F4_STR = "[Spf4]";
	String SHIFT_F5_STR = "[Spf5]";
	String SHIFT_F6_STR = "[Spf6]";
	String SHIFT_F7_STR = "[Spf7]";
	String SHIFT_F8_STR = "[Spf8]";
	String SHIFT_F9_STR = "[Spf9]";
	String SHIFT_F10_STR = "[Spf10]";
	String SHIFT_F11_STR = "[Spf11]";
	String SHIFT_F12_STR = "[Spf12]";
	String SHIFT_F13_STR = "[Spf13]";
	String SHIFT_F14_STR = "[Spf14]";
	String SHIFT_F15_STR = "[Spf15]";
	String SHIFT_F16_STR = "[Spf16]";
	String SHIFT_F17_STR = "[Spf17]";
	String SHIFT_F18_STR = "[Spf18]";
	String SHIFT_F19_STR = "[Spf19]";
	String SHIFT_F20_STR = "[Spf20]";

	// VT keypad function strings
	String VT_KEYPAD_PF1_STR = "[vt-pf1]";
	String VT_KEYPAD_PF2_STR = "[vt-pf2]";
	String VT_KEYPAD_PF3_STR = "[vt-pf3]";
	String VT_KEYPAD_PF4_STR = "[vt-pf4]";

	String VT_BREAK_STR = "[telnetbreak]";

	/**
	 * F21 to F24 are declared after the VT keys but continue the F1 to F20 "[pfN]" series.
	 */
	String F21_STR = "[pf21]";
	String F22_STR = "[pf22]";
	String F23_STR = "[pf23]";
	String F24_STR = "[pf24]";

	String JUMP_STR = "[jump]";
	String UNMARK_STR = "[unmark]";
	String MARKUP_STR = "[markup]";
	String MARKDOWN_STR = "[markdown]";
	String MARKLEFT_STR = "[markleft]";
	String MARKRIGHT_STR = "[markright]";
	String MOVEUP_STR = "[moveup]";
	String MOVEDOWN_STR = "[movedown]";
	String MOVELEFT_STR = "[moveleft]";
	String MOVERIGHT_STR = "[moveright]";
	String NEWLINE_STR = "[newline]";
	String PA1_STR = "[pa1]";
	String PA2_STR = "[pa2]";
	String PA3_STR = "[pa3]";
	String PAGEDWN_STR = "[pagedn]";
	String PAGEUP_STR = "[pageup]";
	String PASTE_STR = "[paste]";
	String PASTENEXT_STR = "[pastenext]";
	String PASTEFROMEXCEL_STR = "[pastefromexcel]";
	String PRINT_STR = "[print]";
	String RULE_STR = "[rule]";
	String SYSREQ_STR = "[sysreq]";
	String WORDLFT_STR = "[wordleft]";
	String WORDRGT_STR = "[wordright]";

	String DELWORD_STR = "[deleteword]";
	String BACKTABWORD_STR = "[backtabword]";
	String TABWORD_STR = "[tabword]";
	String PREVIOUSWORD_STR = "[previousword]";
	String NEXTWORD_STR = "[nextword]";

	String INSERT_STR = "[insert]";
	String HOME_STR = "[home]";
	String CRSEL_STR = "[cursel]";
	String SELFLD_STR = "[selfld]";
	String DESELFLD_STR = "[deselfld]";
	String RESET_STR = "[reset]";
	String DUP_STR = "[dup]";
	String FLDMRK_STR = "[fieldmark]";
	String FLDEXT_STR = "[fldext]";
	String FLDPLUS_STR = "[field+]";
	String FLDMINUS_STR = "[field-]";
	String TEST_STR = "[test]";
	String DSPSOSI_STR = "[dspsosi]";
	String ALTVIEW_STR = "[altview]";
	String DBCSINP_STR = "[dbcsinp]";
	String HELP_STR = "[help]";
	String BEGINFLD_STR = "[bof]";
	String GRCURSOR_STR = "[+cr]";
	String KEYPAD0_STR = "[keypad0]";
	String KEYPAD1_STR = "[keypad1]";
	String KEYPAD2_STR = "[keypad2]";
	String KEYPAD3_STR = "[keypad3]";
	String KEYPAD4_STR = "[keypad4]";
	String KEYPAD5_STR = "[keypad5]";
	String KEYPAD6_STR = "[keypad6]";
	String KEYPAD7_STR = "[keypad7]";
	String KEYPAD8_STR = "[keypad8]";
	String KEYPAD9_STR = "[keypad9]";
	String KEYPADDOT_STR = "[keypad.]";
	String KEYPADENTER_STR = "[keypadenter]";
	String KEYPADCOMMA_STR = "[keypad,]";
	String KEYPADMINUS_STR = "[keypad-]";
	String OICR_STR = "[OICR]";
	String MSR_STR = "[MSR]";

	String PRTESTPAGE_STR = "[prtestpage]";
	String CANCELPJOB_STR = "[cancelpjob]";
	String FORMFEED_STR = "[formfeed]";
	String RETRYPRT_STR = "[retryprint]";
	String CONTINUEPJOB_STR = "[continue]";
	String HOSTPRT_STR = "[printhost]";

	// bidi keywords
	String SCREENREV_STR = "[screenrev]";
	String LATINL_STR = "[latinlayer]";
	String BIDIL_STR = "[bidilayer]";
	String BASE_STR = "[base]";
	String FLDREV_STR = "[fldrev]";
	String CLOSE_STR = "[close]";
	String AUTOREV_STR = "[autorev]";
	String PUSH_STR = "[push]";
	String ENDPUSH_STR = "[endpush]";
	String AUTOPUSH_STR = "[autopush]";
	String CSD_STR = "[csd]";
	String FINAL_STR = "[final]";
	String INITIAL_STR = "[initial]";
	String MIDDLE_STR = "[middle]";
	String ISOLATED_STR = "[isolated]";
	String FLDSHAPE_STR = "[fieldshape]";
	String FLDBASE_STR = "[fieldbase]";
	String TXTORL2R_STR = "[textl2r]";
	String TXTORR2L_STR = "[textr2l]";
	String ROUNDTRIP_ON_STR = "[roundtripon]";
	String ROUNDTRIP_OFF_STR = "[roundtripoff]";
	String TXTTYPEV_STR = "[textvisual]";
	String TXTTYPEL_STR = "[textlogical]";
	String NUMNOMINAL_STR = "[numnominal]";
	String NUMNATIONAL_STR = "[numnational]";
	String NUMCONTEXT_STR = "[numcontext]";
	String VISUAL_DISP_STR = "[textvisualdisp]";
	String LOGICAL_DISP_STR = "[textlogicaldisp]";
	String NOMINAL_DISP_STR = "[numnominaldisp]";
	String NATIONAL_DISP_STR = "[numnationaldisp]";
	String CONTEXT_DISP_STR = "[numcontextdisp]";
	String BIDI_MODE_ON_STR = "[bidimodeon]";
	String BIDI_MODE_OFF_STR = "[bidimodeoff]";
	String CURSOR_DIRECTION_STR = "[cursorrev]";
	String TOGGLEHEB_STR = "[toggleheb]";
	String TOGGLE7HEB_STR = "[toggle7heb]";
	String COLUMNHEAD_STR = "[columnhead]";
	String TOGGLEVTHEBDISP_STR = "[vtdispmode]";
	String SMARTORDERING_ON_STR = "[smartorderon]";
	String SMARTORDERING_OFF_STR = "[smartorderoff]";
	String THAIL_STR = "[thailayer]";
	String HINDIL_STR = "[hindilayer]";

	String STARTMAC_STR = "[startmacro]";

	String VTPRINTCONVERT_STR = "[vtprintconvert]";

	String DOCMODE_STR = "[docmode]";
	String WORDWRAP_STR = "[wordwrap]";

	String AUTOREVRTL_ON_STR = "[autorevrtl_on]";
	String AUTOREVRTL_OFF_STR = "[autorevrtl_off]";

	String DISPLAY_POPPAD_STR = "[DisplayPoppad]";
	String DISPLAY_POPPAD_1_STR = "[DisplayPoppad1]";
	String DISPLAY_POPPAD_2_STR = "[DisplayPoppad2]";
	String DISPLAY_POPPAD_3_STR = "[DisplayPoppad3]";
	String DISPLAY_POPPAD_4_STR = "[DisplayPoppad4]";
	String POPPAD_FOCUS_STR = "[PoppadFocus]";

	/**
	 * Pass this where a timeout is expected to turn the timeout off; it is negative so it cannot
	 * be mistaken for a real duration.
	 */
	int NO_TIMEOUT = -1; /* Indicates NO Timeout is to be applied */

	/*
	 * Tess Entry Field Character Attributes
	 */

	short ATTR_PROTECTED = 0x0020; /*
									 * Field MINOR char attribute. TRUE: Set for a protected
									 * field. FALSE: Set for an unprotected (input) field.
									 */

	short ATTR_ALPHANUM = 0x0010; /*
								 * Field MAJOR char attribute. TRUE: Set for alphanumeric
								 * (text) fields. FALSE: Set for other (graphics, DBCS) fields.
								 */

	short ATTR_DISPLAY1 = 0x0008;

	/**
	 * Field attribute bits: protected 0x20, alphanumeric 0x10, display 0x08 and 0x04, MDT 0x01.
	 * None of these constants uses bit 0x02.
	 */
	short ATTR_DISPLAY2 = 0x0004;

	short ATTR_MDT = 0x0001; /* Set for fields where Modify Data Tag is on. */

	/*
	 * Tess Extended Character Attributes. These attributes relate to enhanced
	 * terminals (DBCS, HLL, 5250)
	 */

	/* 3270 character attributes */
	short EXT_ATTR_3270_UNDERLINE = 0x00C0; /* if set, gives underlined text */
	/**
	 * UNDERLINE (0xC0) is REVERSE|BLINK. Test it with (a & 0xC0) == 0xC0, because a nonzero test
	 * also matches reverse or blink alone.
	 */
	short EXT_ATTR_3270_REVERSE = 0x0080; /* if set, char is reverse image */
	short EXT_ATTR_3270_BLINK = 0x0040; /* if set, char blinks.. */
	short EXT_ATTR_3270_EBCDIC = 0x0000;
	/**
	 * The character set values share the low bits. DBCS 0x06 contains CHAR 0x02 and EXT_OPAQUE
	 * 0x04, so compare the whole value, not single bits.
	 */
	short EXT_ATTR_3270_APL = 0x0001;
	short EXT_ATTR_3270_CHAR = 0x0002;
	short EXT_ATTR_3270_DBCS = 0x0006;
	short EXT_OPAQUE = 0x0004;
	/* 3270 defaults are all zeros */
	/*
	 * 3270 colors. Color shading: 1 - blue 2 - red 3 - pink (purple) 4 - green
	 * 5 - turquoise (blue-green) 6 - yellow 7 - neutral (white)
	 */

	short DEF_3270 = 0x0000;
	/**
	 * The color is a 3-bit number in bits 3 to 5 (mask 0x38): value n is n << 3, so blue 1 is 0x08
	 * and neutral 7 is 0x38. Read it back with (a & 0x38) >> 3.
	 */
	short BLUE_3270 = 0x0008;
	short RED_3270 = 0x0010;
	short PINK_3270 = 0x0018;
	short GREEN_3270 = 0x0020;
	short TURQ_3270 = 0x0028;
	short YELLOW_3270 = 0x0030;
	short NEUT_3270 = 0x0038;

	/* 5250 Field Attributes */

	short ATTR_5250_NORMAL = 0x0080; /* normal field */
	/**
	 * 5250 field attributes: one bit each from 0x80 down to 0x10, plus the field type in bits 1 to
	 * 3 and MDT in bit 0.
	 */
	short ATTR_5250_DISPLAY = 0x0040; /* display only field */
	short ATTR_5250_PROTECTED = 0x0020; /* protected field */
	short ATTR_5250_BRIGHT = 0x0010; /* bright field */

	/**
	 * Compare (a & 0x0E) with the type values below; those values are not independent flags.
	 */
	short ATTR_5250_ALPHANUM_MASK = 0x000E; /* mask out alpha num field flag */
	short ATTR_5250_ALPHANUM = 0x0000; /* alpha numeric field */
	short ATTR_5250_ALPHA_ONLY = 0x0002; /* alpha only field */
	short ATTR_5250_NUM_SHIFT = 0x0004; /* numeric shift field */
	short ATTR_5250_NUM_PLUS = 0x0006;
	short ATTR_5250_DBCS_KATAKANA = 0x0008;
	/**
	 * Same value as ATTR_5250_DBCS_KATAKANA (0x08); these bits alone cannot tell the two apart.
	 */
	short ATTR_5250_BIDI_RTL = 0x0008; /* right to left field */
	short ATTR_5250_NUM_ONLY = 0x000A; /* numeric only field */
	short ATTR_5250_MAG_STRIPE = 0x000C; /* mag stripe on field */
	short ATTR_5250_NUM_SIGNED = 0x000E; /* signed numeric field */
	/**
	 * Bit 0x01 lies outside ATTR_5250_ALPHANUM_MASK, so the MDT can be set with any field type.
	 */
	short ATTR_5250_MODIFIED = 0x0001; /* MDT On */

	/* 5250 Extended Character Attributes */

	short EXT_ATTR_5250_REVERSE = 0x0080; /* if set, char is reverse image */
	/**
	 * The layout differs from 3270: here underline is 0x40 and blink is 0x20, while in 3270 blink
	 * is 0x40. Do not mix the two sets.
	 */
	short EXT_ATTR_5250_UNDERLINE = 0x0040; /* if set, char is underlined */
	short EXT_ATTR_5250_BLINK = 0x0020; /* if set, char blinks.. */
	short EXT_ATTR_5250_COLUMN_SEP = 0x0010; /* if set, we have column separators */

	short DB_MIX = 0x0004; /* Double Byte (Mix) Attribute */
	short DB_SOSI_EXIST = 0x0020; /* DBCS that uses SO\SI */
	short DB_CA_EXIST = 0x0002; /* Array exists */

	/**
	 * DEFAULT, ONLY, EITHER and OPEN are steps of 0x08 (0, 8, 16, 24). PURE 0x09 is ONLY plus bit
	 * 0x01.
	 */
	short DBATTR_DEFAULT = 0x0000;
	short DBATTR_ONLY = 0x0008;
	short DBATTR_EITHER = 0x0010;
	short DBATTR_OPEN = 0x0018;
	short DBATTR_PURE = 0x0009;

	/* DBCS cell data */

	short DB_DBCS = 0x0080; /* DBCS cell */
	short DB_DB1 = 0x0040; /* first cell of DBCS */
	short DB_SO = 0x0020; /* Shift Out cell of Asian Apps*/
	short DB_SI = 0x0010; /* Shift In cell of Asian Apps */
	short DB_DEAD = 0x0008; /* Dead character */
	/**
	 * 0xC0 is DB_DBCS|DB_DB1, covering both DBCS cell flags.
	 */
	short DB_DBHIGH = 0x00C0; /* mask off DBCS attributes */
	short DB_CLEAR = 0x0001; /* Editable DBCS Char Attribute */

	/**
	 * 0x0E and 0x0F are the standard EBCDIC shift-out and shift-in control codes.
	 */
	short EBC_SO = 0x000E; /* SO for CA Array */
	short EBC_SI = 0x000F; /* SI for CA Array */
	short DBDEFALT = 0x0000; /* SBCS for CA Array */

	/* Line drawing bits (left, over, right, under) */

	short EXT_G_LEFT = 0x0080; /* enable MEDIUM Left line box bit mask */
	short EXT_G_OVER = 0x0040; /* enable MEDIUM Upper line box bit mask */
	short EXT_G_RIGHT = 0x0020; /* enable MEDIUM Right line box bit mask */
	short EXT_G_UNDER = 0x0010; /* enable MEDIUM Lower line box bit mask */
	/**
	 * 0xF0 is LEFT|OVER|RIGHT|UNDER, the whole high nibble.
	 */
	short EXT_G_ALL = 0x00F0; /* enable MEDIUM all line box bit mask */

	/**
	 * The same left, over, right, under order, moved into the low nibble (0x08 down to 0x01).
	 */
	short EXT_D_LEFT = 0x0008; /* enable MEDIUM Left line bit mask */
	short EXT_D_OVER = 0x0004; /* enable MEDIUM Upper line bit mask */
	short EXT_D_RIGHT = 0x0002; /* enable MEDIUM Right line bit mask */
	short EXT_D_UNDER = 0x0001; /* enable MEDIUM Lower line bit mask */
	/**
	 * 0x0D is LEFT 0x08 | OVER 0x04 | UNDER 0x01; RIGHT 0x02 is not included.
	 */
	short EXT_D_BOTH = 0x000D;

	/**
	 * Field and Render Plane Attributes
	 *
	 * these defines are used to request or directly set some field data in the buffer.
	 *
	 */

	/**
	 * Tess Entry Field Attributes
	 */
	int ALL_FIELDS = 0;				// Default
	/**
	 * Field selector bits; ALL_FIELDS (0) means no filtering. Each opposite selector sits 8 bits
	 * higher: MODIFIED bit 0 and UNMODIFIED bit 8, ALPHANUM bit 1 and NUMERIC bit 9, and so on up
	 * to PENDETECTABLE bit 7 and NON_PENDETECTABLE bit 15.
	 */
	int MODIFIED_FIELD = (1 << 0);	// Modified Entry Fields
	int ALPHANUM_FIELD = (1 << 1);	// Alpha Numeric Entry Fields

	int HILIGHT_FIELD = (1 << 4);			// High Intensity Fields
	int PROTECTED_FIELD = (1 << 5);			// Protected Fields
	int DISPLAYABLE_FIELD = (1 << 6);		// Displayable Fields (Hardware Fields that are Visible)
	int PENDETECTABLE_FIELD = (1 << 7);		// Pen Detectable Fields (Hardware Fields that the User can Interact with)
	int UNMODIFIED_FIELD = (1 << 8);		// Unmodified Entry Fields
	int NUMERIC_FIELD = (1 << 9);			// Numeric Fields
	int LOLIGHT_FIELD = (1 << 12);			// Low Intensity Fields
	int UNPROTECTED_FIELD = (1 << 13);		// Unprotected Fields
	int NON_DISPLAYABLE_FIELD = (1 << 14);	// Non-Displayable Fields (Hardware Fields that are Invisible)
	/**
	 * 1 << 15 = 0x8000, the highest bit used; it still fits in a positive int.
	 */
	int NON_PENDETECTABLE_FIELD = (1 << 15);// Non-Pen Detectable Fields (Hardware Fields that the User
											// can Not interact with)

	/**
	 * Extended Attributes for specified glyph or text location
	 */
	short EXT_REVERSE = (int) 0x0080;
	/**
	 * These are int constants narrowed to short. The compiler accepts this only because every
	 * value fits, with the largest at 0x0200.
	 */
	short EXT_BLINK = (int) 0x0040;
	short EXT_UNDERLN = (int) 0x0020;
	short EXT_COL_SEP = (int) 0x0010;
	short EXT_NORMAL = (int) 0x0000;
	/**
	 * NON_ERASEABLE 0x07 contains DBCS 0x03, so compare these with equality, not as single bits.
	 */
	short EXT_NON_ERASEABLE = (int) 0x0007;
	short EXT_DBCS = (int) 0x0003;
	short EXT_EFA_FG_SET = (int) 0x0100;
	short EXT_EFA_APL_SET = (int) 0x0200;

	/**
	 * Dup and field mark characters
	 */
	short DUP_CHAR = (int) 0x001C;
	/**
	 * Cell character codes 0x1C and 0x1E, stored in the buffer in place of visible text.
	 */
	short FIELD_MARK = (int) 0x001E;

	/**
	 * Line Attribute flags
	 * 00000000 = Normal line
	 * 00000001 = Double width line
	 * 00000010 = Double width/double height, top half of line
	 * 00000100 = Double width/double height, bottom half of line
	 */
	int EXT_LINEATTR_NORMAL = 0x00000000;
	/**
	 * Each line attribute is a single bit. EXT_LINEATTR_CHECK 0xFF masks the low byte where they
	 * sit.
	 */
	int EXT_LINEATTR_DBLWID = 0x00000001;
	int EXT_LINEATTR_DBLWID_DBLHT_TOP = 0x00000002;
	int EXT_LINEATTR_DBLWID_DBLHT_BOT = 0x00000004;
	int EXT_LINEATTR_CHECK = 0x000000FF;

}
