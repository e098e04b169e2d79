/*
 * Empty base type for the conditions a screen description lists.
 */
package com.taltelor.TCL;

public class TCLScreenDescriptor {
}
