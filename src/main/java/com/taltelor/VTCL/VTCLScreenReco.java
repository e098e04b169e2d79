/*
 * Decides whether a VTCLPS's screen fits a VTCLScreenDesc by checking each descriptor in turn:
 * text at a position, or required bits in the colour or style plane. Each plane is read from the
 * PS only when first needed and then cached in a field. The caches are cleared only when IsMatch
 * is given a different PS, so they last across calls for the same PS. IsMatch returns false at the
 * first failing or unknown descriptor, and true when all pass, including for an empty description.
 */
package com.taltelor.VTCL;

import java.util.Iterator;

public class VTCLScreenReco {
    private VTCLPS ps;
    /**
     * Cached text plane, null until a string descriptor needs it.
     */
    private String screenText = null;
    /**
     * Cached plane 2, filled on the first attribute descriptor for that plane.
     */
    private char[] attribBuffer = null;
    /**
     * Cached plane 32, filled on the first attribute descriptor for that plane.
     */
    private char[] styleBuffer = null;
    private Log		log;


    public VTCLScreenReco( VTCLPS ps ) {
        bindPS( ps );
    }

    private void bindPS( VTCLPS ps ) {
        this.ps = ps;
        log = ps.getLogger();
    }

    public boolean IsMatch( VTCLPS inPs, VTCLScreenDesc desc ) {

        if ( ps != inPs ) {
            // if not the same ps either this is first match or we've crossed sessions.
            // Init caches and bind to the new ps.
            screenText = null;
            attribBuffer = null;
            styleBuffer = null;
            bindPS( inPs );
        }

        if ( log.isDebugLogEnabled() ) log.d( "VTCLScreenReco", String.format( "IsMatch - %s", desc.GetName() ));

        Iterator<VTCLScreenDescriptor> descriptorIter = desc.getDescriptorsIterator();
        while ( descriptorIter.hasNext() ) {
            VTCLScreenDescriptor descriptor;
            descriptor = descriptorIter.next();
            if ( descriptor instanceof VTCLSDString ) {
                if ( screenText == null ) {
                    char[] buffer = new char[ps.GetSizeCols()*ps.GetSizeRows()];
                    ps.GetScreen( buffer, buffer.length, 1 );
                    screenText = new String(buffer);
                }
                VTCLSDString sds = (VTCLSDString) descriptor;
                int col = sds.getCol();
                int row = sds.getRow();
                // Converted to a 0-based index into the cached plane; row 2, column 1 on an
                // 80-column screen gives index 80.
                int pos = ps.ConvertRowColToPos( row, col)-1;
                // Takes exactly as many characters as the expected text, so a descriptor reaching
                // past the last cell makes substring throw StringIndexOutOfBoundsException.
                String screenTxt = screenText.substring( pos, pos+sds.getLeng() );

                if ( log.isDebugLogEnabled() ) log.d( "VTCLScreenReco", String.format( "IsMatch - looking for string(%s) at r(%d) c(%d) screen(%s) not(%s)", sds.getText(), row, col, screenTxt, sds.getInverse()?"true":"false" ));
                if ( sds.isCaseSense() ) {
                   // Comparing the equality result with getInverse lets one test serve both modes.
                   // A normal descriptor fails when the text differs (false == false), and an
                   // inverted one fails when it matches (true == true).
                   if ( screenTxt.contentEquals( sds.getText() ) == sds.getInverse() ) {
                        if ( log.isDebugLogEnabled() ) log.d( "VTCLScreenReco", String.format( "  No Match" ));
                       return false;
                   }
                } else {
                    if (screenTxt.equalsIgnoreCase( sds.getText() ) == sds.getInverse() ) {
                        if ( log.isDebugLogEnabled() ) log.d( "VTCLScreenReco", String.format( "  No Match" ));
                        return false;
                    }
                }

            }
            else if ( descriptor instanceof VTCLSDAttrib ) {
                int col;
                int row;
                VTCLSDAttrib sda = (VTCLSDAttrib) descriptor;
                col = sda.getCol();
                row = sda.getRow();

                int pos = ps.ConvertRowColToPos( row, col)-1;

                if ( sda.getPlane() == 2 ) {
                    if ( attribBuffer == null  ) {
                        attribBuffer = new char[ps.GetSizeCols()*ps.GetSizeRows()];
                        ps.GetScreen( attribBuffer, attribBuffer.length, 2 );
                    }
                    // Every bit of attrib must be set. With attrib 0x30, a cell holding 0x31
                    // passes and one holding 0x21 fails.
                    if ( (attribBuffer[pos] & sda.getAttrib()) != sda.getAttrib() ) {
                        return false;
                    };
                } else if ( sda.getPlane() == 32 ) {
                    if ( styleBuffer == null  ) {
                        styleBuffer = new char[ps.GetSizeCols()*ps.GetSizeRows()];
                        ps.GetScreen( styleBuffer, styleBuffer.length, 32 );
                    }
                    if ( (styleBuffer[pos] & sda.getAttrib()) != sda.getAttrib() ) {
                        return false;
                    };
                } else {
                    // Any plane other than 2 or 32 fails the match.
                    return false;
                }
            } else {
                // A descriptor of any other type fails the match.
                return false;
            }
        }
        if ( log.isDebugLogEnabled() ) log.d( "VTCLScreenReco", String.format( "  Success" ));
        return true;
    }
}
