/*
 * An empty class; VTCLSession.GetXfer returns null instead of an instance.
 */
package com.taltelor.VTCL;

public class VTCLXfer {
}
