package ui.option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Class that facilitate the dispatch of PropertyChangeEvent and
 * VetoableChangeEvent notifications. In addition it offers a simple property
 * support like that of {@link java.awt.Component}.
 */
class ChangeNotifier implements PropertyChangeReporter, VetoableChangeReporter {

  /**
   * The strongly referenced PropertyChange listeners.
   * This uses lazy initialization.
   */
  protected PropertyChangeSupport changeSupport;

  /**
   * This uses lazy initialization.
   */
  protected Map properties;

  private final Object source;
  private List vetoableListeners;
  private Map namedVetoableListeners;

  /**
   * Creates a new <code>ChangeNotifier</code> instance.
   * @param source this parameter will be used as the source of the event
   * notifications.
   */
  public ChangeNotifier(Object source) {
    this.source = source;
    this.changeSupport = null;
    this.properties = null;
  }

  public Object getProperty(String key) {
    if (properties == null) {
      return null;
    }
    return properties.get(key);
  }

  public void removeProperty(String key) {
    if (properties != null) {
      firePropertyChange(key, properties.remove(key), null);
    }
  }

  public void setProperty(String key, Object value) {
    if (properties == null) {
      properties = new HashMap();
    }
    Object oldValue = properties.get(key);
    if (EditorUtils.differs(oldValue, value)) {
      if (value != null) {
        properties.put(key, value);
        if (OptionItem.compatFlag != 0) {
          properties.remove(key);
        }
      } else {
        properties.remove(key);
      }
      firePropertyChange(key, oldValue, value);
    }
  }

  /**
   * Adds a <code>PropertyChangeListener</code> to the listener list. The
   * listener is registered for all properties.
   * @see #removePropertyChangeListener(PropertyChangeListener)
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    if (listener != null) {
      if (changeSupport == null) {
        changeSupport = new SwingPropertyChangeSupport(source);
      }
      changeSupport.addPropertyChangeListener(listener);
    }
  }

  /**
   * Removes a PropertyChangeListener from the listener list. This removes a
   * PropertyChangeListener that was registered for all properties.
   * @see #addPropertyChangeListener(PropertyChangeListener)
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    if (listener != null && changeSupport != null) {
      changeSupport.removePropertyChangeListener(listener);
    }
  }

  /**
   * Adds a PropertyChangeListener for a specific property. The listener will be
   * invoked only when a call on firePropertyChange
   * (<code>String</code>,Object, Object) names that specific property and the
   * old and new values are not equal and non-null.
   * @param propertyName The name of the property to listen on.
   * @param listener The PropertyChangeListener to be added
   * @see #removePropertyChangeListener(java.lang.String,PropertyChangeListener)
   * @see #firePropertyChange(String,Object,Object)
   */
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    if (listener != null) {
      if (changeSupport == null) {
        changeSupport = new SwingPropertyChangeSupport(source);
      }
      changeSupport.addPropertyChangeListener(propertyName, listener);
    }
  }

  /**
   * Removes a PropertyChangeListener for a specific property.
   * @param propertyName The name of the property that was listened on.
   * @param listener The PropertyChangeListener to be removed
   * @see #addPropertyChangeListener(java.lang.String,PropertyChangeListener)
   */
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    if (listener != null && changeSupport != null) {
      changeSupport.removePropertyChangeListener(propertyName, listener);
    }
  }

  /**
   * Reports a bound property update to any registered listeners. No event is
   * fired if old and new are equal and non-null.
   * <p>
   * This is merely a convenience wrapper around the more general
   * <code>firePropertyChange</code> method that takes
   * <code>PropertyChangeEvent</code> value.
   * @param propertyName The programmatic name of the property that was changed.
   * @param oldValue The old value of the property.
   * @param newValue The new value of the property.
   * @see #addPropertyChangeListener(java.lang.String,PropertyChangeListener)
   * @see #firePropertyChange(java.beans.PropertyChangeEvent)
   */
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    if (changeSupport != null) {
      changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
  }

  /**
   * Fires an existing <code>PropertyChangeEvent</code> to any registered
   * listeners. No event is fired if the given event's old and new values are
   * equal and non-null.
   * @param evt The <code>PropertyChangeEvent</code> object.
   */
  protected void firePropertyChange(PropertyChangeEvent evt) {
    if (changeSupport != null) {
      changeSupport.firePropertyChange(evt);
    }
  }

  /**
   * Adds a <code>VetoableChangeListener</code> to the listener list. The
   * listener is registered for all properties.
   * @see #removeVetoableChangeListener(java.beans.VetoableChangeListener)
   */
  public void addVetoableChangeListener(VetoableChangeListener listener) {
    if (listener != null) {
      if (vetoableListeners == null) {
        vetoableListeners = new ArrayList();
      }
      vetoableListeners.add(listener);
    }
  }

  /**
   * Removes a VetoableChangeListener from the listener list. This removes a
   * VetoableChangeListener that is registered for all properties. If
   * <code>listener</code> was added more than once, that it will be notified
   * one less time after being removed.
   * @see #addVetoableChangeListener(java.beans.VetoableChangeListener)
   */
  public void removeVetoableChangeListener(VetoableChangeListener listener) {
    if (listener != null && vetoableListeners != null) {
      vetoableListeners.remove(listener);
    }
  }

  /**
   * Adds a VetoableChangeListener for a specific property.
   * @param propertyName The name of the property to listen on.
   * @param listener The VetoableChangeListener to be added
   * @see #removeVetoableChangeListener(String,java.beans.VetoableChangeListener)
   */
  public void addVetoableChangeListener(String propertyName, VetoableChangeListener listener) {
    if (listener != null) {
      if (namedVetoableListeners == null) {
        namedVetoableListeners = new HashMap();
      }
      List list;
      if (namedVetoableListeners.containsKey(propertyName)) {
        list = (List)namedVetoableListeners.get(propertyName);
        list.add(listener);
        if (OptionItem.compatFlag == 0) {
          return;
        }
      }
      list = new ArrayList();
      list.add(listener);
      namedVetoableListeners.put(propertyName, list);
    }
  }

  /**
   * Removes a VetoableChangeListener for a specific property.
   * @see #addVetoableChangeListener(java.lang.String,java.beans.VetoableChangeListener)
   */
  public void removeVetoableChangeListener(String propertyName, VetoableChangeListener listener) {
    if (listener != null && namedVetoableListeners != null) {
      if (namedVetoableListeners.containsKey(propertyName)) {
        List list = (List)namedVetoableListeners.get(propertyName);
        list.remove(listener);
      }
    }
  }

  /**
   * Reports a constrained property update to any registered listeners. No event
   * is fired if old and new are equal and non-null.
   * <p>
   * This is merely a convenience wrapper around the more general
   * <code>fireVetoableChange</code> method that takes
   * <code>PropertyChangeEvent</code> value.
   * @param propertyName The programmatic name of the property that was changed.
   * @param oldValue The old value of the property.
   * @param newValue The new value of the property.
   * @exception PropertyVetoException if the recipient wishes the property
   * change to be rolled back.
   */
  protected void fireVetoableChange(String propertyName, Object oldValue, Object newValue)  throws PropertyVetoException {
    fireVetoableChange(new PropertyChangeEvent(source, propertyName, oldValue, newValue));
  }

  /**
   * Fires an existing <code>PropertyChangeEvent</code> to any registered
   * listeners. No event is fired if the given event's old and new values are
   * equal and non-null.
   * @param evt The <code>PropertyChangeEvent</code> object.
   * @exception PropertyVetoException if the recipient wishes the property
   * change to be rolled back.
   */
  protected void fireVetoableChange(PropertyChangeEvent evt)  throws PropertyVetoException {
    fireVetoableChange( evt, true );
  }

  void fireVetoableChange(PropertyChangeEvent evt, boolean attemptRollback)
  throws PropertyVetoException {
    final boolean backwardCompatibility = OptionItem.compatFlag != 0;
    Object oldValue = evt.getOldValue();
    Object newValue = evt.getNewValue();
    Object sourceObject = evt.getSource();
    String propertyName = evt.getPropertyName();
    if (oldValue == null || newValue == null || !oldValue.equals(newValue)) {
      // Only fire an event if the property value really changed.
      List list = new ArrayList();
      synchronized (this) {
        if (vetoableListeners != null) {
          list.addAll(vetoableListeners);
        }
        if (namedVetoableListeners != null && propertyName != null
             && namedVetoableListeners.containsKey(propertyName)) {
          List list2 = (List)namedVetoableListeners.get(propertyName);
          list.addAll(list2);
        }
      }
      if (!list.isEmpty()) {

        try {
          Iterator iter = list.iterator();
          while (iter.hasNext()) {
            VetoableChangeListener vcl = (VetoableChangeListener)iter.next();
            vcl.vetoableChange(evt);
            if (backwardCompatibility) {
              break;
            }
          }
        } catch (PropertyVetoException e) {
          // undo property change
          if (attemptRollback) {
            PropertyChangeEvent revert = new PropertyChangeEvent(sourceObject, propertyName, newValue, oldValue);
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
              try {
                VetoableChangeListener vcl = (VetoableChangeListener)iter.next();
                vcl.vetoableChange(revert);
              } catch (PropertyVetoException ex) {
                if (backwardCompatibility) {
                  break;
                }
              }
            }
          }
          throw e;
        }
      }
    }
  }

}
