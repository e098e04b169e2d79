/*
 * Empty base class; VTCLScreenReco tells its subclasses apart with instanceof.
 */
package com.taltelor.VTCL;

public class VTCLScreenDescriptor {
}
