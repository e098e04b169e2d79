/*
 * A named, ordered list of descriptors that VTCLScreenReco checks in insertion order, stopping at
 * the first failure.
 */
package com.taltelor.VTCL;

import java.util.ArrayList;
import java.util.Iterator;

public class VTCLScreenDesc {
   public static final int DONTCARE = 1;

   private ArrayList<VTCLScreenDescriptor> descriptors = new ArrayList<>();
   private String name;

    public void AddOIAInhibitStatus( int status ) {
   }

    public void SetName( String name ) {
        this.name = name;
    }

    public String GetName() {
       return name;
    }

    public void addCursorPos(int row, int col ) {
   }

    /**
     * Takes only string descriptors, so the iterator never yields a VTCLSDAttrib from this class.
     */
    public void AddDescriptor(VTCLSDString string) {
        descriptors.add(string);
    }

   public Iterator<VTCLScreenDescriptor>getDescriptorsIterator() {
        return descriptors.iterator();
   }

}
