package ui.option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * Listens to the child editors of a compound editor and passes their events
 * on, unchanged, to its own listeners.
 */
class ChildChangeForwarder extends ChangeNotifier
    implements PropertyChangeListener, VetoableChangeListener {

  ChildChangeForwarder(Object source) {
    super(source);
  }

  public void propertyChange(PropertyChangeEvent e) {
    firePropertyChange(e);
  }

  public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
    fireVetoableChange(e, false);
  }
}
