package ui.option;

import java.beans.VetoableChangeListener;

/**
 * An object that reports changes of its constrained properties.
 */
public interface VetoableChangeReporter {

  void addVetoableChangeListener(VetoableChangeListener l);

  void removeVetoableChangeListener(VetoableChangeListener l);

  void addVetoableChangeListener(String propertyName, VetoableChangeListener l);

  void removeVetoableChangeListener(String propertyName, VetoableChangeListener l);
}
