/*
 * Empty type. The session's GetXfer returns null rather than an instance of it.
 */
package com.taltelor.TCL;

public class TCLXfer {
}
