/*
 * Extends the standard property change listener with a variant that returns an Object result to
 * the caller.
 */
package com.taltelor.VTCL.common.Interfaces;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public interface IPropertyChangeListenerWithResults extends PropertyChangeListener {
    Object propertyChangeWithResults(PropertyChangeEvent evt);
}
