/*
 * Decides whether a presentation space currently shows a screen description. Descriptors are
 * checked in order, the first failure returns false, and an empty description matches. Screen text
 * and attribute planes 2 and 32 are read from the presentation space only when a descriptor first
 * needs them. They are then cached until a different presentation space is passed in.
 */
package com.taltelor.TCL;

import com.taltelor.tess.tekterm.Log;

import java.util.Iterator;

public class TCLScreenReco {
	
	private TCLPS tclPs;
	private Log log;
	private String screenText=null;
	private char[] plane2Attribs=null;
	private char[] plane32Attribs=null;
	
	public TCLScreenReco(TCLPS ps) {
		setPs(ps);
	}
		
	/**
	 * @param ps the ps to set
	 */
	private void setPs(TCLPS ps) {
		tclPs=ps;
		this.log=ps.getLogger();
	}

	public boolean IsMatch(TCLPS ps,TCLScreenDesc desc) {
		// Cached buffers belong to the previously seen presentation space, so they are dropped
		// when another one arrives by reference. With the same space they are reused across calls
		// without re-reading.
		if (tclPs != ps) {
			// The data in the buffers is now invalid
			screenText=null;
			plane2Attribs=null;
			plane32Attribs=null;
			
			setPs(ps);
		}

		if (log.isDebugLogEnabled()) {
			log.d("TCLScreenReco",String.format("IsMatch - %s",desc.GetName()));
		}
		for (Iterator<TCLScreenDescriptor> iter=desc.getDescriptorsIterator();iter.hasNext();) {
			TCLScreenDescriptor sCr=iter.next();
			if (sCr instanceof TCLSDString) {
				if (screenText==null) {
					int screenSize=tclPs.GetSizeCols()*tclPs.GetSizeRows();
					char[] screen=new char[screenSize];
					tclPs.GetScreen(screen, screenSize, 1);
					screenText=new String(screen);
				}
				TCLSDString toMatch=(TCLSDString)sCr;
				int col=toMatch.getCol();
				int row=toMatch.getRow();
				// The conversion yields a one-based position, so subtracting 1 gives the array
				// index. For example, a returned 81 makes the slice start at index 80.
				int pos=ps.ConvertRowColToPos(row, col)-1;
				int length=toMatch.getLeng();
				String screenSlice=screenText.substring(pos, pos+length);
				if (log.isDebugLogEnabled()) {
					log.d("TCLScreenReco",String.format("IsMatch - looking for string(%s) at r(%d) c(%d) screen(%s) not(%s)",toMatch.getText(),row,col,screenSlice,toMatch.getInverse()?"true":"false"));
				}
				if (toMatch.isCaseSense()) {
					// The check fails when the comparison result equals the inverse flag. A normal
					// descriptor fails on a mismatch, and an inverse one fails when the text is
					// present.
					if (screenSlice.contentEquals(toMatch.getText()) == toMatch.getInverse()) {
						if (log.isDebugLogEnabled()) {
							log.d("TCLScreenReco",String.format("*No Match - Done Matching"));
						}
						return false;
					}
				} 
				else {
					if (screenSlice.equalsIgnoreCase(toMatch.getText()) == toMatch.getInverse()) {
						if (log.isDebugLogEnabled()) {
							log.d("TCLScreenReco",String.format("*No Match - Done Matching"));
						}
						return false;
					}
				}
			}
			else if (sCr instanceof TCLSDAttrib) { 
				TCLSDAttrib toMatch=(TCLSDAttrib)sCr;
				int col=toMatch.getCol();
				int pos=ps.ConvertRowColToPos(toMatch.getRow(),col)-1;
				if (toMatch.getPlane() == 2) {
					if (plane2Attribs==null) {
						int screenSize=tclPs.GetSizeCols()*tclPs.GetSizeRows();
						plane2Attribs=new char[screenSize];
						tclPs.GetScreen(plane2Attribs, plane2Attribs.length, 2);
					}
					// Every bit of the wanted mask must be set at that cell. For example, mask
					// 0x0C against a cell value of 0x08 fails.
					if ((plane2Attribs[pos] & toMatch.getAttrib()) != toMatch.getAttrib()) {
						return false;
					}
				}
				else {
					if (toMatch.getPlane() == 32) {
						if (plane32Attribs==null) {
							int screenSize=tclPs.GetSizeCols()*tclPs.GetSizeRows();
							plane32Attribs=new char[screenSize];
							tclPs.GetScreen(plane32Attribs, plane32Attribs.length, 32);
						}
						if ((plane32Attribs[pos] & toMatch.getAttrib()) != toMatch.getAttrib()) {
							return false;
						}
					} else {
						// Planes other than 2 and 32 make the whole description fail, as do
						// unrecognised descriptor types.
						return false;
					}
				}
			}
			else {
				return false;
			}
		}
		
		if (log.isDebugLogEnabled()) {
			log.d("TCLScreenReco",String.format("* Successfully Matched"));
		}
		return true;
	}
}
