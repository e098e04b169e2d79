/*
 * Adds to PropertyChangeListener a variant that handles the event and returns a result object.
 */
package com.taltelor.common.Interfaces;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public interface IPropertyChangeListenerWithResults extends PropertyChangeListener {

	public Object propertyChangeWithResults(PropertyChangeEvent evt);
}
