package com.taltelor.TCL;

import com.taltelor.tess.tekterm.emulators.Tess.Fields.EntryField;
import com.taltelor.tess.tekterm.emulators.Tess.IField;

/**
 * View over an IField. Positions are indexes into the screen buffer.
 */
public class TCLField {
	IField field;
	
	public TCLField(TCLPS ps, IField tessField) {
		field = tessField;
	}
	
	/**
	 * getStartFieldPos
	 * 
	 * Returns the index in the screen buffer of the start of the field.
	 * 
	 */
	public int getStartFieldPos() {
		return field.getPos();
	}

	/**
	 * <p>GetStart
	 * <p>
	 * <p>Returns the index in the screen buffer of the start of the field.
	 * <p>
	 * @return - the position of the Field
	 */
	public int GetStart() {
		return field.getPos();
	}
	
	
	/**
	 * <p>GetStartRow
	 * <p>
	 * <p>Returns the Row that the Field starts on
	 * <p>
	 * @return - Row that the field starts on
	 */
	public int GetStartRow() {
		return field.getRow();
	}
	
	/**
	 * <p>GetStartCol
	 * <p>
	 * <p>Returns the Column that the Field starts on
	 * <p>
	 * @return - Column that the field starts on
	 */
	public int GetStartCol() {
		return field.getCol();
	}
	
	/**
	 * <p>GetEnd
	 * <p>
	 * <p>Returns the index in the screen buffer just past the last character in the field.
	 * <p>
	 * @return - the position just past the last character in the Field
	 */
	public int GetEnd() {
		// End is exclusive: a field at position 80 with size 10 gives 90, and its last character
		// is at 89. Size 0 gives the start position.
		return field.getPos() + field.getSize();
	}
	
	
	/**
	 * Returns the row reported by the underlying field
	 * @return - row of the Field
	 */
	public int GetEndRow() {
		return field.getRow();
	}

	
	/**
	 * Returns the column reported by the underlying field
	 * @return - column of the Field
	 */
	public int GetEndCol() {
		return field.getCol();
	}
	
	/**
	 * getLength
	 * 
	 * The total length of the field
	 * 
	 * @return - Length of the Field
	 */
	public final int GetLength() {
		return field.getSize();
	}
	
	public boolean isEntryField() {
		// True for EntryField and its subclasses, and false when field is null.
		return field instanceof EntryField;
	}


}
