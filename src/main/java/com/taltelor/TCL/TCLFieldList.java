package com.taltelor.TCL;

import java.util.Vector;

/**
 * TCLFieldList
 * 
 */

public class TCLFieldList extends Vector<TCLField> implements TCLConstants {
	private static final long serialVersionUID = 1L;
	
	private TCLPS ps;
	
	public TCLFieldList(TCLPS psRef) {
	    this.ps = psRef;
	}

	
	
	/**
	 * FindField
	 * 
	 * <p> Returns a TCLField containing the field at the specified position in the buffer, or NULL if none found.
	 * 					  
	 * @param pos position in the screen buffer
	 * 
	 */
	public TCLField FindField(int pos) {
		
		for(TCLField field : this) {
			// Both bounds are inclusive, so pos equal to GetEnd() also matches. Where fields
			// touch, that position is also the next field's start, and the first match in list
			// order is returned.
			if(field.getStartFieldPos() <= pos && field.GetEnd() >= pos) {
				return field;
			}
		}
		
		return null;
		
	}
	
	/**
	 * GetFirstField
	 * 
	 * Returns the first field in the field list with additional optional criteria if needed
	 * 
	 * @param attrs
	 * @return
	 */
	public TCLField GetFirstField(int attrs) {
		// -1 is below every buffer index, so a field starting at position 0 still qualifies.
		return GetNextField(-1, attrs);
	}
	
	/**
	 * GetNextField
	 * 
	 * Get next field in list.
	 * @param pos - position of the last field found
	 * @return a TCLField pointer or NULL for none.
	 */
	public TCLField GetNextField(int pos) {
		return GetNextField(pos, 0);
	}
	
	/**
	 * GetNextField
	 * 
	 * Get next field in list that matches the selection criteria.
	 * @param pos - position of the last field found
	 * @return a TCLField pointer or NULL for none.
	 */
	public TCLField GetNextField(int pos, int attrs) {
		TCLField nextField = null;
		for(TCLField field : this) {
			// Strictly greater, so passing the start of the last found field moves past it.
			if(field.getStartFieldPos() > pos) {
				if(attrs != 0) {
					// Only UNPROTECTED_FIELD is acted on; other bits in attrs are ignored here.
					if((attrs & UNPROTECTED_FIELD) == UNPROTECTED_FIELD && field.field.isProtected()) {
						continue;
					}
				}
				
				// Keeps the smallest start position whatever the list order; on equal starts the
				// earlier element wins.
				if(nextField == null || (nextField != null && field.getStartFieldPos() < nextField.getStartFieldPos())) {
					nextField = field;
				}
				
			}
		}
		return nextField;
	}
	
	/**
	 * getFieldCount
	 * 
	 * The number of fields in the list
	 * 
	 * @return - integer constant of number of fields in list.
	 */
	public int GetFieldCount() {
		// Counts the list held by ps, not the elements of this list.
		return this.ps.GetFieldList().size();
	}

}
