/*
 * Holds a named, ordered list of screen descriptors. The iterator returns them in the order they
 * were added, which is the order a matcher checks them.
 */
package com.taltelor.TCL;

import java.util.ArrayList;
import java.util.Iterator;

public class TCLScreenDesc {
  public static final int DONTCARE = 1;
  private ArrayList<TCLScreenDescriptor> descriptors = new ArrayList<TCLScreenDescriptor>();
  private String name;

  public void AddOIAInhibitStatus(int inhibitStatus) {
  }

  public void SetName(String string) {
    name = string;
  }

  public String GetName() {
    return this.name;
  }

  public void addCursorPos(int cursorRow, int cursorCol) {
  }

  /**
   * Only string descriptors can be added here, and duplicates are kept.
   */
  public void AddDescriptor(TCLSDString string) {
    descriptors.add(string);
  }

  public Iterator<TCLScreenDescriptor> getDescriptorsIterator() {
    return descriptors.iterator();
  }
}
