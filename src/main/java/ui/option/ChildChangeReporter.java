package ui.option;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;

/**
 * An object that passes on the property changes of its children.
 */
public interface ChildChangeReporter {

  void addChildPropertyChangeListener(PropertyChangeListener l);

  void removeChildPropertyChangeListener(PropertyChangeListener l);

  void addChildVetoableChangeListener(VetoableChangeListener l);

  void removeChildVetoableChangeListener(VetoableChangeListener l);
}
