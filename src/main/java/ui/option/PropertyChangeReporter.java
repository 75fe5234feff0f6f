package ui.option;

import java.beans.PropertyChangeListener;

/**
 * An object that reports changes of its bound properties.
 */
public interface PropertyChangeReporter {

  void addPropertyChangeListener(PropertyChangeListener l);

  void removePropertyChangeListener(PropertyChangeListener l);

  void addPropertyChangeListener(String propertyName, PropertyChangeListener l);

  void removePropertyChangeListener(String propertyName, PropertyChangeListener l);
}
