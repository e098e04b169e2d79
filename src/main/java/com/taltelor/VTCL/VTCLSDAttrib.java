/*
 * Screen-descriptor value object that requires attribute bits at one 1-based cell. VTCLScreenReco
 * masks that cell's value in plane 2 (packed background and foreground) or plane 32 (style) with
 * attrib, and matches only when every bit is set.
 */
package com.taltelor.VTCL;

public class VTCLSDAttrib extends VTCLScreenDescriptor {
private char attrib;
private int row;
private int col;
/**
 * VTCLScreenReco accepts only planes 2 and 32; any other plane makes the whole screen description
 * fail.
 */
private int plane;
private boolean opt;

  public VTCLSDAttrib(char attrib, int row, int col, int plane, boolean opt) {
    this.attrib = attrib;
    this.row = row;
    this.col = col;
    this.plane = plane;
    this.opt = opt;
  }

  public char getAttrib() {
    return attrib;
  }

  public void setAttrib(char attrib) {
    this.attrib = attrib;
  }

  public int getRow() {
    return row;
  }

  public void setRow(int row) {
    this.row = row;
  }

  public int getCol() {
    return col;
  }

  public void setCol(int col) {
    this.col = col;
  }

  public int getPlane() {
    return plane;
  }

  public void setPlane(int plane) {
    this.plane = plane;
  }

  public boolean isOpt() {
    return opt;
  }

  public void setOpt(boolean opt) {
    this.opt = opt;
  }
}
